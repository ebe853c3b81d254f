/*
 * Holds the boundary multipolygons of a graph extension and answers lookups by index, by
 * coordinate, by name prefix or exact name, and by zone ids. connect must run first, so that file,
 * log and file mode are set before readFromStream parses the header, loads the zone-to-polygon bag
 * into memory and then keeps the rest of the data either on disk or copied into memory. The
 * polygon index and the name dictionary are then attached to that one random-access store, which
 * every lookup reads through and disconnect closes. Coordinate lookups map a point to a zone id
 * using the stored zoneSize and test only the polygons registered for that zone.
 */
package de.cm.osm2po.routing;

import static de.cm.osm2po.misc.Utils.DF;
import static de.cm.osm2po.misc.Utils.MB;
import static de.cm.osm2po.misc.Utils.roundE5;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.ZoneUtils;
import de.cm.osm2po.model.MultiPolygon;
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
import java.util.Arrays;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

public class BndExtension extends GraphExtension<BndExtension> {

    private IndexRaw<MultiPolygon> polyIndex;
    private Dictionary<VarString> polyDic;

    /**
     * Maps a zone id to the indexes of the polygons registered for that zone.
     */
    private IntIntBag polyZoneBag;

    private File file;
    private RandomAccess ra;
    private Log log;

    private boolean fileMode;
    private byte zoneSize;

    @Override
    public void connect(File file, Log log, Properties props) {
        this.file = file;
        this.log = null == log ? Log.empty() : log;
        // True only when both file and props are given and the property "<simple class
        // name>.fileMode" reads "true", ignoring case.
        this.fileMode = (null == file) || (null == props)
            ? false
            : Boolean.valueOf(props.getProperty(getClass().getSimpleName() + ".fileMode"))
        ;
    }

    @Override
    public void disconnect() {
        ra.close();
    }

    /**
     * Fills a fresh MultiPolygon on each call and returns null when the index yields nothing.
     */
    public MultiPolygon findByIndex(int index) {
        MultiPolygon plgs = polyIndex.fetch(index, new MultiPolygon());
        if (null == plgs) return null;
        plgs.setIndex(index);
        return plgs;
    }

    public MultiPolygon[] findByCoordinate(double lat, double lon) {

        int zoneId = ZoneUtils.createZoneId(lat, lon, zoneSize);
        int[] polyZones = polyZoneBag.getAll(zoneId);

        // Starts with room for 8 hits and doubles when full, so a ninth hit grows it to 16; the
        // result is trimmed to the real count.
        MultiPolygon[] polygons = new MultiPolygon[8];
        int n = 0;
        if (polyZones != null) {

            log.debug(DF(polyZones.length) + " Zones touched");

            // The zone only narrows the candidates; each one is fetched and tested exactly with
            // contains.
            for (int i = 0; i < polyZones.length; i++) {

                int idx = polyZones[i];

                MultiPolygon p = polyIndex.fetch(idx, new MultiPolygon());
                p.setIndex(idx);

                if (p.contains(lat, lon)) {
                    if (polygons.length == n) {
                        polygons = Arrays.copyOf(polygons, polygons.length * 2);
                    }
                    polygons[n++] = p;
                    // The level check keeps the message from being built when that log level is
                    // off.
                    if (log.isEnabled(1)) log.data("In poly: " + p.getName() + " (" + p.getClazz() + ") #" + p.getId());
                } else {
                    if (log.isEnabled(1)) log.data("Not in poly: " + p.getName() + " (" + p.getClazz() + ") #" + p.getId());
                }
            }
        }

        log.info(DF(n) + " MultiPolygons contain (" + roundE5(lat) + " " + roundE5(lon) + ")");
        return Arrays.copyOf(polygons, n);
    }

    public final int[] findByName(String name, boolean exact) {
        int[] foundIds = null;
        VarString vsName = new VarString(name).toLowerCase();
        // Prefix search: walks entries from the position find returns and stops at the first key
        // that does not start with the name, or when fetch returns null; the id arrays are
        // concatenated, and null means no match.
        if (!exact) {
            VarString foundName = new VarString();
            int idx = polyDic.find(vsName);
            for (;;) {
                VarKeyVal<VarString, VarIntArray> kv = polyDic.fetch(idx++, foundName);
                if ((null == kv) || !foundName.startsWith(vsName)) break;
                foundIds = ArrayUtils.intArrayConcat(foundIds, kv.getVal().getInts());
            }
        } else {
            foundIds = polyDic.get(vsName);
        }
        return foundIds;
    }

    public final byte getZoneSize() {
        return zoneSize;
    }

