package data;

import java.util.EnumSet;
import java.util.List;

/**
 * What the subject did in one trial: the press times in milliseconds after the stimulus (negative
 * before it; only the first one decides the trial), and whether a user interrupt or a hardware
 * error happened in it.
 */
public class Response {
	/**
	 * The ways a trial can go wrong. POSTCOMMISSION is not an error: TestInfo.getTypes adds it to
	 * a correct response that follows a commission.
	 */
	public enum Type { COMMISSION, OMISSION, ANTICIPATORY, MULTIPLE, ERROR, INTERRUPT, POSTCOMMISSION }

	private final boolean interrupt;
	private final boolean error;
	private final List<Integer> times;

	public Response(boolean interrupt, boolean error, List<Integer> times) {
		this.interrupt = interrupt;
		this.error = error;
		// The caller's list is kept itself, so later changes to it change this response.
		this.times = times;
	}

	public List<Integer> getTime() { return times; }
	public boolean isError() { return error; }
	public boolean isInterrupt() { return interrupt; }

	/** True when the first press came sooner than anticipatoryTime after the stimulus. */
	public boolean isAnticipatory(int anticipatoryTime) {
		// Only the first press counts; a negative time (before the stimulus) is anticipatory for
		// any positive limit; no press is never anticipatory.
		return !times.isEmpty() && times.get(0) < anticipatoryTime;
	}

	/**
	 * Classifies the trial as the data file does: a hardware error wins, then an anticipatory
	 * press, then a missed target (omission) or a press on a nontarget (commission). MULTIPLE and
	 * INTERRUPT are added on top.
	 */
	public EnumSet<Type> errors(int anticipatoryTime, boolean target) {
		EnumSet<Type> e = EnumSet.noneOf(Type.class);
		// At most one of these four. A press on a target or no press on a nontarget adds none of
		// them.
		if (error)
			e.add(Type.ERROR);
		else if (isAnticipatory(anticipatoryTime))
			e.add(Type.ANTICIPATORY);
		else if (target && times.isEmpty())
			e.add(Type.OMISSION);
		else if (!target && !times.isEmpty())
			e.add(Type.COMMISSION);
		// Added whatever the first press was, even on an error trial.
		if (times.size() > 1)
			e.add(Type.MULTIPLE);
		if (interrupt)
			e.add(Type.INTERRUPT);
		return e;
	}
}
