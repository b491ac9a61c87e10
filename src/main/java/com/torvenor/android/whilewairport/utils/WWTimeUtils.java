/*
 * Turns Date values into localized relative-time phrases built from the Context's string
 * resources, such as "within N hours" or formatted "ago" messages. Each time method shifts the
 * current millis by Date.getTimezoneOffset minutes and compares that value with the supplied
 * dates. getTimeDiff sorts now into before arrival, between arrival and leaving, or after leaving,
 * and writes extra results into the caller's map. It uses getTimeStance for stay lengths and
 * getTime for departures a day or more past. One lazily created instance is reached through
 * getInstance.
 */
package com.torvenor.android.whilewairport.utils;

import android.content.Context;

import com.torvenor.android.whilewairport.Common;
import com.torvenor.android.whilewairport.activity.R;

import java.text.MessageFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.HashMap;

public class WWTimeUtils {
	
	/**
	 * Set once by createInstance and never reset.
	 */
	private static WWTimeUtils INSTANCE = null;
	private final String TAG = "torvenor-TimeManager";
	
	
	private WWTimeUtils() {

	}
	
	/**
	 * Synchronized so that two threads that both saw null in getInstance build only one object;
	 * the second caller finds it non-null and keeps it.
	 */
	private static synchronized void createInstance() {
	    if (INSTANCE == null) {
	      INSTANCE = new WWTimeUtils();
	    }
	}
	  
