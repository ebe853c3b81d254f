/*
 * Builds a street-name dictionary extension for a graph file and, unless isolate is set, appends
 * it to the graph. run finds the graph and, when not isolated, refuses if the extension is already
 * there. It then loads the graph and collects the lowercased names of non-reverse edges into a
 * Dictionary. That dictionary is written to a '_2po_snd.ext' file whose header is filled in
 * afterwards, and the file is handed to addToGraphFile. If a ready-made file is configured, that
 * file is appended instead and nothing is built.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.Dictionary;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.routing.GraphHeader;
import de.cm.osm2po.routing.SndExtension;

import java.io.File;

/**
 * Transforms edges vs street names to an extension file.
 */
public class SndExtensionBuilder implements PostProcessor{

    /**
     * Written as the first header field of the extension file.
     */
    public static final int COMPAT_VERSION = 1;

    /**
     * Extension id and class identify this extension in the graph header; run uses them to detect
     * an existing copy.
     */
    public static final byte EXTENSION_CLAZZ = -128;
    public static final byte EXTENSION_ID = 10;

    private Log log;

    @Override
    public void run(Config config, int prepIdx) throws Exception {

        this.log = config.getLog();

        final File workDir = config.getWorkDir();

        File graphFile = null;

        final String prep = Config.POSTP(prepIdx) + ".";

        // When isolate is set, the graph is only read (no existence check) and the extension
        // file is kept instead of being merged.
        final boolean isolate = Boolean.valueOf(config.getProperty(prep + "isolate"));
        final boolean keep = Boolean.valueOf(config.getProperty(prep + "keep"));
        final String extFile = config.getProperty(prep + "file");

        if (isolate) {
            log.info("Building isolated " + getClass().getSimpleName());
            graphFile = config.findGraphFile(); // the street names are read from the graph
            if (null == graphFile) return;
        } else {
            graphFile = config.findGraphFile();
            if (null == graphFile) return;

            // Appending a second street-name extension is refused when the graph header already
            // lists this id and class.
            if (new GraphHeader(graphFile).isExtensionExist(EXTENSION_ID, EXTENSION_CLAZZ)) {
                log.error("Extension #" + EXTENSION_ID + "(" + EXTENSION_CLAZZ + ") already exists");
                return;
            }
        }

        // A given file is added to the graph as a ready-made extension without building a
        // dictionary.
        if (extFile != null) { // extFile given!
            // This path runs whether or not isolate is set, since the isolate check comes only
            // after building.
            final File dicFile = new File(extFile);
            addToGraphFile(dicFile, graphFile);
            return;
        }

        if (graphFile != null)
        	log.info("Loading " + graphFile.getAbsoluteFile());
        
        // The log level is switched for the length of the graph load and restored right after.
        int logLevel = log.getLogLevel();
        log.setLogLevel(8);
        final Graph graph = new Graph(graphFile, log, 4, false, null);
        log.setLogLevel(logLevel);

        final File dicFile = new File(workDir, config.getPrefix() + "_2po_snd.ext");
        final OutStream dicOs = new OutStreamDisk(dicFile);


        dicOs.writeInt(0); // Placeholder for the version, written at the end
        dicOs.writeLong(0); // Will be the offset to Dictionary
        dicOs.writeLong(0); // Will be the offset to the end of data

        // dicPos is the offset directly after the header; with a 4-byte int and two 8-byte longs
        // that is 20.
        long dicPos = dicOs.getWriteIndex();

        log.info("Building Dictionary for street names");

        final Dictionary<VarString> edgeNamesDic = new Dictionary<VarString>();
        edgeNamesDic.create(workDir, log);

        final int nEdges = graph.getEdgeIds().length;
        final int[] edgeIds = graph.getEdgeIds();
        VarString edgeName;

        // Edges marked reverse by Graph.isReverse and empty names are skipped; names are stored
        // lowercased and keyed by edge index, not by edge id.
        for (int edgeIdx = 0, edgeId; edgeIdx < nEdges; edgeIdx++) {
            edgeId = edgeIds[edgeIdx];
            if (!Graph.isReverse(edgeId)) {
            	edgeName = graph.lookupEdgeName(edgeIdx);
            	if (!VarString.EMPTY.equals(edgeName)) {
            		edgeNamesDic.add(edgeIdx, edgeName.toLowerCase());
            	}
            }
        }

        edgeNamesDic.build(dicOs);

        // The write position after the dictionary becomes the end-of-data offset in the header.
        final long eofPos = dicOs.getWriteIndex();

        dicOs.close();
        graph.close();

        // The finished file is reopened to overwrite the placeholder header at offset 0 with the
        // real version and offsets.
        final RandomAccessDisk dicRad = new RandomAccessDisk(dicFile, false);
        dicRad.setWriteIndex(0);

        dicRad.writeInt(COMPAT_VERSION);
        dicRad.writeLong(dicPos);
        dicRad.writeLong(eofPos);

        dicRad.close();

        // In isolate mode the file is neither merged nor deleted; otherwise it is merged and then
        // removed unless keep is set.
        if (!isolate) {
            addToGraphFile(dicFile, graphFile);
        }

        if (!isolate && !keep) {
            dicFile.delete();
        }
    }

    private void addToGraphFile(File extensionFile, File graphFile) throws Exception{

        // The whole file length is passed on, so GraphBuilder.addExtension knows how many bytes to
        // copy from the stream.
        final long size = extensionFile.length();
        final byte varType = VarTypeDesk.typeIdOf(SndExtension.class);
        log.info("Writing " + getClass().getSimpleName() + " from " + extensionFile.getName() +
                " to " + graphFile.getName() + " [" + Utils.DF(size / 1048576.0) + "M]");
        InStream inStream = new InStreamDisk(extensionFile);
        GraphBuilder.addExtension(graphFile, varType, EXTENSION_ID, EXTENSION_CLAZZ, size, inStream);
        inStream.close();
    }
}
