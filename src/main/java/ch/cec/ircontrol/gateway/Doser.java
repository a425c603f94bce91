package ch.cec.ircontrol.gateway;

import ch.cec.ircontrol.log.Log;
import ch.cec.ircontrol.log.LogCategory;

import java.util.Date;

/**
 * Spaces calls to throttle() at least intervalMillis apart, blocking the caller for the remainder.
 */
public class Doser {

	private int intervalMillis;
	private long lastCallTime;
	
	public Doser(int intervalMillis) {
		this.intervalMillis = intervalMillis;
	}
	
	public void throttle() {
		long callTime;
		
		// calculate the time we have to sleep
		synchronized (this) {
			callTime = new Date().getTime();
			long diff = callTime - lastCallTime; 
			// The stamp is the release time, after sleeping, so each quick caller measures
			// against the previous caller's release.
			lastCallTime = callTime;
			callTime = 0;
			if(diff < intervalMillis) {
				callTime = intervalMillis - diff;
			}
			lastCallTime += callTime;
		}
		
		// sleep until intervalMillis have passed since the last call
		if(callTime > 0) {
			Log.logDebug("Doser stops execution for " + callTime + " milliseconds", LogCategory.APPLICATION);
			long sleepUntil = new Date().getTime() + callTime;
			// Sleeps again if woken early until the computed end time is reached; interrupts are
			// ignored.
			while(sleepUntil-new Date().getTime() > 0) {
				try {
					Thread.sleep(callTime);
				} catch(Exception e) {
					
				}
			}
		}
		
	}
}
