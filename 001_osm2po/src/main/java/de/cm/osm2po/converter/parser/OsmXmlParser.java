/*
 * Streams an OSM XML document through a SAX parser and turns its elements into OsmParserHandler
 * calls. open builds the parser and must come before parse. parse feeds the stream to this
 * object's startElement and endElement, which use three flags to track whether a node, way or
 * relation is open and route nested tag, nd and member elements to the matching callbacks. Unless
 * parser.arbitrary is true, isFirstWay and isFirstRelation make it close the node phase at the
 * first way, the way phase at the first relation, and any phase still open at the closing osm
 * element, so each phase is closed at most once per parse. close drops the parser and resets both
 * first-element flags.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Utils;

import java.io.InputStream;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class OsmXmlParser extends DefaultHandler implements OsmParser
{
  private SAXParser saxParser;
  private InputStream xmlInputStream;
  private OsmParserHandler osmParserHandler;
  /**
   * True between a node's start and end element; while set, only nested tag elements are forwarded
   * and any other element is dropped without being counted.
   */
  private boolean isWay = false;
  private boolean isNode = false;
  private boolean isRelation = false;
  /**
   * Stays true until the first way or relation start, or until close, and tells whether the node
   * phase still needs closing.
   */
  private boolean isFirstWay = true;
  private boolean isFirstRelation = true;
  private Log log;
  /**
   * Counts elements outside any recognised context, such as the osm root element, for progress
   * logging.
   */
  private long nSkippedTags;
  /**
   * When true, no phase-closing calls are made, so the input need not list nodes, then ways, then
   * relations.
   */
  private boolean arbitrary;

  @Override public void open(final InputStream xmlInputStream, OsmParserHandler osmParserHandler, Config config)
  {
    this.log = config.getLog();
    try
    {
      SAXParserFactory saxFactory = SAXParserFactory.newInstance();
      saxFactory.setValidating(false);
      // do not resolve external entities or DTDs
      saxFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
      saxFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
      saxFactory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
      saxParser = saxFactory.newSAXParser();
      this.xmlInputStream = xmlInputStream;
      this.osmParserHandler = osmParserHandler;
      // Boolean.valueOf yields false for a missing property or for any text other than true,
      // ignoring case.
      this.arbitrary = Boolean.valueOf(config.getProperty("parser.arbitrary"));
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override public void parse()
  {
    try
    {
      // This object is the SAX handler, so the parse calls back into startElement and endElement
      // before returning.
      saxParser.parse(xmlInputStream, this);
    }
    catch (Exception e)
    {
      throw new RuntimeException(e);
    }
  }

  @Override public void close()
  {
    // With the parser dropped, parse needs a new open before it can run again.
    saxParser.reset();
    saxParser = null;
    isFirstWay = true;
    isFirstRelation = true;
  }

  @Override public void startElement(String uri, String localName, String name,
      Attributes attributes) throws SAXException
  {
    // The open-element flags are tested before element names, so inside a node or way only its own
    // child elements are handled.
    if (isNode)
    {
      if ("tag".equals(name))
      {
        String k = attributes.getValue("k");
        String v = attributes.getValue("v");
        osmParserHandler.onNodeTag(k, v);
      }
    }
    else if (isWay)
    {
      if ("nd".equals(name))
      {
        // Long.parseLong throws NumberFormatException on a missing or non-numeric ref, which
        // aborts the parse and is wrapped by parse.
        long id = Long.parseLong(attributes.getValue("ref"));
        osmParserHandler.onWayNdRef(id);
      }
      else if ("tag".equals(name))
      {
        String k = attributes.getValue("k");
        String v = attributes.getValue("v");
        osmParserHandler.onWayTag(k, v);
      }
    }
    else if ("node".equals(name))
    {
      isNode = true;
      long id = Long.parseLong(attributes.getValue("id"));
      // Attributes are read lon first, but onNode takes lat before lon.
      double lon = Double.parseDouble(attributes.getValue("lon"));
      double lat = Double.parseDouble(attributes.getValue("lat"));
      osmParserHandler.onNode(id, lat, lon);
    }
    else if ("way".equals(name))
    {
      // Only the first way closes the node phase; later ways skip this block.
      if (isFirstWay)
      {
        isFirstWay = false;
        if (!arbitrary)
        {
          osmParserHandler.closeNodeProcessing();
        }
      }
      isWay = true;
      long id = Long.parseLong(attributes.getValue("id"));
      osmParserHandler.onWay(id);
    }
    else if (isRelation)
    {
      if ("member".equals(name))
      {
        String type = attributes.getValue("type");
        long ref = Long.parseLong(attributes.getValue("ref"));
        String role = attributes.getValue("role");
        osmParserHandler.onRelationMember(type, ref, role);
      }
      else if ("tag".equals(name))
      {
        String key = attributes.getValue("k");
        String value = attributes.getValue("v");
        osmParserHandler.onRelationTag(key, value);
      }
    }
    else if ("relation".equals(name))
    {
      // isFirstRelation is cleared even in arbitrary mode, so the end-of-document check skips
      // closeWayProcessing whenever a relation was seen.
      if (isFirstRelation)
      {
        if (!arbitrary)
        {
          // Without ways the node phase is still open.
          if (isFirstWay)
          {
            isFirstWay = false;
            osmParserHandler.closeNodeProcessing();
          }
          osmParserHandler.closeWayProcessing();
        }
        isFirstRelation = false;
      }
      isRelation = true;
      long id = Long.parseLong(attributes.getValue("id"));
      osmParserHandler.onRelation(id);
    }
    else
    {
      ++nSkippedTags;
      // Logs every 100,000 ignored elements, e.g. at counts 100000 and 200000, naming the element
      // that reached the mark.
      if (nSkippedTags % 100000 == 0)
      {
        log.progress(Utils.DF(nSkippedTags) + " Tags ignored. (" + name + ")");
      }
    }
  }

  @Override public void endElement(String uri, String localName, String name)
      throws SAXException
  {
    try
    {
      // End tags of tag, nd and member children need no action; only the three element ends clear
      // their flag and report completion.
      if ("node".equals(name))
      {
        isNode = false;
        osmParserHandler.onNodeComplete();
      }
      else if ("way".equals(name))
      {
        isWay = false;
        osmParserHandler.onWayComplete();
      }
      else if ("relation".equals(name))
      {
        isRelation = false;
        osmParserHandler.onRelationComplete();
      }
      else if ("osm".equals(name))
      {
        // The closing osm element ends relation processing, and the node and way phases of a file
        // without ways or relations, unless the order is arbitrary.
        if (!arbitrary)
        {
          // If isFirstWay is still true, neither a way nor a relation appeared, because in this
          // mode either start clears it.
          if (isFirstWay)
          {
            osmParserHandler.closeNodeProcessing();
          }
          // If isFirstRelation is still true, no relation appeared, so the way phase is closed
          // here before the relation phase.
          if (isFirstRelation)
          {
            osmParserHandler.closeWayProcessing();
          }
          osmParserHandler.closeRelationProcessing();
        }
      }
    }
    catch (Exception e)
    {
      // Handler failures are rethrown unchecked so that they abort the SAX parse.
      throw new RuntimeException(e);
    }
  }
}
