/*
 * Records, for every POI of a configured bean, the nearest node of any way that passes the
 * inherited class and flag filter. On close it writes those pairs as an OSM XML file and logs how
 * many POIs got no link. validate never rejects a way; it only feeds nearestNodeMap and widens the
 * latitude/longitude box of all nodes it sees. close builds the file and the count from that map
 * and box, so it must come after all validate calls.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.Bounding;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.routing.PoiExtension;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Links the Nodes of a given Bean to their nearest way nodes,
 * writes the links as OSM-XML and counts the unconnected ones.
 */
public class PoiJoinFilter extends ClazzJoinFilter {
  private static final String V = "version=\"1\"";

  private String PROP_OUT = "joinFilter.link.out";
  private String PROP_BEAN = "joinFilter.link.bean";
  private String PROP_TAG = "joinFilter.link.tag";
  private String PROP_DEBUG = "joinFilter.link.debug";

  private PoiExtension  poiExt;
  private Log           log;
  private boolean       debugErrors;

  /**
   * Bounding box of all nodes seen by validate; open starts it inverted (lat1 90, lat2 -90 and so
   * on) so the first node sets both edges.
   */
  private double lat1, lon1, lat2, lon2;
  private File          toFile;
  /**
   * Keyed by POI index; holds the closest way node found so far together with its distance.
   */
  private Map<Integer, NearestNode> nearestNodeMap;

  private String tagKey;
  private String tagValue;

  private static class NearestNode {
    OsmNode node;
    double  dist;
  }

  @Override
  public void open(final Config cfg, final String prefix) {
    super.open(cfg, prefix);

    this.lat1 = 90.0;
    this.lon1 = 180.0;
    this.lat2 = -90.0;
    this.lon2 = -180.0;

    this.log = cfg.getLog();

    if (null != prefix) {
      PROP_OUT = prefix + "." + PROP_OUT;
      PROP_BEAN = prefix + "." + PROP_BEAN;
      PROP_TAG = prefix + "." + PROP_TAG;
      PROP_DEBUG = prefix + "." + PROP_DEBUG;
    }

    String beanName = cfg.getProperty(PROP_BEAN);
    VarBean varBean = cfg.getBean(beanName);
    if (null == varBean) {
      throw new RuntimeException("No Bean set for " + getClass().getSimpleName());
    }
    log.info("Using Bean '" + beanName + "'");
    this.poiExt = (PoiExtension) varBean.get();

    String xmlFilePath = cfg.getProperty(PROP_OUT);
    String osmTag = cfg.getProperty(PROP_TAG);
    this.debugErrors = Boolean.valueOf(cfg.getProperty(PROP_DEBUG));

    // prepare output...
    if (null == xmlFilePath) {
      // Default name is the configured prefix plus "_poi.osm". A bare name like "x.osm" with no
      // directory is also placed in the work dir, while "out/x.osm" stays relative to the process
      // directory.
      this.toFile = new File(cfg.getWorkDir(), cfg.getPrefix() + "_poi.osm");
    } else {
      this.toFile = new File(xmlFilePath);
      if (null == toFile.getParent()) {
        this.toFile = new File(cfg.getWorkDir(), this.toFile.getName());
      }
    }

    // prepare to add tag to xml output ...
    if (null != osmTag) {
      // A tag such as "key/value" yields key "key" and value "value"; any other number of parts,
      // e.g. "a/b/c", only logs a warning and no extra tag is written.
      String[] tagKV = osmTag.split("/");
      if (tagKV.length == 2) {
        tagKey = tagKV[0].trim();
        tagValue = tagKV[1].trim();
      } else {
        log.warn("Use '/' to separate key and value of '" + osmTag + "'");
      }
    }

    this.nearestNodeMap = new HashMap<>(1024 * 4);
  }

  @Override
  public void close() {
    super.close();

    writeOsmXml();
    logStatistics();
  }

  @Override
  public boolean validate(final Way way) {
    // Ways rejected by the class filter are skipped here but still let through, since this method
    // returns true in every case.
    if (super.validate(way)) {
      for (Node node : way.getNodes()) {
        double lat = node.getLat();
        double lon = node.getLon();
        // Each node is compared only with the POI returned here; on null the node just widens the
        // box.
        OsmNode poi = poiExt.findByCoordinate(lat, lon);
        if (lat < lat1) {
          lat1 = lat;
        }
        if (lat > lat2) {
          lat2 = lat;
        }
        if (lon < lon1) {
          lon1 = lon;
        }
        if (lon > lon2) {
          lon2 = lon;
        }

        if (null != poi) {
          double dist = GeoUtils.calcDistance(lat, lon, poi.getLat(), poi.getLon());
          int poiIdx = poi.getIndex();
          NearestNode nearestNode = nearestNodeMap.get(poiIdx);
          if (null == nearestNode) {
            nearestNode = new NearestNode();
            nearestNode.node = node;
            nearestNode.dist = dist;
            nearestNodeMap.put(poiIdx, nearestNode);
          } else if (dist < nearestNode.dist) {
            nearestNode.dist = dist;
            nearestNode.node = node;
          }
        }
      }
    }

    return true;
  }

