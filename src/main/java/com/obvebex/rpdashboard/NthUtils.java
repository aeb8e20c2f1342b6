/*
 * Static, stateless helpers for an Android dashboard: converting between ISO-8601 text, Calendar
 * and Date, turning those values into display strings and interval counts, converting byte, cent
 * and phone-number formats, reading and writing app-private text files with a fallback to bundled
 * assets, rotating and hashing key strings, and building sine-wave color tables. The display
 * formatters all gate on isValidIso8601 and then parse through toCalendar, so they share its
 * validation and fallback rules. Every SimpleDateFormat is created inside the call that uses it,
 * so no formatter is shared between calls.
 */
package com.obvebex.rpdashboard;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;

import com.googlecode.concurrenttrees.radix.node.concrete.DefaultCharSequenceNodeFactory;
import com.googlecode.concurrenttrees.solver.LCSubstringSolver;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public final class NthUtils {
	
	public static final String TAG = "NthUtils";
	/**
	 * Kept as double so the divisions in toMB and toMBRounded are floating-point rather than
	 * integer divisions.
	 */
	public static final double BYTES_PER_MB = 1048576;  //  1024 * 1024  (remember 1 MB !=  1,000,000 B)
	public static final double BYTES_PER_KB =    1024;  //    just 1024  (remember 1 MB !=  1,000 KB)
	
	/**
	 * Platform separator read once at class load; readFile and readAssetFile do not use it and
	 * join lines with "\n".
	 */
	public static final String LF = System.getProperty("line.separator");

	// guard against creating an instance of this class
	private NthUtils() {
	}

	static String toIso8601(Calendar cal) {
		SimpleDateFormat sdf =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US);
		// Pinning UTC matters because the pattern writes a literal Z; formatting in the local zone
		// would label local time as UTC.
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(cal.getTime());
	}
	
	static boolean isValidIso8601(String iso8601string) {
		// A loose shape check only: a non-null string over 15 characters that contains both "T"
		// and "Z". A value with a numeric offset such as "+02:00" and no Z fails it.
		return (iso8601string != null && iso8601string.length() > 15 && iso8601string.contains("T") && iso8601string.contains("Z"));
	}
	
	static Calendar toCalendarUTC(String iso8601string)
	{
		// On invalid or unparsable input the calendar is returned untouched and so holds the
		// current time, not a sentinel value.
		Calendar calendar = GregorianCalendar.getInstance(TimeZone.getTimeZone("UTC"));
		if(isValidIso8601(iso8601string)) {
			String s = iso8601string.replace("Z", "+00:00");
			try {
				// Trace for "2014-01-24T21:11:46Z": after the replace it is
				// "2014-01-24T21:11:46+00:00", index 22 is the offset's colon, and dropping it
				// gives "+0000", which the Z pattern accepts.
				s = s.substring(0, 22) + s.substring(23);  // to get rid of the ":"
				Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(s);
				calendar.setTime(date);
			} catch (ParseException | StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		
		return calendar;
    }
	static Calendar toCalendar(String iso8601string)
	{
		// Same parse as toCalendarUTC; the instant is identical and only the calendar's zone
		// differs, here the device default, which is what the display formatters below format in.
		Calendar calendar = GregorianCalendar.getInstance();
		if(isValidIso8601(iso8601string)) {
			String s = iso8601string.replace("Z", "+00:00");
			try {
				s = s.substring(0, 22) + s.substring(23);  // to get rid of the ":"
				Date date = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(s);
				calendar.setTime(date);
			} catch (ParseException | StringIndexOutOfBoundsException e) {
				e.printStackTrace();
			}
		}
		
		return calendar;
    }
	
	// 2014-01-24T21:11:46.618Z
	static String toIso8601Millis(Calendar cal) {
		SimpleDateFormat sdf =
			new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.US);
		sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
		return sdf.format(cal.getTime());
	}
	
	// 2014-01-24T21:11:46.618+00:00
	static final String PARSE_DATE_FORMAT = "yyyy-MM-dd'T'HH:mm:ss.SSS";

	static Calendar toCalFromIso8601Millis(String iso8601string) {
		// "yyyy-MM-dd'T'HH:mm:ss.SSS"
		Calendar calendar = GregorianCalendar.getInstance();
		// Needs the milliseconds field, as in "2014-01-24T21:11:46.618Z"; a string without ".SSS"
		// throws ParseException and the current time is returned.
		if(isValidIso8601(iso8601string)) {
			try {
				// The "Z" pattern takes an RFC 822 offset, which has no colon.
				String s = iso8601string.replace("Z", "+0000");
				Date date = new SimpleDateFormat(PARSE_DATE_FORMAT + "Z", Locale.US).parse(s);
				calendar.setTime(date);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		
		return calendar;
	}
	
	/**
	 * Unlike toCalFromIso8601Millis, returns null instead of the current time when the input fails
	 * the check or the parse.
	 */
	static Date toDateFromIso8601Millis(String iso8601string) {
		// "yyyy-MM-dd'T'HH:mm:ss.SSS"
		Date date = null;
		if(isValidIso8601(iso8601string)) {
			try {
				String s = iso8601string.replace("Z", "+0000");
				date = new SimpleDateFormat(PARSE_DATE_FORMAT + "Z", Locale.US).parse(s);
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}
		return date;
	}
	
	static String toFullDateTime(String iso8601string) {
		String s = "";
		// Each display formatter returns "" for input that fails isValidIso8601 and renders the
		// instant in the device's default time zone.
		if(isValidIso8601(iso8601string)) {
			Calendar cal = toCalendar(iso8601string);
			SimpleDateFormat formatter = 
					new SimpleDateFormat("MMM d, yyyy  h:mm a", Locale.US);
			s = formatter.format(cal.getTime());
		}
		return s;
	}
	
	static String toFullDate(String iso8601string) {
		String s = "";
		if(isValidIso8601(iso8601string)) {
			Calendar cal = toCalendar(iso8601string);
			SimpleDateFormat formatter = 
					new SimpleDateFormat("MMM d, yyyy", Locale.US);
			s = formatter.format(cal.getTime());
		}
		return s;
	}
	
	static String toShortDayOfWeek(String iso8601string) {
		String s = "";
		if(isValidIso8601(iso8601string)) {
			Calendar cal = toCalendar(iso8601string);
			SimpleDateFormat formatter = 
					new SimpleDateFormat("EEE", Locale.US);  // "ccc" is Android-only; same text
			s = formatter.format(cal.getTime());
		}
		return s;
	}
	
	static String toFullDayOfWeek(String iso8601string) {
		String s = "";
		if(isValidIso8601(iso8601string)) {
			Calendar cal = toCalendar(iso8601string);
			SimpleDateFormat formatter = 
					new SimpleDateFormat("EEEE", Locale.US);
			s = formatter.format(cal.getTime());
		}
		return s;
	}	
	
	static String toShortDate(String iso8601string) {
		String s = "";
		if(isValidIso8601(iso8601string)) {
			Calendar cal = toCalendar(iso8601string);
			SimpleDateFormat formatter = 
					new SimpleDateFormat("M/d", Locale.US);
			s = formatter.format(cal.getTime());
		}
		return s;
	}	
	
	static String toMonthDate(String iso8601string) {
		String s = "";
		if(isValidIso8601(iso8601string)) {
			Calendar cal = toCalendar(iso8601string);
			SimpleDateFormat formatter = 
					new SimpleDateFormat("MMM d", Locale.US);
			s = formatter.format(cal.getTime());
		}
		return s;
	}	
	
	static String toMonthDateTime(String iso8601string) {
		String s = "";
		if(isValidIso8601(iso8601string)) {
			Calendar cal = toCalendar(iso8601string);
			SimpleDateFormat formatter = 
					new SimpleDateFormat("MMM d, h:mm a", Locale.US);
			s = formatter.format(cal.getTime());
		}
		return s;
	}	
	
	/**
	 * Milliseconds are dropped: 1,500 ms after the epoch gives "1970-01-01T00:00:01Z".
	 */
	static String millisToIso8601(long timestamp) {
		GregorianCalendar cal = new GregorianCalendar();
		cal.setTimeInMillis(timestamp);
		return toIso8601(cal);
	}
	
	static int daysBetween(Date d1, Date d2){
	    // Long division truncates toward zero: 36 hours gives 1 and minus 36 hours gives -1.
	    return (int)((d2.getTime() - d1.getTime()) / (1000 * 60 * 60 * 24));
	}

	
	static int daysBetweenCeil(Calendar startDate, Calendar endDate) {
	    long diffMillis = endDate.getTimeInMillis() - startDate.getTimeInMillis();
	    double diffDays = diffMillis / (1000.0 * 60.0 * 60 * 24.0);
	    
	    // Any part of a day counts as a whole one: 25 hours is 1.04 days and returns 2, while 0 ms
	    // returns 0.
	    return (int) Math.ceil(diffDays);
	}
	
	static int daysBetween(Calendar startDate, Calendar endDate) {
		long diffMillis = endDate.getTimeInMillis() - startDate.getTimeInMillis();
		double diffDays = diffMillis / (1000.0 * 60.0 * 60 * 24.0);
		// Rounds to the nearest day, so 35 hours returns 1, 36 hours returns 2, and a 23- or
		// 25-hour span still counts as 1.
		return (int) Math.round(diffDays);
	}
	
	static String timeBetweenStr(Calendar fromDate, Calendar toDate) {
		String strResult = "Unknown";
		// Equal calendars are not "after" each other, so they take the else path with a difference
		// of zero.
		if(fromDate.after(toDate)) {
			strResult = "Invalid";
		}
		else {
			long diffMillis = toDate.getTimeInMillis() - fromDate.getTimeInMillis();

			double diffMinutes = diffMillis / (1000.0 * 60.0);
			double diffHours = diffMillis / (1000.0 * 60.0 * 60);
			double diffDays = diffMillis / (1000.0 * 60.0 * 60 * 24.0);
			
			// Days win once the span rounds above one day, so 36 hours (1.5 days) already prints
			// "2 days".
			if (Math.round(diffDays) > 1) {
				strResult = Math.round(diffDays) + " days";
			}
			else if ((int) diffDays == 1) {
				strResult = "1 day";
			}
			else if (Math.round(diffHours) > 1) {
				// Under 24 hours, e.g. 20 hours prints "20 hrs"; %.0f rounds, so 90 minutes (1.5
				// hours) prints "2 hrs".
				strResult = String.format("%.0f hrs", diffHours);
			}
			else if ((int) diffHours == 1) {
				strResult = "1 hr";
			}
			else if (Math.round(diffMinutes) > 1) {
				strResult = String.format("%.0f mins", diffMinutes);
			}
			else if ((int) diffMinutes <= 1) {
				strResult = "1 min";
			}
		}
		return strResult;
	}
	
	static double toMB(long bytes) {
		double MB = 0;
		if(bytes != 0)
			MB = bytes / BYTES_PER_MB; // remember, 1 MB != 1,000 KB !!
		return MB;
	}
	

	static int toMBRounded(long bytes) {
		int MB = 0;
		if(bytes != 0)
			MB = (int) Math.ceil(bytes / BYTES_PER_MB); // remember, 1 MB != 1,000 KB !!
		return MB;
	}
	
	static int toKB(long bytes) {
		int KB = 0;
		if(bytes != 0)
			KB = (int) Math.ceil(bytes / BYTES_PER_KB);
		return KB;
	}

	
	static int millisToMinRoundUp(long millis) {
		double minutes = millis / (1000.0 * 60.0);
		// Whole minutes, rounded up. For example, 90,000 ms gives 1.5 min and returns 2, and
		// 3,660,000 ms gives 61 min and returns 61.
		return (int) Math.ceil(minutes);
	}

	static String centsToDollars(int cents) {
		String dollars = "";
		if(cents != 0) {
			// movePointLeft keeps the exact value: 1234 cents becomes 12.34 and -5 becomes -0.05.
			// Zero cents yields "" rather than "0.00".
			BigDecimal decimal = new BigDecimal(cents).movePointLeft(2);
			dollars = String.format("%.2f", decimal);
		}
		return dollars;
	}

	static int dollarsToCents(String dollars) {
		int cents = 0;
		if(!"".equals(dollars)) {
			dollars = dollars.replace("$", "");   // in case the user put US dollar sign, remove it
			// Fractions of a cent are cut off by intValue: "$12.345" becomes 1234.5 and returns
			// 1234. Text that BigDecimal cannot parse throws NumberFormatException.
			BigDecimal decimal = new BigDecimal(dollars).movePointRight(2);
			cents = decimal.intValue();
		}
		return cents;
	}
	
	static String readFile(Context context, String filename) {
		String contents = "";
		
		// A copy saved by writeFile in internal storage takes precedence, and the bundled asset of
		// the same name is the fallback.
		if (!context.getFileStreamPath(filename).exists()) {
			contents = readAssetFile(context, filename);
		}
		else {
			try {
				FileInputStream fis = context.openFileInput(filename);
				InputStreamReader isr = new InputStreamReader(fis, "UTF-8");
				BufferedReader bufferedReader = new BufferedReader(isr);
				StringBuilder sb = new StringBuilder();
				String line;
				while ((line = bufferedReader.readLine()) != null) {
					// readLine drops the line terminators, so every line, including the last, ends
					// in "\n" whatever the file used.
					sb.append(line).append("\n");
				}
				// Assigned only after the whole file is read, so an I/O error part way through
				// returns "" rather than partial text.
				contents += sb.toString();
				bufferedReader.close();
				isr.close();
				fis.close();
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return contents;
	}
	
	static boolean writeFile(Context context, String filename, String contents) {
		boolean success = false;
		try {
			// MODE_PRIVATE replaces any existing content instead of appending, and the file is
			// what readFile later prefers over the asset.
			FileOutputStream fos = context.openFileOutput(filename, Context.MODE_PRIVATE);
			try {
				fos.write(contents.getBytes());
			} finally {
				fos.close();
			}
			// Set only after both the write and the close have completed without an exception.
			success = true;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return success; 
	}
	
	static String readAssetFile(Context context, String filename) {
		String contents = "";

		try {
			InputStream is = context.getAssets().open(filename);
			InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			BufferedReader bufferedReader = new BufferedReader(isr);
			StringBuilder sb = new StringBuilder();
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				sb.append(line).append("\n");
			}
			contents += sb.toString();
			bufferedReader.close();
			is.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return contents;
	}
	
	/*
	 *  formatPhoneNumber
	 *  remove a leading 1 and put hyphens in 10 digit strings
	 */
	static String formatPhoneNumber(String phone) {
		String formattedPhone = "Unknown";  // default to UNKNOWN if input phone null
		if (phone == null) {
			// nothing to do
		}
		else {
			formattedPhone = phone.trim();
			// Example: " 15551234567 " trims and loses its leading 1, leaving ten characters that
			// become "555-123-4567". Any other length is returned trimmed but unhyphenated, and
			// characters are not checked to be digits.
			if (formattedPhone.startsWith("1") && formattedPhone.length() > 1) {
				formattedPhone = formattedPhone.substring(1);    // remove leading '1'
			}
			if (formattedPhone.length() == 10) {
				String s1 = formattedPhone.substring(0, 3);
				String s2 = formattedPhone.substring(3, 6);
				String s3 = formattedPhone.substring(6, 10);
				formattedPhone = s1 + "-" + s2 + "-" + s3;
			}
		}
		return formattedPhone;
	}

	static String truncateTwoDecimalPlaces(double d) {
		BigDecimal biggie;
		// Floor for positive values and ceiling for the rest both round toward zero: 2.679 gives
		// "2.67" and -2.679 gives "-2.67". String.valueOf feeds the short decimal form, not the
		// full binary expansion.
		if (d > 0) {
			biggie = new BigDecimal(String.valueOf(d)).setScale(2, BigDecimal.ROUND_FLOOR);
		}
		else {
			biggie = new BigDecimal(String.valueOf(d)).setScale(2, BigDecimal.ROUND_CEILING);
		}
		return biggie.toString();
	}
	
	static String formatOneDecimal(double rate) {
		String sFloat;
		// The BigDecimal of a double has a positive scale exactly when the value has a fractional
		// part, so 3.0 prints "3" while 2.5 prints "2.5". A fraction can still round up, e.g. 2.96
		// prints "3.0".
		BigDecimal dec = new BigDecimal(rate);
		if (dec.scale() > 0) {
			sFloat = String.format("%.1f", rate); // 1 decimal place
		}
		else {
			sFloat = String.format("%.0f", rate); // no decimal places
		}
		return sFloat;
	}
	
	static String formatTwoDecimals(double rate) {
		String sFloat;
		// Same scale test as formatOneDecimal with two places: 4.0 prints "4" and 4.125 prints
		// "4.13".
		BigDecimal dec = new BigDecimal(rate);
		if (dec.scale() > 0) {
			sFloat = String.format("%.2f", rate); // 2 decimal places
		}
		else {
			sFloat = String.format("%.0f", rate); // no decimal places
		}
		return sFloat;
	}
	
	static void delay(int milliseconds) {
		// The Handler binds to the calling thread's Looper and the posted Runnable has an empty
		// body; the method returns as soon as the post is queued.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable(){
		    public void run(){
		        	// do nothing
		        }
		    }, milliseconds);
	}
	
	// rotates each 8-char block of a 64-char key left by one char
	protected static final String obfuscate(String key64chars) {
		String tempKey = "";
		if (key64chars.length() != 64) {
			tempKey = "invalid_key";
		}
		else {
			for (int i = 1; i <= 8; i++) {
				// Example on one block: "abcdefgh" becomes "bcdefgha". Input of any length other
				// than 64 gives the literal "invalid_key".
				tempKey += key64chars.substring(i*8 - 7 , i*8) + key64chars.charAt(i*8 - 8); 
			}
		}
		return tempKey;
	}
	
	// reverses obfuscate(): rotates each 8-char block right by one char
	protected static final String deObfuscate(String key64chars) {
		String tempKey = "";
		// The literal "not_found" passes through unchanged, before the length check could turn it
		// into "invalid_key".
		if (key64chars.equals("not_found")) {
			return key64chars;
		}
		else {
			if (key64chars.length() != 64) {
				tempKey = "invalid_key";
			}
			else {
				for (int i = 1; i <= 8; i++) {
					tempKey += key64chars.charAt(i*8 - 1) + key64chars.substring(i*8 - 8, i*8 - 1); 
				}
			}
			return tempKey;
		}
	}
	
	protected static final String sha1(String input) {
		MessageDigest mDigest = null;
		try {
			mDigest = MessageDigest.getInstance("SHA1");
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		}
		byte[] result = mDigest.digest(input.getBytes());
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < result.length; i++) {
			// Adding 0x100 forces three hex digits, and dropping the first keeps a zero-padded
			// pair: byte 0x0a gives "10a" and then "0a". The result is 40 lowercase hex
			// characters.
			sb.append(Integer.toString((result[i] & 0xff) + 0x100, 16).substring(1));
		}
		return sb.toString();
	}
	
	/**
	 * Creates a color table from sine waves, one per color channel.
	 *
	 * @param frequency1 Controls the frequency of the sin() function for
	 * the red part of the generated colors
	 * @param frequency2 Controls the frequency of the sin() function for
	 * the green part of the generated colors
	 * @param frequency3 Controls the frequency of the sin() function for
	 * the blue part of the generated colors
	 * @param phase1 Allows for shifting sin() phase for red in generated colors
	 * @param phase2 Allows for shifting sin() phase for green in generated colors
	 * @param phase3 Allows for shifting sin() phase for blue in generated colors
	 * @param center Controls the center point for the amplitude of the generated colors
	 * @param width Controls the width of the amplitude of the generated colors
	 * @param len The desired length of the generated color gradient table
	 * @param alpha Allows for altering the transparency of the color table
	 *
	 * @return A reference to an integer array holding the new color gradient
	 */
	protected static int[] makeColorGradient(double frequency1, double frequency2, double frequency3,
			 								 double phase1, double phase2, double phase3,
			 								 int center, int width, int len, int alpha) {
		int[] colors = new int[len];

		for (int i = 0; i < len; i++) {
			// Each channel is center + width·sin(frequency·i + phase), so callers keep center ±
			// width inside 0 to 255; with 128 and 127 the values span 1 to 255.
			int red = (int) Math.round(Math.sin(frequency1 * i + phase1) * width + center);
			int grn = (int) Math.round(Math.sin(frequency2 * i + phase2) * width + center);
			int blu = (int) Math.round(Math.sin(frequency3 * i + phase3) * width + center);
			colors[i] = Color.argb(alpha, red, grn, blu);
		}
		return colors;
	}

	protected static int[] makeColorGradient(double frequency1, double frequency2, double frequency3,
			 								 double phase1, double phase2, double phase3,
			 								 int center, int width, int len, int alpha, int offset) {
		int[] colors = new int[len];
		
		// Samples the waves at positions offset to offset+len-1 and stores them from index 0, so
		// offset shifts the starting point of the pattern without changing the table's length.
		for (int i = offset; i < len + offset; i++) {
			int red = (int) Math.round(Math.sin(frequency1 * i + phase1) * width + center);
			int grn = (int) Math.round(Math.sin(frequency2 * i + phase2) * width + center);
			int blu = (int) Math.round(Math.sin(frequency3 * i + phase3) * width + center);
			colors[i - offset] = Color.argb(alpha, red, grn, blu);
		}
		return colors;
	}
	
	protected static int[] colorCycle(int length, int alpha) {
		int center = 128;
		int width = 127;
		int steps = 9;
		// A frequency of 2π/9 radians per entry gives a nine-entry period, so colors repeat every
		// 9 entries. Phases of 0, 2 and 4 radians keep the channels out of step, and offset 5
		// starts at the sixth sample.
		double frequency = Math.PI * 2 / steps;
		return makeColorGradient(frequency, frequency, frequency, 0, 2, 4, center, width, length, alpha, 5);
	}
	
	protected static int[] colorCycleNoRepeat(int length, int alpha) {
		int center = 128;
		int width = 127;
		// 2.4 radians is not a rational multiple of 2π, so the sampled sequence never repeats
		// exactly.
		double frequency = 2.4;
		return makeColorGradient(frequency, frequency, frequency, 0, 2, 4, center, width, length, alpha, 0);
	}

	protected static int[] colorCycleNoRepeatVariant(int length, int alpha) {
		int center = 128;
		int width = 127;
		double frequency1 = 1.666;
		double frequency2 = 2.666;
		double frequency3 = 3.666;
		// Giving each channel its own frequency instead of a phase shift also keeps the sequence
		// from repeating; offset 1 skips the all-center-grey sample at position 0.
		return makeColorGradient(frequency1, frequency2, frequency3, 0, 0, 0, center, width, length, alpha, 1);
	}
	
	protected static int mostCommonInt(int... ary) {
		if (ary == null || ary.length == 0)
			return 0;

		Map<Integer, Integer> m = new HashMap<Integer, Integer>();

		for (int a : ary) {
			Integer freq = m.get(a);
			// Counts occurrences per value; {3, 3, 5} maps 3 to 2 and 5 to 1.
			m.put(a, (freq == null) ? 1 : freq + 1);
		}

		int max = -1;
		int i = -1;

		for (Map.Entry<Integer, Integer> e : m.entrySet()) {
			// Strict comparison keeps the first entry reaching the top count, so ties go by
			// HashMap iteration order, not by input order.
			if (e.getValue() > max) {
				i = e.getKey();
				max =e.getValue();
			}
		}

		return i;
	}
	
    public static String getLongestCommonSubstring(Collection <String> strings) {
    	// Every string is added to a single solver, so the result is the longest substring common
    	// to all of them.
    	LCSubstringSolver solver = new LCSubstringSolver(new DefaultCharSequenceNodeFactory());
    	for (String s : strings) {
    		solver.add(s);
    	}
    	String lcs = solver.getLongestCommonSubstring().toString();
    	return lcs;
    }
    	

}
