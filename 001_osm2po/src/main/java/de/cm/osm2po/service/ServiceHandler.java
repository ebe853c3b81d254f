package de.cm.osm2po.service;

import com.sun.net.httpserver.Headers;

import de.cm.osm2po.Config;
import de.cm.osm2po.routing.Graph;

import java.util.Properties;

/*
 * Interface that allows to set up handlers for processing
 * cmd-requests from clients 
 */
public interface ServiceHandler {	
	/**
	 * Return null for an unknown cmd. Call checkResources before heavy work; release happens
	 * automatically.
	 */
	public byte[] handle(String cmd, Config config, Graph graph, Properties request, Headers headers,
			ServiceResourcesChecker resourcesChecker) throws Exception;	
}
