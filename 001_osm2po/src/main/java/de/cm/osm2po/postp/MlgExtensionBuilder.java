/*
 * Marks each graph edge with the highest raster level on which it lies on a route between two exit
 * vertices of a cell, then appends the level array to the graph file as an extension. run reads
 * the level count and the coarsest cell size, derives routing options from bits of the extension
 * id, and calls runLevel for each level from the finest to the coarsest. Each runLevel rasters the
 * vertices through createRaster, which fills cellVertexBag and vertexCells. It then finds each
 * cell's exits with findExits, routes from every exit and writes level+1 onto the edges of the
 * paths to the other exits. Because coarser levels run later and overwrite, an edge keeps the last
 * level that touched it.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.GraphHeader;
import de.cm.osm2po.routing.MlgExtension;

import java.io.File;
import java.util.Arrays;

/**
 * Builds a multi-level extension: assigns each edge the highest level on which
 * it lies on a path between the exits of a raster cell.
 */
public class MlgExtensionBuilder implements PostProcessor {

   /**
    * Class byte under which the extension is looked up and stored in the graph file.
    */
   public static final byte EXTENSION_CLAZZ = (byte) 0x80;

   public static final byte ID_MASK_BASE = 0;

   /**
    * Bits of the extension id select routing options; for example, id 3 means find-shortest plus
    * ignore-oneways.
    */
   public static final byte ID_MASK_FIND_SHORTEST = 1 << 0;
   public static final byte ID_MASK_IGNORE_ONEWAYS = 1 << 1;
   public static final byte ID_MASK_IGNORE_RESTRICTIONS = 1 << 2;

   private Log log;

   private Graph graph;
   private IntIntBag cellVertexBag;
   private int[] vertexCells;
   /**
    * Indexed by edge index. A value of 0 means the edge never lay on an exit-to-exit path, and k
    * means it did at level k-1.
    */
   private byte[] edgeLevels;
   private short nLevels;
   private float maxCellSize;

   @Override
   public void run(Config config, int index) throws Exception {

      this.log = config.getLog();

      File graphFile = config.findGraphFile();

      if (null == graphFile) {
         return;
      }

      String maxLevelKey = Config.POSTP(index) + ".maxLevel";
      // A value such as "3,1.0" means three levels with a coarsest cell size of 1.0 degrees, since
      // calcCellId works on shifted latitude and longitude.
      String[] rasts = config.getProperty(maxLevelKey, "3,1.0").split(",");
      nLevels = Short.valueOf(rasts[0].trim());
      maxCellSize = Float.valueOf(rasts[1].trim());

      String idKey = Config.POSTP(index) + ".id";
      String strId = config.getProperty(idKey, "0");

      // Byte.parseByte throws NumberFormatException for ids outside -128..127.
      byte id = Byte.parseByte(strId);

      String mli = "#" + id + "(" + EXTENSION_CLAZZ + ")";

      log.info("Building MultiLevels " + Arrays.toString(rasts) + " " + mli + " for "
            + graphFile.getName());

      // An existing extension with the same id and class leaves the graph file untouched.
      if (new GraphHeader(graphFile).isExtensionExist(id, EXTENSION_CLAZZ)) {
         log.error("Extension " + mli + " already exists");
         return;
      }

      boolean findShortest = (id & MlgExtensionBuilder.ID_MASK_FIND_SHORTEST) != 0;
      boolean ignoreOneWays = (id & MlgExtensionBuilder.ID_MASK_IGNORE_ONEWAYS) != 0;
      boolean ignoreRestrictions = (id & MlgExtensionBuilder.ID_MASK_IGNORE_RESTRICTIONS) != 0;

      // The graph is closed in the finally block below once all levels have run, even when one of
      // them fails.
      graph = new Graph(graphFile, log, 3, false, config.getProps());

      cellVertexBag = new IntIntBag();
      vertexCells = new int[graph.getEdgeEntries().length];
      edgeLevels = new byte[graph.getEdgeIds().length];

      try {
         for (byte level = 0; level < nLevels; ++level) {
            runLevel(level, findShortest, ignoreOneWays, ignoreRestrictions);
         }
      } finally {
         graph.close();
      }

      log.info("Writing MultiLevel-Extension to " + graphFile.getName());

      // The extension is built from the level array after the graph has been closed, then appended
      // to the graph file.
      MlgExtension extension = new MlgExtension((byte) nLevels, maxCellSize, edgeLevels);

      GraphBuilder.addExtension(graphFile, id, EXTENSION_CLAZZ, extension);

      // Runs before edgeLevels is cleared below, because logStatistics reads it.
      if (log.isEnabled(3)) {
         logStatistics();
      }

      // clean up
      edgeLevels = null;
      vertexCells = null;
      cellVertexBag.clear();

   }

