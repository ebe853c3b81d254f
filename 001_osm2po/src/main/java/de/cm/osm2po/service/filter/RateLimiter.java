/*
 * Tracks per-key request limits in one in-memory map that is shared by callers of validate and a
 * background runner thread, with every access going through this object's monitor. start restores
 * the map from the backup file and launches the runner. The runner repeatedly drops idle transient
 * entries, merges key constraints from a keystore (a Props instance or a properties file), and
 * every backupTrigger cycles writes the map to the backup file if anything changed. validate finds
 * or creates the caller's anonymous entry and switches to the authentication key's entry when that
 * key is in the map. shutdown stops the runner, writes a final backup and empties the map, after
 * which start may be called again.
 */
package de.cm.osm2po.service.filter;

import de.cm.osm2po.logging.Log;
import de.cm.osm2po.misc.Props;
import de.cm.osm2po.misc.Utils;
import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.InStreamDisk;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.OutStreamDisk;
import de.cm.osm2po.primitives.VarString;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Rate limiting of anonymous and authenticated keys, synchronized with a keystore and
 * periodically backed up to a file.
 */
public class RateLimiter {

    private static final String LOGPREFIX = "RLC ";

    public static final String KEY_DEFAULT = "default";

    public static final String KEY_BLOCKED = "blocked";

    /**
     * Holds anonymous and authentication keys side by side. It is only created in start, so
     * validate requires start to have run first.
     */
    private Map<String, RateLimit> liveMap;

    private Log log;
    private File keystoreFile;
    private File backupFile;
    private Props internalKeystore;
    private Thread refreshRunnerThread;
    /**
     * Starts at 0, so the first keystore reporting a positive modification time is merged.
     */
    private long lastKeystoreModified;

    private long refreshInterval;
    private long maxIdle;
    /**
     * Must be nonzero: with zero, n % backupTrigger throws ArithmeticException, which the runner's
     * Throwable catch logs, and the loop ends.
     */
    private int backupTrigger;

    private RateLimit limitDefault;
    private RateLimit limitBlocked;

    public RateLimiter(Log log) {
        if (null == log) {
            log = Log.empty();
        }

        this.log = log;
        this.refreshInterval = 60000;
        this.backupTrigger = 10; // every 10 refreshes a backup is trigged (if something changed).
        this.maxIdle = 300000;
        this.internalKeystore = null;
        this.keystoreFile = null;
        this.backupFile = null;
        // Used by validate whenever the caller passes null for the matching limit.
        this.limitDefault = new RateLimit("10,10,0,0");
        this.limitBlocked = new RateLimit("3,3600,0,0");
    }

    public RateLimiter(
            Log log, File backupFile, long refreshInterval, int backupTrigger, long maxIdle) {

        this(log);
        this.backupFile = backupFile;
        this.refreshInterval = refreshInterval;
        this.backupTrigger = backupTrigger;
        this.maxIdle = maxIdle;
    }

    public RateLimiter(
            Log log,
            File backupFile,
            long refreshInterval,
            int backupTrigger,
            long maxIdle,
            Props keystore) {

        this(log, backupFile, refreshInterval, backupTrigger, maxIdle);
        // When set, refreshLiveMap uses this Props directly and never reads keystoreFile.
        internalKeystore = keystore;
    }

    public RateLimiter(
            Log log,
            File backupFile,
            long refreshInterval,
            int backupTrigger,
            long maxIdle,
            File keystoreFile) {

        this(log, backupFile, refreshInterval, backupTrigger, maxIdle);
        // Read by refreshLiveMap only when no Props keystore was given.
        this.keystoreFile = keystoreFile;
    }

    public final synchronized RateLimiter start() {
        if (refreshRunnerThread != null) {
            log.fatal(
                    LOGPREFIX
                            + getClass().getSimpleName()
                            + " cannot be started twice. Call shutdown() first");
        } else {
            // A fresh map on each start means a restart after shutdown begins from the backup
            // file, not from leftover entries.
            liveMap = new HashMap<>();
            restoreLiveMap();
            // The runner's first refresh happens immediately, before its first sleep.
            refreshRunnerThread = new Thread(new RefreshRunner());
            refreshRunnerThread.start();
        }
        return this;
    }