  private void writeNodeXml(final Writer xml, final OsmNode osmNode, final boolean isPoi) throws Exception {
    byte clazz = osmNode.getClazz();
    int flags = osmNode.getFlags();
    VarString vName = osmNode.getName();
    String name = null == vName ? null : Utils.stringToXmlUTF8(vName.toString());

    xml.write("\n  <node id=\"" + osmNode.getId() + "\" lat=\"" + osmNode.getLat() + "\" lon=\"" + osmNode.getLon() + "\" " + V + ">");
    xml.write("\n    <tag k=\"ispoi\" v=\"" + isPoi + "\"/>");
    if (null != name) {
      xml.write("\n    <tag k=\"name\" v=\"" + name + "\"/>");
    }
    if (null != tagKey) {
      xml.write("\n    <tag k=\"" + tagKey + "\" v=\"" + tagValue + "\"/>");
    }
    // A zero class and zero flags are left out as tags.
    if (clazz != 0) {
      xml.write("\n    <tag k=\"clazz\" v=\"" + clazz + "\"/>");
    }
    if (flags != 0) {
      xml.write("\n    <tag k=\"flags\" v=\"" + flags + "\"/>");
    }
    xml.write("\n  </node>");
  }

  private void writeOsmXml() {
    try {
      if (null != toFile.getParentFile()) {
        toFile.getParentFile().mkdirs();
      }
      PrintWriter xml = new PrintWriter(toFile, StandardCharsets.UTF_8);
      xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\" generator=\"OSM2PO\">");

      // Nodes for all pairs are written before any way: the way node with ispoi false, then the
      // POI with ispoi true.
      for (Map.Entry<Integer, NearestNode> entry : nearestNodeMap.entrySet()) {
        int poiIdx = entry.getKey();
        OsmNode poiNode = poiExt.findByIndex(poiIdx);
        OsmNode osmNode = entry.getValue().node;

        writeNodeXml(xml, osmNode, false);
        writeNodeXml(xml, poiNode, true);
      }

      // Way ids run 1, 2, 3 in map order. The map is not changed between the two loops, so both
      // passes visit the pairs in the same order.
      long wayId = 0;
      for (Map.Entry<Integer, NearestNode> entry : nearestNodeMap.entrySet()) {
        ++wayId;
        int poiIdx = entry.getKey();
        OsmNode poiNode = poiExt.findByIndex(poiIdx);
        OsmNode osmNode = entry.getValue().node;

        VarString vPoiName = poiNode.getName();
        String poiName = null == vPoiName ? null : Utils.stringToXmlUTF8(vPoiName.toString());
        xml.write("\n  <way id=\"" + wayId + "\" " + V + ">");
        xml.write("\n    <nd ref=\"" + osmNode.getId() + "\"/>");
        xml.write("\n    <nd ref=\"" + poiNode.getId() + "\"/>");
        // The distance computed by GeoUtils.calcDistance in validate, in its units.
        xml.write("\n    <tag k=\"distance\" v=\"" + entry.getValue().dist + "\"/>");
        if (null != poiName) {
          xml.write("\n    <tag k=\"name\" v=\"" + poiName + "\"/>");
        }
        if (null != tagKey) {
          xml.write("\n    <tag k=\"" + tagKey + "\" v=\"" + tagValue + "\"/>");
        }
        xml.write("\n  </way>");
      }

      xml.write("\n</osm>");
      xml.close();
      // PrintWriter swallows write errors; only its error flag tells of them.
      if (xml.checkError()) {
        throw new IOException("Writing " + toFile + " failed");
      }
    } catch (Exception e) {
      // Any failure, including a set error flag, leaves close as an unchecked exception.
      throw new RuntimeException(e);
    }
  }

  private void logStatistics() {
    int nMissing = 0;
    int nPois = 0;

    Bounding bounding = new Bounding(lat1, lon1, lat2, lon2);
    log.info("Checking missing connections in " + toFile.getName() + "\ninside " + bounding);
    // iterate POI indices until the extension returns no more POIs
    for (int poiIdx = 0;; ++poiIdx) {
      // The lookup runs only for indexes without a link; such an index that yields no POI ends the
      // scan.
      if (null == nearestNodeMap.get(poiIdx)) {
        OsmNode poi = poiExt.findByIndex(poiIdx);
        if (null == poi) {
          if (0 == nMissing) {
            log.info(Utils.DF(nPois) + " POIs checked, all connected.");
          } else {
            String msg = Utils.DF(nPois) + " POIs checked, " + Utils.DF(nMissing) + " connections missing.";
            if (debugErrors) {
              msg += "\nDetailed Logs on Debug-Level.";
            } else {
              msg += "\nSet " + PROP_DEBUG + "=true to see details.";
            }
            log.warn(msg);
          }
          return;
        }

        // Unlinked POIs outside the box of visited way nodes are passed over, so only gaps inside
        // the covered area count as missing.
        if (bounding.contains(poi)) {
          ++nMissing;

          if (debugErrors) {
            log.debug(poi.getName() + " NOT connected: " + poi);
          }
        }
      }
      // Counts every scanned index, linked or not; with POIs 0 to 9 and 3 of them unlinked inside
      // the box, the log reports 10 checked and 3 missing.
      ++nPois;
    }
  }
}
