package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.GraphBuilder;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.ArrayUtils;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.model.OsmObject;
import de.cm.osm2po.primitives.Dictionary;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.IndexRaw;
import de.cm.osm2po.primitives.IntIntBag;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.RandomAccessDisk;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarString;
import de.cm.osm2po.primitives.VarTypeDesk;
import de.cm.osm2po.routing.GraphHeader;

import java.io.File;

/**
 * A geographical extension associates zone-ids with objects and stores them,
 * together with an index and a name dictionary, as an extension of the graph-file.
 * 
 * @see BndExtensionBuilder
 */
public abstract class GeoExtensionBuilderBase<T extends OsmObject<?>> implements PostProcessor {

   public static final int COMPAT_VERSION = 1;

   /**
    * A simple 'app byte'.
    */
   public static final byte EXTENSION_CLAZZ = (byte) 0x81;

   public static final byte EXTENSION_ID_DEFAULT = 0;

   protected Log log;
   protected byte EXTENSION_ID;

   protected abstract Iterable<T> getSource();

   /**
    * This method tells the implementor which zone-ids are touched by given object.
    * And also, it associates object with zone-ids to get fast access from a zone to its objects.
    * 
    * @param osmObject is any object
    * @param zoneSize is the size, the zones are initially set up (see
    *           ZoneUtils.createZoneIdsBox(..))
    * @return the bounding box related zone-ids touched by the object
    */
   protected abstract int[] zoneIdsOf(T osmObject, byte zoneSize);

   /**
    * This method tells the implementor under which class within the graph-file
    * the extension will be stored
    * 
    * @return a class derived from Var, @see BndExtension
    */
   protected abstract Class<? extends Var<?>> forExtensionClass();

   /**
    * This method splits a given VarString at every occurrence of '|' (pipe)
    * and converts each part to lower-case.
    * Override this method to recognize aliases, e.g. usa = america, ny = newyork, etc.
    * 
    * @param name is a VarString consisting of several names separated by '|'
    * @return an array of single names, lower-case.
    */
   protected VarString[] associateNames(VarString name) {

      if (null == name) {
         name = VarString.EMPTY;
      }

      VarString[] vsArr = name.split('|');

      for (int i = 0; i < vsArr.length; i++) {
         vsArr[i] = vsArr[i].toLowerCase();
      }

      return vsArr;
   }

