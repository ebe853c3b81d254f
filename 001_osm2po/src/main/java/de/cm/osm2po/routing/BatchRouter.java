/*
 * Reads a CSV batch file of route requests, routes each one over a loaded graph with a
 * single-target router and prints every found path to standard output as a feature collection.
 * init must run first: it finds the graph and batch files, builds the diff-file name template and
 * its number format, creates the router chosen by property, and opens the graph and a cost
 * overrider. Iterating this instance opens the batch file, skips lines starting with '#', and
 * turns each line into a path. When a line's diff id differs from the previous line's, costs are
 * restored and then overridden from that id's diff file before routing. close releases the latest
 * reader, the overrider and the graph.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.Processor;
import de.cm.osm2po.logging.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Iterator;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BatchRouter implements Processor, Iterable<int[]> {

    /**
     * Used to build the default batch file name, prefix plus this suffix in the work directory,
     * when no .csv file is given.
     */
    public static final String FILE_SUFFIX = "_2po_bat.csv";

    private Log log;
    private File graphFile;
    private File batchFile;
    private Graph graph;
    private GraphCostsOverrider graphCostsOverrider;
    private File overrideDir;
    private SingleTargetRouter router;
    private Properties routerParams;
    private String overrideFileName;
    private NumberFormat overrideFormat;
    private BufferedReader batchReader; // of the last iterator, closed with this router as well


    @Override
    public void init(Config config) {
        log = config.getLog();
        routerParams = config.getProps();

        initFilesAndDirs(config);
        initOverrideFileNameTemplate(config);
        initRouter(config);

        // Built after initFilesAndDirs because graphFile is only known from there.
        graph = new Graph(graphFile, log, 7, false, config.getProps());
        graphCostsOverrider = new GraphCostsOverrider(graph, true, log);
    }

    @Override
    public Iterator<int[]> iterator() {
        return new BatchRouterIterator();
    }

    @Override
    public void run() {
        // Counts only non-null paths and is printed with overrideFormat, so under the default
        // template the first path is headed "# [0001]".
        int i = 0;
        for (int[] path : this) {
            if (path != null) {
                System.out.print("# [" + overrideFormat.format(++i) + "]");
                // A failed write prints ERROR after the header, and the loop goes on with the next
                // batch line.
                try {
                    System.out.println();
                    RoutingResultWriter.writePathAsFeatureCollection(System.out, graph, path);
                } catch (Exception e) {
                    System.out.println( " ERROR : " + e.getMessage());
                }
            }
        }
    }


    private void initRouter(Config config) {
        int routerClazzId = 0;
        try {
            // Any failure is reported as an unknown id, whether a bad number, no class at that id,
            // a class that is not a SingleTargetRouter or a failed instantiation; if the number
            // did not parse, the message shows 0.
            routerClazzId = Integer.valueOf(config.getProperty("batch.router.id", "0"));
            router = (SingleTargetRouter) config.getRouterClasses().get(routerClazzId).newInstance();
            router.setLog(config.getLog());
            log.debug("Using " + router.getClass().getName());
        } catch (Exception e) {
            throw new RuntimeException("Unknown Router Id " + routerClazzId);
        }
    }

    private void initOverrideFileNameTemplate(Config config) {
        overrideFileName = config.getProperty("batch.override.pattern", config.getPrefix() + "_#0000.gpd");
        log.debug("OverrideFileNamePattern is " + overrideFileName);
        // Group 1 takes all before the first '#', then the '#' run is dropped and group 2 keeps the
        // zeros after it. Default "prefix_#0000.gpd" becomes "prefix_#.gpd" with format "#0000",
        // so diff id 7 names "prefix_0007.gpd".
        Pattern pattern = Pattern.compile("([^#]*)\\#*(0*)(.*)");
        Matcher matcher = pattern.matcher(overrideFileName);
        if (!matcher.matches()) throw new RuntimeException("Wrong template format : " + overrideFileName);
        String left = matcher.group(1);
        String zeros = matcher.group(2);
        String right = matcher.group(3);
        overrideFileName = left + "#" + right;
        // With no zeros after the '#' run, the format is plain "#", so diff id 7 is written as "7"
        // without padding.
        overrideFormat = new DecimalFormat("#" + zeros);
    }

    private void initFilesAndDirs(Config config) {
        graphFile = config.findGraphFile();
        if (null == graphFile) throw new RuntimeException("No Graph File set");

        // Only the first given file ending in ".csv", in any letter case, is taken; later ones are
        // ignored.
        for (File file : config.getFiles()) {
            if ((null == batchFile) && (file.getName().toLowerCase().endsWith(".csv"))) {
                batchFile = file;
            }
        }
        if (null == batchFile) {
            File file = new File(config.getWorkDir(), config.getPrefix() + FILE_SUFFIX);
            if (!file.exists()) {
                throw new RuntimeException("No Batch File set. Expected default is\n" + file.getAbsolutePath());
            }
            batchFile = file;
        }
        // Defaults to a "prefix_2po_diff" directory next to the batch file; mkdirs creates it if
        // missing, and the existence check catches a failed creation.
        overrideDir = new File(config.getProperty("batch.override.dir",
                batchFile.getAbsoluteFile().getParent() + "/" + config.getPrefix() + "_2po_diff"));
        overrideDir.mkdirs();
        if (!overrideDir.exists())
            throw new RuntimeException("Override-Directory does not exist!\n" + overrideDir.getAbsolutePath());

        log.debug("GraphFile is " + graphFile.getAbsolutePath() + "\n" +
                "BatchFile is " + batchFile.getAbsolutePath() + "\n" +
                "OverrideDir is " + overrideDir.getAbsolutePath());
    }

    @Override
    public void close() {
        try {
            // A line that fails in next() ends the run before hasNext can close the file.
            if (batchReader != null) batchReader.close();
        } catch (Exception e) {
            log.error(e);
        }
        graphCostsOverrider.close();
        graph.close();
    }

    //--- Just to use the shorthand for-each on this instance ;-)
    private class BatchRouterIterator implements Iterator<int[]> {

        /**
         * Holds the next non-comment line, or null once the end of the file is reached.
         */
        private String csvLine;
        /**
         * 0 stands for original costs, so the first line with a non-zero diff id triggers a load.
         */
        private int lastDiffId;
        private BufferedReader reader;

        private void nextLine() {
            try {
                // Once null, it stays null, so calls after the end never touch the closed reader.
                if (null == csvLine) return;
                csvLine = reader.readLine();
                while (csvLine != null && csvLine.startsWith("#")) {
                    csvLine = reader.readLine();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public BatchRouterIterator() {
            try {
                lastDiffId = 0;
                reader = batchReader = new BufferedReader(new FileReader(batchFile));
                // The "#" seed is non-null, so nextLine reads on and leaves the first real line in
                // csvLine.
                csvLine = "#";
                nextLine();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        @Override
        public boolean hasNext() {
            boolean hasNext = (csvLine != null);
            try {
                // The reader is closed as soon as end of file is seen; close() of the router
                // closes it after a line that failed.
                if (!hasNext) reader.close();
            } catch (Exception e) {
                log.error(e);
            }
            return hasNext;
        }

        @Override
        public int[] next() {
            log.info("Processing " + csvLine);
            // Needs at least three comma columns and ignores the first; "1, 100, 200, 3" routes
            // from 100 to 200 with diff id 3.
            String[] args = csvLine.split(",");
            // The following line is read before parsing, so csvLine has already moved on if
            // parsing throws.
            nextLine();

            int sourceId = Integer.parseInt(args[1].trim());
            int targetId = Integer.parseInt(args[2].trim());
            int diffId = args.length > 3 ? Integer.parseInt(args[3].trim()) : 0;
            // For diff ids 0, 3, 3, 5, 0 in a row: nothing happens, file 3 is loaded, nothing,
            // costs are restored and file 5 is loaded, and finally costs are only restored.
            if (diffId != lastDiffId) {
                if (lastDiffId != 0) {
                    log.debug("Restoring original costs");
                    graphCostsOverrider.resetToOriginalCosts();
                }
                if (diffId != 0) {
                    String formattedDiffId = overrideFormat.format(diffId);
                    // With the default template and diff id 7 this gives "prefix_0007.gpd" inside
                    // overrideDir.
                    String fileName = overrideFileName.replace("#", formattedDiffId);
                    File diffFile = new File(overrideDir, fileName);
                    if (!diffFile.exists())
                        throw new RuntimeException("\nFile not found!\n" + diffFile.getAbsolutePath());
                    log.debug("Overriding costs from\n" + diffFile.getAbsolutePath());
                    graphCostsOverrider.overrideCostsFromPgBinary(diffFile);
                }
                lastDiffId = diffId;
            }

            // The same router instance serves every line, so it is reset before each search.
            router.reset();
            return router.findPath(graph, sourceId, targetId, Float.MAX_VALUE, routerParams);
        }

        @Override
        public void remove() {
            throw new UnsupportedOperationException("remove() is not supported");
        }
    }
}
