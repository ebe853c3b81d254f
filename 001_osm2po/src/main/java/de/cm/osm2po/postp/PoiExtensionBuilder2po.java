/*
 * Builds the POI extension from nodes stored in a binary node file. run opens the file and checks
 * that its leading type byte marks OsmNode records. It then hands control to the base run, which
 * pulls the nodes through getSource and binds each one to the zones from zoneIdsOf. The iterator
 * reads directly from the shared inStream, so the source is usable only while run holds that
 * stream open.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.PoiExtension;

import java.io.File;
import java.util.Iterator;

/**
 * Transforms POIs read from a node file vs geo bindings to an extension file.
 */
public class PoiExtensionBuilder2po extends GeoExtensionBuilderBase<OsmNode> {

    private InStream inStream;

    @Override
    public Class<? extends Var<?>> forExtensionClass() {
        return PoiExtension.class;
    }

    @Override
    public void run(Config config, int postpIdx) throws Exception {

        final String prep = Config.POSTP(postpIdx) + ".";
        final File file = new File(config.getProperty(prep + "file"));

        inStream = new InStreamDisk(file);
        try {
            // The first byte of the file is a type id; if it does not match OsmNode, the run stops
            // before the base class sees any data.
            final byte varType = inStream.readByte();
            if (VarTypeDesk.typeIdOf(OsmNode.class) != varType) {
                throw new RuntimeException("Unexpected VarType " + varType + " in " + file.getAbsolutePath());
            }

            // The base run consumes the source while the stream is open; the stream is closed
            // afterwards, also if the base run throws.
            super.run(config, postpIdx);
        } finally {
            inStream.close();
        }
    }

    @Override
    public Iterable<OsmNode> getSource() {
        return new Iterable<OsmNode>() {
            // Every iterator reads from the same stream, so a second iteration continues at the
            // current position rather than starting again from the beginning.
            public Iterator<OsmNode> iterator() {
                return new Iterator<OsmNode>() {
                    public boolean hasNext() {
                        return !inStream.isEof();
                    }

                    public OsmNode next() {
                        // next does not test for end of file itself, so callers have to check
                        // hasNext first.
                        return new OsmNode().readFromStream(inStream);
                    }

                    public void remove(){
                        throw new UnsupportedOperationException();
                    };
                };
            }
        };
    }

    @Override
    public int[] zoneIdsOf(OsmNode osmNode, byte zoneSize) {

        // The zone containing the node is passed to expandZone with an extent of 1, and the base
        // class binds the node to every returned id, not only to its own zone.
        final int zoneId = ZoneUtils.createZoneId(osmNode.getLat(), osmNode.getLon(), zoneSize);
        return ZoneUtils.expandZone(zoneId, 1, zoneSize);
    }
}
