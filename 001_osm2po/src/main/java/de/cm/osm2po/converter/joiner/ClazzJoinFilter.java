/*
 * Accepts or rejects ways by their class byte and flag bits. The rules are read once from
 * configuration in open and checked in validate. Ways marked invalid are always rejected, and a
 * property left unset turns that check off.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Way;

public class ClazzJoinFilter implements JoinFilter {

  private String PROP_CLAZZES = "joinFilter.clazzes";
  private String PROP_FLAGS   = "joinFilter.flags";

  private boolean[] clazzes = null;
  private Integer   flags = null;

  private Log log;

  public ClazzJoinFilter() {

  }

  @Override
  public void open(final Config cfg, final String prefix) {
    log = cfg.getLog();

    if (null != prefix) {
      PROP_CLAZZES  = prefix + "." + PROP_CLAZZES;
      PROP_FLAGS    = prefix + "." + PROP_FLAGS;
    }

    String strFlags = cfg.getProperty(PROP_FLAGS);
    String strClazzes = cfg.getProperty(PROP_CLAZZES);

    String note = "Filtering";

    if (null != strClazzes) {
      note += " Clazzes:" + strClazzes.trim();
      // One slot per byte value: class c lives at index c + 128, so -128 maps to 0 and 127 to 255;
      // values outside that span throw when they are marked.
      clazzes = new boolean[256];
      // A spec such as "1-3,7" marks classes 1, 2, 3 and 7, that is indexes 129 to 131 and 135.
      for (String strClazz: strClazzes.split(",")) {
        String[] strClazzesRange = strClazz.split("-");
        int clazzFrom = Integer.parseInt(strClazzesRange[0].trim());
        int clazzTo   = clazzFrom;
        if (strClazzesRange.length > 1) {
          clazzTo = Integer.parseInt(strClazzesRange[1].trim());
        }

        for (int clazz = clazzFrom; clazz <= clazzTo; ++clazz) {
          clazzes[clazz + 128] = true;
        }
      }
    }

    if (null != strFlags) {
      note += " Flags:" + strFlags.trim();
      flags = Integer.valueOf(strFlags.trim());
    }

    log.note(note);
  }

  @Override
  public void close() {
  }

  @Override
  public boolean validate(final Way way) {
    boolean valid = !way.isInvalid();
    if (null != clazzes) {
      valid &= clazzes[ way.getClazz() + 128 ];
    }
    if (null != flags) {
      // One shared bit is enough: flags 6 against way flags 4 gives 4, so the way passes.
      valid &= (flags.intValue() & way.getFlags()) != 0;
    }
    return valid;
  }

  @Override
  public void tiledInto(final int tileId, final boolean written) {
    // do nothing
  }

}