    private class RefreshRunner implements Runnable {

        @Override
        public void run() {

            try {
                // needsBackup is OR-ed over every cycle of a window, so a change in any one cycle
                // triggers the backup. With trigger 10 and interval 60000, the check runs after
                // cycles 10, 20 and so on.
                int n = 0;
                boolean needsBackup = false;
                while (true) {
                    needsBackup |= refreshLiveMap();
                    n++;
                    if (n % backupTrigger == 0) {
                        n = 0;
                        if (needsBackup) {
                            needsBackup = false;
                            backupLiveMap();
                        }
                    }
                    // run is not synchronized, so the sleep holds no lock and validate can
                    // proceed. An interrupt arriving during the sleep, or before it, ends the
                    // loop.
                    Thread.sleep(refreshInterval);
                }
            } catch (InterruptedException ie) {
                log.info(
                        LOGPREFIX
                                + "INTERRUPT "
                                + getClass().getSimpleName()
                                + " "
                                + Utils.DF(new Date()));
            } catch (Throwable t) {
                // Any other error ends the runner for good, and no refresh or periodic backup
                // happens until shutdown and start.
                log.error(t);
            }
        }
    }

    public final synchronized void shutdown() {
        try {
            log.info(
                    LOGPREFIX
                            + "SHUTDOWN "
                            + getClass().getSimpleName()
                            + " "
                            + Utils.DF(new Date()));

            // The runner is stopped before the final backup, and the thread is cleared afterwards
            // so that start() can run again. wait releases this lock, which the runner may need to
            // end its refresh or backup.
            refreshRunnerThread.interrupt();
            while (refreshRunnerThread.isAlive()) wait(10);
            backupLiveMap();
            liveMap.clear();
            refreshRunnerThread = null;
        } catch (Throwable t) {
            log.error(t);
        }
    }

    public final synchronized int validate(
            String anonKey, String authkey, RateLimit defaultLimit, RateLimit blockedLimit) {

        if (null == defaultLimit) {
            defaultLimit = limitDefault;
        }

        if (null == blockedLimit) {
            blockedLimit = limitBlocked;
        }

        boolean authOk = true;
        RateLimit rateLimit = null;
        String keyInfo = anonKey;

        // The anonymous entry is always looked up or created, even when an authentication key is
        // supplied.
        rateLimit = liveMap.get(anonKey);
        boolean probablyNewLogin = false;
        if (null == rateLimit) { // first access by anonKey
            rateLimit = new RateLimit();
            rateLimit.updateContraints(defaultLimit);
            rateLimit.resetMonitoring();
            // The new entry stays in the map until refreshLiveMap removes it.
            liveMap.put(anonKey, rateLimit);
            log.debug(LOGPREFIX + "KEY ADDED [" + keyInfo + "] " + rateLimit);
            probablyNewLogin = true;
        }

        // does the user have a key?...
        if (authkey != null) {
            keyInfo = keyInfo + "|" + authkey;
            // ...and is it a correct key?
            // Cache HIT?
            RateLimit apiKeyRateLimit = liveMap.get(authkey);
            // An authentication key is accepted only if it is already a key of liveMap, for
            // example from the keystore or a restored backup.
            if (apiKeyRateLimit != null) {
                // after a "Failed Auth" event, when we have now a success, we have to reset the
                // anonKey sequence.
                if (RateLimit.KEY_AUTHFAILED == rateLimit.getStatus()) {
                    rateLimit.updateContraints(defaultLimit);
                    rateLimit.setStatus(RateLimit.KEY_OK);
                    log.info(LOGPREFIX + "KEY RESETTED [" + keyInfo + "] " + rateLimit);
                }
                // now we are free to use the apiKey's monitor...
                rateLimit = apiKeyRateLimit;

                if (probablyNewLogin) log.info(LOGPREFIX + "KEY LOGIN [" + keyInfo + "] " + rateLimit);

            } else {
                // auth Failed. try anonymous
                authOk = false;
                log.warn(LOGPREFIX + "KEY AUTH FAILED [" + keyInfo + "] " + Utils.DF(new Date()));
                // Only transient anonymous entries are marked; an anonKey that names a
                // non-transient entry keeps its constraints.
                if (rateLimit.isTransient()) {
                    // auth Failed. mark the anonymous entry with status -2 and apply the blocked limit
                    rateLimit.setStatus(RateLimit.KEY_AUTHFAILED);
                    // Monitoring is reset only when updateContraints returns true; otherwise
                    // counters carry over between failed attempts.
                    if (rateLimit.updateContraints(blockedLimit)) {
                        rateLimit.resetMonitoring();
                        log.debug(LOGPREFIX + "KEY RESETTED [" + keyInfo + "] " + rateLimit);
                    }
                }
            }
        }
        // now we can check the real user/key
        int status = rateLimit.validate();

        long ddos = rateLimit.getMalCounter();
        // This check comes before the others and returns KEY_DDOS even when authentication failed,
        // so it takes precedence over KEY_AUTHFAILED.
        if (ddos > 10) {
            log.warn(LOGPREFIX + "KEY DDOS (" + Utils.DF(ddos) + ") [" + keyInfo + "] " + rateLimit);
            return RateLimit.KEY_DDOS;
        } else if (RateLimit.KEY_RATELIMIT == status) {
            log.warn(LOGPREFIX + "KEY RATELIMIT REACHED [" + keyInfo + "] " + rateLimit);
        } else if (RateLimit.KEY_EXPIRED == status) {
            log.warn(LOGPREFIX + "KEY EXPIRED [" + keyInfo + "] " + rateLimit);
        }
        // A failed authentication replaces every status that reaches this line, including an OK
        // one.
        if (!authOk) status = RateLimit.KEY_AUTHFAILED;
        return status;
    }

