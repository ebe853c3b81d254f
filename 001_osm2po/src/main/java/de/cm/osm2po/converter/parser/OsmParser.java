package de.cm.osm2po.converter.parser;

import de.cm.osm2po.Config;

import java.io.InputStream;

/**
 * Reads one OSM source and drives an {@link OsmParserHandler} with its elements. The parser for
 * an input is chosen by its suffix (Config "osmParser.&lt;suffix&gt;"), and must have a public
 * no-argument constructor.
 */
public interface OsmParser
{
	/**
	 * Called first with the source, the handler that parse feeds, and the config.
	 */
	void open(InputStream inputStream, OsmParserHandler osmParserHandler, Config config);

	void parse();

	void close();
}
