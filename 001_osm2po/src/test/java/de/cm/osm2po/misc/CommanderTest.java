/*
 * Tests Commander's rule syntax through runAll, which records every command given to the executer.
 * A comma runs jobs one after another, parentheses run a group beside the job before them, and a
 * bad character is refused in the constructor.
 */
package de.cm.osm2po.misc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class CommanderTest {

	private List<String> runAll(String rule) {
		final List<String> done = new ArrayList<String>();
		new Commander(rule, new Commander.Executer() {
			@Override
			public void run(String command) {
				// Grouped jobs run on several threads, so additions to the shared list are
				// synchronized.
				synchronized (done) {
					done.add(command);
				}
			}
		}).run();
		return done;
	}

	@Test
	public void sequentialJobsRunInOrder() {
		// b-1 stays one command name.
		assertEquals(Arrays.asList("a", "b-1", "c"), runAll("a,b-1,c"));
	}

	@Test
	public void parallelGroupFinishesBeforeTheNextJob() {
		// a runs beside the group (b then c); d waits for both
		List<String> done = runAll("a(b,c),d");
		// The first three may finish in any order, so they are compared as a set.
		assertEquals(new HashSet<String>(Arrays.asList("a", "b", "c")), new HashSet<String>(done.subList(0, 3)));
		assertTrue(done.indexOf("b") < done.indexOf("c"));
		assertEquals("d", done.get(3));
	}

	@Test(expected = IllegalArgumentException.class)
	public void rejectsABadCharacter() {
		// The constructor throws on ';' before the null executer could be used.
		new Commander("a;b", null);
	}
}