    /** @return whether something has changed or not */
    private synchronized boolean refreshLiveMap() {

        boolean modified = false;

        // Removals are collected and applied after both loops, because removing from a HashMap
        // while iterating its entrySet throws ConcurrentModificationException.
        List<String> expiredKeyList = new ArrayList<>();

        log.progress(LOGPREFIX + "CLEANUP [" + liveMap.size() + "] " + Utils.DF(new Date()));

        /* collect idle transient entries to remove */
        for (Map.Entry<String, RateLimit> entry : liveMap.entrySet()) {
            String key = entry.getKey();
            RateLimit rateLimit = entry.getValue();
            if (rateLimit.isTransient()) {
                long idle = rateLimit.getIdle();
                long wait = rateLimit.getBlockedFor();
                long interval = rateLimit.getInterval();
                // Idle must exceed the largest of the three values. With interval 10, blockedFor
                // 3600 and maxIdle 300000, an entry goes only once idle passes 300000.
                if (idle > interval && idle > wait && idle > maxIdle) {
                    expiredKeyList.add(key);
                }
            }
        }

        // [SYNC AUTH_KEY and LiveMap]
        Props keystore = internalKeystore;
        // The file is parsed only when its modification time is newer than the last merged
        // keystore time, so an unchanged file costs one stat per cycle.
        if (null == keystore && keystoreFile != null) {
            try {
                if (keystoreFile.lastModified() > lastKeystoreModified) {
                    InputStream is = new FileInputStream(keystoreFile);
                    try {
                        keystore = new Props(true);
                        keystore.load(is);
                    } finally {
                        is.close();
                    }
                }
            } catch (Exception e) {
                // lastKeystoreModified is left unchanged, so the next cycle tries the file again.
                keystore = null;
                log.error(LOGPREFIX + "KEYSTORE SYNC FAILED '" + keystoreFile + "'");
            }
        }

        if (keystore != null) {
            long lastUpdate = keystore.getLastModified();
            // If the keystore is not newer, nothing is merged and no non-transient entries are
            // removed in this cycle.
            if (lastKeystoreModified < lastUpdate) {
                lastKeystoreModified = lastUpdate;
                log.debug(LOGPREFIX + "KEYSTORE SYNC [" + keystore.size() + "] " + Utils.DF(new Date()));
                for (String key : keystore) {
                    try {
                        String val = keystore.getProperty(key);
                        RateLimit rateLimit = liveMap.get(key);
                        if (null == rateLimit) {
                            rateLimit = new RateLimit(val);
                            liveMap.put(key, rateLimit);
                            log.debug(LOGPREFIX + "KEY ADDED [" + key + "] " + rateLimit);
                            modified = true;
                        } else {
                            // Existing entries keep their counters unless updateConstraintsCsv
                            // returns true, in which case monitoring restarts.
                            if (rateLimit.updateConstraintsCsv(val)) {
                                rateLimit.resetMonitoring();
                                log.debug(LOGPREFIX + "KEY RESETTED[" + key + "] " + rateLimit);
                                modified = true;
                            }
                        }
                    } catch (Exception e) {
                        // A value that fails to parse skips only that key; the rest of the
                        // keystore is still merged.
                        log.error(LOGPREFIX + "KEY [" + key + "] " + e.getMessage());
                    }
                }
                // collect superfluous entries to remove
                for (Map.Entry<String, RateLimit> entry : liveMap.entrySet()) {
                    String key = entry.getKey();
                    RateLimit rateLimit = entry.getValue();
                    // only non-transient keys that are no longer in the keystore
                    if (!rateLimit.isTransient()) {
                        // Entries dropped from the keystore are removed only in a cycle where a
                        // newer keystore was merged.
                        if (!keystore.containsKey(key)) {
                            expiredKeyList.add(key);
                        }
                    }
                }
            }
        }

        int nRemove = expiredKeyList.size();
        if (nRemove > 0) {
            int i = 0;
            for (String key : expiredKeyList) {
                RateLimit rateLimit = liveMap.remove(key);
                log.debug(LOGPREFIX + "KEY REMOVED (" + (++i) + "/" + nRemove + ") [" + key + "] " + rateLimit);
                modified = true;
            }
        }

        return modified;
    }