    public final MultiPolygon[] findByZones(int... zoneIds) {
        // The set removes polygons registered in several of the given zones, so each appears once.
        Set<Integer> polyIdxSet = new HashSet<>(256);
        if (zoneIds != null) {
            for (int zoneId : zoneIds) {
                int[] idxs = polyZoneBag.getAll(zoneId);
                if (idxs != null) {
                    for (int idx : idxs) {
                        polyIdxSet.add(idx);
                    }
                }
            }
        }
        MultiPolygon[] zonePolys = new MultiPolygon[polyIdxSet.size()];
        int n = 0;
        for (Integer polyIdx : polyIdxSet) {
            MultiPolygon multiPolygon = findByIndex(polyIdx);
            multiPolygon.setIndex(polyIdx);
            zonePolys[n++] = multiPolygon;
        }
        polyIdxSet.clear();
        return zonePolys;
    }

    @Override
    public BndExtension readFromStream(InStream inStream) {
        if (null == log) log = Log.empty();

        // Pointers in the header are relative to this start position.
        long ptrOffset = inStream.getReadIndex();
        int compatVersion = inStream.readInt();
        if (compatVersion != GeoExtensionBuilderBase.COMPAT_VERSION) {
            throw new RuntimeException("Incompatible Extension Version " + compatVersion +
                ". Version " + GeoExtensionBuilderBase.COMPAT_VERSION + " required!");
        }

        zoneSize = inStream.readByte();
        long ptrPolyIndex = inStream.readLong();
        long ptrPolyDic = inStream.readLong();
        long ptrEof = inStream.readLong();

        // Counts the bytes from the polygon index to the end, the part that follows the header and
        // the zone bag.
        long sizeWithoutHeaderAndZones = ptrEof - ptrPolyIndex;

        polyZoneBag = new IntIntBag().readFromStream(inStream);
        long polyZoneBagSize = inStream.getReadIndex() - ptrOffset;
        log.debug(DF(polyZoneBag.getSize()) + " zones cached " +
                " [" + DF(polyZoneBagSize/1048576.0) + "M]"
        );

        // The zone bag must end exactly where the header says the polygon index begins.
        if ((ptrOffset + ptrPolyIndex) != inStream.getReadIndex()) {
            throw new RuntimeException("Corrupt File Position of PolyIndex");
        }

        System.gc();

        if (fileMode) {

            log.info(getClass().getSimpleName() + " uses fileMode");
            ra = new RandomAccessDisk(file, true);
            // The data stays in the file; the stream ends past this extension as after a full read.
            inStream.skip(sizeWithoutHeaderAndZones);

        } else {

            long nLeft = sizeWithoutHeaderAndZones;

            try {

                ra = new RandomAccessMemory();
                byte[] buf = new byte[4096];

                // Reads in 4096-byte chunks and shrinks the last buffer to the remainder, so no
                // byte past this extension is consumed; progress is logged on the first pass and
                // then every 4096 passes.
                for (long loop = 0; nLeft > 0; ) {

                    if (nLeft < buf.length) {
                        buf = new byte[(int) nLeft];
                    }

                    int nRead = inStream.readBytes(buf);
                    nLeft -= nRead;

                    ra.writeBytes(buf, nRead);
                    long nReadTotal = sizeWithoutHeaderAndZones - nLeft;
                    if (loop++ % 4096 == 0) {
                        log.progress(DF(nReadTotal) + " of " + DF(sizeWithoutHeaderAndZones) + " bytes cached - " + MB());
                    }
                }

                log.info(DF(sizeWithoutHeaderAndZones) + " bytes cached - " + MB());

                // The memory store starts at the polygon index, so pointers are rebased; with
                // index at 1000 and dictionary at 5000, the dictionary is found at 4000.
                ptrPolyDic -= ptrPolyIndex;
                ptrPolyIndex = 0;
                ptrOffset = 0;

            } catch (OutOfMemoryError ome) {
                // Without a file there is nothing to fall back on; otherwise the unread bytes are
                // skipped and the pointers keep their file-relative values for disk access.
                ra.clear();
                if (null == file) {
                    throw ome;
                } else {
                    log.error("Out of memory. Falling back to isolated Disk Access");
                    ra = new RandomAccessDisk(file, true);
                    inStream.skip(nLeft);
                }
            }
        }

        // Both structures read from the same store, each at its own position.
        ra.setReadIndex(ptrPolyIndex + ptrOffset);
        polyIndex = new IndexRaw<>();
        polyIndex.connect(ra);

        ra.setReadIndex(ptrPolyDic + ptrOffset);
        polyDic = new Dictionary<>();
        polyDic.connect(ra);

        return this;
    }
}
