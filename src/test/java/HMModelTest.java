/*
 * Unit tests for HMModel with two hidden states and three symbols. One test checks the forward
 * pass against a brute-force sum over every state path. Another checks that repeated updateAll
 * calls never lower objValue and leave pi and each matrix row summing to 1. A third checks that
 * nextProb and twoProb come from the last forward column pushed through the retrained transition
 * matrix, and the last pins the exact text print writes.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class HMModelTest {
	// Symbol 2 appears only at the last step.
	static final ArrayList<Integer> SEQUENCE = new ArrayList<>(List.of(0, 1, 0, 0, 1, 1, 0, 2));

	@Test
	void logProbabilityMatchesSumOverAllStatePaths() {
		HMModel m = new HMModel(3);
		ArrayList<Integer> seq = new ArrayList<>(List.of(2, 0, 1, 1, 0, 2));
		int time = seq.size();
		double total = 0;
		// Bit t of path picks the state at step t, so 6 steps give 64 paths. Each path's
		// probability is its start and first emission term times one transition and one emission
		// per later step.
		for (int path = 0; path < (1 << time); path++) {
			int s = path & 1;
			double p = m.pi[s] * m.emissionMatrix[s][seq.get(0)];
			for (int t = 1; t < time; t++) {
				int next = (path >> t) & 1;
				p = p * m.stateTransitionMatrix[s][next] * m.emissionMatrix[next][seq.get(t)];
				s = next;
			}
			total = total + p;
		}
		// The forward pass runs first, and calcLogEProb is given only the sequence length.
		m.forwardAlgo(time, seq);
		assertEquals(Math.log(total), m.calcLogEProb(time), 1e-9);
	}

	@Test
	void retrainingNeverLowersTheLikelihoodAndKeepsRowsStochastic() {
		HMModel m = new HMModel(3);
		double previous = Double.NEGATIVE_INFINITY;
		for (int step = 0; step < 10; step++) {
			m.updateAll(SEQUENCE);
			assertTrue(Double.isFinite(m.objValue), "step " + step + ": " + m.objValue);
			assertTrue(m.objValue >= previous - 1e-9, "step " + step + ": " + previous + " to " + m.objValue);
			previous = m.objValue;
		}
		assertEquals(1, m.pi[0] + m.pi[1], 1e-9);
		for (int i = 0; i < 2; i++) {
			assertEquals(1, m.stateTransitionMatrix[i][0] + m.stateTransitionMatrix[i][1], 1e-9);
			assertEquals(1, m.emissionMatrix[i][0] + m.emissionMatrix[i][1] + m.emissionMatrix[i][2], 1e-9);
		}
	}

	@Test
	void predictionsAreTheLastAlphaTimesTheNewTransitions() {
		HMModel m = new HMModel(3);
		int last = SEQUENCE.size() - 1;
		// alpha comes from the untrained model, before updateAll changes the transition matrix,
		// and is indexed by state, then step.
		double[][] alpha = m.forwardAlgo(SEQUENCE.size(), SEQUENCE);
		m.updateAll(SEQUENCE);
		double[][] a = m.stateTransitionMatrix;
		double[] one = new double[2];
		double[] two = new double[2];
		for (int i = 0; i < 2; i++) {
			one[i] = alpha[0][last] * a[0][i] + alpha[1][last] * a[1][i];
		}
		for (int i = 0; i < 2; i++) {
			two[i] = one[0] * a[0][i] + one[1] * a[1][i];
		}
		assertArrayEquals(one, m.nextProb, 1e-12);
		assertArrayEquals(two, m.twoProb, 1e-12);
		// Each row of a sums to 1, so these sums hold only if the last alpha column itself sums to
		// 1.
		assertEquals(1, m.nextProb[0] + m.nextProb[1], 1e-9);
		assertEquals(1, m.twoProb[0] + m.twoProb[1], 1e-9);
	}

	@Test
	void printWritesPiAAndB() {
		HMModel m = new HMModel(3);
		m.pi = new double[] {0.25, 0.75};
		m.stateTransitionMatrix = new double[][] {{0.5, 0.5}, {0.1, 0.9}};
		m.emissionMatrix = new double[][] {{0.2, 0.3, 0.5}, {0.6, 0.4, 0}};
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		// System.out is swapped to capture the output, and the finally block restores it even if
		// print throws.
		System.setOut(new PrintStream(buffer, true));
		try {
			m.print();
		} finally {
			System.setOut(out);
		}
		String n = System.lineSeparator();
		// Headers end with the platform line separator but rows end with a bare newline. Every
		// value keeps a trailing comma and space, and the output ends with an empty line.
		assertEquals("Pi:" + n + "[0.250000, 0.750000, ]\n"
				+ "A:" + n + "[0.500000, 0.500000, ]\n[0.100000, 0.900000, ]\n"
				+ "B:" + n + "[0.200000, 0.300000, 0.500000, ]\n[0.600000, 0.400000, 0.000000, ]\n\n",
				buffer.toString());
	}
}
