/*
 * Prints each node, way and relation event of an OSM parse to standard output as an indented text
 * dump: a header line with the element id, then its tags, refs or members indented below. The
 * open, close, object, completion and phase-closing callbacks do nothing, so the handler keeps no
 * state and accepts events in any order.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

public class OsmDebugParserHandler implements OsmParserHandler
{
  @Override public void open(Config config)
  {
  }

  @Override public void close()
  {
  }

  @Override public void onNode(final long id, final double lat, final double lon)
  {
    System.out.println("NODE " + id + " " + lat + " " + lon);
  }

  @Override public void onNodeTag(final String key, final String value)
  {
    System.out.println("    TAG " + key + " = " + value);
  }


  @Override public void onNodeObj(String key, Object obj)
  {
  }


  @Override public void onNodeComplete()
  {

  }

  @Override public void closeNodeProcessing()
  {

  }


  @Override public void onWay(long id)
  {
    System.out.println("WAY " + id);
  }

  @Override public void onWayNdRef(long ndRefId)
  {
    System.out.println("    REF " + ndRefId);
  }

  @Override public void onWayTag(String key, String value)
  {
    System.out.println("    TAG " + key + " = " + value);
  }

  @Override public void onWayObj(String key, Object obj)
  {
  }

  @Override public void onWayComplete()
  {
  }

  @Override public void closeWayProcessing()
  {
  }


  @Override public void onRelation(long id)
  {
    System.out.println("RELATION " + id);
  }

  @Override public void onRelationMember(String type, long ref, String role)
  {
    // Prints the type, then the role, then the ref, which differs from the order of the
    // parameters.
    System.out.println("    MEMBER " + type + " " + role + " " + ref);
  }

  @Override public void onRelationTag(String key, String value)
  {
    System.out.println("    TAG " + key + " = " + value);
  }

  @Override public void onRelationComplete()
  {
  }

  @Override public void closeRelationProcessing()
  {
  }


}