	/**
	 * The unsynchronized null check skips the lock once the instance exists.
	 */
	public static WWTimeUtils getInstance() {
		if (INSTANCE == null)
			createInstance();
		return INSTANCE;
	}
	
	
	/**
	 * Returns the phrase for now relative to arrival and leaving; arrival must be non-null. As
	 * side results it stores "stance" in userparam (when the stay exceeds a minute) and, in each
	 * branch that matches, "colorTime". If now equals a non-null leaving that differs from
	 * arrival, no branch matches, and "" is returned with no colorTime set.
	 */
	public String getTimeDiff (Context mContext, HashMap<String, String> userparam, Date arrival, Date leaving, String user) throws ParseException {
		long diffInSeconds = 0;
		
		Date dphoneTime = new Date(System.currentTimeMillis());
		Long phoneTime = dphoneTime.getTime();
		// getTimezoneOffset is in minutes, hence the *60*1000. For example, -60 subtracts
		// 3,600,000 ms.
		int offset = dphoneTime.getTimezoneOffset();
		long timePhoneUTC = phoneTime + offset*60*1000;
		
		String strDiff = "";
		
		WWLog.i(TAG, "phone-->" + phoneTime);
		if (leaving != null) {
			long stance = leaving.getTime() - arrival.getTime();
			WWLog.i(TAG, "stance" + stance);
			// Stays of a minute or less are not stored. 90,000 ms passes and becomes "1 " plus the
			// singular minute word.
			if (stance > 60*1000) {
				userparam.put("stance", getTimeStance (mContext, stance));

			}
		} else {
			// With leaving equal to arrival, the between-dates branch can never hold, so now falls
			// either before arrival or after it.
			leaving = arrival;
		}
		
		if (timePhoneUTC < arrival.getTime()) {
			//ARRIVAL
			diffInSeconds = (arrival.getTime() - timePhoneUTC) / 1000;
			// Bands in seconds: hour 3600, day 86400, week 604800, and a 28-day month 2419200. For
			// example, 7,200 s falls in the second band and gives HOURS 2 with the plural word.
			if (diffInSeconds < 3600)
			{
				long MINS = diffInSeconds / 60;
				// Less than 60 seconds ahead shows the "now" text instead of "within 0".
				if(MINS < 1) {
					strDiff = mContext.getString(R.string.time_now);
				} else {
					String m = "";
					if (MINS > 1) 
						m = mContext.getString(R.string.time_minutes);			
					else 
						m = mContext.getString(R.string.time_minute);
					
					strDiff =  mContext.getString(R.string.time_within) + " " +  MINS + " " + m;
				}
			} else if (diffInSeconds >= 3600 && diffInSeconds < 86400) {
				long HOURS = diffInSeconds /60 /60;
						
				String h= "";
				if(HOURS > 1) 
					h =  mContext.getString(R.string.time_hours);
				else 
					h =  mContext.getString(R.string.time_hour);
				strDiff =  mContext.getString(R.string.time_within) + " " +  HOURS + " " + h;
			} else if (diffInSeconds >= 86400 && diffInSeconds < 604800) {
				long DAYS = diffInSeconds / 86400;
				
				String d= "";
				if(DAYS > 1) 
					d =  mContext.getString(R.string.time_days);
				else 
					d =  mContext.getString(R.string.time_day);
				strDiff =  mContext.getString(R.string.time_within) + " " +  DAYS + " " + d;
			} else if (diffInSeconds >= 604800 && diffInSeconds < 2419200) {
				long WEEKS = diffInSeconds/ 604800;
				
				String w= "";
				if(WEEKS > 1) 
					w =  mContext.getString(R.string.time_weeks);
				else 
					w =  mContext.getString(R.string.time_week);
				strDiff =  mContext.getString(R.string.time_within) + " " +  WEEKS + " " + w;
			} else if (diffInSeconds >= 2419200) {
				// There is no upper band, so 400 days gives 400*86400/2419200 = 14 months.
				long MONTHS = diffInSeconds/ 2419200;
				
				String m= "";
				if(MONTHS > 1) 
					m =  mContext.getString(R.string.time_months);
				else 
					m =  mContext.getString(R.string.time_month);
				strDiff =  mContext.getString(R.string.time_within) + " " +  MONTHS + " " + m;
			}
			// Index 0 marks future and past times; index 1 marks the stay in progress.
			userparam.put("colorTime", Common.COLOR_USERS[0]);
			
		} else if (timePhoneUTC >= arrival.getTime() && timePhoneUTC < leaving.getTime()) {
			//STANCE
			long auxDiff = leaving.getTime() - timePhoneUTC;

			// Remaining time until leaving, formatted by getTimeStance with its truncating units.
			strDiff = mContext.getString(R.string.time_nowandwillbe) + " " + 
					getTimeStance(mContext, auxDiff);
			userparam.put("colorTime", Common.COLOR_USERS[1]);
			
		} else if (timePhoneUTC > leaving.getTime()) {

			// Only reached when now is strictly after leaving.
			diffInSeconds = (timePhoneUTC - leaving.getTime()) / 1000;
			if(diffInSeconds < 3600) {//less than 1 hour
				
				long MINS = diffInSeconds / 60;
				strDiff = String.valueOf(MINS);
				
				MessageFormat mask;
				// The mask is built before the under-a-minute check, so at 0 minutes it goes
				// unused. Its argument is the text of MINS, not the number.
				if(MINS == 1) {
					mask = new MessageFormat(
							mContext.getResources().getString(
									R.string.time_minuteago));
				} else {
					mask = new MessageFormat(
							mContext.getResources().getString(
									R.string.time_minutesago));
				}
				if(MINS < 1)
					strDiff = mContext.getString(R.string.time_now);
				else {
					Object[] items = { strDiff };
					strDiff = mask.format(items);
				}
			} else if(diffInSeconds < 86400) {// 24hours
				
				long HOURS = diffInSeconds / 3600;
				strDiff = String.valueOf(HOURS);
				
				if(HOURS == 1) {
					MessageFormat mask = new MessageFormat(
							mContext.getResources().getString(
									R.string.time_hourago));
					Object[] items = { strDiff };
					strDiff = mask.format(items);
				} else {
					MessageFormat mask = new MessageFormat(
							mContext.getResources().getString(
									R.string.time_hoursago));
					Object[] items = { strDiff };
					strDiff = mask.format(items);
				}
			} else {
				// For a day or more past, getTime formats the result and reads the clock again on
				// its own.
				strDiff = getTime(mContext, leaving, user);
			}
			userparam.put("colorTime", Common.COLOR_USERS[0]);
		}
		
		return strDiff;
	}
	
