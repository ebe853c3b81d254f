/*
 * Builds a boundary geo extension from the rows of an SQL query. run stores config and index, then
 * the base run calls getSource, which opens the connection, runs the query and returns an Iterable
 * whose iterator is this object itself. next turns the current row into a MultiPolygon and moves
 * the cursor on, while hasNext reports whether a row is pending. The result set and connection
 * stay open while the base run iterates and are closed in run's finally block. Every iterator call
 * returns the same cursor, so the rows can be walked only once.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.misc.WkbUtils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.MultiPolygon;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.routing.BndExtension;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Iterator;

public class BndExtensionBuilderDb extends GeoExtensionBuilderBase<MultiPolygon> implements
      Iterator<MultiPolygon> {

   private Config config;
   private int index;

   private ResultSet rst;
   private boolean hasNext;
   private Connection dbConn;

   @Override
   public Class<? extends Var<?>> forExtensionClass() {
      return BndExtension.class;
   }

   @Override
   public void run(Config config, int index) throws Exception {

      this.config = config;
      this.index = index;

      try {
         super.run(config, index);
      } finally {
         // The result set and connection opened in getSource stay open through the whole build and
         // are closed once super.run ends.
         if (rst != null) {
            rst.close();
         }

         if (dbConn != null) {
            dbConn.close();
         }
      }
   }

   @Override
   public Iterable<MultiPolygon> getSource() {

      // Properties are read under the post-processor prefix for this index, such as
      // "<prefix>.sql". The default query selects the five columns in the order next reads them.
      String prep = Config.POSTP(index) + ".";
      String sql = config.getProperty(prep + "sql", "SELECT id, clazz, flags, name, geom FROM multipolygons");
      log.debug(sql);

      try {
         dbConn = Utils.openDbConnection(config);
         // Autocommit is switched off before the query is run, together with the fetch size of
         // 1024 below, so rows can be fetched in batches.
         dbConn.setAutoCommit(false);

         Statement stm = dbConn.createStatement();
         stm.setFetchSize(1024);
         rst = stm.executeQuery(sql);
         // hasNext is primed with the first row so hasNext() can answer without touching the
         // cursor. An empty result leaves it false, and the base run then sees no objects.
         hasNext = rst.next();
      }
      catch (Exception e) {
         // getSource cannot throw checked exceptions, so SQL failures are wrapped. The finally
         // block in run still closes whatever was opened.
         throw new RuntimeException(e);
      }

      return new Iterable<MultiPolygon>() {
         @Override
         public Iterator<MultiPolygon> iterator() {
            return BndExtensionBuilderDb.this;
         }
      };
   }

   @Override
   public boolean hasNext() {
      return hasNext;
   }

   @Override
   public MultiPolygon next() {
      try {

         if (!hasNext) {
            // Past the end this returns null rather than throwing NoSuchElementException.
            return null;
         }

         long id = rst.getLong(1);
         byte clazz = rst.getByte(2);
         int flags = rst.getInt(3);
         String name = rst.getString(4);
         // The geometry column is read as a hex string, decoded to bytes and parsed as a WKB
         // multipolygon into arrays of rings.
         String geomHex = rst.getString(5);

         LatLons[][] multiPolygon = WkbUtils.fromWkbMultiPolygon(Utils.hexToBytes(geomHex));

         VarString vsName = new VarString(name);

         MultiPolygon mp = new MultiPolygon(id, clazz, flags, vsName, multiPolygon);

         // The cursor advances only after the current row is fully read, so the next hasNext()
         // reflects the following row.
         hasNext = rst.next();

         return mp;
      }
      catch (Exception e) {
         throw new RuntimeException(e);
      }
   }

   @Override
   public void remove() {
      throw new UnsupportedOperationException();
   }

   @Override
   public int[] zoneIdsOf(MultiPolygon polygon, byte zoneSize) {

      int[] zoneIds = null;

      for (LatLons[] polyCoords : polygon.getPolygons()) {

         try {
            zoneIds = ArrayUtils.intArrayConcat(
                  zoneIds, ZoneUtils.createZoneIdsBox(polyCoords[0].getCoords(), zoneSize));
         }
         catch (Throwable t) {
            log.error(t.toString());
            log.debug(polygon.toString() + "\n" + Log.translateError(t, 3));
         }

      }

      return zoneIds;

   }

}