   @Override
   public void run(Config config, int index) throws Exception {

      this.log = config.getLog();

      File workDir = config.getWorkDir();
      File graphFile = null;

      String prep = Config.POSTP(index) + ".";
      // The extension id selects both the temporary file name and the graph-file slot, so two
      // post-processors must use different ids.
      this.EXTENSION_ID = Byte.valueOf(config.getProperty(prep + "extensionId", "0"));
      byte zoneSize = Byte.parseByte(config.getProperty(prep + "zoneSize", "1"));

      // Dictionary building is on unless noDic is set to true.
      boolean buildDic = !Boolean.valueOf(config.getProperty(prep + "noDic"));

      boolean isolate = Boolean.valueOf(config.getProperty(prep + "isolate"));
      boolean keep = Boolean.valueOf(config.getProperty(prep + "keep"));

      File extFile = new File(workDir, config.getPrefix() + "_2po_geo_" + EXTENSION_ID + ".bean");

      String keepTo = config.getProperty(prep + "keep.to");

      if (keepTo != null) {
         keep = true;
         extFile = new File(keepTo);
         // A keep.to path without a directory is placed in the work directory.
         if (null == extFile.getParentFile()) {
            extFile = new File(workDir, extFile.getName());
         }
      }

      if (isolate) {
         log.info("Building isolated " + forExtensionClass().getSimpleName());
      }
      else {

         graphFile = config.findGraphFile();

         if (null == graphFile) {
            // Without a graph file, nothing is built unless isolate is set.
            return;
         }

         if (new GraphHeader(graphFile).isExtensionExist(EXTENSION_ID, EXTENSION_CLAZZ)) {
            log.error("Extension #" + EXTENSION_ID + "(" + EXTENSION_CLAZZ + ") already exists");
            return;
         }
      }

      IntIntBag objZoneBag = new IntIntBag();

      IndexRaw<T> objIndex = new IndexRaw<T>();
      objIndex.create(workDir, log);

      Dictionary<VarString> objDic = new Dictionary<VarString>();
      objDic.create(workDir, log);

      int nObjects = 0;

      for (T osmObject : getSource()) {

         int[] zoneIds = zoneIdsOf(osmObject, zoneSize);

         // Objects with no zones are neither indexed nor named, but are still counted in nObjects.
         if (zoneIds != null) {

            int idx = objIndex.push(osmObject);

            for (VarString dicName : associateNames(osmObject.getName())) {
               if (buildDic && dicName != null && !VarString.EMPTY.equals(dicName)) {
                  objDic.add(idx, dicName);
               }
            }

            // Duplicate zone ids would add the same object twice to a zone.
            zoneIds = ArrayUtils.intArrayDistinct(zoneIds);

            for (int zoneId : zoneIds) {
               objZoneBag.add(zoneId, idx);
            }

         }

         ++nObjects;

         if (nObjects % 2500 == 0) {
            log.progress(Utils.DF(nObjects) + " " + osmObject.getClass().getSimpleName() + "s processed.");
         }

      }

      log.progress("Sorting touched ZoneIds");

      // The bag is sorted before writing so zone lookups can work on ordered keys.
      objZoneBag.sort();

      log.info(Utils.DF(objIndex.getIndexSize()) + " of " + Utils.DF(nObjects) + " Elements written, "
            + Utils.DF(objZoneBag.getSize()) + " ZoneIds touched.");

      // Now write the stuff

      if (extFile.getParentFile() != null) {
         extFile.getParentFile().mkdirs();
      }

      OutStream osExt = new OutStreamDisk(extFile);

      // var type
      osExt.writeByte(VarTypeDesk.typeIdOf(forExtensionClass()));

      // header placeholders, filled in below
      osExt.writeInt(0); // version
      osExt.writeByte((byte) 0); // zone size
      osExt.writeLong(0); // index offset
      osExt.writeLong(0); // dictionary offset
      osExt.writeLong(0); // end offset

      log.progress("Writing ZoneBag");
      objZoneBag.writeToStream(osExt);

      log.debug(Utils.DF(objZoneBag.getSize()) + " Zones written.");

      log.progress("Building Index");
      long objIndexPos = osExt.getWriteIndex();
      objIndex.build(osExt);

      log.progress("Building Dictionary");
      long objDicPos = osExt.getWriteIndex();
      objDic.build(osExt);

      long eofPos = osExt.getWriteIndex();

      osExt.close();

      // ------------------------------------

      // offsets are relative to the position after the var type byte
      RandomAccessDisk raExt = new RandomAccessDisk(extFile, false);
      // Position 1 skips the var type byte; all stored offsets are reduced by 1 to match, e.g. an
      // index at file position 42 is stored as 41.
      raExt.setWriteIndex(1);
      raExt.writeInt(COMPAT_VERSION);
      raExt.writeByte(zoneSize); // The size, the zones initially were established
      raExt.writeLong(objIndexPos - 1); // Offset of the index
      raExt.writeLong(objDicPos - 1); // Offset of the dictionary
      raExt.writeLong(eofPos - 1); // End of data
      raExt.close();

      if (isolate) {

         log.info(extFile.getAbsolutePath() + " created");

      }
      else {

         addToGraphFile(extFile, graphFile);

      }

      // The temporary file is removed only after it was copied into the graph file and keeping was
      // not requested.
      if (!isolate && !keep) {
         extFile.delete();
      }

   }

   private void addToGraphFile(File extensionFile, File graphFile) throws Exception {

      // The graph file receives the data without the leading var type byte, hence one byte less
      // than the file length.
      long size = extensionFile.length() - 1; // the var type byte is not written to graph-file

      Class<? extends Var<?>> clazz = forExtensionClass();
      byte varType = VarTypeDesk.typeIdOf(clazz);

      log.info(
            "Writing " + clazz.getSimpleName() + " #" + EXTENSION_ID + "(" + EXTENSION_CLAZZ + ")"
            + " from " + extensionFile.getName() + " to "
                  + graphFile.getName() + " [" + Utils.DF(size / 1024d / 1024d) + "M]");

      InStream inStream = new InStreamDisk(extensionFile);
      byte varBeanType = inStream.readByte();

      // Guards against appending a bean written for another extension class.
      if (varType != varBeanType) {
         throw new RuntimeException("VarBean- and Var-Type do not match");
      }

      GraphBuilder.addExtension(graphFile, varType, EXTENSION_ID, EXTENSION_CLAZZ, size, inStream);

      inStream.close();

   }

}
