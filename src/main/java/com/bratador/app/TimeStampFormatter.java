/*
 * Formats the gap between two Joda times as a localized count of its largest non-zero unit, from
 * years down to seconds, using plural string resources.
 */
package com.bratador.app;

import android.content.Context;

import com.groupapp.app.R;

import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.Hours;
import org.joda.time.Minutes;
import org.joda.time.Months;
import org.joda.time.Seconds;
import org.joda.time.Years;

public class TimeStampFormatter {

	/**
	 * Returns the literal text "null" if either time is missing, and a zero-seconds string when
	 * start is not before end. Otherwise it tries units from years down to seconds and keeps the
	 * first non-zero count. Example: a gap of 3 days 5 hours gives 0 years, then 0 months, then 3
	 * days. The days string for 3 is returned and hours are never checked.
	 */
	public static String getTimeElapsedString(Context context, DateTime startDate, DateTime endDate) {

		int number;
		
		if (startDate == null || endDate == null) {
			return "null";
		}
		
		String dateStr = "";
		
		if (startDate.compareTo(endDate) >=0) {
			dateStr = formatDateString(context, 0, R.plurals.global_date_seconds);
		} else {
	        number = Years.yearsBetween(startDate, endDate).getYears();
	
	        if (number > 0) {
	        	dateStr = formatDateString(context, number, R.plurals.global_date_years);
	        }
	
	        if (number == 0) {
	        	number = Months.monthsBetween(startDate, endDate).getMonths();
	        	dateStr = formatDateString(context, number, R.plurals.global_date_months);
	        }
	
	        if (number == 0) {
	        	number = Days.daysBetween(startDate, endDate).getDays();
	        	dateStr = formatDateString(context, number, R.plurals.global_date_days);
	        }
	
	        if (number == 0) {
	        	number = Hours.hoursBetween(startDate, endDate).getHours();
	        	dateStr = formatDateString(context, number, R.plurals.global_date_hours);
	        }
	
	        if (number == 0) {
	        	number = Minutes.minutesBetween(startDate, endDate).getMinutes();
	        	dateStr = formatDateString(context, number, R.plurals.global_date_minutes);
	        }
	
	        if (number == 0) {
	        	number = Seconds.secondsBetween(startDate, endDate).getSeconds();
	        	dateStr = formatDateString(context, number, R.plurals.global_date_seconds);
	        }
		}

		return dateStr;
	}
	
	/**
	 * getQuantityString picks the plural form for number in the current locale, then String.format
	 * fills the number into that pattern.
	 */
	private static String formatDateString(Context context, int number, int pluralId) {
    	String pluralString = context.getResources().getQuantityString(pluralId, number);
    	return String.format(pluralString, number);
	}
}
