package data;

import java.util.Iterator;

/**
 * Walks the responses of a test (or of one block of it) in pattern order and tells whether each
 * trial is a correct response that follows a commission. A commission is a non-anticipatory press
 * on a nontarget; the trials after it without any press (correct non-responses and omissions) keep
 * it pending, and the next trial with a press or a hardware error ends it. An anticipatory press
 * is no commission but does end a pending one.
 */
public class PostCommissionIterator implements Iterator<Response> {
	private final Iterator<Response> it;
	private final TestPattern pattern;
	private final int anticipatoryTime;
	private boolean commission;
	private boolean postCommission = false;
	private int isi = 0;

	public PostCommissionIterator(Iterator<Response> it, TestPattern pattern, int anticipatoryTime) {
		this(it, pattern, anticipatoryTime, false);
	}

	/**
	 * @param lastCommission whether a commission was pending at the end of the previous block
	 */
	public PostCommissionIterator(Iterator<Response> it, TestPattern pattern, int anticipatoryTime,
			boolean lastCommission) {
		this.it = it;
		this.pattern = pattern;
		this.anticipatoryTime = anticipatoryTime;
		this.commission = lastCommission;
	}

	public boolean hasNext() {
		return it.hasNext();
	}

	public Response next() {
		Response r = it.next();
		// isi counts from the first response returned, so the iterator must start at trial 0 of
		// the pattern given (a sliced pattern for a block).
		boolean target = pattern.isTarget(isi++);
		boolean pressed = !r.getTime().isEmpty() && !r.isError() && !r.isAnticipatory(anticipatoryTime);
		// Uses the commission pending before this trial; commission is updated only after this.
		postCommission = commission && target && pressed;
		// A trial with no press and no error keeps the pending state. An anticipatory press or an
		// error sets pressed false, so it clears any pending commission.
		if (!r.getTime().isEmpty() || r.isError())
			commission = !target && pressed;
		return r;
	}

	/** Whether the trial last returned by next() is a correct response following a commission. */
	public boolean isPostCommission() {
		return postCommission;
	}

	/** Whether a commission is still pending after the last trial, to seed the next block. */
	public boolean getCommission() {
		return commission;
	}
}
