/*
 * Tracks trial and license state in the "ipacSettings" preferences. "ipac" holds the trial start
 * time in epoch milliseconds, and a positive "license" value means licensed. isTrialActive allows
 * use for variants other than the two checked, in demo mode, with a license, or within 15 days of
 * the trial start. getRemainingTrialDays counts down to 14 days after the start.
 */
package ch.cec.ircontrol.trial;

import android.content.SharedPreferences;

import ch.cec.ircontrol.IRControlApplication;
import ch.cec.ircontrol.setup.PageDefinition;
import ch.cec.ircontrol.setup.SetupDataManager;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class TrialManager {

	/**
	 * Writes the start time only when no positive one is stored, so later calls keep the first
	 * date.
	 */
	public static void startTrial() {
        SharedPreferences settings = IRControlApplication.getInstance().getSharedPreferences("ipacSettings", 0);

        long ipac = settings.getLong("ipac", -1);
        if(ipac <=0) {
        	SharedPreferences.Editor editor = settings.edit();
        	editor.putLong("ipac", (new Date()).getTime());
        	editor.commit();
        }		
	}
	
	public static boolean isTrialActive() {
		
		if(IRControlApplication.getVariant() != IRControlApplication.VARIANT_IRCONTROL &&
				IRControlApplication.getVariant() != IRControlApplication.VARIANT_EXECUTOR) {
			return true;
		}
		
		if(IRControlApplication.isDemo()) {
			return true;
		}
		
    	SharedPreferences settings = IRControlApplication.getInstance().getSharedPreferences("ipacSettings", 0);
    	long license = settings.getLong("license", -1);
    	if(license > 0) {
    		return true;
    	}
    	
        long ipac = settings.getLong("ipac", -1);
        if(ipac > 0) {
        	Date date = new Date(ipac);
        	Calendar cal = GregorianCalendar.getInstance();
        	cal.setTime(date);
        	// A trial started at noon on day 0 stays active until noon on day 15.
        	cal.add(Calendar.DAY_OF_YEAR, 15);
        	if(cal.getTime().after(new Date())) {
        		return true;
        	}
        }
		
		return false;
	}
	public static boolean isLicensed() {
    	SharedPreferences settings = IRControlApplication.getInstance().getSharedPreferences("ipacSettings", 0);
    	long license = settings.getLong("license", -1);
    	if(license > 0) {
    		return true;
    	}
		
		if(IRControlApplication.isDemo()) {
			return true;
		}
		
		return false;
	}
	
	/**
	 * Truncates the remaining time to whole days and adds one. For example, 10.5 days left gives
	 * 11, and from -1 to 0 days left still gives 1. When no start is stored, ipac is -1 and the
	 * result is 0.
	 */
	public static int getRemainingTrialDays() {
    	SharedPreferences settings = IRControlApplication.getInstance().getSharedPreferences("ipacSettings", 0);
        long ipac = settings.getLong("ipac", -1);
     
        Date expDate = new Date(ipac + (1000*60*60*24*14));
    	long diff = expDate.getTime() - (new Date()).getTime();
    	int days = (int) (diff / (1000 * 60 * 60 * 24));
    	
    	if(days < 0) {
    		return 0;
    	}
    	
    	return (days + 1);
	}
	
	/**
	 * Starts the trial as soon as any setup is an ipac page, and reports whether one was found.
	 */
	public static boolean startTrialIfUsed() {
		PageDefinition[] setups = SetupDataManager.getInstance().getSetups();
		
		for(PageDefinition setup : setups) {
			if(setup.isIpacPage()) {
				TrialManager.startTrial();
				return true;
			}
		}
		
		return false;
	}
}
