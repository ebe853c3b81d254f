/*
 * Gathers candidate nodes into a disk file. open builds a pixel map of a configured quad-tile bean
 * down to its deepest level and starts the output with a type id byte. validate writes each node
 * of a class- and flag-accepted way whose pixel has bit value 2 set, and close releases the map
 * and closes the file. validate never rejects a way.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.model.QuadPix;
import de.cm.osm2po.model.QuadTiles;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarBean;
import de.cm.osm2po.primitives.VarTypeDesk;

import java.io.File;

public class QuadPixJoinFilter extends ClazzJoinFilter {

  private String PROP_OUT   = "joinFilter.link.out";
  private String PROP_BEAN  = "joinFilter.link.bean";

  private QuadPix     quadPix;
  private Log         log;
  private OutStream   outStream;

  public QuadPixJoinFilter() {

  }

  @Override
  public void open(final Config cfg, final String prefix) {
    super.open(cfg, prefix);
    this.log = cfg.getLog();

    if (null != prefix) {
      PROP_OUT = prefix + "." + PROP_OUT;
      PROP_BEAN = prefix + "." + PROP_BEAN;
    }

    String beanName = cfg.getProperty(PROP_BEAN);
    String outFilePath = cfg.getProperty(PROP_OUT);

    VarBean bean = cfg.getBean(beanName);

    // The bean named by the link.bean property must exist and hold QuadTiles.
    QuadTiles qt = (QuadTiles) bean.get();
    log.info("Creating PixMap of " + beanName + " till level " + qt.getMaxLevel());
    this.quadPix = new QuadPix().create(qt, qt.getMaxLevel());

    // prepare output stream...
    File outFile;
    // The default file is qpixnodes.2po in the work dir; a bare file name is placed there too.
    if (null == outFilePath) {
      outFile = new File(cfg.getWorkDir(), "qpixnodes.2po");
    } else {
      outFile = new File(outFilePath);
      if (null == outFile.getParent()) {
        outFile = new File(cfg.getWorkDir(), outFile.getName());
      }
    }
    log.info("Collecting candidate nodes into '" + outFile.getAbsolutePath() + "'");
    this.outStream = new OutStreamDisk(outFile);

    // This leading byte names the record type, OsmNode, for whatever reads the file back; the node
    // records follow it.
    outStream.writeByte(VarTypeDesk.typeIdOf(OsmNode.class));
  }

  @Override
  public void close() {
    super.close();

    this.quadPix = null;

    if (null != outStream) {
      outStream.close();
    }
  }

  @Override
  public boolean validate(final Way way) {
    if (super.validate(way)) {
      for(Node node: way.getNodes()) {
        byte pixel = quadPix.getPixel(node.getLat(), node.getLon());
        if (0 != (pixel & 2)) {
          // A node shared by several accepted ways is written once for each such way.
          node.writeToOsmNodeStream(outStream);
        }
      }
    }
    return true;
  }
}
