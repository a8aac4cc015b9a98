/*
 * Runs a small demonstration in two parts. First it evolves a population of hidden Markov models
 * over a fixed 16-symbol sequence for five generations, printing the best objValue after each one.
 * It then prints the best model and its one-step and two-step state predictions. Last, it feeds a
 * PLTracker one buy, two quote changes and one sell, printing pl and position after each.
 */
import java.util.ArrayList;

public class Example {
	public static void main(String[] args) {
		// A sequence over 3 symbols that switches between two regimes.
		int[] symbols = {0, 0, 1, 0, 0, 1, 2, 2, 1, 2, 2, 2, 0, 1, 0, 0};
		ArrayList<Integer> sequence = new ArrayList<Integer>();
		for (int i = 0; i < symbols.length; i++) {
			sequence.add(symbols[i]);
		}
		
		DifferentialEvolver evolver = new DifferentialEvolver(0.5, 0.5, 10, 3);
		for (int g = 0; g < 5; g++) {
			evolver.evolveAll(sequence);
			System.out.format("generation %d: best objValue %f%n", g, evolver.hmmArray[evolver.getMax()].objValue);
		}
		HMModel best = evolver.hmmArray[evolver.getMax()];
		best.print();
		System.out.format("nextProb: [%f, %f]%n", best.nextProb[0], best.nextProb[1]);
		System.out.format("twoProb: [%f, %f]%n", best.twoProb[0], best.twoProb[1]);
		
		PLTracker tracker = new PLTracker(100.0, 100.5);
		tracker.updateB(3, 100.5);
		System.out.format("buy 3 at 100.5: pl %f, position %d%n", tracker.pl, tracker.position);
		tracker.updateA(101.0, 101.5);
		System.out.format("quote 101.0/101.5: pl %f, position %d%n", tracker.pl, tracker.position);
		// Selling 5 against the open long of 3 flips the position to a short of 2.
		tracker.updateB(-5, 101.0);
		System.out.format("sell 5 at 101.0: pl %f, position %d%n", tracker.pl, tracker.position);
		tracker.updateA(100.0, 100.5);
		System.out.format("quote 100.0/100.5: pl %f, position %d%n", tracker.pl, tracker.position);
	}
}
