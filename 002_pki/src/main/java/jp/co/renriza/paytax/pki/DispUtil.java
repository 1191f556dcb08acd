/*
 * Turns Date values and certificate serial numbers into display strings. Each time method copies
 * the instant into a Calendar switched to UTC or to the "JST" zone ID, then builds the text field
 * by field. Month, day, hour, minute and second are written as two digits, while the year is
 * appended as its plain number. The long form is yyyy/MM/dd HH:mm:ss and the short form is
 * yyyyMMdd, and no state is kept between calls.
 */
package jp.co.renriza.paytax.pki;

import java.math.BigInteger;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

public class DispUtil {
	
	/**
	 * Each two-digit field is padded by writing value/10 and then value%10. Calendar.MONTH counts
	 * from 0, so March (2) becomes 3 and is written as "0" then "3".
	 */
	public static String toStringUTCTime(Date dDate) {
		Calendar cal = Calendar.getInstance();
    cal.setTime(dDate);
    TimeZone tz = TimeZone.getTimeZone("UTC");
    cal.setTimeZone(tz);
    StringBuffer sb	 = new StringBuffer(19);
    sb.append(cal.get(Calendar.YEAR))
    	.append("/")
    	.append((cal.get(Calendar.MONTH)+1)/10)
    	.append( (cal.get(Calendar.MONTH)+1)%10)
    	.append("/")
    	.append(cal.get(Calendar.DATE)/10)
    	.append(cal.get(Calendar.DATE)%10)
    	.append(" ")
    	.append(cal.get(Calendar.HOUR_OF_DAY)/10)
    	.append(cal.get(Calendar.HOUR_OF_DAY)%10)
    	.append(":")
    	.append(cal.get(Calendar.MINUTE)/10)
    	.append(cal.get(Calendar.MINUTE)%10)
    	.append(":")
    	.append(cal.get(Calendar.SECOND)/10)
    	.append(cal.get(Calendar.SECOND)%10);
        return sb.toString();
	}

	/**
	 * Uses the same layout as toStringUTCTime, with the fields read in the zone returned for the
	 * ID "JST".
	 */
	public static String toStringJSTTime(Date dDate) {
		Calendar cal = Calendar.getInstance();
    cal.setTime(dDate);
    TimeZone tz = TimeZone.getTimeZone("JST");
    cal.setTimeZone(tz);
    StringBuffer sb	 = new StringBuffer(19);
    sb.append(cal.get(Calendar.YEAR))
    	.append("/")
    	.append((cal.get(Calendar.MONTH)+1)/10)
    	.append( (cal.get(Calendar.MONTH)+1)%10)
    	.append("/")
    	.append(cal.get(Calendar.DATE)/10)
    	.append(cal.get(Calendar.DATE)%10)
    	.append(" ")
    	.append(cal.get(Calendar.HOUR_OF_DAY)/10)
    	.append(cal.get(Calendar.HOUR_OF_DAY)%10)
    	.append(":")
    	.append(cal.get(Calendar.MINUTE)/10)
    	.append(cal.get(Calendar.MINUTE)%10)
    	.append(":")
    	.append(cal.get(Calendar.SECOND)/10)
    	.append(cal.get(Calendar.SECOND)%10);
        return sb.toString();
	}

	/**
	 * Gives the date only, with no separators: the year followed by a two-digit month and day,
	 * read in UTC.
	 */
	public static String toStringUTCTimeShort(Date dDate) {
		Calendar cal = Calendar.getInstance();
    cal.setTime(dDate);
    TimeZone tz = TimeZone.getTimeZone("UTC");
    cal.setTimeZone(tz);
    StringBuffer sb	 = new StringBuffer(19);
    sb.append(cal.get(Calendar.YEAR))
    	.append((cal.get(Calendar.MONTH)+1)/10)
    	.append( (cal.get(Calendar.MONTH)+1)%10)
    	.append(cal.get(Calendar.DATE)/10)
    	.append(cal.get(Calendar.DATE)%10);
        return sb.toString();
	}

	/**
	 * Date-only counterpart of toStringJSTTime, giving the year, two-digit month and day without
	 * separators.
	 */
	public static String toStringJSTTimeShort(Date dDate) {
		Calendar cal = Calendar.getInstance();
    cal.setTime(dDate);
    TimeZone tz = TimeZone.getTimeZone("JST");
    cal.setTimeZone(tz);
    StringBuffer sb	 = new StringBuffer(19);
    sb.append(cal.get(Calendar.YEAR))
    	.append((cal.get(Calendar.MONTH)+1)/10)
    	.append( (cal.get(Calendar.MONTH)+1)%10)
    	.append(cal.get(Calendar.DATE)/10)
    	.append(cal.get(Calendar.DATE)%10);
        return sb.toString();
	}

	/**
	 * Returns upper-case hex with an even number of digits. A leading "0" is added when
	 * bitLength()%8 is 1 to 4, because then the top byte holds only one hex digit. For 0x1F5,
	 * bitLength is 9 and 9%8=1, giving "01F5"; for 0xFF, bitLength 8 gives 0, so "FF" is kept.
	 */
	public static String formatSerialNumber(BigInteger biNumber) {
		String			strNumber = "";
		int				iBitCnt =0;

        iBitCnt = biNumber.bitLength(); 
        // pad to an even number of hex digits
        if (iBitCnt % 8 >= 1 && iBitCnt % 8 <= 4) {
            strNumber = "0" + biNumber.toString(16);
        } else {
            strNumber = biNumber.toString(16);
        }
        strNumber = strNumber.toUpperCase();

        return strNumber;
	}

}