	/**
	 * Formats a millisecond duration as "N unit", truncating toward zero. For example, 5,400,000
	 * ms is 5,400 s, which gives "1" plus the singular hour word. Under a minute gives "0" with
	 * the singular minute word, because only counts above 1 take the plural.
	 */
	private String getTimeStance (Context mContext, long auxDiff) {
		String diff= "";
		long diffInSeconds = auxDiff / 1000;
		if(diffInSeconds < 3600) {//less than 1 hour
			
			long MINS = diffInSeconds / 60;
			diff = String.valueOf(MINS);
			
			String m = "";
			if (MINS > 1) 
				m = mContext.getString(R.string.time_minutes);			
			else 
				m = mContext.getString(R.string.time_minute);
			diff += " " + m;
			
		} else if(diffInSeconds < 86400) {// 24hours
			long HOURS = diffInSeconds / 3600;
			diff = String.valueOf(HOURS);
			
			String m = "";
			if(HOURS > 1) 
				m =  mContext.getString(R.string.time_hours);
			else 
				m =  mContext.getString(R.string.time_hour);
			
			diff += " " + m;
		} else {
			// Days have no upper band, so long stays stay in days.
			long DAYS = diffInSeconds / 86400;
			diff = DAYS + " " + mContext.getString(DAYS > 1 ? R.string.time_days : R.string.time_day);
		}
		return diff;
	}
	
	/**
	 * Returns an "ago" phrase for postDate, or "" unless now is strictly after it. Months count 28
	 * days and end at 29,030,400 s (12 of them); beyond that comes the more-than-a-year text.
	 * Exactly 29,030,400 s matches neither branch and returns "".
	 */
	public String getTime (Context mContext, Date postDate, String user) throws ParseException {
		long diffInSeconds = 0;
		
		Date dphoneTime = new Date();
		
		String strDiff = "";
		
		Long time_phone = dphoneTime.getTime();
		int dstTimeZone = dphoneTime.getTimezoneOffset();
		Long time_phone_UTC = time_phone + dstTimeZone * 60 * 1000;
		
		long diff = 0;
		
		if (time_phone_UTC > postDate.getTime()) {
			diff = time_phone_UTC - postDate.getTime();
			diffInSeconds = diff / 1000;
		if(diffInSeconds < 3600) {//less than 1 hour
			
			long MINS = diffInSeconds / 60;
			String minutes = String.valueOf(MINS);
			
			MessageFormat mask;
			if(MINS == 1) {
				mask = new MessageFormat(
						mContext.getResources().getString(
								R.string.time_minuteago));
				
			} else {
				mask = new MessageFormat(
						mContext.getResources().getString(
								R.string.time_minutesago));
			}
			
			// Passes the Long itself to MessageFormat, which applies number formatting to it;
			// getTimeDiff passes a String instead.
			Object[] items = { MINS };
			strDiff = mask.format(items);
			// Under a minute replaces the formatted "0" with the less-than-a-minute text.
			if(MINS < 1)
				strDiff =mContext.getResources().getString(R.string.time_lessthanminute);
			
		} else if(diffInSeconds < 86400) {// 24hours
			long HOURS = diffInSeconds / 3600;
			String hours = String.valueOf(HOURS);
			
			MessageFormat mask;
			if(HOURS == 1) {
				mask = new MessageFormat(
						mContext.getResources().getString(
								R.string.time_hourago));
				Object[] items = { HOURS };
				strDiff = mask.format(items);
			} else {
				mask = new MessageFormat(
						mContext.getResources().getString(
								R.string.time_hoursago));
				Object[] items = { HOURS };
				strDiff = mask.format(items);
			}
		} else if(diffInSeconds < 604800) { // 1 week
			long DAYS = diffInSeconds / 86400;
			
			MessageFormat mask;
			if(DAYS == 1) {
				mask = new MessageFormat(
						mContext.getResources().getString(
								R.string.time_dayago));
				Object[] items = { DAYS };
				strDiff = mask.format(items);
			} else {
				mask = new MessageFormat(
						mContext.getResources().getString(
								R.string.time_daysago));
				Object[] items = { DAYS };
				strDiff = mask.format(items);
			}
		} else if(diffInSeconds < 2419200) {
			long WEEKS = diffInSeconds / 604800;
			String days = String.valueOf(WEEKS);
			MessageFormat mask;
			if(WEEKS== 1) {
				mask = new MessageFormat(
						mContext.getResources().getString(
								R.string.time_weekago));
				Object[] items = { WEEKS };
				strDiff = mask.format(items);
			} else {
				mask = new MessageFormat(
						mContext.getResources().getString(
								R.string.time_weeksago));
				Object[] items = { WEEKS };
				strDiff = mask.format(items);
			}
		} else if(diffInSeconds < 29030400) {
			long MONTHS = diffInSeconds / 2419200;
			String s = String.valueOf(MONTHS);
			MessageFormat format;
			if(MONTHS == 1) {
				format = new MessageFormat(
						mContext.getResources().getString(
								R.string.time_monthago));
			} else {
				format = new MessageFormat(
						mContext.getResources().getString(
								R.string.time_monthsago));
			}
			Object[] items = { MONTHS };
			strDiff = format.format(items);
		} else if (diffInSeconds > 29030400) {
			long MONTHS = diffInSeconds / 2419200;
			String s = String.valueOf(MONTHS);
			strDiff = mContext.getString(R.string.time_morethanyear);
		}}

		long s = diff / 1000;
		long days = s / 24 / 3600 ;
		s = s - (days * 24 * 3600);
		long hours = s / 3600;
		s = s - (hours * 3600);
		long minutes = s / 60;
		s = s - (minutes * 60);

		return strDiff;
	}


