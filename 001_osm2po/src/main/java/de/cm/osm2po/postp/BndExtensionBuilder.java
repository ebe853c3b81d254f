/*
 * Builds a boundary geo extension from the converter's joined ways. run stores the config and
 * hands control to the base run, which calls getSource once and then zoneIdsOf for each
 * multipolygon it yields. getSource feeds every joined way into a PolygonBuilder, which collects
 * memberships and is returned as the source iterable.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.joiner.JoinedWaysIterator;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.LatLons;
import de.cm.osm2po.model.MultiPolygon;
import de.cm.osm2po.model.PolygonBuilder;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.routing.BndExtension;

public class BndExtensionBuilder extends GeoExtensionBuilderBase<MultiPolygon> {

   private Config config;

   @Override
   public Class<? extends Var<?>> forExtensionClass() {
      return BndExtension.class;
   }

   @Override
   public void run(Config config, int index) throws Exception {
      // The config must be stored before super.run, because getSource is called from inside it and
      // needs the config for the JoinedWaysIterator.
      this.config = config;
      super.run(config, index);
   }

   @Override
   public Iterable<MultiPolygon> getSource() {

      PolygonBuilder polygonBuilder = new PolygonBuilder(log);

      int nWays = 0;

      for (Way way : new JoinedWaysIterator(config)) {
         polygonBuilder.collectMemberships(way);
         ++nWays;
         if (nWays % 25000 == 0) {
            log.progress(Utils.DF(nWays) + " ways collected");
         }
      }

      log.info(Utils.DF(nWays) + " ways collected");

      return polygonBuilder;
   }

   @Override
   public int[] zoneIdsOf(MultiPolygon polygon, byte zoneSize) {

      int[] zoneIds = null;

      // Only the first LatLons of each polygon adds its zone box; a polygon that throws is logged
      // and skipped, so the other polygons still count.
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

      // Stays null if no polygon contributed, and the base run then skips the object.
      return zoneIds;
   }

}
