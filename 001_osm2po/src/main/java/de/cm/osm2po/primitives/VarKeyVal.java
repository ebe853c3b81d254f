package de.cm.osm2po.primitives;

/**
 * A key and its value, both Vars, written and read as one pair: the key, then the value. Reading
 * fills the key and value objects held by this pair. Pairs order by their key.
 *
 * @param <K> the key type
 * @param <V> the value type
 */
public class VarKeyVal<K extends Var<K> & Comparable<K>, V extends Var<V>>
		implements Var<VarKeyVal<K, V>>, Comparable<VarKeyVal<K, V>> {

	private K key;
	private V val;

	public VarKeyVal(K key, V val) {
		this.key = key;
		this.val = val;
	}

	public K getKey() {
		return key;
	}

	public V getVal() {
		return val;
	}

	@Override
	public int compareTo(VarKeyVal<K, V> that) {
		// The value plays no part. Pairs with equal keys compare as 0.
		return this.key.compareTo(that.key);
	}

	@Override
	public void writeToStream(OutStream outStream) {
		key.writeToStream(outStream);
		val.writeToStream(outStream);
	}

	@Override
	public VarKeyVal<K, V> readFromStream(InStream inStream) {
		// Reads into the key and value objects already held, overwriting them.
		key.readFromStream(inStream);
		val.readFromStream(inStream);
		return this;
	}
}
