package de.cm.osm2po.primitives;

/**
 * A value that writes itself to an {@link OutStream} and reads itself back from an
 * {@link InStream}. Types stored with a type id are registered in {@link VarTypeDesk}.
 */
public interface Var<T> {

	public void writeToStream(OutStream outStream);

	/**
	 * The shown implementations fill this object and return it.
	 */
	public T readFromStream(InStream inStream);
}
