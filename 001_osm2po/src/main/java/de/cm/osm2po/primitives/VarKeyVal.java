package de.cm.osm2po.primitives;

/**
 * A key and its value, both Vars, written and read as one pair. Pairs order by their key.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class VarKeyVal<K extends Var<K> & Comparable<K>, V extends Var<V>>
		implements Var<VarKeyVal<K, V>>, Comparable<VarKeyVal<K, V>> {

	public VarKeyVal(K key, V val) {
		throw new UnsupportedOperationException("[B]");
	}

	public K getKey() {
		throw new UnsupportedOperationException("[B]");
	}

	public V getVal() {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public int compareTo(VarKeyVal<K, V> that) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public void writeToStream(OutStream outStream) {
		throw new UnsupportedOperationException("[B]");
	}

	@Override
	public VarKeyVal<K, V> readFromStream(InStream inStream) {
		throw new UnsupportedOperationException("[B]");
	}
}
