/*
 * Runs differential evolution over a population of two-state hidden Markov models fitted to one
 * emission sequence. evolveAll calls evolve on each index in turn. evolve mutates a block of the
 * flattened transition and emission values from three donors, renormalizes the rows and trains
 * both the trial and the current model one step, then keeps whichever has the higher objValue.
 * getMax then picks the best slot's index.
 */
import java.util.ArrayList;

public class DifferentialEvolver {
	private double F;
	private double crossover;
	private int population;
	private int numEmissions;
	public HMModel[] hmmArray;
	
	public DifferentialEvolver(double f, double cr, int np, int emissions) {
		F = f;
		crossover = cr;
		population = np;
		numEmissions = emissions;
		hmmArray = new HMModel[population];
		for (int i = 0; i < population; i++) {
			hmmArray[i] = new HMModel(numEmissions);
		}
	}
	
	public void evolve(int index, ArrayList<Integer> eSequence) {
		int numStates = hmmArray[index].numStates;
		// Parameters are counted row by row, each state's transition entries followed by its
		// emission entries. With 2 states and 3 emissions, paramCount is 10, so n=3 and L=4 mutate
		// emission columns 1 and 2 of state 0 and both transitions of state 1; counts past
		// paramCount do not wrap.
		int paramCount = numStates * numStates + numStates * numEmissions;
		
		int L = generateL(paramCount);
		int n = (int)(Math.random() * paramCount);
		int[] r = generateR();
		
		HMModel temp = new HMModel(numEmissions);
		int count = 0;
		double v = 0;
		for (int i = 0; i < numStates; i++) {
			for (int j = 0; j < numStates; j++) {
				if (count >= n && count < n + L) {
					// Donor r[0] plus F times the r[1] minus r[2] difference, floored at zero so
					// that normalize divides rows of nonnegative values.
					v = hmmArray[r[0]].stateTransitionMatrix[i][j] + F * (hmmArray[r[1]].stateTransitionMatrix[i][j] - hmmArray[r[2]].stateTransitionMatrix[i][j]);
					if (v < 0) {
						v = 0;
					}
					temp.stateTransitionMatrix[i][j] = v;
				} else {
					temp.stateTransitionMatrix[i][j] = hmmArray[index].stateTransitionMatrix[i][j];
				}
				count++;
			}
			for (int j = 0; j < numEmissions; j++) {
				if (count >= n && count < n + L) {
					v = hmmArray[r[0]].emissionMatrix[i][j] + F * (hmmArray[r[1]].emissionMatrix[i][j] - hmmArray[r[2]].emissionMatrix[i][j]);
					if (v < 0) {
						v = 0;
					}
					temp.emissionMatrix[i][j] = v;
				} else {
					temp.emissionMatrix[i][j] = hmmArray[index].emissionMatrix[i][j];
				}
				count++;
			}
		}
		// normalize builds a new model, so the trial's pi is freshly random.
		temp = normalize(temp);
		temp.updateAll(eSequence);
		// The current model is re-estimated in place and keeps that update even when it wins;
		// because slots are replaced during the pass, later indexes may draw donors already
		// replaced.
		hmmArray[index].updateAll(eSequence);
		if (temp.objValue > hmmArray[index].objValue) {
			hmmArray[index] = temp;
		}
	}
	
	public HMModel normalize(HMModel hmm) {
		HMModel normalized = new HMModel(numEmissions);
		double sum = 0;
		int numStates = hmm.numStates;
		for (int i = 0; i < numStates; i++) {
			for (int j = 0; j < numStates; j++) {
				sum = sum + hmm.stateTransitionMatrix[i][j];
			}
			for (int j = 0; j < numStates; j++) {
				normalized.stateTransitionMatrix[i][j] = hmm.stateTransitionMatrix[i][j]/sum;
			}
			sum = 0;
			
			for (int j = 0; j < numEmissions; j++) {
				sum = sum + hmm.emissionMatrix[i][j];
			}
			for (int j = 0; j < numEmissions; j++) {
				normalized.emissionMatrix[i][j] = hmm.emissionMatrix[i][j] / sum;
			}
			sum = 0;
		}
		return normalized;
	}
	
	public void evolveAll(ArrayList<Integer> eSequence){
		for (int i = 0; i < population; i++) {
			evolve(i, eSequence);
		}
	}
	
	/**
	 * Ties keep the earliest index; a size of 0 or 1 returns 0.
	 */
	public int returnMax(double[]array, int size) {
		int max = 0;
		for (int i = 1; i < size; i++) {
			if (array[i] > array[max]) {
				max = i;
			}
		}
		return max;
	}
	
	public int getMax() {
		double[] compArray = new double[population];
		for (int i = 0; i < population; i++) {
			compArray[i] = hmmArray[i].objValue;
		}
		return returnMax(compArray, population);
	}
	
	/**
	 * Each extra parameter joins the block with probability crossover, capped at paramCount; when
	 * L is 0, the trial copies the current transition and emission values.
	 */
	public int generateL(int paramCount) {
		int L = 0;
		double rand = Math.random();
		while (rand < crossover && L < paramCount) {
			L++;
			rand = Math.random();
		}
		return L;
	}
	
	private int[] generateR() {
		int[] r = new int[3];
		for (int i = 0; i < 3; i++) {
			r[i] = (int)(Math.random() * population);
		}
		// Redraws until r[1] differs from r[0] and r[2], which needs a population of at least 2 to
		// end.
		while (r[1] == r[0] || r[1] == r[2]) {
			r[1] = (int)(Math.random() * population);
			r[2] = (int)(Math.random() * population);
		}
		return r;
	}
}
