/*
 * Loads a POI extension from a graph stream and answers lookups on it: by stored index, nearest
 * POI to a coordinate, whether a coordinate's zone holds a POI, and by name. readFromStream must
 * run after connect and before any lookup. It reads a header and a zone bag mapping zone ids to
 * POI indices. It then serves the POI index and name dictionary from one RandomAccess, either
 * copied into memory or read from the file, which disconnect closes.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.GeoUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.OsmNode;
import de.cm.osm2po.postp.GeoExtensionBuilderBase;
import de.cm.osm2po.primitives.Dictionary;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.IndexRaw;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.VarIntArray;
import de.cm.osm2po.primitives.VarKeyVal;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.util.Properties;

public class PoiExtension extends GraphExtension<PoiExtension> {

    private IndexRaw<OsmNode> poiIndex;
    private Dictionary<VarString> poiDic;
    private IntIntBag poiZoneBag;

    private File file;
    private RandomAccess ra;
    private Log log;
    private boolean fileMode;

    /**
     * Zone granularity read from the header; queries reuse it so they produce the same zone ids
     * the bag was written with.
     */
    private byte zoneSize;

    @Override
    public void connect(File file, Log log, Properties props) {
        this.file = file;
        this.log = null == log ? Log.empty() : log;
        // fileMode is on only when a file and properties are both given and the
        // PoiExtension.fileMode entry parses as true; a missing entry gives false.
        fileMode = (file != null) && (props != null) &&
            Boolean.valueOf(props.getProperty(getClass().getSimpleName() + ".fileMode"));
    }

    @Override
    public void disconnect() {
        // ra exists only after readFromStream, so disconnect must come after it.
        ra.close();
    }


    public OsmNode findByIndex(int index) {
        OsmNode poi = poiIndex.fetch(index, new OsmNode());
        if (null == poi) return null;
        // The fetched node carries no index, so it is set from the argument.
        poi.setIndex(index);
        return poi;
    }


    public OsmNode findByCoordinate(double lat, double lon) {
        OsmNode closestPoi = null;
        double closestDist = Double.MAX_VALUE;
        int zoneId = ZoneUtils.createZoneId(lat, lon, zoneSize);
        // Only POIs in the zone holding the point are compared, and with no entry the result is
        // null. The strict < keeps the first of equally distant POIs.
        int[] poiZones = poiZoneBag.getAll(zoneId);
        if (poiZones != null) {
            for (int i = 0; i < poiZones.length; i++) {
                int idx = poiZones[i];
                OsmNode poi = poiIndex.fetch(idx, new OsmNode());
                poi.setIndex(idx);
                double dist = GeoUtils.calcDistance(lat, lon, poi.getLat(), poi.getLon());
                if (dist < closestDist) {
                    closestDist = dist;
                    closestPoi = poi;
                }
            }
        }
        return closestPoi;
    }

    public boolean isNearby(double lat, double lon) {
        int zoneId = ZoneUtils.createZoneId(lat, lon, zoneSize);
        int nearZone = poiZoneBag.get(zoneId);
        // Integer.MIN_VALUE is taken as the bag's result for a zone with no entry.
        return nearZone != Integer.MIN_VALUE;
    }

    public final int[] findByName(String name, boolean exact) {
        int[] foundIds = null;
        VarString vsName = new VarString(name).toLowerCase();
        if (!exact) {
            VarString foundName = new VarString();
            // Reads entries from find's index onward and concatenates the ids of each one that
            // starts with the lowercased prefix. It stops at the first entry that doesn't, or past
            // the last one (null). With no match the result stays null.
            int idx = poiDic.find(vsName);
            while (true) {
                VarKeyVal<VarString, VarIntArray> kv = poiDic.fetch(idx++, foundName);
                if (null == kv || !foundName.startsWith(vsName)) break;
                foundIds = ArrayUtils.intArrayConcat(foundIds, kv.getVal().getInts());
            }
        } else {
            // Exact search looks up the lowercased name alone.
            foundIds = poiDic.get(vsName);
        }
        return foundIds;
    }

    @Override
    public PoiExtension readFromStream(InStream inStream) {

        if (null == log) log = Log.empty();

        // Header pointers are relative to this start position. The header holds an int version, a
        // byte zone size, and then longs to the POI index, the dictionary and the end.
        long ptrOffset = inStream.getReadIndex();
        int compatVersion = inStream.readInt();
        if (compatVersion != GeoExtensionBuilderBase.COMPAT_VERSION) {
            throw new RuntimeException("Incompatible Extension Version " + compatVersion +
                ". Version " + GeoExtensionBuilderBase.COMPAT_VERSION + " required!");
        }

        zoneSize = inStream.readByte();

        long ptrPoiIndex = inStream.readLong();
        long ptrPoiDic = inStream.readLong();
        long ptrEof = inStream.readLong();

        // Byte count of the POI index and the dictionary, which lie back to back from ptrPoiIndex
        // to ptrEof.
        long sizeWithoutHeaderAndZones = ptrEof - ptrPoiIndex;

        // read and cache zones
        poiZoneBag = new IntIntBag().readFromStream(inStream);
        long poiZoneBagSize = inStream.getReadIndex() - ptrOffset;
        log.debug(Utils.DF(poiZoneBag.getSize()) + " zones cached " +
            " [" + Utils.DF(poiZoneBagSize / (1024d * 1024d)) + "M]");

        // After the zone bag the stream must sit exactly at the POI index, otherwise loading stops
        // with an exception.
        if (ptrOffset + ptrPoiIndex != inStream.getReadIndex()) {
            throw new RuntimeException("Corrupt File Position of PoiIndex");
        }

        System.gc();
        if (fileMode) {

            log.info(getClass().getSimpleName() + " uses fileMode");
            // Disk mode leaves the pointers relative; ptrOffset is added back when the index and
            // dictionary are connected.
            ra = new RandomAccessDisk(file, true);
            // The data stays in the file; the stream ends past this extension as after a full read.
            inStream.skip(sizeWithoutHeaderAndZones);

        } else {

            long nLeft = sizeWithoutHeaderAndZones;
            try {
                ra = new RandomAccessMemory();
                byte[] buf = new byte[4096];

                for (long loop = 0; nLeft > 0; loop++) {
                    // Copies in 4096-byte chunks and shrinks the buffer for the final partial one;
                    // progress is logged once every 4096 chunks.
                    if (nLeft < buf.length) buf = new byte[(int) nLeft];
                    int nRead = inStream.readBytes(buf);
                    nLeft -= nRead;
                    ra.writeBytes(buf, nRead);
                    long nReadTotal = sizeWithoutHeaderAndZones - nLeft;
                    if (loop % 4096 == 0) {
                        log.progress(Utils.DF(nReadTotal) + " of " +
                                Utils.DF(sizeWithoutHeaderAndZones) + " bytes cached - " +
                                Utils.MB());
                    }
                }
                log.info(Utils.DF(sizeWithoutHeaderAndZones) + " bytes cached - " + Utils.MB());

                // The memory copy starts at the POI index, so the pointers are rebased onto it: an
                // index at 40 and a dictionary at 1040 become 0 and 1000.
                ptrPoiDic -= ptrPoiIndex;
                ptrPoiIndex = ptrOffset = 0;

            } catch (OutOfMemoryError ome) {

                // On running out of memory, the partial copy is dropped. Without a file the error
                // propagates. Otherwise the remaining bytes are skipped and the file is read as in
                // fileMode, with the pointers left unrebased.
                ra.clear();

                if (null == file) throw ome;

                log.error("Out of memory. Falling back to isolated Disk Access");

                ra = new RandomAccessDisk(file, true);
                inStream.skip(nLeft);
            }
        }

        // Index and dictionary share one RandomAccess, each connected at its own start position.
        ra.setReadIndex(ptrPoiIndex + ptrOffset);
        this.poiIndex = new IndexRaw<OsmNode>();
        poiIndex.connect(ra);

        ra.setReadIndex(ptrPoiDic + ptrOffset);
        this.poiDic = new Dictionary<VarString>();
        poiDic.connect(ra);

        return this;
    }
}
