/*
 * Exports quad-tile tables from the database as OSM XML files, one per table, where each selected
 * leaf tile becomes a closed square way tagged as water or land. run parses the table list and the
 * optional boundings, loads each table into a QuadTiles tree with loadQuadTable, and passes the
 * tree to createOsm. createOsm walks the tree twice. The first walk writes corner nodes, shared by
 * coordinate between neighbouring tiles, and records which tiles qualify. The second walk writes
 * ways that reference those node ids, so it depends on both collections the first walk fills.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Boundings;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.QuadTiles;
import de.cm.osm2po.primitives.IntSet;
import de.cm.osm2po.primitives.LongLongHashMap;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

/**
 * Outputs one or more QuadTables as OSM-File:
 *
 * <pre>
 *  
 * # Comma separated table names
 * # Default: 'quadtiles' 
 * tables= tiles_a, tiles_b, tiles_c
 * 
 * # Optional semicolon separated list of boundings.
 * # If present only tiles inside the boundings are written.
 * # Default: All
 * </pre> 
 */
public class QuadTilesOsmWriter implements PostProcessor {

    private Log log;

    /**
     * The no-argument constructor starts with an empty log; run replaces the log with the config's
     * log in any case.
     */
    public QuadTilesOsmWriter() {
        this(null);
    }

    public QuadTilesOsmWriter(Log log) {
        if (null == log) {
            log = Log.empty();
        }
        this.log = log;
    }

    public void run(Config config, int index) throws Exception {

        this.log = config.getLog();

        // Table names are separated by commas and trimmed later, so "tiles_a, tiles_b" gives the
        // tables tiles_a and tiles_b.
        final String[] tables = config.getProperty(Config.POSTP(index) + ".tables", "quadtiles").split(",");

        // Each part separated by a semicolon is parsed into a Boundings; when the property is
        // missing, boundings stays null and every tile passes the filter.
        final String strBoundings = config.getProperty(Config.POSTP(index) + ".boundings");
        Boundings[] boundings = null;
        if (strBoundings != null) {
            final String[] sbs = strBoundings.split(";");
            log.info("Parsing " + sbs.length + " boundings");
            boundings = new Boundings[sbs.length];
            for (int i = 0; i < sbs.length; i++) {
                final Boundings poly = new Boundings(sbs[i], false);
                boundings[i] = poly;
                log.debug(poly.toString());
            }
        }

        for (int i = 0; i < tables.length; i++) {
            // A new connection is opened for every table and closed once the table is read.
            final Connection dbCon = Utils.openDbConnection(config);
            dbCon.setAutoCommit(false);
            final String table = tables[i].trim();
            final QuadTiles quadTiles;
            try {
                quadTiles = loadQuadTable(dbCon, table);
            } finally {
                dbCon.close();
            }
            // The output is named after prefix and table, e.g. prefix "x" and table "tiles_a" give
            // x_tiles_a.osm in the work directory.
            final File osmFile = new File(config.getWorkDir(), config.getPrefix() + "_" + table + ".osm");
            log.info("Creating " + osmFile.getAbsolutePath());
            createOsm(osmFile, quadTiles, boundings);
        }
    }

