/*
 * Saves and loads a named UI state string for the TSP component, scoped to the current graph. The
 * st command stores the request's tspState parameter, and the rt command reads it back. Both build
 * the key from the state name and the graph id, so the same name kept for two graphs stays apart.
 */
package de.cm.osm2po.service.ajax;

import com.sun.net.httpserver.Headers;

import de.cm.osm2po.Config;
import de.cm.osm2po.routing.Graph;
import de.cm.osm2po.service.ServiceHandler;
import de.cm.osm2po.service.ServiceHelpers;
import de.cm.osm2po.service.ServiceResourcesChecker;

import java.io.ByteArrayOutputStream;
import java.util.Properties;

/**
 * Persist the UI state for the TSP Component.
 */
public class StateHandler implements ServiceHandler {

	@Override
	public byte[] handle(String cmd, 
						 Config config, 
						 Graph graph, 
						 Properties request, 
						 Headers responseHeaders,
						 ServiceResourcesChecker resourcesChecker) throws Exception {

		byte[] response = null;

		if("st".equals(cmd)) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			String tspStateName = request.getProperty("tspStateName");
			// With name "tour1" and graph id 7 the key is "tour1-7", so rt finds the state only on
			// a graph with the same id.
			String tspStateKey = tspStateName + "-" + graph.getGraphId();
			// A missing tspState is saved as "[]".
			String tspStateVal = request.getProperty("tspState", "[]");
			ServiceHelpers.saveUiState(tspStateKey, tspStateVal);
			baos.write(('#'+tspStateName+" saved.").getBytes());
			response = baos.toByteArray();
		}
		else if("rt".equals(cmd)) {
			ByteArrayOutputStream baos = new ByteArrayOutputStream(1024);
			String tspStateName = request.getProperty("tspStateName");
			String tspStateKey = tspStateName + "-" + graph.getGraphId();
			String tspStateVal = ServiceHelpers.loadUiState(tspStateKey);
			// A missing state is not an error; it is answered with a readable message line that
			// starts with '#'.
			if(null == tspStateVal) {
				baos.write(( "#'" + tspStateName + "' not found.\nfor Graph #" + graph.getGraphId() ).getBytes());
			} else {
				baos.write(tspStateVal.getBytes());
			}
			response = baos.toByteArray();
		}
		
		return response;
	}
}
