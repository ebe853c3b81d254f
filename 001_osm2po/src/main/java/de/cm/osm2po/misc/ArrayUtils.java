package de.cm.osm2po.misc;

import java.util.Arrays;
import java.util.List;

/**
 * Helpers for int arrays.
 */
public class ArrayUtils {

	private ArrayUtils() {
	}

	/**
	 * The arrays one after the other; null arrays are skipped, and null comes back only if all
	 * are null.
	 */
	public static int[] intArrayConcat(int[]... arrays) {
		int n = 0;
		boolean any = false;
		for (int[] a : arrays) {
			if (a != null) {
				n += a.length;
				any = true;
			}
		}
		// Empty arrays count as given: only empty arrays give an empty array, not null.
		if (!any) {
			return null;
		}
		int[] result = new int[n];
		n = 0;
		for (int[] a : arrays) {
			if (a != null) {
				System.arraycopy(a, 0, result, n, a.length);
				n += a.length;
			}
		}
		return result;
	}

	/**
	 * The values sorted ascending, each once; null stays null.
	 */
	public static int[] intArrayDistinct(int[] array) {
		if (null == array) {
			return null;
		}
		int[] sorted = Arrays.copyOf(array, array.length);
		Arrays.sort(sorted);
		int n = 0;
		for (int i = 0; i < sorted.length; i++) {
			// sorted[n - 1] is the last value kept; compacting in place works since n never passes
			// i. E.g. {3,1,3,2} sorts to {1,2,3,3} and gives {1,2,3}.
			if (0 == i || sorted[i] != sorted[n - 1]) {
				sorted[n++] = sorted[i];
			}
		}
		return Arrays.copyOf(sorted, n);
	}

	public static int[][] intArrayListToArray2D(List<int[]> list) {
		return list.toArray(new int[list.size()][]);
	}
}