    public final void createOsm(final File osmFile, final QuadTiles quadTiles, final Boundings[] boundings) {

        try {
            final PrintWriter xml = new PrintWriter(osmFile);

            // nodeIdMap maps a packed corner coordinate to its node id; tileIdSet collects the ids
            // of the tiles whose corners were written.
            final LongLongHashMap nodeIdMap = new LongLongHashMap(1 << 22);
            final IntSet tileIdSet = new IntSet(1 << 20);

            xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\" generator=\"OSM2PO\">");

            // First pass: write the corner nodes of all leaf tiles of kind 1 or 2
            quadTiles.visit(new QuadTiles.TileVisitor() {

                public boolean visit(QuadTiles.Tile tile) {

                    // Only leaf tiles are exported; inner tiles are skipped.
                    if (!tile.isLeaf()) {
                        return true;
                    }
                    final byte kind = tile.getKind();
                    // Only kinds 1 and 2 are written; in the second walk kind 2 is tagged water
                    // and kind 1 land.
                    if (2 != kind && 1 != kind) {
                        return true;
                    }

                    final LatLon center = QuadTiles.calcCenter(tile);
                    final double lat = center.getLat();
                    final double lon = center.getLon();

                    // Only the tile's center is tested; a tile qualifies as soon as any one
                    // bounding contains that center.
                    boolean inBoundings = true;
                    if (boundings != null) {
                        inBoundings = false;
                        for (Boundings bounding : boundings) {
                            if (bounding.contains(lat, lon)) {
                                inBoundings = true;
                                break;
                            }
                        }
                    }
                    if (inBoundings) {

                        tileIdSet.add(tile.getId());

                        final double sizeHalf = tile.getSize() / 2.0;

                        double dx, dy;

                        // Corners in order: i=0 (−,−), 1 (lat −, lon +), 2 (+,+), 3 (lat +, lon
                        // −). With center (10,20) and size 2, this gives (9,19), (9,21), (11,21),
                        // (11,19).
                        for (int i = 0; i < 4; i++) {
                            dx = dy = 0;

                            switch (i) {
                            case 0:
                                dy = -sizeHalf;
                                dx = -sizeHalf;
                                break;
                            case 1:
                                dy = -sizeHalf;
                                dx = sizeHalf;
                                break;
                            case 2:
                                dy = sizeHalf;
                                dx = sizeHalf;
                                break;
                            case 3:
                                dy = sizeHalf;
                                dx = -sizeHalf;
                                break;
                            }

                            final long coord = LatLon.toCoord(lat + dy, lon + dx);

                            // Long.MIN_VALUE means no node exists yet for this coordinate;
                            // otherwise a neighbouring tile already wrote the corner and it is
                            // reused.
                            long id = nodeIdMap.get(coord);

                            if (Long.MIN_VALUE == id) {

                                // Ids are assigned as map size plus one before the insert, so the
                                // first new corner gets 1, the next 2, and so on.
                                id = nodeIdMap.getSize() + 1;
                                nodeIdMap.put(coord, id);

                                try {
                                    xml.write("\n  <node id=\"" + id + "\" lat=\"" + (lat + dy) + "\" lon=\"" + (lon + dx) + "\" version=\"1\"/>");
                                } catch (Exception e) {
                                    throw new RuntimeException(e);
                                }
                            }
                        }
                    }
                    return true;
                }
            });

            // Second pass: write one closed way per collected tile
            quadTiles.visit(new QuadTiles.TileVisitor() {
                public boolean visit(QuadTiles.Tile tile) {

                    try {

                        if (!tile.isLeaf()) return true;
                        final int tileId = tile.getId();
                        // Only the tiles recorded in the first walk get a way, so the filters for
                        // kind and boundings are not repeated here.
                        if (!tileIdSet.contains(tileId)) {
                            return true;
                        }

                        final LatLon center = QuadTiles.calcCenter(tile);
                        final double lat = center.getLat();
                        final double lon = center.getLon();

                        final double sizeHalf = tile.getSize() / 2.0;
                        final byte kind = tile.getKind();

                        long ndRef;

                        // The way id is the tile id, so way ids and node ids come from separate
                        // number ranges.
                        xml.write("\n  <way id=\"" + tile.getId() + "\" version=\"1\">");
                        xml.write("\n    <tag k=\"area\" v=\"yes\"/>");

                        String natural = 2 == kind ? "water" : "land";
                        xml.write("\n    <tag k=\"natural\" v=\"" + natural + "\"/>");

                        double dx, dy;

                        // Five references are written, and i=4 repeats corner 0 to close the ring;
                        // the corner math matches the first walk exactly, so every coordinate key
                        // is found again.
                        for (int i = 0; i < 5; i++) {
                            dx = dy = 0;

                            switch (i) {
                            case 0:
                            case 4:
                                dy = -sizeHalf;
                                dx = -sizeHalf;
                                break;
                            case 1:
                                dy = -sizeHalf;
                                dx = sizeHalf;
                                break;
                            case 2:
                                dy = sizeHalf;
                                dx = sizeHalf;
                                break;
                            case 3:
                                dy = sizeHalf;
                                dx = -sizeHalf;
                                break;
                            }

                            final long coord = LatLon.toCoord(lat + dy, lon + dx);
                            ndRef = nodeIdMap.get(coord);
                            // A missing node means the first walk did not register this corner,
                            // which the code treats as a fatal inconsistency.
                            if (Long.MIN_VALUE == ndRef) {
                                throw new RuntimeException("Sth. went terribly wrong");
                            }
                            xml.write("\n    <nd ref=\"" + ndRef + "\"/>");
                        }
                        xml.write("\n  </way>");

                        return true;
                    }
                    catch (Exception e) {
                        throw new RuntimeException(e);
                    }

                }
            });

            xml.write("\n</osm>");
            xml.close();
            // PrintWriter swallows write errors; only its error flag tells of them.
            if (xml.checkError()) {
                throw new IOException("Writing " + osmFile + " failed");
            }

            nodeIdMap.clear();
            tileIdSet.clear();

        } catch (Throwable e) {
            throw new RuntimeException(e);
        }

    }

    /**
     * Counts the rows for progress output, then reads them ordered by level so that each parent
     * tile exists before its children are attached. Level-0 rows create root tiles from their
     * path; all other rows find their parent via calcParentPath and create a child in the given
     * quadrant.
     */
    public final QuadTiles loadQuadTable(final Connection dbCon, final String tableName) throws Exception {

        final QuadTiles qt = new QuadTiles();

        log.info("Reading QuadTiles from database table '" + tableName + "'");

        String sql = "SELECT count(*) FROM " + tableName + ";";
        PreparedStatement ps = dbCon.prepareStatement(sql);
        ResultSet rs = ps.executeQuery();
        rs.next();
        final long nRows = rs.getLong(1);

        rs.close();
        ps.close();

        sql = "SELECT qid, qlevel, qkind, quad FROM " + tableName + " ORDER by qlevel;";
        log.debug(sql);
        ps = dbCon.prepareStatement(sql);
        ps.setFetchSize(1024);
        rs = ps.executeQuery();

        long n = 0;

        while (rs.next()) {

            // Progress is logged every 100000 rows.
            if (++n % 100000 == 0) {
                log.progress(Utils.DF(n) + " of " + Utils.DF(nRows) + " rows read - " + Utils.MB());
            }

            final long path = rs.getLong("qid");
            final int level = rs.getInt("qlevel");
            final byte kind = (byte) rs.getInt("qkind");

            final byte quad = (byte) rs.getInt("quad");

            if (0 == level) {
                qt.createTile(kind, path);
            } else { // Attention level > 0 !!
                // Because the rows come sorted by qlevel, the parent was created in an earlier row
                // whenever the table contains it.
                final long parentPath = QuadTiles.calcParentPath(path);
                final QuadTiles.Tile parentTile = qt.findTile(parentPath);
                parentTile.createTile(kind, quad);
            }
        }

        log.info(Utils.DF(n) + " of " + Utils.DF(nRows) + " rows read");
        rs.close();
        ps.close();

        return qt;
    }
}
