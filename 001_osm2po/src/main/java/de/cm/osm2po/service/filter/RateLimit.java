/*
 * Per-client request limit that combines configured constraints (requests per interval, penalty,
 * expiry) with monitoring counters advanced by validate() on each request. Constraints come from
 * arguments, from a CSV string "maxRequests, intervalSeconds, penaltySeconds, validThru", or from
 * another RateLimit, and updating them leaves the counters untouched. writeToStream and
 * readFromStream persist all eleven fields in one fixed order.
 */
package de.cm.osm2po.service.filter;

import de.cm.osm2po.primitives.InStream;
import de.cm.osm2po.primitives.OutStream;
import de.cm.osm2po.primitives.Var;
import de.cm.osm2po.primitives.VarNum;

import java.util.Date;

public class RateLimit implements Var<RateLimit> {
	/**
	 * validate() itself returns only KEY_OK, KEY_RATELIMIT or KEY_EXPIRED. The other codes are
	 * carried through setStatus and by callers.
	 */
	public static final int KEY_OK = 0;
	public static final int KEY_RATELIMIT = -1;
	public static final int KEY_AUTHFAILED = -2;
	public static final int KEY_EXPIRED = -3;
	public static final int KEY_DDOS = -4;
	
	private int maxRequests;
	/**
	 * maxInterval and penalty are milliseconds; the CSV gives seconds. validThru is epoch
	 * milliseconds, where 0 means no expiry.
	 */
	private long maxInterval;
	private long penalty;
	private long validThru;
	/**
	 * Length in milliseconds, counted from lastReset, during which calls are rejected.
	 */
	private long blockedFor;
	
	private long created = System.currentTimeMillis();
	private long lastCall;
	private long lastReset;
	/**
	 * Calls accepted since lastReset.
	 */
	private long intervalCounter;
	/**
	 * Calls rejected for expiry or while blocked; only resetMonitoring clears it.
	 */
	private long malCounter;
	
	private int status = KEY_OK;
	

