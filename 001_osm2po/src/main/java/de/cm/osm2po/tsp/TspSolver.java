package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

/**
 * Orders the stops of a travelling salesman tour over a cost matrix. Implementations are loaded
 * by class name and need a public no-argument constructor.
 */
public interface TspSolver {

	/**
	 * Receives the matrix whose indices the tours hold. The default solver accepts a null log.
	 */
	public void init(TspDefaultMatrix matrix, Properties params, Log log);

	/**
	 * Improves the tour in place.
	 * @param tour matrix indices in visiting order
	 * @return true if a tour was found
	 */
	public boolean solveTour(int[] tour);
}
