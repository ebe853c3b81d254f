package de.cm.osm2po.tsp;

import de.cm.osm2po.logging.Log;

import java.util.Properties;

/**
 * The solver used when neither the request nor the config names one ("tsp.solver.class").
 */
public class TspDefaultSolver implements TspSolver {

	@Override
	public void init(TspDefaultMatrix matrix, Properties params, Log log) {
		throw new UnsupportedOperationException("[F]");
	}

	@Override
	public boolean solveTour(int[] tour) {
		throw new UnsupportedOperationException("[F]");
	}
}
