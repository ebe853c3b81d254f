/*
 * Lets a value fill itself from a byte array at an offset.
 */
package de.cm.osm2po.sd.primitives;

public interface Streamable {

    public void readFromBytes(byte[] buffer, int offset);

}