   private void logStatistics() {

      // Edge levels range from 0 to nLevels, so there are nLevels+1 slots; for example, 3 levels
      // give slots 0..3.
      int[] ls = new int[nLevels + 1];

      for (int i = 0; i < edgeLevels.length; ++i) {
         ++ls[edgeLevels[i]];
      }

      String s = "Distribution of " + nLevels + " levels:";
      for (int i = 0; i < ls.length; ++i) {
         s += "\n[" + i + "] : " + Utils.DF(ls[i]) + " edges";
      }

      log.debug(s);
   }

   private void runLevel(
         byte level, boolean findShortest, boolean ignoreOneWays, boolean ignoreRestrictions) {

      MlgExtensionBuilderRouter router = new MlgExtensionBuilderRouter();

      createRaster(level);

      int nAllExits = 0;
      // The bag holds one key per vertex, so making the keys distinct yields each cell once.
      int[] cellIds = ArrayUtils.intArrayDistinct(cellVertexBag.getKeys().toPrimitive());
      int nCells = cellIds.length;

      log.info(Utils.DF(cellVertexBag.getSize()) + " Vertices rastered into " + nCells + " cells");

      for (int c = 0; c < nCells; ++c) {

         int cellId = cellIds[c];

         int[] exitVertexIds = findExits(cellId);
         int nExits = exitVertexIds.length;

         nAllExits += nExits;

         log.progress("Level " + (level + 1) + ": Cell " + Utils.DF(c + 1) + " of " + Utils.DF(nCells) + " #"
               + cellId + " :" + Utils.DF(nExits) + " Exits");

         for (int s = 0; s < nExits; ++s) {

            int sourceId = exitVertexIds[s];

            // The router is reset for each source exit, so that visited state and paths come only
            // from this traversal.
            router.reset();
            router.traverse(
                  graph, cellId, vertexCells, level, edgeLevels, sourceId, findShortest,
                  ignoreOneWays, ignoreRestrictions);

            for (int t = 0; t < nExits; ++t) {

               if (t != s) {

                  int targetId = exitVertexIds[t];

                  // Only exits the traversal actually reached get a path; unreachable ones are
                  // skipped.
                  if (router.isVisited(targetId)) {

                     int[] path = router.makePath(targetId);

                     for (int p = 0; p < path.length; ++p) {
                        int edgeIdx = path[p];
                        // Entries are overwritten unconditionally, so a later, coarser level
                        // replaces the value written by an earlier one.
                        edgeLevels[edgeIdx] = (byte) (level + 1);
                     }

                  }

               }
            }
         }
      }

      log.info("Level " + (level + 1) + ": " + Utils.DF(nAllExits) + " exits found for "
            + Utils.DF(graph.getEdgeIds().length) + " Edges");

   }

