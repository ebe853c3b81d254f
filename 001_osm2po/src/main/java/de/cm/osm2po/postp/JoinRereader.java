/*
 * Re-reads the joined ways of the work directory and passes each one to a JoinFilter's validate.
 * The filter is opened before the loop and closed afterwards, even if validation throws. The
 * filter class defaults to the config's. A "<postp prefix>.joinFilter.class" property replaces it
 * and also makes that prefix the one given to open; otherwise open receives null.
 */
package de.cm.osm2po.postp;

import de.cm.osm2po.Config;
import de.cm.osm2po.converter.joiner.JoinFilter;
import de.cm.osm2po.converter.joiner.JoinedWaysIterator;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Way;

public class JoinRereader implements PostProcessor {

   @Override
   public void run(Config config, int index) throws Exception {

      String prefix = null;

      Class<? extends JoinFilter> joinFilterClass = config.getJoinFilterClass();
      String strJoinFilterClass = config.getProperty(Config.POSTP(index) + ".joinFilter.class");

      if (strJoinFilterClass != null) {
         joinFilterClass = (Class<? extends JoinFilter>) config.loadClass(strJoinFilterClass);
         prefix = Config.POSTP(index);
      }

      // newInstance needs an accessible no-argument constructor on the filter class.
      JoinFilter joinFilter = joinFilterClass.newInstance();

      Log log = config.getLog();

      log.info("Filtering Ways from '" + config.getWorkDir() + "' with "
            + "'" + joinFilter.getClass().getSimpleName() + "'");

      joinFilter.open(config, prefix);

      try {
         for (Way way : new JoinedWaysIterator(config)) {
            joinFilter.validate(way);
         }
      } finally {
         joinFilter.close();
      }

   }

}
