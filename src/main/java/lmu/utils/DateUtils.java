/*
 * Holds shared year, month and day date formatters; getYear formats a date as a four-digit year
 * and parses that text back into an int.
 */
package lmu.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
	public static final SimpleDateFormat yearFMT = new SimpleDateFormat("yyyy");
	public static final SimpleDateFormat monthFMT = new SimpleDateFormat("MM");
	public static final SimpleDateFormat dayFMT = new SimpleDateFormat("dd");
	
	public static int getYear(Date d) {
		return Integer.parseInt(yearFMT.format(d));
	}
	

}
