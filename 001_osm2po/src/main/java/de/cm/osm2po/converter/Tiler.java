/*
 * Receives parsed OSM nodes, ways and relations through parser callbacks, shifts their IDs by
 * configured offsets, lets the tag resolvers classify each element and writes accepted elements to
 * raw disk streams. Nodes go to a temporary file, or straight to the TileManager when the
 * prefilter is disabled; ways and relations go to fixed-name files in the work dir. With the
 * prefilter on, node refs of written ways and type-1 members of written relations are gathered in
 * a LongArray, so that close later reads the node file back and tiles only referenced nodes.
 * Expected order: open, then per element onX, its tag/ref callbacks and onXComplete, and finally
 * close.
 */
package de.cm.osm2po.converter;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.parser.OsmParserHandler;
import de.cm.osm2po.converter.tiler.NodeTagResolver;
import de.cm.osm2po.converter.tiler.RelationTagResolver;
import de.cm.osm2po.converter.tiler.TileManager;
import de.cm.osm2po.converter.tiler.WayTagResolver;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.OsmWay;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.LongArray;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;

public class Tiler implements OsmParserHandler {

    /**
     * These system properties carry the highest IDs seen from one Tiler to the next in the same
     * JVM; the static block defaults them to "0" so the parseLong calls in open never see null.
     */
    private static final String SYSPROP_NODE_ID_MAX = "osm2po.maxNodeId";
    private static final String SYSPROP_WAY_ID_MAX = "osm2po.maxWayId";
    private static final String SYSPROP_REL_ID_MAX = "osm2po.maxRelationId";
    private static final String PROP_NODE_ID_OFFSET = "nodeIdOffset";
    private static final String PROP_WAY_ID_OFFSET = "wayIdOffset";
    private static final String PROP_REL_ID_OFFSET = "relationIdOffset";
    public static final String RAW_WAYS_FILENAME = "tw_raw.2po";
    public static final String RAW_RELATIONS_FILENAME = "tr_raw.2po";

    /**
     * Failures are counted over the whole run and never reset: the first two out-of-memory pushes
     * trigger a shrink and a retry, and the third makes registerNdRefAndRetryOnOme give up.
     */
    private static final int MAX_OME_ERRORS = 3;

    private File workDir;
    private Log log;

    /**
     * Null means no filtering: it is never created when the prefilter is off, stays null if no way
     * is ever read, and is dropped when memory runs out, in which case postprocessing tiles every
     * stored node.
     */
    private LongArray ndRefSet; // Node RefIds collected from ways and relations
    private boolean preFilterDisabled; // disabled PreFilter hands OSM data unfiltered to further processing

    private long nodeIdOffset;
    private long wayIdOffset;
    private long relationIdOffset;

    private int nAddNdRefErrors;
    private TileManager tileManager;

    private OsmNode nodeHolder = new OsmNode();
    private long nNodesRead;
    private long nNodesWritten;
    private NodeTagResolver nodeTagResolver;
    private File nodeRawFile;
    private OutStreamDisk nodeOutStream;

    private OsmWay wayHolder = new OsmWay();
    private WayTagResolver wayTagResolver;
    private long nWaysRead;
    private long nWaysWritten;
    private long nWaysInvalid;
    private long nOneWaysReverse;
    private long nOneWaysUnknown;
    private File wayRawFile;
    private OutStreamDisk wayOutStream;

    private OsmRelation relationHolder = new OsmRelation();
    private RelationTagResolver relationTagResolver;
    private long nRelationsRead;
    private long nRelationsWritten;
    private File relationRawFile;
    private OutStreamDisk relationOutStream;

    private boolean nodesProcessingOpen = false;
    private boolean waysProcessingOpen = false;
    private boolean relationsProcessingOpen = false;

    private long maxNodeId;
    private long maxWayId;
    private long maxRelationId;

    static {
        if (null == System.getProperty(SYSPROP_NODE_ID_MAX)) {
            System.setProperty(SYSPROP_NODE_ID_MAX, "0");
        }
        if (null == System.getProperty(SYSPROP_WAY_ID_MAX)) {
            System.setProperty(SYSPROP_WAY_ID_MAX, "0");
        }
        if (null == System.getProperty(SYSPROP_REL_ID_MAX)) {
            System.setProperty(SYSPROP_REL_ID_MAX, "0");
        }
    }

    /**
     * Masks the top two bits, so with checkId62 an ID must fit in 62 bits and be non-negative; for
     * example -1 has all bits set and is rejected.
     */
    private static long IDBITMASK62 = 0xC000000000000000L;

