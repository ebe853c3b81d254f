/*
 * Keeps ways that come near a POI of a configured bean. A way that passes the inherited class and
 * flag filter is accepted only if one of its nodes lies closer than the configured distance to the
 * POI found for that node. Ways the inherited filter rejects are still accepted.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.routing.PoiExtension;

public class ProximityJoinFilter extends ClazzJoinFilter {

  private String PROP_DIST = "joinFilter.proxi.dist";
  private String PROP_BEAN = "joinFilter.proxi.bean";

  private PoiExtension  poiExt;
  private double        perimeter;
  private Log           log;

  public ProximityJoinFilter() {

  }

  @Override
  public void open(final Config config, final String prefix) {
    super.open(config, prefix);
    this.log = config.getLog();

    if (null != prefix) {
      PROP_BEAN = prefix + "." + PROP_BEAN;
      PROP_DIST = prefix + "." + PROP_DIST;
    }

    // Defaults to 5 when unset, in whatever unit GeoUtils.calcDistance returns.
    this.perimeter = Double.valueOf(config.getProperty(PROP_DIST, "5"));

    String beanName = config.getProperty(PROP_BEAN);
    VarBean varBean = config.getBean(beanName);
    if (null == varBean) {
      throw new RuntimeException("No Bean set for " + getClass().getSimpleName());
    }
    log.note("Using Nodes of Bean '" + beanName + "'");
    this.poiExt = (PoiExtension) varBean.get();
  }

  @Override
  public void close() {
    super.close();
  }

  @Override
  public boolean validate(final Way way) {
    if (super.validate(way)) {
      for (Node node : way.getNodes()) {
        double lat = node.getLat();
        double lon = node.getLon();
        OsmNode poi = poiExt.findByCoordinate(lat, lon);
        if (null != poi) {
          double dist = GeoUtils.calcDistance(lat, lon, poi.getLat(), poi.getLon());
          // Strictly less: with distance 5, a node exactly 5 away does not qualify.
          if (dist < perimeter) {
            return true;
          }
        }
      }
      return false;
    }
    // Ways that fail the class or flag check pass unchanged instead of being dropped.
    return true;
  }

}