   private int[] findExits(int cellId) {

      int n = 0;

      int[] vertexIds = cellVertexBag.getAll(cellId);
      // The buffer starts with 1000 slots and doubles whenever it is full.
      int[] exitVertexIds = new int[1000];

      if (vertexIds != null) {

         int[] edgeTargetIds = graph.getEdgeTargetIds();
         int[] edgeSourceIds = graph.getEdgeSourceIds();

         for (int vx = 0; vx < vertexIds.length; ++vx) {
            int vertexId = vertexIds[vx];

            // outgoing
            int[] outEdgeIdxs = graph.findOutgoingEdges(vertexId);
            for (int ex = 0; ex < outEdgeIdxs.length; ++ex) {

               int edgeIdx = outEdgeIdxs[ex];
               int targetId = edgeTargetIds[edgeIdx];

               // The exit recorded is the neighbour outside the cell, not the vertex inside it.
               // The same neighbour can be added several times; the distinct call at the end
               // removes the repeats.
               if (vertexCells[targetId] != cellId) {

                  if (exitVertexIds.length == n) {
                     exitVertexIds = Arrays.copyOf(exitVertexIds, exitVertexIds.length * 2);
                  }

                  exitVertexIds[n++] = targetId;
               }

            }

            // incoming
            int[] inEdgeIdxs = graph.findIncomingEdges(vertexId);
            for (int ex = 0; ex < inEdgeIdxs.length; ++ex) {
               int edgeIdx = inEdgeIdxs[ex];
               int sourceId = edgeSourceIds[edgeIdx];

               if (vertexCells[sourceId] != cellId) {

                  if (exitVertexIds.length == n) {
                     exitVertexIds = Arrays.copyOf(exitVertexIds, exitVertexIds.length * 2);
                  }

                  exitVertexIds[n++] = sourceId;
               }

            }

         }

      }

      // only the first n slots are filled
      return ArrayUtils.intArrayDistinct(Arrays.copyOf(exitVertexIds, n));
   }

   private int calcCellId(double lat, double lon, double cellSize) {

      // Shifting by 90 and 180 makes both axes non-negative. For example, lat 52.5, lon 13.4 and
      // cellSize 0.25 give y = floor(142.5/0.25) = 570 and x = floor(193.4/0.25) = 773.
      double y = StrictMath.floor((lat + 90.) / cellSize);
      double x = StrictMath.floor((lon + 180.) / cellSize);

      int ilat = (int) y;
      int ilon = (int) x;

      // The row goes in the upper 16 bits and the column in the lower; the example gives 570*65536
      // + 773 = 37356293.
      return ilat << 16 | ilon;
   }

   private void createRaster(byte level) {

      cellVertexBag.clear();

      float[] lats = graph.getLats();
      float[] lons = graph.getLons();

      float cellSize = maxCellSize;
      // The cell size halves for each level below the top; with maxCellSize 1.0 and 3 levels,
      // levels 0, 1 and 2 use 0.25, 0.5 and 1.0.
      cellSize = (float) (cellSize / Math.pow(2, nLevels - level - 1));

      log.info("Rastering Level " + (level + 1) + " (" + cellSize + ")");

      int nVertices = vertexCells.length;

      // Vertex id 0 is never rastered, so vertexCells[0] keeps its initial 0.
      for (int vertexId = 1; vertexId < nVertices; ++vertexId) {

         int cellId = calcCellId(lats[vertexId], lons[vertexId], cellSize);

         cellVertexBag.add(cellId, vertexId);
         vertexCells[vertexId] = cellId;

         if (vertexId % 1_000_000 == 0) {
            log.progress(Utils.DF(vertexId) + " of " + Utils.DF(nVertices - 1) + " vertices rastered.");
         }
      }

      log.progress("Sorting");

      // The bag is sorted here, before runLevel reads its keys and findExits looks up each cell's
      // vertices.
      cellVertexBag.sort();
   }

   /**
    * Returns null once run has finished, because run clears edgeLevels at its end.
    */
   public byte[] getEdgeLevels() {
      return edgeLevels;
   }

}