    private boolean checkId62;

    @Override
    public void open(Config config) {
        try {
            log = config.getLog();
            workDir = config.getWorkDir();
            preFilterDisabled = config.isPreFilterDisabled();

            // Resolver classes are instantiated reflectively; any failure here or in the number
            // parsing below is rethrown wrapped in a RuntimeException.
            nodeTagResolver = config.getNodeTagResolverClass().newInstance();
            nodeTagResolver.open(config);
            wayTagResolver = config.getWayTagResolverClass().newInstance();
            wayTagResolver.open(config);
            relationTagResolver = config.getRelationTagResolverClass().newInstance();
            relationTagResolver.open(config);

            tileManager = new TileManager(config);

            // Starting from the published values lets the running maximum continue from what an
            // earlier instance, or the command line, left behind.
            maxNodeId = Long.parseLong(System.getProperty(SYSPROP_NODE_ID_MAX));
            maxWayId = Long.parseLong(System.getProperty(SYSPROP_WAY_ID_MAX));
            maxRelationId = Long.parseLong(System.getProperty(SYSPROP_REL_ID_MAX));

            nodeIdOffset = Long.parseLong(config.getProperty(PROP_NODE_ID_OFFSET, "0"));
            wayIdOffset = Long.parseLong(config.getProperty(PROP_WAY_ID_OFFSET, "0"));
            relationIdOffset = Long.parseLong(config.getProperty(PROP_REL_ID_OFFSET, "0"));

            // Boolean.valueOf yields true only for "true" in any case, so any other configured
            // value turns the range check off.
            checkId62 = Boolean.valueOf(config.getProperty("checkId62", "true"));

        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * An OutOfMemoryError while growing the array is turned into a false result instead of ending
     * the run.
     */
    private boolean addNdRef(long ndRef) {
        try {
            ndRefSet.push(ndRef);
        } catch (OutOfMemoryError ome) {
            return false;
        }
        return true;
    }

    private boolean registerNdRefAndRetryOnOme(long ndRef) {
        if (addNdRef(ndRef)) {
            return true;
        } else if (++nAddNdRefErrors >= MAX_OME_ERRORS) {
            return false;
        } else {
            log.progress("Not enough memory! CleanUpRetry " + nAddNdRefErrors + " of " + MAX_OME_ERRORS);
            long nBefore = ndRefSet.getSize();
            // The collected refs are reduced with shrinkToSet before the retry, and the sizes
            // before and after are logged; System.gc follows so the freed memory is available for
            // the retried push.
            ndRefSet.shrinkToSet();
            long nAfter = ndRefSet.getSize();
            System.gc();
            log.warn("Number of NodeRefs reduced from " + Utils.DF(nBefore) + " to " + Utils.DF(nAfter) + " - "
                    + Utils.MB());
        }
        return addNdRef(ndRef);
    }

    @Override
    public void onNode(long id, double lat, double lon) {
        // The offset is added before the max tracking and the range check, so both work on the
        // shifted ID.
        id += nodeIdOffset;

        if (id > maxNodeId) {
            maxNodeId = id;
        }
        if (checkId62 && (0 != (id & IDBITMASK62))) {
            throw new RuntimeException("OSM Node-ID out of range: " + id);
        }

        // The first node lazily creates the temp file and writes a type-id byte header, which
        // tileNodesAsPostprocess skips when reading back.
        if (0 == nNodesRead) {
            nodesProcessingOpen = true;
            nodeRawFile = Utils.createTmpFile(workDir);
            nodeOutStream = new OutStreamDisk(nodeRawFile);
            nodeOutStream.writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
        }

        // One holder is reused for every node, so clear must run first to drop the previous node's
        // name and attributes.
        nodeHolder.clear();
        nodeHolder.setId(id);
        nodeHolder.setLatLon(lat, lon);

        nodeTagResolver.onTags(id);

        // NodeTagResolver may offer overwrite of lat/lon
        nodeTagResolver.onCoordinate(lat, lon);
    }

    @Override
    public void onWay(long id) {
        id += wayIdOffset;

        if (id > maxWayId) {
            maxWayId = id;
        }
        if (checkId62 && (0 != (id & IDBITMASK62))) {
            throw new RuntimeException("OSM Way-ID out of range: " + id);
        }

        if (0 == nWaysRead) {
            waysProcessingOpen = true;
            wayRawFile = new File(workDir, RAW_WAYS_FILENAME);
            wayOutStream = new OutStreamDisk(wayRawFile);
            wayOutStream.writeByte(VarTypeDesk.typeIdOf(OsmWay.class));
            // The ref set starts with the first way, so a source without ways leaves it null and
            // every node is tiled.
            if (!preFilterDisabled) {
                ndRefSet = new LongArray();
            }
        }

        wayHolder.clear();
        wayHolder.setId(id);

        wayTagResolver.onTags(id);
    }

    @Override
    public void onRelation(long id) {
        id += relationIdOffset;

        if (id > maxRelationId) {
            maxRelationId = id;
        }
        if (checkId62 && (0 != (id & IDBITMASK62))) {
            throw new RuntimeException("OSM Relation-ID out of range: " + id);
        }

        if (0 == nRelationsRead) {
            relationsProcessingOpen = true;
            relationRawFile = new File(workDir, Tiler.RAW_RELATIONS_FILENAME);
            relationOutStream = new OutStreamDisk(relationRawFile);
            relationOutStream.writeByte(VarTypeDesk.typeIdOf(OsmRelation.class));
        }

        relationHolder.clear();
        relationHolder.setId(id);

        relationTagResolver.onTags(id);
    }

    @Override
    public void onNodeComplete() {

        // The read count grows before the validity check, so the progress line every 500000 reads
        // includes rejected nodes.
        nNodesRead++;

        nodeTagResolver.onTagsComplete();
        if (nodeTagResolver.isValid()) {

            String nodeName = nodeTagResolver.getName();
            if (nodeName != null) {
                nodeHolder.setName(new VarString(nodeName));
            }

            nodeHolder.setClazz(nodeTagResolver.getClazz());
            nodeHolder.setFlags(nodeTagResolver.getFlags());
            nodeHolder.setCustom(nodeTagResolver.getCustom());
            nodeHolder.setLevelCrossing(nodeTagResolver.isLevelCrossing());
            nodeHolder.setBarrier(nodeTagResolver.isBarrier());

            // Unfiltered nodes can be tiled at once; filtered ones must wait until all ways and
            // relations have named the node IDs they need.
            if (preFilterDisabled) {
                tileManager.tileNode(nodeHolder);
            } else {
                nodeHolder.writeToStream(nodeOutStream);
            }
            nNodesWritten++;
        }

        if ((nNodesRead % 500000) == 0) {
            log.progress(Utils.DF(nNodesWritten) + " of " + Utils.DF(nNodesRead) + " nodes extracted");
        }
    }

    @Override
    public void onWayComplete() {

        nWaysRead++;

        wayTagResolver.onTagsComplete();
        boolean isValid = wayTagResolver.isValid();

        // With the prefilter disabled, rejected ways are still written but marked invalid below.
        if (isValid || preFilterDisabled) {

            // A way needs at least two node refs; shorter ones are counted as invalid and the
            // early return also skips this call's progress line.
            if (wayHolder.getRefsSize() < 2) {
                nWaysInvalid++;
                return;
            }

            wayHolder.setInvalid(!isValid);
            wayHolder.setName(new VarString(wayTagResolver.getName()));
            wayHolder.setCustom(wayTagResolver.getCustom());
            wayHolder.setClazz(wayTagResolver.getClazz());
            wayHolder.setFlags(wayTagResolver.getFlags());
            wayHolder.setKmh(wayTagResolver.getSpeedInKmh());
            wayHolder.setLevelCrossing(wayTagResolver.isLevelCrossing());
            wayHolder.setRoundabout(wayTagResolver.isRoundabout());
            wayHolder.setPolygon(wayTagResolver.isPolygon());

            // 0 means two-way; -1 reverses the ref order so the way is stored pointing in its
            // one-way direction; -2 keeps it one-way and sets its speed to 1.
            int oneWay = wayTagResolver.getOneWayType();
            wayHolder.setOneWay(0 != oneWay);
            if (-1 == oneWay) {
                nOneWaysReverse++;
                wayHolder.reverse();
            }
            if (-2 == oneWay) {
                nOneWaysUnknown++;
                wayHolder.setKmh(1);
            }
            wayHolder.writeToStream(wayOutStream);

            nWaysWritten++;

            // Only written ways register refs; on the final memory failure the set is discarded,
            // which stops collection for later ways and relations too.
            if (null != ndRefSet) {
                int refsSize = wayHolder.getRefsSize();
                for (int i = 0; i < refsSize; i++) {
                    long ndRef = wayHolder.getRef(i);
                    if (!registerNdRefAndRetryOnOme(ndRef)) {
                        log.warn("No memory for Way-NodeRefs. " + Utils.DF(ndRefSet.getSize()) + " cached - "
                                + Utils.MB());
                        ndRefSet.clear();
                        ndRefSet = null;
                        break;
                    }
                }
            }
        }
        if ((nWaysRead % 100000) == 0) {
            log.progress(Utils.DF(nWaysWritten) + " of " + Utils.DF(nWaysRead) + " ways extracted - " + Utils.MB());
        }
    }

    @Override
    public void onRelationComplete() {

        nRelationsRead++;

        relationTagResolver.onTagsComplete();
        boolean isValid = relationTagResolver.isValid();

        if (isValid || preFilterDisabled) {

            byte clazz = relationTagResolver.getClazz();
            int flags = relationTagResolver.getFlags();
            String relationName = relationTagResolver.getName();

            // main clazz -128 marks a restriction
            boolean excludeRestriction = !preFilterDisabled //
                    && (-128 == (clazz & ~0xf)) //
                    && !validateRestrictionMembers();

            // A dropped restriction is not counted as written and returns before the progress
            // line.
            if (excludeRestriction) {
                return;
            }

            relationHolder.setInvalid(!isValid);
            relationHolder.setClazz(clazz);
            relationHolder.setFlags(flags);
            if (null != relationName) {
                relationHolder.setName(new VarString(relationName));
            }

            relationHolder.writeToStream(relationOutStream);

            nRelationsWritten++;

            if (null != ndRefSet) {
                for (OsmRelation.Member member : relationHolder.getMembers()) {

                    // Only members of type 1 have their ref registered in the node ref set.
                    if (1 == member.getType()) {
                        long ndRef = member.getRef();
                        if (!registerNdRefAndRetryOnOme(ndRef)) {
                            log.warn("No memory for Relation-NodeRefs. " + Utils.DF(ndRefSet.getSize())
                                    + " cached - " + Utils.MB());
                            ndRefSet.clear();
                            ndRefSet = null;
                            break;
                        }
                    }
                }
            }
        }

        if ((nRelationsRead % 100000) == 0) {
            log.progress(Utils.DF(nRelationsWritten) + " of " + Utils.DF(nRelationsRead) + " relations extracted");
        }
    }

    @Override
    public void onNodeTag(String key, String value) {
        nodeTagResolver.onTag(key, value);
    }

    @Override
    public void onNodeObj(String key, Object value) {
        nodeTagResolver.onObj(key, value);
    }

    @Override
    public void onWayTag(String key, String value) {
        wayTagResolver.onTag(key, value);
    }

    @Override
    public void onWayObj(String key, Object value) {
        wayTagResolver.onObj(key, value);
    }

    @Override
    public void onRelationTag(String key, String value) {
        relationTagResolver.onTag(key, value);
    }

    @Override
    public void onWayNdRef(long ndRefId) {
        try {
            // Refs get the node offset so they match the shifted IDs assigned in onNode; a ref
            // rejected by addRef is logged and skipped while the way continues.
            ndRefId += nodeIdOffset;
            wayHolder.addRef(ndRefId);
        } catch (IllegalArgumentException e) {
            log.bugfix(e.getMessage());
        }
    }

    @Override
    public void onRelationMember(String type, long ref, String role) {

        // Each member ref is shifted by the offset of its own type only when that offset is
        // non-zero; other type strings pass unchanged.
        if (nodeIdOffset != 0L && "node".equals(type)) {
            ref += nodeIdOffset;
        } else if (wayIdOffset != 0L && "way".equals(type)) {
            ref += wayIdOffset;
        } else if (relationIdOffset != 0L && "relation".equals(type)) {
            ref += relationIdOffset;
        }

        relationHolder.addMember(type, ref, role);
    }


    @Override
    public void closeNodeProcessing() {
        // Clearing the flag keeps close from running this phase a second time.
        nodesProcessingOpen = false;
        nodeTagResolver.close();
        if (null != nodeOutStream) {
            nodeOutStream.close();
        }
        // In filtered mode node tiling is closed at the end of tileNodesAsPostprocess instead.
        if (preFilterDisabled) {
            tileManager.closeNodeTiling();
        }
        if (0 != nNodesRead) {
            log.info(Utils.DF(nNodesWritten) + " of " + Utils.DF(nNodesRead) + " nodes extracted - " + Utils.MB());
        }
    }

    @Override
    public void closeWayProcessing() {
        waysProcessingOpen = false;
        wayTagResolver.close();
        if (null != wayOutStream) {
            wayOutStream.close();
        }
        // The TileManager receives the number of ways written, not read.
        tileManager.setNumberOfWays(nWaysWritten);
        if (0 != nWaysRead) {
            log.info(Utils.DF(nWaysWritten) + " of " + Utils.DF(nWaysRead) + " ways extracted - " + Utils.MB());
        }
    }

    @Override
    public void closeRelationProcessing() {
        relationsProcessingOpen = false;
        relationTagResolver.close();
        if (null != relationOutStream) {
            relationOutStream.close();
        }
        tileManager.setNumberOfRelations(nRelationsWritten);
        log.info(Utils.DF(nRelationsWritten) + " of " + Utils.DF(nRelationsRead) + " relations extracted - "
                + Utils.MB());
    }

    /**
     * All five bits must be set: at least one member each with role 1, 2 and 3, plus at least one
     * member of type 1 and one of type 2. For example roles 1 and 3 on type-2 members and role 2
     * on a type-1 member give 0x01|0x02|0x04|0x10|0x08 = 0x1f; extra members and other role or
     * type values change nothing.
     */
    private boolean validateRestrictionMembers() {

        int expectedFlags = 0x1f;
        int actualFlags = 0;

        for (OsmRelation.Member member : relationHolder.getMembers()) {
            switch (member.getRole()) {
                case 1:
                    actualFlags |= 0x01;
                    break;
                case 2:
                    actualFlags |= 0x04;
                    break;
                case 3:
                    actualFlags |= 0x02;
                    break;
            }

            switch (member.getType()) {
                case 1:
                    actualFlags |= 0x08;
                    break;
                case 2:
                    actualFlags |= 0x10;
                    break;
            }
        }

        return actualFlags == expectedFlags;
    }

    private void tileNodesAsPostprocess() {

        if (null != ndRefSet) {
            log.progress("Building set of referenced NodeIds");
            // The array is shrunk before the lookups below so that contains works on the reduced
            // refs.
            ndRefSet.shrinkToSet();
            log.info("Postprocessing " + Utils.DF(ndRefSet.getSize()) + " referenced nodes");
        } else {
            log.info("Postprocessing nodes");
        }

        // The node stream was closed in closeNodeProcessing, so the file is complete when read
        // here.
        InStream inStream = new InStreamDisk(nodeRawFile);
        inStream.readByte(); // TypeId skipped

        // Counts tiled nodes only, not every node read from the file.
        long n = 0;
        while (!inStream.isEof()) {
            nodeHolder.readFromStream(inStream);
            if ((null == ndRefSet) || ndRefSet.contains(nodeHolder.getId())) {
                tileManager.tileNode(nodeHolder);
                if (0 == (++n % 100000)) {
                    log.progress(Utils.DF(n) + " nodes tiled.");
                }
            }
        }
        inStream.close();
        log.info(Utils.DF(n) + " nodes tiled.");
        if (null != ndRefSet) {
            ndRefSet.clear();
        }
        tileManager.closeNodeTiling();
    }


    @Override
    public void close() {

        // Publishes the highest node, way and relation IDs seen, offsets included, for later
        // stages in the same JVM.
        System.setProperty(SYSPROP_NODE_ID_MAX, maxNodeId + "");
        System.setProperty(SYSPROP_WAY_ID_MAX, maxWayId + "");
        System.setProperty(SYSPROP_REL_ID_MAX, maxRelationId + "");

        // Relation processing is opened artificially so the raw relations file exists with its
        // header; the max IDs were already published above, so this call cannot change them.
        if (0 == nRelationsRead) {
            log.warn("OSM-Source does not contain Relations");
            onRelation(0); // Initialize Relation-Processing
        }

        // Each phase is closed only if it was opened and not already closed by the parser, which
        // flushes its stream before the postprocess reads it.
        if (nodesProcessingOpen) {
            closeNodeProcessing();
        }

        if (waysProcessingOpen) {
            closeWayProcessing();
        }

        if (relationsProcessingOpen) {
            closeRelationProcessing();
        }

        // Filtered nodes are tiled only now, after every way and relation has contributed its
        // refs.
        if (!preFilterDisabled) {
            tileNodesAsPostprocess();
        }
        tileManager.writeToFile();
        // The temporary node file is removed once tiles are written; the way and relation raw
        // files stay in the work dir.
        nodeRawFile.delete();
    }


}