    /** Serialize & store live state into backup file. */
    private synchronized void backupLiveMap() {
        // Without a backup file, both the runner's periodic backups and the one in shutdown only
        // log this warning.
        if (null == backupFile) {
            log.warn(LOGPREFIX + "BACKUP disabled! " + Utils.DF(new Date()));
            return;
        }

        log.debug(LOGPREFIX + "BACKUP [" + liveMap.size() + "] " + Utils.DF(new Date()));

        try {
            OutStream outStream = new OutStreamDisk(backupFile);
            for (Map.Entry<String, RateLimit> entry : liveMap.entrySet()) {
                // The file holds key and RateLimit pairs written back to back, which
                // restoreLiveMap reads in the same order until end of file.
                new VarString(entry.getKey()).writeToStream(outStream);
                entry.getValue().writeToStream(outStream);
            }
            outStream.close();
        } catch (Exception e) {
            log.error(e);
        }
    }

    private synchronized void restoreLiveMap() {
        if (null == backupFile) return;
        log.progress(LOGPREFIX + "RESTORE [" + liveMap.size() + "] " + Utils.DF(new Date()));
        try {
            InStream inStream = new InStreamDisk(backupFile);
            try {
                // If reading fails partway, entries read before the failure stay in the map and
                // only the failure is logged.
                liveMap.clear();
                while (!inStream.isEof()) {
                    String key = new VarString().readFromStream(inStream).toString();
                    RateLimit val = new RateLimit().readFromStream(inStream);
                    liveMap.put(key, val);
                }
            } finally {
                inStream.close();
            }
            log.debug(LOGPREFIX + "RESTORED [" + liveMap.size() + "] " + Utils.DF(new Date()));
        } catch (Exception e) {
            log.error(LOGPREFIX + "RESTORE FAILED '" + backupFile + "'");
        }
    }
}
