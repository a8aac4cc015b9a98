/*
 * Holds a two-state hidden Markov model with random, row-normalized starting values and trains it
 * with one scaled Baum-Welch step per updateAll call. updateAll fixes the order: forwardAlgo fills
 * the scaler field that backwardAlgo and calcLogEProb read, and alpha and beta give digamma and
 * gamma, which rewrite pi, A and B in place. It also stores one- and two-step-ahead state
 * predictions taken from the last alpha column and the new transition matrix, and stores the
 * log-likelihood in objValue.
 */
import java.util.ArrayList;

public class HMModel {
	public double[][] stateTransitionMatrix = new double[2][2];
	public double[][] emissionMatrix;
	public double[] pi = new double[2];
	private double[] scaler;
	public int numEmissions;
	/**
	 * Fixed at 2; calcFutureState and the field initializers assume two states.
	 */
	public int numStates = 2;
	public double objValue;
	public double[] nextProb = new double[2];
	public double[] twoProb = new double[2];
	
	public HMModel(int count) {
		numEmissions = count;
		stateTransitionMatrix = set2DValues(numStates, numStates);
		emissionMatrix = set2DValues(numStates, numEmissions);
		pi = set1DValues(numStates);
	}
	
	private double[] set1DValues(int col) {
		double sum = 0;
		double temp = 0;
		double[] returnVector = new double[col];
		for (int i = 0; i < col; i++) {
			// Whole numbers from 0 to 1000, divided by their sum below so that the entries sum to
			// 1.
			temp = Math.round(Math.random() * 1000);
			returnVector[i] = temp;
			sum = sum + temp;
		}
		for (int i = 0; i < col; i++) {
			returnVector[i] = returnVector[i] / sum;
		}
		return returnVector;
	}
	
	private double[][] set2DValues(int row, int col) {
		double sum = 0;
		double temp = 0;
		double[][] returnMatrix = new double[row][col];
		for (int i = 0; i < row; i++) {
			for (int j = 0; j < col; j++) {
				temp = Math.round(Math.random() * 1000);
				returnMatrix[i][j] = temp;
				sum = sum + temp;
			}
			for (int j = 0; j < col; j++) {
				returnMatrix[i][j] = returnMatrix[i][j] / sum;
			}
			// Reset so that each row is normalized on its own.
			sum = 0;
		}
		return returnMatrix;
	}
	
	/**
	 * Scaled forward pass: scaler[t] is the reciprocal of the column's raw sum, so each alpha
	 * column sums to 1, and a raw sum of 0.02 gives a scaler of 50. Each sequence value must be a
	 * column index of emissionMatrix.
	 */
	public double[][] forwardAlgo(int time, ArrayList<Integer> sequence) {
		double[][] alpha = new double[numStates][time];
		scaler = new double[time];
		scaler[0] = 0;
		for (int i = 0; i < numStates; i++) {
			alpha[i][0] = pi[i] * emissionMatrix[i][sequence.get(0)];
			scaler[0] = scaler[0] + alpha[i][0];
		}
		scaler[0] = 1 / scaler[0];
		for (int i = 0; i < numStates; i++) {
			alpha[i][0] = scaler[0] * alpha[i][0];
		}
		double tempAlpha = 0;
		for (int t = 1; t < time; t++) {
			scaler[t] = 0;
			for (int i = 0; i < numStates; i++) {
				for (int j = 0; j < numStates; j++) {
					tempAlpha = tempAlpha + alpha[j][t-1] * stateTransitionMatrix[j][i];
				}
				alpha[i][t] = tempAlpha * emissionMatrix[i][sequence.get(t)];
				scaler[t] = scaler[t] + alpha[i][t];
				tempAlpha = 0;
			}
			scaler[t] = 1 / scaler[t];
			for (int i = 0; i < numStates; i++) {
				alpha[i][t] = scaler[t] * alpha[i][t];
			}
		}
		return alpha;
	}
	
	/**
	 * Reads the scaler values left by the latest forwardAlgo call on the same sequence, so it must
	 * run after that call; beta is scaled by the same factors as alpha.
	 */
	public double[][] backwardAlgo(int time, ArrayList<Integer> sequence) {
		//calculate beta
		double[][] beta = new double[numStates][time];
		for (int i = 0; i < numStates; i++) {
			beta[i][time - 1] = scaler[time - 1];
		}
		double tempBeta = 0;
		for (int t = time - 2; t >= 0; t--) {
			for (int i = 0; i < numStates; i++) {
				for (int j = 0; j < numStates; j++) {
					tempBeta = tempBeta + stateTransitionMatrix[i][j] * emissionMatrix[j][sequence.get(t+1)] * beta[j][t+1];
				}
				beta[i][t] = scaler[t] * tempBeta;
				tempBeta = 0;
			}
		}
		return beta;
	}
	
	/**
	 * Sums the digamma numerators over all state pairs at step t, so dividing by p makes the
	 * digammas at t sum to 1.
	 */
	public double calcP(int t, double[][] alpha, double[][] beta, ArrayList<Integer> sequence) {
		double p = 0;
		for (int i = 0; i < numStates; i++) {
			for (int j = 0; j < numStates; j++) {
				p = p + alpha[i][t] * stateTransitionMatrix[i][j] * emissionMatrix[j][sequence.get(t+1)] * beta[j][t+1];
			}
		}
		return p;
	}
	
