/*
 * Tests how PLTracker marks positions: longs at the bid and shorts at the ask, and fills that book
 * only the newly opened part.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class PLTrackerTest {
	@Test
	void marksLongsAtTheBidAndShortsAtTheAsk() {
		PLTracker longs = new PLTracker(10, 11);
		longs.updateB(2, 10);
		// Long 2 bought at 10 and marked at the new bid 11 gives 2 * (11 - 10) = 2.
		longs.updateA(11, 13);
		assertEquals(2, longs.pl, 1e-12);

		PLTracker shorts = new PLTracker(10, 11);
		shorts.updateB(-2, 11);
		// Short 2 sold at 11 and marked at the new ask 12.5 gives -2 * (12.5 - 11) = -3.
		shorts.updateA(8, 12.5);
		assertEquals(-3, shorts.pl, 1e-12);
	}

	@Test
	void fillsBookOnlyTheNewlyOpenedPart() {
		PLTracker flip = new PLTracker(10, 11);
		flip.updateB(3, 10);
		// Selling 5 from 3 opens a short of 2 at the ask: -2 * (11 - 12).
		flip.updateB(-5, 12);
		assertEquals(-2, flip.position);
		assertEquals(2, flip.pl, 1e-12);

		PLTracker reduce = new PLTracker(10, 11);
		reduce.updateB(3, 10);
		// Selling 2 of a long 3 only reduces it, so 1 stays open and no pl is booked.
		reduce.updateB(-2, 12);
		assertEquals(1, reduce.position);
		assertEquals(0, reduce.pl, 1e-12);
	}
}
