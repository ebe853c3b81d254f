/*
 * Runs a configured list of child join filters, called prongs, as one filter. open loads optional
 * beans, then creates each prong from its own class property and opens it with the prong name as
 * prefix. validate ANDs the prongs' results and stops early at a failing prong marked shortEval;
 * tiledInto then reaches only the prongs that validate reached. close drops the beans added here
 * and closes the prongs in reverse order.
 */
package de.cm.osm2po.converter.joiner;

import de.cm.osm2po.Config;
import de.cm.osm2po.logging.Log;
import de.cm.osm2po.model.Way;
import de.cm.osm2po.primitives.VarBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class ForkJoinFilter implements JoinFilter {

  private String PROP_FORK = "joinFilter.fork";
  private String PROP_BEAN = "joinFilter.loadbean";

  private String[]      prefixes;
  private boolean[]     shortEvals;
  /**
   * Set by each validate call and read by the following tiledInto; -1 means no prong stopped the
   * loop.
   */
  private int           shortEvalBreakIndex;
  private JoinFilter[]  joinFilters;
  private int           nFilters;
  private Log           log;
  private List<String>  loadedBeanList;
  private Config        config;

  @Override
  public void open(final Config config, final String prefix) {
    log = config.getLog();
    log.debug("Opening " + getClass().getSimpleName());

    loadedBeanList = new ArrayList<>();
    this.config = config;

    if (null != prefix) {
      PROP_FORK = prefix + "." + PROP_FORK;
      PROP_BEAN = prefix + "." + PROP_BEAN;
    }

    // preloaded Beans ...
    Map<String, VarBean> beans = config.loadBeans(PROP_BEAN + ".");
    if (false == beans.isEmpty()) {
      for (Map.Entry<String, VarBean> entry: beans.entrySet()) {
        // putBean reports false when the name is already taken, so only beans added here are
        // recorded for deletion in close and others stay in place.
        if (config.putBean(entry.getKey(), entry.getValue())) {
          loadedBeanList.add(entry.getKey());
        } else {
          log.warn(getClass().getSimpleName() + ": Bean '" + entry.getKey() + "' already loaded");
        }
      }
    }

    String fork = config.getProperty(PROP_FORK);
    String[] forks = new String[0];
    if (null == fork) {
      log.error("Missing Property: '" + PROP_FORK + "'");
    } else {
      forks = fork.split(",");
    }

    for (int i=0; i<forks.length; ++i) {
      forks[i] = forks[i].trim();
    }

    prefixes    = new String[forks.length];
    shortEvals  = new boolean[forks.length];
    joinFilters = new JoinFilter[forks.length];
    nFilters = 0;

    for (int pos=0; pos<forks.length; ++pos) {
      // For prong "p1" the class comes from "p1.joinFilter.class", and the prong is later opened
      // with prefix "p1" so that its own keys are read under that name.
      String key = forks[pos] + '.' + "joinFilter." + "class";
      String clazz = config.getProperty(key);
      try {
        joinFilters[nFilters] = (JoinFilter) config.loadClass(clazz).newInstance();
        prefixes[nFilters] = forks[pos];
        shortEvals[nFilters] = Boolean.valueOf(config.getProperty(forks[pos] + "." + "joinFilter." + "shortEval"));
        ++nFilters;
      } catch (Exception e) {
        log.error("Could not create '" + key + "'");
      }
    }

    prefixes = Arrays.copyOf(prefixes, nFilters);
    joinFilters = Arrays.copyOf(joinFilters, nFilters);
    shortEvals = Arrays.copyOf(shortEvals, nFilters);

    if (0 == nFilters) {
      log.error("There is no filter to fork");
    }

    for (int i=0; i<nFilters; ++i) {
      log.info("Opening prong '" + prefixes[i] + "' for " + joinFilters[i].getClass().getSimpleName());
      joinFilters[i].open(config, prefixes[i]);
    }
  }

  @Override
  public void close() {
    // cleanup beans
    for (String bean: loadedBeanList) {
      config.deleteBean(bean);
    }

    // Reverse of the opening order; the beans loaded here are already deleted at this point.
    for (int i=nFilters-1; i >= 0; --i) {
      joinFilters[i].close();
    }
  }

  @Override
  public boolean validate(final Way way) {
    if (0 == nFilters) {
      return false;
    }

    boolean allValid = true;
    shortEvalBreakIndex = -1;

    for (int i=0; i<nFilters; ++i) {
      boolean valid = joinFilters[i].validate(way);
      allValid &= valid;
      // Without shortEval, a failing prong still lets later prongs run, but the overall result
      // stays false.
      if (false == valid && shortEvals[i]) {
        shortEvalBreakIndex = i;
        break;
      }
    }

    return allValid;
  }

  @Override
  public void tiledInto(final int tileId, final boolean written) {
    for (int i=0; i<nFilters; ++i) {
      joinFilters[i].tiledInto(tileId, written);
      if (shortEvalBreakIndex == i) {
        break;
      }
    }
  }

}
