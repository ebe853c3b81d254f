package de.cm.osm2po.service.soap;

import de.cm.osm2po.Config;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.Osm2poService;

/**
 * The SOAP endpoint object the service publishes next to its HTTP handlers.
 */
public class Osm2poSoapService {

	public Osm2poSoapService(Graph graph, Config config, Osm2poService service) {
	}
}
