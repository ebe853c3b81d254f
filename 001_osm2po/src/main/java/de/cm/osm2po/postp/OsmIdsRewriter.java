/*
 * Rewrites an OSM XML file so that nodes and ways get sequential ids (1, 2, 3… or -1, -2, -3…),
 * and way node references are changed to the new node ids. run streams the input through an
 * OsmXmlParser into Handler, which writes the new XML into a temporary file. Afterwards the input
 * is renamed to '.bak' and the temporary file takes its name. Handler depends on the parser
 * delivering all node callbacks before way callbacks. The old-to-new node ids are collected while
 * nodes are read, sorted in closeNodeProcessing, and only then looked up for way references.
 * Relation callbacks write nothing, so relations do not appear in the output.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.parser.OsmParser;
import de.cm.osm2po.converter.parser.OsmParserHandler;
import de.cm.osm2po.converter.parser.OsmXmlParser;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.LongLongBag;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Rewrites the OSM-Ids of an OSM-XML file with sequential ones,
 * counting up from 1 or down from -1.
 * The original file is kept with the suffix '.bak'.
 */
public class OsmIdsRewriter implements PostProcessor{

    private Log log;

    @Override
    public void run(Config config, int prepIdx) throws Exception {

        this.log = config.getLog();

        final String prep = Config.POSTP(prepIdx) + ".";

        // Boolean.valueOf returns false for a missing (null) or non-"true" property, so descending
        // negative ids are the default.
        final boolean incAsc = Boolean.valueOf(config.getProperty(prep + "asc"));
        final File inFile = new File(config.getProperty(prep + "file"));

        if (!inFile.exists() || !inFile.isFile()) {
            log.error("File not found: '" + inFile.getAbsolutePath()+"'");
            return;
        }

        // Output goes to a temporary file, so the input file is untouched until parsing has
        // finished; if parsing throws, the renames at the end are never reached.
        final File outFile = Utils.createTmpFile(config.getWorkDir());
        final OutputStream os = new BufferedOutputStream(new FileOutputStream(outFile));
        final OsmParser parser = new OsmXmlParser();
        final OsmParserHandler handler = new Handler(os, incAsc);

        InputStream is = new BufferedInputStream(new FileInputStream(inFile));
        try {
            parser.open(is, handler, config);
            // The header must be written after open and before parse, because every element the
            // handler writes during parse has to follow it.
            os.write("<?xml version='1.0' encoding='UTF-8'?>\n<osm version='0.6' generator='OSM2PO'>".getBytes());
            parser.parse();
            parser.close();

            os.write("\n</osm>".getBytes());
        } finally {
            is.close();
            os.close();
        }

        // Any earlier '.bak' is deleted first so that the input can be renamed to that name; the
        // temporary file is then renamed to the input's path.
        File bakFile = new File(inFile.getAbsolutePath() + ".bak");
        bakFile.delete();

        inFile.renameTo(bakFile);
        outFile.renameTo(inFile);
    }

    /**
     * Handler writes each node and way as it arrives and keeps the old-to-new id pairs; id
     * counters start at +1 or -1 and move by the same step.
     */
    private static class Handler implements OsmParserHandler {

        private OutputStream os;
        /**
         * Tells whether the current node's start tag was already closed with '>' because a tag
         * followed; onNodeComplete uses it to pick between '/>' and a full closing tag.
         */
        private boolean nodeHasTags;
        /**
         * Holds pairs of original node id and new node id, filled in onNode and queried in
         * onWayNdRef.
         */
        private LongLongBag nodeIdBag = new LongLongBag();
        private LongLongBag wayIdBag = new LongLongBag();
        private long nextNodeId;
        private long nextWayId;
        private long idIncrement;
        private String version;

        public Handler(OutputStream os, boolean asc) {
            this.os = os;
            long inc = asc ? 1 : -1;
            this.nextNodeId = inc;
            this.nextWayId = inc;
            this.idIncrement = inc;
            // The version attribute is written only in ascending mode; nodes and ways with
            // negative ids get no version.
            this.version = asc ? " version='1'" : "";
        }

        private void write(String s) {
            try {
                os.write(s.getBytes(StandardCharsets.UTF_8));
            } catch (Exception e) {
                // Write failures are rethrown unchecked, so that an I/O error stops the parse
                // instead of being lost inside a callback.
                throw new RuntimeException(e);
            }
        }

        @Override
        public void open(Config config) {
        }

        @Override
        public void onNode(long id, double lat, double lon) {
            // Example in ascending mode: nodes read with ids 500, then 42, are written as 1 and 2,
            // and the pairs (500,1) and (42,2) are recorded.
            nodeIdBag.add(id, nextNodeId);
            // The start tag is left open here because it is not yet known whether tags follow.
            write("\n  <node id='" + nextNodeId + "' lat='" + lat + "' lon='" + lon + "'" + version);
            nextNodeId += idIncrement;
            nodeHasTags = false;
        }

        @Override
        public void onNodeTag(String key, String value) {
            // Only the first tag of a node closes the pending start tag.
            if (!nodeHasTags) {
                write(">");
            }
            write("\n    <tag k='" + Utils.stringToXmlUTF8(key) + "' v='" + Utils.stringToXmlUTF8(value) + "'/>");
            nodeHasTags = true;
        }

        @Override
        public void onNodeComplete() {
            // A node without tags ends as '<node .../>'; a node with tags ends with '</node>'
            // after its tag lines.
            if (nodeHasTags) {
                write("\n  </node>");
            } else {
                write("/>");
            }
        }

        @Override
        public void closeNodeProcessing() {
            // The bag is sorted once all nodes are in and before any way looks up a reference.
            nodeIdBag.sort();
        }

        @Override
        public void onWay(long id) {
            wayIdBag.add(id, nextWayId);
            write("\n  <way id='" + nextWayId + "'" + version + ">");
            nextWayId += idIncrement;
        }

        @Override
        public void onWayNdRef(long ndRefId) {
            // The referenced original node id is replaced with the new id recorded for it in
            // onNode.
            ndRefId = nodeIdBag.get(ndRefId);
            write("\n    <nd ref='" + ndRefId + "'/>");
        }

        @Override
        public void onWayTag(String key, String value) {
            write("\n    <tag k='" + Utils.stringToXmlUTF8(key) + "' v='" + Utils.stringToXmlUTF8(value) + "'/>");
        }

        @Override
        public void onWayComplete() {
            write("\n  </way>");
        }

        @Override
        public void closeWayProcessing() {
            wayIdBag.sort();
        }

        @Override
        public void onNodeObj(String key, Object value) {
        }

        @Override
        public void onWayObj(String key, Object value) {
        }

        @Override
        public void onRelation(long id) {
        }

        @Override
        public void onRelationMember(String type, long ref, String role) {
        }

        @Override
        public void onRelationTag(String key, String value) {
        }

        @Override
        public void onRelationComplete() {
        }

        @Override
        public void closeRelationProcessing() {
        }

        @Override
        public void close() {
        }
    }
}
