/*
 * Declares the callbacks that an OSM parser drives: open and close around a run; events for nodes,
 * ways and relations with their tags, refs, members or attached objects; a completion call per
 * element; and a call that ends each of the three phases.
 */
package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

public interface OsmParserHandler
{
  void open(Config config);

  void close();

  void onNode(long id, double lat, double lon);

  void onNodeTag(String k, String v);

  void onNodeObj(final String key, final Object obj);

  void onNodeComplete();

  void closeNodeProcessing();

  void onWay(long id);

  void onWayNdRef(long ndRefId);

  void onWayTag(String key, String value);

  void onWayObj(final String key, final Object obj);

  void onWayComplete();

  void closeWayProcessing();

  void onRelation(long id);

  void onRelationMember(String type, long ref, String role);

  void onRelationTag(String key, String value);

  void onRelationComplete();

  void closeRelationProcessing();


}
