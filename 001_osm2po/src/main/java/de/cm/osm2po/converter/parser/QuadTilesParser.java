/*
 * Feeds a tree of QuadTiles tiles to an OsmParserHandler as OSM-style nodes and ways, optionally
 * mirroring them into an OSM XML file. open reads from Config the bean holding the tiles, the
 * output path, the osm flag and a key/value tag. parse walks the tiles twice. The first pass emits
 * one node per leaf tile whose kind has the 2 bit set, placed at the tile centre with the tile id,
 * and then closes the node phase. The second pass emits a two-ref way from each such tile to every
 * adjacent tile that also has the 2 bit, and then closes the way phase. Ways refer to nodes by
 * tile id, so their refs match the nodes of the first pass.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.LatLon;
import de.cm.osm2po.model.QuadTiles;
import de.cm.osm2po.primitives.VarBean;

import java.io.File;
import java.io.InputStream;
import java.io.PrintWriter;

public class QuadTilesParser implements OsmParser
{
  /**
   * Prefix for every property read in open: parser.bean, parser.osm.file, parser.osm and
   * parser.tag.
   */
  public static final String PROP = "parser.";
  public static final String FILE_OSM_DEFAULT = "quadtiles.osm";
  public static final String BEAN_QUADTILES_DEFAULT = "quadtiles";
  /**
   * Keys under which tiles are attached to nodes and ways through onNodeObj and onWayObj.
   */
  public static final String TAG_TILE = "tile";
  public static final String TAG_SOURCE_TILE = "source_tile";
  public static final String TAG_TARGET_TILE = "target_tile";
  /**
   * Tag key in the written XML; its value is level,kind for a node and level,kind-level,kind for a
   * way.
   */
  public static final String TAG_INFO = "tile_info";

  private Log log;
  private boolean writeAdditionalOsm;
  private OsmParserHandler handler;
  private QuadTiles quadTiles;
  /**
   * Output path for the XML copy; a bare name with no directory is placed in the config's work
   * directory.
   */
  private File osmFile;
  private PrintWriter xml;

  /**
   * Both stay null unless parser.tag splits into exactly two parts on '/'.
   */
  private String TAG_K = null;
  private String TAG_V = null;

  @Override public void open(InputStream inputStream, OsmParserHandler osmParserHandler, Config config)
  {
    String beanName = config.getProperty(PROP + "bean", BEAN_QUADTILES_DEFAULT);
    VarBean quadTilesBean = config.getBean(beanName);
    if (null == quadTilesBean)
    {
      throw new RuntimeException("Bean '" + beanName + "' not found!");
    }
    // The cast requires the bean to hold a QuadTiles; any other value throws ClassCastException
    // here.
    this.quadTiles = (QuadTiles) quadTilesBean.get();
    this.osmFile = new File(config.getProperty(PROP + "osm.file", FILE_OSM_DEFAULT));
    // getParentFile is null only for a path with no directory part, e.g. the default
    // quadtiles.osm.
    if (null == osmFile.getParentFile())
    {
      osmFile = new File(config.getWorkDir(), osmFile.getName());
    }
    this.log = config.getLog();
    this.handler = osmParserHandler;
    this.writeAdditionalOsm = Boolean.valueOf(config.getProperty(PROP + "osm"));
    this.log.info("Parsing QuadTiles of Bean '" + beanName + "'");
    String tagProp = config.getProperty(PROP + "tag", "");
    // Example: 'type / tile' gives key type and value tile; 'a/b/c' or an empty property yields a
    // length other than two and only a warning.
    String[] tagKV = tagProp.split("/");
    if (tagKV.length == 2)
    {
      TAG_K = tagKV[0].trim();
      TAG_V = tagKV[1].trim();
    }
    else
    {
      log.warn("Use '/' to separate key and value of '" + tagProp + "'");
    }
  }

  @Override public void close()
  {
    // parse reads quadTiles, so it must run after open and before close.
    quadTiles = null;
  }

  @Override public void parse()
  {
    try
    {
      // The writer is created per parse call; with the osm flag off, xml is null and every write
      // is skipped.
      xml = writeAdditionalOsm ? new PrintWriter(osmFile) : null;
      if (writeAdditionalOsm)
      {
        xml.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<osm version=\"0.6\" generator=\"OSM2PO\">");
      }

      // write nodes
      quadTiles.visit(new QuadTiles.TileVisitor()
      {
        public boolean visit(final QuadTiles.Tile tile)
        {
          if (tile.isLeaf())
          {
            // Only leaf tiles whose kind has the 2 bit become nodes; e.g. kind 2 or 3 passes,
            // while kind 0 or 1 is skipped.
            if (0 != (2 & tile.getKind()))
            {
              LatLon center = QuadTiles.calcCenter(tile);
              long id = tile.getId();
              double lat = center.getLat();
              double lon = center.getLon();
              handler.onNode(id, lat, lon);
              // When parser.tag was not valid, this passes a null key and value, while the XML
              // copy leaves the tag out.
              handler.onNodeTag(TAG_K, TAG_V);
              handler.onNodeObj(TAG_TILE, tile);
              handler.onNodeComplete();
              if (writeAdditionalOsm)
              {
                // Example: a tile at level 5 with kind 2 gives tile_info value 5,2.
                String info = tile.getLevel() + "," + tile.getKind();
                try
                {
                  xml.write("\n  <node id=\"" + id + "\" lat=\"" + lat + "\" lon=\"" + lon + "\" version=\"1\">");
                  if (TAG_K != null)
                  {
                    xml.write("\n    <tag k=\"" + TAG_K + "\" v=\"" + TAG_V + "\"/>");
                  }
                  xml.write("\n    <tag k=\"" + TAG_INFO + "\" v=\"" + info + "\"/>");
                  xml.write("\n  </node>");
                }
                catch (Exception e)
                {
                  throw new RuntimeException(e);
                }
              }
            }
          }
          return true;
        }
      });
      // Nodes are closed before the first way, as ways resolve their node refs against them.
      handler.closeNodeProcessing();


      // write ways
      quadTiles.visit(new QuadTiles.TileVisitor()
      {
        // Way ids restart at 1 for each parse and count every way emitted across all tiles.
        private long wayId = 0;

        public boolean visit(final QuadTiles.Tile tile)
        {
          if (tile.isLeaf())
          {
            if (0 != (2 & tile.getKind()))
            {
              for (QuadTiles.Tile adjTile : quadTiles.findAdjacentTilesOf(tile))
              {
                // Neighbours without the 2 bit have no node, so no way leads to them.
                if (0 == (2 & adjTile.getKind()))
                {
                  continue;
                }
                // Incremented before use, so the first way gets id 1.
                wayId += 1;

                long sourceId = tile.getId();
                long targetId = adjTile.getId();

                handler.onWay(wayId);
                handler.onWayNdRef(sourceId);
                handler.onWayNdRef(targetId);

                handler.onWayObj(TAG_SOURCE_TILE, tile);
                handler.onWayObj(TAG_TARGET_TILE, adjTile);
                // Unlike nodes, ways get the extra tag only when a key was configured.
                if (TAG_K != null)
                {
                  handler.onWayTag(TAG_K, TAG_V); // additional tag
                }
                handler.onWayComplete();

                if (writeAdditionalOsm)
                {
                  // Example: a level 5 kind 2 tile next to a level 6 kind 3 tile gives 5,2-6,3.
                  String info = tile.getLevel() + "," + tile.getKind() + "-" + adjTile.getLevel() + "," + adjTile.getKind();
                  try
                  {

                    xml.write("\n  <way id=\"" + wayId + "\" version=\"1\">");
                    xml.write("\n    <nd ref=\"" + sourceId + "\"/>");
                    xml.write("\n    <nd ref=\"" + targetId + "\"/>");
                    if (TAG_K != null)
                    {
                      xml.write("\n    <tag k=\"" + TAG_K + "\" v=\"" + TAG_V + "\"/>");
                    }
                    xml.write("\n    <tag k=\"" + TAG_INFO + "\" v=\"" + info + "\"/>");
                    xml.write("\n  </way>");
                  }
                  catch (Exception e)
                  {
                    throw new RuntimeException(e);
                  }
                }
              }
            }
          }
          return true;
        }
      });

      // No relations are produced and closeRelationProcessing is never called.
      handler.closeWayProcessing();

      // The closing osm element is written and the file closed only on success; the catch below
      // closes the writer on failure.
      if (writeAdditionalOsm)
      {
        xml.write("\n</osm>");
        xml.close();
      }
    }
    catch (Throwable t)
    {
      // Closes any writer before rethrowing the failure, including non-Exception throwables, as
      // unchecked.
      if (null != xml)
      {
        xml.close();
      }
      throw new RuntimeException(t);
    }
  }
}
