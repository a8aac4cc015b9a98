/*
 * Unit tests for DifferentialEvolver covering four things: best-model tracking across generations,
 * row normalization of a model, the max-index helper, and how generateL depends on the second
 * constructor argument. Each test builds its own evolver, so the tests share no state.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class DifferentialEvolverTest {
	@Test
	void bestObjValueNeverFallsAndGetMaxNamesIt() {
		ArrayList<Integer> seq = new ArrayList<>(List.of(0, 1, 2, 0, 0, 1, 2, 2, 1, 0, 1, 0, 2, 1));
		DifferentialEvolver d = new DifferentialEvolver(0.5, 0.5, 6, 3);
		double previous = Double.NEGATIVE_INFINITY;
		for (int generation = 0; generation < 8; generation++) {
			d.evolveAll(seq);
			double best = d.hmmArray[d.getMax()].objValue;
			// No model in the population may score above the one getMax picks, though ties are
			// allowed.
			for (HMModel m : d.hmmArray) {
				assertFalse(m.objValue > best);
			}
			assertTrue(Double.isFinite(best));
			// The best score must not fall from one generation to the next, with 1e-9 of slack for
			// rounding.
			assertTrue(best >= previous - 1e-9, "generation " + generation + ": " + previous + " to " + best);
			previous = best;
		}
	}

	@Test
	void normalizeDividesEveryRowByItsOwnSum() {
		DifferentialEvolver d = new DifferentialEvolver(0.5, 0.5, 2, 3);
		HMModel original = new HMModel(3);
		HMModel scaled = new HMModel(3);
		// Each row gets its own factor (3 and 4 for transitions, 5 and 6 for emissions), so
		// dividing every row by one shared total would fail the test.
		for (int i = 0; i < 2; i++) {
			for (int j = 0; j < 2; j++) {
				scaled.stateTransitionMatrix[i][j] = original.stateTransitionMatrix[i][j] * (3 + i);
			}
			for (int j = 0; j < 3; j++) {
				scaled.emissionMatrix[i][j] = original.emissionMatrix[i][j] * (5 + i);
			}
		}
		// Matching the original rows assumes a fresh HMModel's rows already sum to 1: for example,
		// transition row 0 sums to 3 after scaling, and dividing by 3 restores it.
		HMModel normalized = d.normalize(scaled);
		for (int i = 0; i < 2; i++) {
			assertArrayEquals(original.stateTransitionMatrix[i], normalized.stateTransitionMatrix[i], 1e-12);
			assertArrayEquals(original.emissionMatrix[i], normalized.emissionMatrix[i], 1e-12);
		}
	}

	@Test
	void returnMaxTakesTheFirstOfATieAndZeroForShortSizes() {
		DifferentialEvolver d = new DifferentialEvolver(0.5, 0.5, 2, 3);
		double[] values = {1, 3, 3, 2};
		// With values 1, 3, 3, 2 and size 4, the first 3 wins at index 1; sizes 1 and 0 both give
		// 0.
		assertEquals(1, d.returnMax(values, 4));
		assertEquals(0, d.returnMax(values, 1));
		assertEquals(0, d.returnMax(values, 0));
	}

	@Test
	void generateLFollowsTheCrossover() {
		assertEquals(0, new DifferentialEvolver(0.5, 0, 2, 3).generateL(10));
		assertEquals(10, new DifferentialEvolver(0.5, 1, 2, 3).generateL(10));
	}
}
