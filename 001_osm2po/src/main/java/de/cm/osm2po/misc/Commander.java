package de.cm.osm2po.misc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * This class executes a given 'command' expression, running parts of it in parallel.
 * <p>
 * Example: <code>a(b,c,d(e)),f,g</code>
 * </p>
 * Each token stands for a command passed to the {@link Executer}.
 * A comma chains jobs sequentially, a parenthesized group runs in parallel
 * to the preceding token of the same job. Each job waits for all of its
 * parallel parts before continuing with the next one.
 */
public class Commander {

	/**
	 * Submit a string command to dispatched execution service
	 */
	public static interface Executer {

		/**
		 * Execute a given command.
		 * 
		 * @param command the command to execute
		 */
		public void run(final String command);
	}

	private class Job implements Runnable {

		private String command;
		private Job[] parallels;
		private Job next;

		private Job addParallelJob(Job job) {
			if (null == parallels)
				parallels = new Job[0];
			final int n = parallels.length;
			parallels = Arrays.copyOf(parallels, n + 1);
			parallels[n] = job;
			return job;
		}

		@Override
		public String toString() {
			String s = "";
			if (command != null)
				s += command;
			if (parallels != null && parallels.length > 0) {
				s += Arrays.toString(parallels);
			}
			if (next != null) {
				s += "->" + next;
			}
			return s;
		}

		private Job() {
			this.command = null;
		}

		private Job(String command) {
			this.command = command;
		}

		@Override
		public void run() {
			try {
				final List<Thread> threadList = new ArrayList<Thread>();
				if (parallels != null) {
					for (Job job : parallels) {
						Thread thread = new Thread(job);
						if (job.command != null) {
							thread.setName(job.command);
						}
						threadList.add(thread);
					}
				}

				for (Thread thread : threadList) {
					thread.start();
				}

				if (command != null) {
					executer.run(command);
				}

				for (Thread thread : threadList) {
					thread.join();
				}

				if (next != null) {
					next.run();
				}

			} catch (Exception e) {
				// Wraps checked exceptions, e.g. InterruptedException from join, because
				// Runnable.run cannot throw them.
				throw new RuntimeException(e);
			}
		}
	}

	private String rule;
	private Executer executer;
	private int idx;
	private Job rootJob;

	@Override
	public String toString() {
		return rootJob.toString();
	}

	/**
	 * Execute the job-tree.
	 */
	public final synchronized void run() {
		rootJob.run();
	}

	/**
	 * Create job-tree from expression.
	 * 
	 * @param rule the expression
	 * @param executer the command calling instance
	 */
	public Commander(String rule, Executer executer) {
		// A '|' sentinel makes the last token get flushed in the loop. Without it a trailing token
		// would be lost.
		this.rule = rule + '|';
		this.executer = executer;
		this.idx = 0;
		this.rootJob = build();
	}

	/**
	 * Recursive descent over rule sharing idx. Each call returns on its matching ')' or at the end
	 * of input.
	 */
	private Job build() {
		Job rootJob = new Job();
		Job job = rootJob;
		String token = null;

		while (idx < rule.length()) {
			char c = rule.charAt(idx++);
			// Tokens may hold only letters, digits and '-'. Any other character, spaces included,
			// throws.
			if ((c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9') || (c == '-')) {
				if (null == token)
					token = "";
				token += c;
				continue;
			}
			if (token != null) {
				// A token is added as a parallel of the current job. With "a(b)" both a and group
				// (b) become siblings that run in parallel.
				job.addParallelJob(new Job(token));
			}
			switch (c) {
			case '(':
				job.addParallelJob(build());
				break;
			case ',':
				// A comma starts a new empty job chained after the current one, so "a,b" runs a
				// and then b.
				job = job.next = new Job();
				break;
			case ')':
				return rootJob;
			case '|':
				break;
			default:
				throw new IllegalArgumentException("Unsupported Character: '" + c + "'");
			}
			token = null;
		}
		return rootJob;

	}

}
