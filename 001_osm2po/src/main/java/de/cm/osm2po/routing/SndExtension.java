/*
 * Loads an extension holding one name dictionary from a graph stream and searches it by name,
 * exactly or by prefix. connect sets the file, log and fileMode flag. readFromStream checks the
 * version, reads two pointers and serves the dictionary from a RandomAccess kept in memory or read
 * from the file. disconnect closes that RandomAccess, so it must come last.
 */
package de.cm.osm2po.routing;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.postp.SndExtensionBuilder;
import de.cm.osm2po.primitives.Dictionary;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.RandomAccess;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.RandomAccessMemory;
import de.cm.osm2po.primitives.VarIntArray;
import de.cm.osm2po.primitives.VarKeyVal;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.util.Properties;

public class SndExtension extends GraphExtension<SndExtension> {

    private File file;
    private RandomAccess ra;
    private Log log;
    private boolean fileMode;

    private Dictionary<VarString> dic;


    @Override
    public void connect(File file, Log log, Properties props) {
        this.file = file;
        this.log = null == log ? Log.empty() : log;
        // On only when a file and properties are both given and the SndExtension.fileMode entry
        // parses as true.
        fileMode = (file != null) && (props != null) &&
            Boolean.valueOf(props.getProperty(getClass().getSimpleName() + ".fileMode"));
    }

    @Override
    public void disconnect() {
        ra.close();
    }


    @Override
    public SndExtension readFromStream(InStream inStream) {

        if (null == log) log = Log.empty();

        // After this start the header holds an int version, then longs to the dictionary and the
        // end, both relative to ptrOffset.
        long ptrOffset = inStream.getReadIndex();
        int compatVersion = inStream.readInt();
        if (compatVersion != SndExtensionBuilder.COMPAT_VERSION) {
            throw new RuntimeException("Incompatible Extension Version " + compatVersion +
                ". Version " + SndExtensionBuilder.COMPAT_VERSION + " required!");
        }


        long ptrDic = inStream.readLong();
        long ptrEof = inStream.readLong();

        // Dictionary byte count; the memory path copies that many bytes from the stream's current
        // position.
        long sizeWithoutHeader = ptrEof - ptrDic;

        System.gc();

        if (fileMode) {

            log.info(getClass().getSimpleName() + " uses fileMode");
            // The pointer stays relative here, and ptrOffset is added back before the dictionary
            // connects.
            ra = new RandomAccessDisk(file, true);
            // The dictionary stays in the file; the stream ends past this extension as after a
            // full read.
            inStream.skip(sizeWithoutHeader);

        } else {

            long nLeft = sizeWithoutHeader;
            try {
                ra = new RandomAccessMemory();
                byte[] buf = new byte[4096];

                for (long loop = 0; nLeft > 0; loop++) {
                    // Copies in 4096-byte chunks, with the last one sized to what remains;
                    // progress is logged every 4096 chunks.
                    if (nLeft < buf.length) buf = new byte[(int) nLeft];
                    int nRead = inStream.readBytes(buf);
                    nLeft -= nRead;
                    ra.writeBytes(buf, nRead);
                    long nReadTotal = sizeWithoutHeader - nLeft;
                    if (loop % 4096 == 0) {
                        log.progress(Utils.DF(nReadTotal) + " of " +
                                Utils.DF(sizeWithoutHeader) + " bytes cached - " + Utils.MB());
                    }
                }
                log.info(Utils.DF(sizeWithoutHeader) + " bytes cached - " + Utils.MB());

                // The memory copy begins with the dictionary, so its pointer and the offset both
                // become 0.
                ptrDic = ptrOffset = 0;

            } catch (OutOfMemoryError ome) {

                // Drops the partial copy; without a file the error propagates, otherwise the rest
                // is skipped and the file is read unrebased.
                ra.clear();

                if (null == file) throw ome;

                log.error("Out of memory. Falling back to isolated Disk Access");

                ra = new RandomAccessDisk(file, true);
                inStream.skip(nLeft);
            }
        }

        ra.setReadIndex(ptrDic + ptrOffset);
        this.dic = new Dictionary<>();
        dic.connect(ra);

        return this;
    }

    public final int[] findByName(String name, boolean exact) {
        int[] foundIds = null;
        VarString vsName = new VarString(name).toLowerCase();
        if (!exact) {
            VarString foundName = new VarString();
            // Collects ids from consecutive entries, starting at find's index, while their names
            // start with the lowercased prefix. It returns null if none match.
            int idx = dic.find(vsName);
            while (true) {
                VarKeyVal<VarString, VarIntArray> kv = dic.fetch(idx++, foundName);
                if (null == kv || !foundName.startsWith(vsName)) break;
                foundIds = ArrayUtils.intArrayConcat(foundIds, kv.getVal().getInts());
            }
        } else {
            // Exact lookup of the lowercased name.
            foundIds = dic.get(vsName);
        }
        return foundIds;
    }

}