	public double calcDigamma(double p, int t, int i, int j, double[][] alpha, double[][] beta, ArrayList<Integer> sequence) {
		return alpha[i][t] * stateTransitionMatrix[i][j] * emissionMatrix[j][sequence.get(t+1)] * beta[j][t+1]/p;
	}
	
	public void updatePi(double[][] gamma) {
		for (int i = 0; i < numStates; i++) {
			pi[i] = gamma[i][0]; 
		}
	}
	
	public void updateAll(ArrayList<Integer> sequence) {
		int time = sequence.size();
		double[][] alpha = forwardAlgo(time, sequence);
		double[][] beta = backwardAlgo(time, sequence);
		double p = 0, digamma;
		
		// The loop fills steps 0..time-2; the last gamma column is the last alpha column.
		double[][][] digamma3D = new double[numStates][numStates][time];
		digamma = 0;
		double[][] gamma = new double[numStates][time];
		for (int t = 0; t < time - 1; t++) {
			//calculate p value
			p = calcP(t, alpha, beta, sequence);
			
			for (int i = 0; i < numStates; i++) {
				gamma[i][t] = 0;
				for (int j = 0; j < numStates; j++) {
					//calculate digamma
					digamma = calcDigamma(p, t, i, j, alpha, beta, sequence);
					digamma3D[i][j][t] = digamma;
					gamma[i][t] = gamma[i][t] + digamma;
				}
			}
		}
		for (int i = 0; i < numStates; i++) {
			gamma[i][time - 1] = alpha[i][time - 1];
		}
		updatePi(gamma);
		// updateA and updateB use gamma and digamma from the old parameters, so their order does
		// not matter; calcFutureState below sees the new transition matrix.
		updateA(time, digamma3D, gamma);
		updateB(time, gamma, sequence);
		//update one- and two-step-ahead state predictions
		nextProb = calcFutureState(time, 1, alpha);
		twoProb = calcFutureState(time, 2, alpha);
		//update log prob
		objValue = calcLogEProb(time);
	}
	
	/**
	 * Pushes the last filtered distribution through the transition matrix ahead times: p={0.6,0.4}
	 * with rows {0.9,0.1} and {0.2,0.8} gives {0.62,0.38} one step ahead. The two-element start
	 * assumes two states.
	 */
	public double[] calcFutureState(int time, int ahead, double[][] alpha) {
		double[] p = {alpha[0][time - 1], alpha[1][time - 1]};
		double[] pr = new double[numStates];
		double temp = 0;
		for (int t = 0; t < ahead; t++) {
			for (int i = 0; i < numStates; i++) {
				for (int j = 0; j < numStates; j++) {
					temp = temp + p[j] * stateTransitionMatrix[j][i];
				}
				pr[i] = temp;
				temp = 0;
			}
			for (int i = 0; i < numStates; i++) {
				p[i] = pr[i];
			}
		}
		return p;
	}
	
	public void updateA(int time, double[][][] digamma, double[][] gamma) {
		double num = 0;
		double denom = 0;
		for (int i = 0; i < numStates; i++) {
			for (int j = 0; j < numStates; j++) {
				for (int t = 0; t < time - 1; t++) {
					num = num + digamma[i][j][t];
					denom = denom + gamma[i][t];
				}
				// Expected transitions from i to j over expected visits to i, both over steps 0 to
				// time-2, so the last gamma column is left out.
				stateTransitionMatrix[i][j] = num / denom;
				num = 0;
				denom = 0;
			}
		}
	}
	
	public void updateB(int time, double[][] gamma, ArrayList<Integer> sequence) {
		double num = 0;
		double denom = 0;
		for (int i = 0; i < numStates; i++) {
			for (int k = 0; k < numEmissions; k++) {
				for (int t = 0; t < time; t++) {
					if (sequence.get(t) == k) {
						num = num + gamma[i][t];
					}
					denom = denom + gamma[i][t];
				}
				// Share of the expected time in state i spent emitting k, over every step
				// including the last; a symbol that never appears gets 0.
				emissionMatrix[i][k] = num / denom;
				num = 0;
				denom = 0;
			}
		}
	}
	
	public double calcLogEProb(int time) {
		double logProb = 0;
		for (int t = 0; t < time; t++) {
			logProb = logProb + Math.log(scaler[t]);
		}
		// Log-likelihood as the negated sum of log scalers: scalers 2 and 4 give -(ln 2 + ln 4),
		// about -2.08.
		return -logProb;
	}
	
	public void print() {
		System.out.println("Pi:");
		System.out.print('[');
		for (int i = 0; i < numStates; i++) {
			System.out.format("%f, ", pi[i]);
		}
		System.out.print(']');
		System.out.print('\n');
		
		System.out.println("A:");
		for (int i = 0; i < numStates; i++) {
			System.out.print('[');
			for (int j = 0; j < numStates; j++) {
				System.out.format("%f, ", stateTransitionMatrix[i][j]);
			}
			System.out.print(']');
			System.out.print('\n');
		}
		
		System.out.println("B:");
		for (int i = 0; i < numStates; i++) {
			System.out.print('[');
			for (int j = 0; j < numEmissions; j++) {
				System.out.format("%f, ", emissionMatrix[i][j]);
			}
			System.out.print(']');
			System.out.print('\n');
		}
		System.out.print('\n');
	}
}