	/**
	 * Leaves every constraint at 0 for readFromStream to fill.
	 */
	public RateLimit() {
		//empty constructor for de-serialization
	}
	
	
	public RateLimit(int maxRequests, long maxInterval, long penalty, Date validThru) {		
		this();		
		updateConstraints(maxRequests, maxInterval, penalty, validThru);
		resetMonitoring();
	}
	
	
	public RateLimit(String csv) {
		this();
		updateConstraintsCsv(csv);
		resetMonitoring();
	}
	
	
	public final void resetMonitoring() {
		lastReset = System.currentTimeMillis();		
		blockedFor = 0;
		intervalCounter = 0;
		malCounter = 0;		
	}
	
	
	public final boolean updateConstraints(int maxRequests, long maxInterval, long penalty, Date validThru) {
		long longValidThru = validThru == null ? 0 : validThru.getTime();
		// Compared before overwriting, so a caller reloading configuration can tell whether
		// anything changed.
		boolean modified = maxRequests != this.maxRequests || 
				           maxInterval != this.maxInterval ||
				           penalty != this.penalty ||
				           longValidThru != this.validThru; 
		this.maxRequests = maxRequests;
		this.maxInterval = maxInterval;
		this.penalty = penalty;
		this.validThru = longValidThru;
		return modified;
	}
	
	
	public final boolean updateContraints(RateLimit rl) {
		// A stored 0 maps back to null, so copying keeps "no expiry" as 0.
		java.util.Date validThru = rl.validThru > 0 ? new java.util.Date(rl.validThru) : null;
		return updateConstraints(rl.maxRequests, rl.maxInterval, rl.penalty, validThru);
	}
	
	
	public final boolean updateConstraintsCsv(String csv) {
		try {
			String[] params = csv.split(",");
			for (int i = 0; i < params.length; i++) {
				params[i] = params[i].trim();
			}
			// "0" means no expiry; any other value must be in yyyy-mm-dd form. For "100, 60, 300,
			// 0" the result is 100 requests per 60000 ms with a 300000 ms penalty.
			Date sqlDate = "0".equals(params[3]) ? null : java.sql.Date.valueOf(params[3]);
			return updateConstraints(Integer.parseInt(params[0]), Long.parseLong(params[1]) * 1000, Long.parseLong(params[2]) * 1000, sqlDate);
		}
		catch (Exception e) {			
			// Any failure, including a null string, fewer than four fields or a bad number, is
			// reported with the whole CSV as the message.
			throw new IllegalArgumentException(csv);
		}
	}
	
	
	public final boolean isTransient() {
		return validThru <= 0;
	}
	
	
	public final void setStatus(int status) {
		this.status = status;
	}
	
	
	public final long getAge() {
		return System.currentTimeMillis() - created;
	}

	
	public final long getIdle() {
		// Before the first validate() lastCall is 0, so this returns roughly the current epoch
		// time.
		return System.currentTimeMillis() - lastCall;
	}
	
	
	public final long getMalCounter() {
		return malCounter;
	}
	
	
	public final long getBlockedFor() {
		return blockedFor;
	}

	
	public final long getInterval() {
		return maxInterval;
	}
	
	
	public final long getValidThru() {
		return validThru;
	}
	
	
	public final int getStatus() {
		return status;
	}

	
	/**
	 * Expiry is checked before counting, so an expired account never consumes quota. The window
	 * does not roll over with time alone: counts build up until maxRequests is hit, and only then
	 * is the elapsed time checked. With 3 requests, 60000 ms and a 30000 ms penalty, a fourth call
	 * 10000 ms after reset blocks for 50000 + 30000 = 80000 ms. A fourth call at 70000 ms gives
	 * -10000, restarts the window with a count of 1 and passes.
	 */
	public final int validate() {
		lastCall = System.currentTimeMillis();
		long stopwatch = lastCall - lastReset;

		if (validThru > 0 && lastCall > validThru) {	
			malCounter++;
			return KEY_EXPIRED;
		}

		if (blockedFor > 0) {
			if (stopwatch > blockedFor) {
				blockedFor = 0;
				// The call that ends a block opens a new window and counts as its first request.
				lastReset = lastCall;
				intervalCounter = 1;
			}
			else {
				malCounter++;
			}
		}
		else {
			if (intervalCounter >= maxRequests) {
				lastReset = lastCall;
				blockedFor = maxInterval - stopwatch;
				if (blockedFor > 0) {
					blockedFor += penalty;				
				}
				else {
					intervalCounter = 1;
				}
			}
			else {
				intervalCounter++;
			}
		}
		return blockedFor > 0 ? KEY_RATELIMIT : KEY_OK;			
	}

	
	@Override
	public String toString() {
		// Plain milliseconds joined by '|'; this is not the CSV form accepted by the String
		// constructor.
		return maxRequests + "|" + maxInterval + "|" + penalty + "|" + validThru;  
	}

	
	@Override
	public void writeToStream(OutStream outStream) {
		// The field order here must match readFromStream exactly.
		VarNum.writeUnsigned(maxRequests, outStream);
		VarNum.writeUnsigned(maxInterval, outStream);
		VarNum.writeUnsigned(penalty, outStream);
		VarNum.writeUnsigned(validThru, outStream);
		VarNum.writeUnsigned(blockedFor, outStream);
		
		VarNum.writeUnsigned(created, outStream);
		VarNum.writeUnsigned(lastCall, outStream);
		VarNum.writeUnsigned(lastReset, outStream);
		VarNum.writeUnsigned(intervalCounter, outStream);
		VarNum.writeUnsigned(malCounter, outStream);
		VarNum.writeUnsigned(status, outStream);
	}


	@Override
	public RateLimit readFromStream(InStream inStream) {
		maxRequests = (int) VarNum.readUnsigned(inStream);
		maxInterval = VarNum.readUnsigned(inStream);
		penalty = VarNum.readUnsigned(inStream);
		validThru = VarNum.readUnsigned(inStream);
		blockedFor = VarNum.readUnsigned(inStream);
		created = VarNum.readUnsigned(inStream);
		lastCall = VarNum.readUnsigned(inStream);
		lastReset = VarNum.readUnsigned(inStream);
		intervalCounter = VarNum.readUnsigned(inStream);
		malCounter = VarNum.readUnsigned(inStream);
		status = (int) VarNum.readUnsigned(inStream);
		return this;
	}

}
