/*
 * Builds the POI extension from the rows of a database query. run stores config and index, then
 * calls the base run, which calls getSource. getSource opens the connection and runs the
 * configured or default query, then returns an Iterable whose iterator is this object. hasNext and
 * next walk the result set one row ahead. run closes the result set and the connection once the
 * base run ends, even if it throws.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.misc.WkbUtils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.routing.PoiExtension;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;

/**
 * Transforms POIs read from a database vs geo bindings to an extension file.
 */
public class PoiExtensionBuilderDb extends GeoExtensionBuilderBase<OsmNode> implements Iterator<OsmNode> {

    private Config config;
    private int postpIdx;

    private ResultSet rst;
    /**
     * True when rst is positioned on a row that next has not yet returned.
     */
    private boolean hasNext;
    private Connection dbConn;

    @Override
    public Class<? extends Var<?>> forExtensionClass() {
        return PoiExtension.class;
    }

    @Override
    public void run(Config config, int postpIdx) throws Exception {
        // These fields must be set before super.run, because getSource reads them when the base
        // run calls it.
        this.config = config;
        this.postpIdx = postpIdx;
        try {
            super.run(config, postpIdx);
        } finally {
            // The result set and connection are opened in getSource; they are closed here once
            // the base run ends.
            if (null != rst)    rst.close();
            if (null != dbConn) dbConn.close();
        }
    }

    @Override
    public Iterable<OsmNode> getSource() {

        final String prep = Config.POSTP(postpIdx) + ".";

        final String sql = config.getProperty(prep + "sql", "SELECT id, clazz, flags, name, geom FROM nodes");
        log.debug(sql);

        try {
            dbConn = Utils.openDbConnection(config);
            // With autocommit off, drivers such as PostgreSQL's honour the fetch size and deliver
            // rows in batches of 1024 instead of loading the whole result at once.
            dbConn.setAutoCommit(false);
            final Statement stm = dbConn.createStatement();
            stm.setFetchSize(1024);
            rst = stm.executeQuery(sql);
            // The cursor is moved to the first row immediately, so hasNext is right even for an
            // empty result.
            hasNext = rst.next();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }

        return new Iterable<OsmNode>() {
            public Iterator<OsmNode> iterator() {
                // Every call returns this same object, so the rows can be walked only once.
                return PoiExtensionBuilderDb.this;
            }
        };
    }

    @Override
    public boolean hasNext() {
        return hasNext;
    }

    @Override
    public OsmNode next() {

        try {
            // When the rows are used up, null is returned instead of throwing
            // NoSuchElementException.
            if (!hasNext) return null;

            final long id = rst.getLong(1);
            final byte clazz = rst.getByte(2);
            final int flags = rst.getInt(3);
            final String name = rst.getString(4);
            // The fifth column is a hex string of a WKB point; it is decoded to bytes and then to
            // lat/lon.
            final String geomHex = rst.getString(5);
            final LatLon coord = WkbUtils.fromWkbPoint(Utils.hexToBytes(geomHex));
            final VarString vsName = new VarString(name);
            final OsmNode nd = new OsmNode(coord.getLat(), coord.getLon());
            nd.setId(id);
            nd.setClazz(clazz);
            nd.setFlags(flags);
            nd.setName(vsName);
            // The cursor moves forward after the current row has been read, so hasNext tells
            // whether another row remains.
            hasNext = rst.next();
            return nd;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void remove(){
        throw new UnsupportedOperationException();
    };

    @Override
    public int[] zoneIdsOf(OsmNode osmNode, byte zoneSize) {

        // Uses the same zone spread as the file-based builder: the node's zone expanded with an
        // extent of 1.
        final int zoneId = ZoneUtils.createZoneId(osmNode.getLat(), osmNode.getLon(), zoneSize);
        return ZoneUtils.expandZone(zoneId, 1, zoneSize);
    }
}
