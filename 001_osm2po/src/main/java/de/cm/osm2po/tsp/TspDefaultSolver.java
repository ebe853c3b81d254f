package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

/**
 * The solver used when neither the request nor the config names one ("tsp.solver.class").
 * Keeps the first and the last stop of the tour in place and orders the stops between them by
 * nearest neighbour and 2-opt, starting from both that order and the given one, and keeps the
 * cheaper result. Costs may differ by direction (one-ways), so a reversed part is costed anew.
 */
public class TspDefaultSolver implements TspSolver {

	private TspDefaultMatrix matrix;
	private Log log;
	/** cost of an unreachable leg, above any tour of reachable legs */
	private double penalty;

	@Override
	public void init(TspDefaultMatrix matrix, Properties params, Log log) {
		this.matrix = matrix;
		this.log = null == log ? Log.empty() : log;
	}

	@Override
	public boolean solveTour(int[] tour) {
		int m = tour.length;
		// Starting at 0 gives a penalty of m when no leg is reachable at all.
		double maxCost = 0;
		for (int i = 0; i < m; i++) {
			for (int j = 0; j < m; j++) {
				float c = matrix.getCost(tour[i], tour[j]);
				if (!Float.isInfinite(c)) maxCost = Math.max(maxCost, c);
			}
		}
		// A tour of m stops has m-1 legs, each at most maxCost, so one penalty leg outweighs any
		// tour of reachable legs. For example, maxCost 10 and m 5 give a penalty of 55, against at
		// most 40 for a reachable tour.
		penalty = (maxCost + 1) * m;

		// The given order and the nearest-neighbour order are each improved on their own array, so
		// neither start hides the other.
		int[] given = tour.clone();
		double givenLength = twoOpt(given);
		int[] nn = nearestNeighbour(tour);
		double nnLength = twoOpt(nn);
		// On a tie the given order is kept.
		int[] best = nnLength < givenLength ? nn : given;
		System.arraycopy(best, 0, tour, 0, m);

		// Uses the raw matrix costs, not the penalty, so a tour with an unreachable leg reports
		// false. Tours of zero or one stop report true.
		boolean found = true;
		for (int i = 1; i < m; i++) {
			found &= !Float.isInfinite(matrix.getCost(tour[i - 1], tour[i]));
		}
		log.debug("TSP tour length " + Math.min(givenLength, nnLength) + (found ? "" : " (incomplete)"));
		return found;
	}

	private double cost(int from, int to) {
		float c = matrix.getCost(from, to);
		return Float.isInfinite(c) ? penalty : c;
	}

	private double length(int[] tour) {
		double sum = 0;
		for (int i = 1; i < tour.length; i++) sum += cost(tour[i - 1], tour[i]);
		return sum;
	}

	/**
	 * From the first stop always on to the cheapest stop not yet visited; the last stays last.
	 */
	private int[] nearestNeighbour(int[] tour) {
		int[] nn = tour.clone();
		// Slot 0 and the last slot stay fixed. Slot length-2 takes whatever stop is left, so the
		// search stops one slot before it.
		for (int i = 1; i < nn.length - 2; i++) {
			int best = i;
			for (int j = i + 1; j < nn.length - 1; j++) {
				if (cost(nn[i - 1], nn[j]) < cost(nn[i - 1], nn[best])) best = j;
			}
			int z = nn[i];
			nn[i] = nn[best];
			nn[best] = z;
		}
		return nn;
	}

	/**
	 * Reverses parts between the fixed ends as long as that shortens the tour.
	 * @return the length of the improved tour
	 */
	private double twoOpt(int[] t) {
		int m = t.length;
		boolean improved = true;
		while (improved) {
			improved = false;
			for (int i = 1; i < m - 2; i++) {
				// Both sums grow with k. Costs differ by direction, so the reversed part cannot
				// reuse the forward sum.
				double fwd = 0, rev = 0; // the part t[i..k] in its and in the opposite direction
				for (int k = i + 1; k < m - 1; k++) {
					fwd += cost(t[k - 1], t[k]);
					rev += cost(t[k], t[k - 1]);
					// The new legs minus the old ones. The margin below zero stops endless swaps
					// caused by rounding.
					double delta = cost(t[i - 1], t[k]) + rev + cost(t[i], t[k + 1])
							- cost(t[i - 1], t[i]) - fwd - cost(t[k], t[k + 1]);
					if (delta < -1e-9) {
						for (int a = i, b = k; a < b; a++, b--) {
							int z = t[a];
							t[a] = t[b];
							t[b] = z;
						}
						improved = true;
						// The part is now reversed, so both sums are taken anew before k moves on.
						fwd = 0;
						rev = 0;
						for (int j = i + 1; j <= k; j++) {
							fwd += cost(t[j - 1], t[j]);
							rev += cost(t[j], t[j - 1]);
						}
					}
				}
			}
		}
		// This includes penalty legs, so it can exceed the real cost.
		return length(t);
	}
}
