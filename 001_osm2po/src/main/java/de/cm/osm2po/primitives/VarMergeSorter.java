package de.cm.osm2po.primitives;

import de.cm.osm2po.misc.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

/**
 * Sorts any number of Vars with the help of temporary files in a work directory: added Vars are
 * sorted in chunks of a given size, and iteration returns all of them in ascending order.
 * <p>
 * A full chunk is written to a temporary file as a sorted run. Runs are merged level by level,
 * {@value #FAN_IN} at a time, so only a few files are open at once. Each run reads into a holder
 * of its own, a new Var of the class of its first item (a {@link VarKeyVal} gets a new key and
 * value); iteration hands out these holders, which are refilled when iteration moves on, so
 * callers copy what they keep. Added Vars are never read into.
 *
 * @param <T> the type of the sorted Vars
 */
public class VarMergeSorter<T extends Var<T> & Comparable<T>> implements Iterable<T> {

	private static final int FAN_IN = 16;

	private final int chunkSize;
	private final File workDir;
	private List<T> chunk;
	private List<Run> runs;

	/**
	 * A sorted run in a temporary file, with the Var its items are read into.
	 */
	private class Run {
		File file;
		T holder;
		/**
		 * 0 for a spilled chunk, one more for each merge.
		 */
		int level;
	}

	/**
	 * One source of the merge: a run on disk or the sorted chunk in memory, with its current item.
	 */
	private class Source implements Comparable<Source> {
		private InStream inStream;
		private Iterator<T> memIter;
		private T holder;
		private T current;

		private Source(Run run) {
			this.inStream = new InStreamDisk(run.file);
			this.holder = run.holder;
		}

		private Source(Iterator<T> memIter) {
			this.memIter = memIter;
		}

		private boolean advance() {
			if (memIter != null) {
				// The memory source hands out the added Vars themselves, not copies.
				current = memIter.hasNext() ? memIter.next() : null;
			}
			else if (inStream.isEof()) {
				// Closes the file as soon as its run is exhausted, keeping few files open.
				inStream.close();
				current = null;
			}
			else {
				// The holder is refilled and returned, so the previous item is overwritten.
				current = holder.readFromStream(inStream);
			}
			return current != null;
		}

		@Override
		public int compareTo(Source that) {
			return this.current.compareTo(that.current);
		}
	}

	/**
	 * Returns the items of all sources in order, each valid until the next call.
	 */
	private class MergeIterator implements Iterator<T> {
		/**
		 * Sources are ordered by their current item. Equal items come out in no fixed order.
		 */
		private final PriorityQueue<Source> queue = new PriorityQueue<Source>();
		private Source last;

		private MergeIterator(List<Source> sources) {
			for (Source source : sources) {
				if (source.advance()) {
					queue.add(source);
				}
			}
		}

		private void moveOn() {
			// The previous source advances only when the next item is asked for. Advancing it
			// earlier would overwrite the item just handed out.
			if (last != null) {
				if (last.advance()) {
					queue.add(last);
				}
				// Reset so that repeated hasNext() calls do not advance twice.
				last = null;
			}
		}

		@Override
		public boolean hasNext() {
			moveOn();
			return !queue.isEmpty();
		}

		@Override
		public T next() {
			moveOn();
			if (queue.isEmpty()) {
				throw new NoSuchElementException();
			}
			last = queue.poll();
			return last.current;
		}
	}

	public VarMergeSorter(int chunkSize, File workDir) {
		this.chunkSize = chunkSize;
		this.workDir = workDir;
		this.chunk = new ArrayList<T>();
		this.runs = new ArrayList<Run>();
	}

	public void add(T var) {
		chunk.add(var);
		if (chunk.size() >= chunkSize) {
			spill();
		}
	}

	/**
	 * Writes the sorted chunk as a run of level 0 and merges every {@value #FAN_IN} runs of one
	 * level into a run of the next.
	 */
	private void spill() {
		Collections.sort(chunk);
		Run run = new Run();
		run.file = Utils.createTmpFile(workDir);
		// The chunk is never empty here, since spill() runs only after an add().
		run.holder = newLike(chunk.get(0));
		OutStream os = new OutStreamDisk(run.file);
		for (T var : chunk) {
			var.writeToStream(os);
		}
		os.close();
		// A new list drops the references to the written Vars.
		chunk = new ArrayList<T>();
		runs.add(run);

		int n = runs.size();
		// Runs counts like a base-16 number: 16 spills make one level-1 run, 256 make one level-2
		// run.
		while (n >= FAN_IN && runs.get(n - FAN_IN).level == runs.get(n - 1).level) {
			// A view on runs, so clearing it below removes these runs from the list.
			List<Run> tail = runs.subList(n - FAN_IN, n);
			Run merged = new Run();
			merged.file = Utils.createTmpFile(workDir);
			// The holder can be reused because the merged runs are gone after this.
			merged.holder = tail.get(0).holder;
			merged.level = tail.get(0).level + 1;
			List<Source> sources = new ArrayList<Source>();
			for (Run r : tail) {
				sources.add(new Source(r));
			}
			OutStream mos = new OutStreamDisk(merged.file);
			for (Iterator<T> it = new MergeIterator(sources); it.hasNext();) {
				it.next().writeToStream(mos);
			}
			mos.close();
			for (Run r : tail) {
				// The inputs are deleted only after the merged file is closed.
				r.file.delete();
			}
			tail.clear();
			runs.add(merged);
			n = runs.size();
		}
	}

	/**
	 * A new Var of the class of the given one, made by its constructor without arguments.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static <V> V newLike(V var) {
		// VarKeyVal has no constructor without arguments, so its key and value are made
		// recursively.
		if (var instanceof VarKeyVal) {
			VarKeyVal<?, ?> kv = (VarKeyVal<?, ?>) var;
			return (V) new VarKeyVal(newLike(kv.getKey()), newLike(kv.getVal()));
		}
		try {
			// A class without a constructor without arguments ends in an IllegalStateException.
			return (V) var.getClass().getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Deletes the temporary files and forgets all added Vars.
	 */
	public void clear() {
		for (Run run : runs) {
			run.file.delete();
		}
		runs.clear();
		chunk.clear();
	}

	@Override
	public Iterator<T> iterator() {
		// The chunk stays in memory. A second iterator reads the runs again from their files.
		Collections.sort(chunk);
		List<Source> sources = new ArrayList<Source>();
		for (Run run : runs) {
			sources.add(new Source(run));
		}
		// The chunk joins the merge like one more run.
		sources.add(new Source(chunk.iterator()));
		return new MergeIterator(sources);
	}
}
