package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * Replaces edge costs of a loaded graph with costs read from a file and puts the original costs
 * back.
 * <p>
 * The file is a PostgreSQL binary copy ({@code COPY ... TO ... (FORMAT binary)}) of rows
 * (edge index integer, km real, h real): the edge index is the one RoutingResultWriter writes as
 * "index", km and h replace the edge's costs. The index may also be bigint, the costs double
 * precision. A null keeps the cost; a negative cost closes the edge, as the routers skip it.
 * </p>
 */
public class GraphCostsOverrider {

	private static final byte[] SIGNATURE = { 'P', 'G', 'C', 'O', 'P', 'Y', '\n', (byte) 0xff, '\r', '\n', 0 };

	private Graph graph;
	private Log log;
	private float[] originalKms;
	private float[] originalHs;

	/**
	 * @param graph the graph whose costs are overridden
	 * @param quiet true works quietly, without log messages (as the quiet flag of Graph)
	 * @param log the log
	 */
	public GraphCostsOverrider(Graph graph, boolean quiet, Log log) {
		this.graph = graph;
		this.log = quiet || null == log ? Log.empty() : log;
		// The copies are taken once, before any override, so each reset returns to the graph's
		// loaded costs.
		originalKms = graph.getEdgeCostsKm().clone();
		originalHs = graph.getEdgeCostsH().clone();
	}

	/**
	 * @param file a diff file in PostgreSQL binary copy format
	 */
	public void overrideCostsFromPgBinary(File file) {
		// The graph's arrays are changed in place; every user of the graph sees the new costs.
		float[] kms = graph.getEdgeCostsKm();
		float[] hs = graph.getEdgeCostsH();
		int n = 0;
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			byte[] signature = new byte[SIGNATURE.length];
			in.readFully(signature);
			if (!Arrays.equals(signature, SIGNATURE)) {
				throw new IOException("No PostgreSQL binary copy file: " + file.getPath());
			}
			in.readInt(); // flags
			// The header extension is preceded by its length and skipped unread.
			in.skipBytes(in.readInt()); // header extension
			// each tuple: short field count (3), then per field int length (-1 null) and bytes
			while (in.readShort() != -1) {
				// A field length of 4 means an integer index, otherwise a bigint cast to int. An
				// index outside the arrays throws.
				int edgeIdx = 4 == in.readInt() ? in.readInt() : (int) in.readLong();
				kms[edgeIdx] = readCost(in, kms[edgeIdx]);
				hs[edgeIdx] = readCost(in, hs[edgeIdx]);
				n++;
			}
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
		log.info("Costs of " + n + " edges overridden from " + file.getPath());
	}

	/**
	 * @return the field as float, the given cost if it is null
	 */
	private static float readCost(DataInputStream in, float cost) throws IOException {
		int len = in.readInt();
		// Length -1 is a null and keeps the cost; 4 is a real, else a double narrowed to float.
		return len < 0 ? cost : 4 == len ? in.readFloat() : (float) in.readDouble();
	}

	public void resetToOriginalCosts() {
		System.arraycopy(originalKms, 0, graph.getEdgeCostsKm(), 0, originalKms.length);
		System.arraycopy(originalHs, 0, graph.getEdgeCostsH(), 0, originalHs.length);
		log.info("Original costs restored");
	}

	/**
	 * Puts the original costs back and releases their copies.
	 */
	public void close() {
		// After close the copies are gone, so resetToOriginalCosts must not be called again.
		resetToOriginalCosts();
		originalKms = null;
		originalHs = null;
	}

}
