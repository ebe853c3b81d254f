/*
 * Runs tiling and joining end to end (cmd=tj) on a tiny OSM file and checks the joined ways,
 * memberships and restrictions, plus one PolygonBuilder case. tileAndJoin writes the file into the
 * test's own temporary folder and runs Main with any extra settings. It then reads the joined ways
 * back in file order. RejectFilter is built by Joiner from its class name, so it reports what it
 * sees through a static list that its test must clear first.
 */
package de.cm.osm2po.converter.joiner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import de.cm.osm2po.Config;
import de.cm.osm2po.Main;
import de.cm.osm2po.model.Membership;
import de.cm.osm2po.model.MultiPolygon;
import de.cm.osm2po.model.Node;
import de.cm.osm2po.model.OsmRelation;
import de.cm.osm2po.model.PolygonBuilder;
import de.cm.osm2po.model.Restriction;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JoinerTest {

	private static final String OSM = "<osm version=\"0.6\">"
			+ "<node id=\"1\" lat=\"50.0\" lon=\"8.0\"/><node id=\"2\" lat=\"50.0\" lon=\"8.01\"/>"
			+ "<node id=\"3\" lat=\"30.0\" lon=\"8.01\"/><node id=\"4\" lat=\"50.01\" lon=\"8.01\"/>"
			+ "<way id=\"10\"><nd ref=\"1\"/><nd ref=\"2\"/><tag k=\"highway\" v=\"primary\"/>"
			+ "<tag k=\"name\" v=\"A\"/></way>"
			// spans two tiles far apart, so with one tile per loop it is joined in the second loop
			+ "<way id=\"11\"><nd ref=\"2\"/><nd ref=\"3\"/><tag k=\"highway\" v=\"residential\"/></way>"
			+ "<way id=\"12\"><nd ref=\"4\"/><nd ref=\"2\"/><tag k=\"highway\" v=\"residential\"/></way>"
			// node 99 is in no tile
			+ "<way id=\"13\"><nd ref=\"1\"/><nd ref=\"99\"/><tag k=\"highway\" v=\"residential\"/></way>"
			+ "<relation id=\"100\"><member type=\"way\" ref=\"12\" role=\"from\"/>"
			+ "<member type=\"node\" ref=\"2\" role=\"via\"/><member type=\"way\" ref=\"11\" role=\"to\"/>"
			+ "<tag k=\"type\" v=\"restriction\"/><tag k=\"restriction\" v=\"no_left_turn\"/></relation>"
			+ "</osm>";

	/** Rejects way 10 and records what tiledInto was told. */
	public static class RejectFilter extends DefaultJoinFilter {
		/**
		 * Static, because the test never holds the instance Joiner creates.
		 */
		static List<Boolean> written = new ArrayList<>();

		@Override
		public boolean validate(Way way) {
			return 10 != way.getId();
		}

		@Override
		public void tiledInto(int tileId, boolean written) {
			// Records each call in order, so the test can check one flag per tile.
			RejectFilter.written.add(written);
		}
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Map<Long, Way> tileAndJoin(String... extra) throws Exception {
		// newFile fails if the file already exists, so tileAndJoin can run once per test; the
		// @Rule gives each test a new folder.
		File osm = tmp.newFile("demo.osm");
		Files.write(osm.toPath(), OSM.getBytes("UTF-8"));
		String workDir = "workDir=" + new File(tmp.getRoot(), "demo");
		// The extra settings go before the OSM path, which stays last.
		List<String> args = new ArrayList<>(List.of("prefix=demo", workDir, "cmd=tj"));
		args.addAll(List.of(extra));
		args.add(osm.getPath());
		Main.main(args.toArray(new String[0]));

		Config config = new Config("prefix=demo", workDir);
		// A LinkedHashMap keeps file order, so the keySet string checks the order as well.
		Map<Long, Way> ways = new LinkedHashMap<>();
		for (Way way : new JoinedWaysIterator(config)) {
			ways.put(way.getId(), way);
		}
		config.close();
		return ways;
	}

	@Test
	public void joinsWaysOverSeveralLoopsWithCoordinatesMembershipsAndRestrictions() throws Exception {
		// Way 13 is missing because node 99 is in no tile.
		Map<Long, Way> ways = tileAndJoin("maxTilesPerLoop=1");
		assertEquals("[10, 11, 12]", ways.keySet().toString());

		Way way = ways.get(11L);
		Node[] nodes = way.getNodes();
		assertEquals(2, nodes.length);
		assertEquals(2, nodes[0].getId());
		assertArrayEquals(new double[] {50.0, 8.01, 30.0, 8.01},
				new double[] {nodes[0].getLat(), nodes[0].getLon(), nodes[1].getLat(), nodes[1].getLon()}, 1E-7);
		assertEquals("A", ways.get(10L).getName().toString());
		// A way in no relation has null memberships, not an empty array.
		assertNull(ways.get(10L).getMemberships());

		Membership to = way.getMemberships()[0];
		Membership from = ways.get(12L).getMemberships()[0];
		// Order is the member's position in relation 100: from way 12 is member 0, via node 2
		// member 1 and to way 11 member 2; the role codes are 2 for to and 1 for from.
		assertEquals("100 2 2 100 1 0", to.getId() + " " + to.getRole() + " " + to.getOrder() + " "
				+ from.getId() + " " + from.getRole() + " " + from.getOrder());
		// Masking with ~0xf drops the low four bits, so any clazz from -128 to -113 passes.
		assertEquals(-128, to.getClazz() & ~0xf);

		InStream in = new InStreamDisk(new File(tmp.getRoot(), "demo/" + Joiner.RESTRICTIONS_FILENAME));
		// Skips the one type-id byte ahead of the restrictions, and the check that follows expects
		// nothing after the one from way 12 via node 2 to way 11.
		in.readByte();
		Restriction r = new Restriction().readFromStream(in);
		assertEquals("12 2 11", r.getFromWayId() + " " + r.getViaNodeId() + " " + r.getToWayId());
		assertEquals(true, in.isEof());
		in.close();
	}

	@Test
	public void aRejectedWayIsNotWrittenButReported() throws Exception {
		RejectFilter.written.clear();
		Map<Long, Way> ways = tileAndJoin("joinFilter.class=" + RejectFilter.class.getName());
		// Way 10 is rejected by the filter and way 13 drops out for its missing node.
		assertEquals("[11, 12]", ways.keySet().toString());
		assertEquals("[false, true, true]", RejectFilter.written.toString());
	}

	/** An outer way of the relation through the given lat/lon pairs. */
	private static Way outerWay(OsmRelation relation, double... latLons) {
		// Nodes get only coordinates, no ids; each way belongs to the relation once, with role 0
		// and order 0.
		Node[] nodes = new Node[latLons.length / 2];
		for (int i = 0; i < nodes.length; i++) {
			nodes[i] = new Node();
			nodes[i].setLatLon(latLons[2 * i], latLons[2 * i + 1]);
		}
		Way way = new Way();
		way.setNodes(nodes);
		way.setMemberships(new Membership[] {new Membership((byte) 0, 0, relation)});
		return way;
	}

	@Test
	public void aStrayOpenOuterWayDoesNotDropTheRingAfterIt() {
		OsmRelation relation = new OsmRelation();
		relation.setId(7);
		relation.setClazz((byte) -64);
		PolygonBuilder polygonBuilder = new PolygonBuilder(null);
		// The first way is open and matches no other end; the next two close the ring 51.0 8.0 ->
		// 51.0 8.1 -> 51.1 8.1 -> 51.0 8.0.
		polygonBuilder.collectMemberships(outerWay(relation, 50.0, 8.0, 50.0, 8.1));
		polygonBuilder.collectMemberships(outerWay(relation, 51.0, 8.0, 51.0, 8.1, 51.1, 8.1));
		polygonBuilder.collectMemberships(outerWay(relation, 51.1, 8.1, 51.0, 8.0));
		for (MultiPolygon multiPolygon : polygonBuilder) {
			assertEquals(1, multiPolygon.getPolygons().length);
			// 4 points: the three corners plus the first one repeated to close the ring.
			assertEquals(4, multiPolygon.getPolygons()[0][0].getSize());
		}
	}
}