	/**
	 * Upper-cased "within N unit" for a future arrival, and the "now" text otherwise, including
	 * when now equals arrival. Unlike getTimeDiff, it writes no map entries, and under a minute it
	 * yields "within 0" with the singular minute word. toUpperCase uses the default locale.
	 */
	public String getTimeProx (Context mContext, Date arrival) {
		long diffInSeconds = 0;
		
		Date dphoneTime = new Date(System.currentTimeMillis());
		Long phoneTime = dphoneTime.getTime();
		int offset = dphoneTime.getTimezoneOffset();
		long timePhoneUTC = phoneTime + offset*60*1000;
		
		String strDiff;
		if (timePhoneUTC < arrival.getTime()) {
			strDiff =  mContext.getString(R.string.time_within);
			
			diffInSeconds = (arrival.getTime() - timePhoneUTC) / 1000;

			if (diffInSeconds < 3600)
			{
				long MINS = diffInSeconds / 60;
				// This branch appends to the prefix, while the later branches rebuild the whole
				// string; both produce the same form.
				strDiff += " " + MINS + " " + mContext.getString(MINS > 1 ? R.string.time_minutes : R.string.time_minute);
			}			
			else if (diffInSeconds >= 3600 && diffInSeconds < 86400) {
				long HOURS = diffInSeconds / 3600;
						
				String h= "";
				if(HOURS > 1) 
					h =  mContext.getString(R.string.time_hours);
				else 
					h =  mContext.getString(R.string.time_hour);
				strDiff =  mContext.getString(R.string.time_within) + " " +  HOURS + " " + h;
			} else if (diffInSeconds >= 86400 && diffInSeconds < 604800) {
				long DAYS = diffInSeconds / 86400;
				
				String d= "";
				if(DAYS > 1) 
					d =  mContext.getString(R.string.time_days);
				else 
					d =  mContext.getString(R.string.time_day);
				strDiff =  mContext.getString(R.string.time_within) + " " +  DAYS + " " + d;
			} else if (diffInSeconds >= 604800 && diffInSeconds < 2419200) {
				long WEEKS = diffInSeconds/ 604800;
				
				String w= "";
				if(WEEKS > 1) 
					w =  mContext.getString(R.string.time_weeks);
				else 
					w =  mContext.getString(R.string.time_week);
				strDiff =  mContext.getString(R.string.time_within) + " " +  WEEKS + " " + w;
			} else if (diffInSeconds >= 2419200) {
				long MONTHS = diffInSeconds/ 2419200;
				
				String m= "";
				if(MONTHS > 1) 
					m =  mContext.getString(R.string.time_months);
				else 
					m =  mContext.getString(R.string.time_month);
				strDiff =  mContext.getString(R.string.time_within) + " " +  MONTHS + " " + m;
			}
		} else {
			strDiff = mContext.getString(R.string.time_now);
		}
		
		return strDiff.toUpperCase();
	}
	
	/**
	 * Parses _leaving with Common.DF, which throws ParseException on bad input. Unlike the other
	 * methods, it compares raw current millis with no offset shift. Equal times return false.
	 */
	public boolean olderThanCurrentTime (String _leaving) throws ParseException {
		Date dphoneTime = new Date(System.currentTimeMillis());
		Long phoneTime = dphoneTime.getTime();
		
		Date leavingDate = Common.DF.parse(_leaving);
		Long leavingLong = leavingDate.getTime();
		
		return (phoneTime > leavingLong) ? true : false;
	}

}
