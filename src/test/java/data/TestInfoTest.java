package data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import data.Response.Type;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class TestInfoTest {
	@BeforeClass
	public static void eventTypes() {
		List<EventType> types = new ArrayList<EventType>();
		for (TovaEvent e : TovaEvent.values())
			types.add(new EventType(e));
		// Sets TestInfo's shared event types once, before any test builds a TestInfo.
		TestInfo.setEventTypes(types);
	}

	static Response r(Integer... times) {
		// Neither interrupt nor error, with the given press times in ms.
		return new Response(false, false, Arrays.asList(times));
	}

	static TestInfo test(int format) {
		TestInfo t = new TestInfo();
		t.setFormat(format);
		t.setVisual(true);
		return t;
	}

	/** Format 1 trials 0..9: nontargets except trials 8 (every 9th in the first half). */
	@Test
	public void eventsAndBack() {
		TestInfo t = test(1);
		// A response with the first flag set is an interrupt; with the second, an error.
		List<Response> in = Arrays.asList(r(), r(-150), r(400, 600), r(1799),
				new Response(true, false, Collections.<Integer>emptyList()),
				new Response(false, true, Arrays.asList(300)), r(), r(), r(420), r());
		t.setResponses(in);
		List<Response> out = t.getResponses();
		assertEquals(in.size(), out.size());
		for (int i = 0; i < in.size(); i++) {
			// Storing and reading back must keep each trial's times and flags.
			assertEquals("trial " + i, in.get(i).getTime(), out.get(i).getTime());
			assertEquals("trial " + i, in.get(i).isError(), out.get(i).isError());
			assertEquals("trial " + i, in.get(i).isInterrupt(), out.get(i).isInterrupt());
		}
		// 150 is the same value PostCommissionIterator is given in post.
		List<EnumSet<Type>> types = t.getTypes(150);
		assertEquals(EnumSet.noneOf(Type.class), types.get(0));
		assertEquals(EnumSet.of(Type.ANTICIPATORY), types.get(1));
		assertEquals(EnumSet.of(Type.COMMISSION, Type.MULTIPLE), types.get(2));
		assertEquals(EnumSet.of(Type.COMMISSION), types.get(3));
		assertEquals(EnumSet.of(Type.INTERRUPT), types.get(4));
		assertEquals(EnumSet.of(Type.ERROR), types.get(5));
		// the error on trial 5 ended the commission of trial 3
		assertEquals(EnumSet.noneOf(Type.class), types.get(8));
	}

	/** Trials 0..7 are nontargets, 8 a target: is the press at 400 ms on trial 8 post-commission? */
	@Test
	public void postCommission() {
		assertTrue(post(false, r(300), r(), r(), r(), r(), r(), r(), r()).isPostCommission());
		// an anticipatory press is no commission, and it ends a pending one
		assertFalse(post(false, r(100), r(), r(), r(), r(), r(), r(), r()).isPostCommission());
		assertFalse(post(false, r(300), r(), r(100), r(), r(), r(), r(), r()).isPostCommission());
		assertTrue(post(false, r(100), r(), r(300), r(), r(), r(), r(), r()).isPostCommission());
		// pending from the previous block
		assertTrue(post(true, r(), r(), r(), r(), r(), r(), r(), r()).isPostCommission());
		// the response ends it; an omission keeps it pending for the next block
		assertFalse(post(false, r(300), r(), r(), r(), r(), r(), r(), r()).getCommission());
		assertTrue(post(false, r(), r(), r(), r(), r(), r(), r(), r(300), r()).getCommission());
	}

	/** Runs the trials, with the target at 8 answered at 400 ms unless given. */
	private static PostCommissionIterator post(boolean pending, Response... rs) {
		List<Response> l = new ArrayList<Response>(Arrays.asList(rs));
		// Eight trials get the target response at 400 ms appended; a longer list is used as given.
		if (l.size() == 8)
			l.add(r(400));
		TestPattern p = TestPattern.getForTest(test(1));
		// pending carries a commission over from the previous block.
		PostCommissionIterator it = new PostCommissionIterator(l.iterator(), p, 150, pending);
		// Runs to the end so getCommission reports the state left for the next block.
		while (it.hasNext())
			it.next();
		return it;
	}
}
