/*
 * Formats the current time as text, builds and parses Date values, and measures or compares two
 * instants as static helpers taking either Date or raw epoch milliseconds. Most long overloads
 * wrap their arguments in Date and delegate to the Date form; the rest do the same arithmetic on
 * the raw values. The comparisons read Calendar fields in the default time zone, while the gap
 * methods divide elapsed milliseconds, so the two kinds can disagree around midnight. Each call
 * creates its own formatter or Calendar, so calls share no state.
 */
package nortador.frame.common;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public final class DateHelper
{
	public static final String CSTRDATEFORMAT = "yyyy-mm-dd";
	
	public static final String CSTRDATETIMEEXFORMAT = "yyyy-mm-dd hh:mm:ss";	
	
	public static final String CSTRDATETIMEFORMAT = "yyyy-mm-dd hh:mm";
	
	/**
	 * Compact 14-character pattern with no separators; kk is the 1-to-24 hour in SimpleDateFormat,
	 * so midnight is written as 24 rather than 00.
	 */
	public static final String JAVADATETIMEFORMAT = "yyyyMMddkkmmss";
	
	/**
	 * Separated form of JAVADATETIMEFORMAT, with the same 1-to-24 hour field.
	 */
	public static final String JAVADATETIMEFORMATEX = "yyyy-MM-dd kk:mm:ss";
	
	/**
	 * 获取中文表示的日期格式
	 * 
	 * @return
	 */
	public static String getDateCN()
	{
		// HH is the 0-to-23 hour; two spaces separate the date part from the time part.
		SimpleDateFormat format = new SimpleDateFormat("yyyy年MM月dd日  HH:mm:ss");
		return format.format(new Date(System.currentTimeMillis()));
	}
	
	/**
	 * 获取英文表示的日期格式
	 * 
	 * @return
	 */
	public static String getDateEN()
	{
		SimpleDateFormat format1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		return format1.format(new Date(System.currentTimeMillis()));
	}
	
	/**
	 * 得到系统当前时间格式为时：分
	 * 
	 * @return
	 */
	public static String getDate()
	{
		// Only hour and minute of the current time, e.g. 09:05.
		SimpleDateFormat format = new SimpleDateFormat("HH:mm");
		return format.format(new Date(System.currentTimeMillis()));
	
	}
	
	/**
	 * 创建指定时间(精确到毫秒)
	 * @param Year
	 * @param Month
	 * @param Day
	 * @param Hours
	 * @param Minutes
	 * @param Seconds
	 * @param MilliSecond
	 * @return
	 */
	public static Date EncodeDate( int Year, int Month, int Day, 
			int Hours, int Minutes, int Seconds, int MilliSecond) 
	{
		// Starts from the current instant; set() overwrites every field down to seconds and the
		// next line sets milliseconds, so nothing of the current time remains.
		Calendar c = Calendar.getInstance();
		// Month is zero-based as in Calendar, so 0 is January; the default lenient Calendar rolls
		// over out-of-range values, e.g. Day 32 of month 0 becomes February 1.
		c.set(Year, Month, Day, Hours, Minutes, Seconds);
		c.set(Calendar.MILLISECOND, MilliSecond);
		
		return c.getTime();
	}
	
	/**
	 * 将配置表示的日期格式转换成Date对象
	 * 如果转换失败就返回一个空的Date对象
	 * 
	 * @param value
	 * @param format
	 * @return
	 */
	public static Date StrToDate(String value, String format)
	{
		Date date;
		try
		{
			// 如果转换失败就返回一个空的Date对象
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			// Any failure, including a null value or format, or text the pattern cannot match,
			// ends in the catch.
			date = sdf.parse(value);
		}
		catch (Exception e)
		{
			// Falls back to the epoch instant (0 ms) rather than null, so callers cannot tell a
			// failed parse from a real epoch value.
			date = new Date(0);
		}
		
		return date;
	}
	
	public static long StrToDateLong(String value, String format)
	{
		// Stays 0 when parsing throws, so failure returns the same epoch value as StrToDate.
		long l = 0;
		
		try
		{
			SimpleDateFormat sdf = new SimpleDateFormat(format);
			l = sdf.parse(value).getTime();
		}
		catch (Exception e)
		{
		}
		
		return l;
	}
	
	/**
	 * 取两个日期在月内日号的差值(==0为日号相同)
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static int getDateGapDays( Date date1, Date date2)
	{
		int day1, day2;
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(date1.getTime());
		// Only the day-of-month is compared, ignoring month and year: the 31st of one month and
		// the 1st of the next give 30, while the 5th of two different months gives 0.
		day1 = calendar.get(Calendar.DAY_OF_MONTH);
		calendar.setTimeInMillis(date2.getTime());
		day2 = calendar.get(Calendar.DAY_OF_MONTH);
		return Math.abs(day1 - day2);
	}
	
	/**
	 * 取两个日期相隔的天数
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static int getDateDays( Date date1, Date date2)
	{		
		// Whole days by truncating division of elapsed milliseconds: 36 hours gives 1, 23 hours 59
		// minutes gives 0; days of 23 or 25 hours around daylight-saving changes are not adjusted.
		return (int) (Math.abs(date1.getTime() - date2.getTime()) / 1000 / 60 / 60 / 24);
	}  
	
	/**
	 * 取两个日期相隔的天数
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static int getDateDays( long date1, long date2)
	{		
		// Same truncating day count on raw epoch milliseconds.
		return (int) (Math.abs(date1 - date2) / 1000 / 60 / 60 / 24);
	}
	
	/**
	 * 取两个日期相隔的小时数
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static int getDateHours( long date1, long date2)
	{		
		// Whole hours, truncated: 5,399,999 ms (just under 90 minutes) gives 1.
		return (int) (Math.abs(date1 - date2) / 1000 / 60 / 60);
	}
	
	/**
	 * 取两个日期的日期差的秒
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static int getDateSecond( Date date1, Date date2)
	{
		// Truncates to whole seconds; the result fits an int only for gaps up to Integer.MAX_VALUE
		// seconds, about 68 years.
		long betweenTime = Math.abs(date1.getTime() - date2.getTime()) / 1000;
		return (int) (betweenTime);
	}
	
	/**
	 * 取两个日期的日期差的秒
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static int getDateSecond( long date1, long date2)
	{
		long betweenTime = Math.abs(date1 - date2) / 1000;
		return (int) (betweenTime);
	}
	
	/**
	 * 取两个日期的日期差的毫秒
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static long getDateMillSecond( Date date1, Date date2)
	{
		// Absolute difference, so argument order does not matter.
		return Math.abs(date1.getTime() - date2.getTime());
	}
	
	/**
	 * 取两个日期的日期差的毫秒
	 * 
	 * @param date1
	 * @param date2
	 * @return
	 */
	public static long getDateMillSecond( long date1, long date2)
	{
		return Math.abs(date1 - date2);
	}
	
	public static boolean cmpTimeMinute( long time1, long time2)
	{
		// Converts to Date only to reuse the Calendar comparison below.
		return cmpTimeMinute(new Date(time1), new Date(time2));
	}
	
	/**
	 * True when both instants fall in the same calendar minute; seconds and milliseconds are
	 * ignored, so 10:15:00 and 10:15:59 match but 10:15:59 and 10:16:00 do not, though 1 second
	 * apart.
	 */
	public static boolean cmpTimeMinute( Date d1, Date d2)
	{
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(d1.getTime());
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(d2.getTime());
		// Every coarser field must match too, otherwise the same minute on different days would
		// compare equal.
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
				&& c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)
				&& c1.get(Calendar.HOUR_OF_DAY) == c2.get(Calendar.HOUR_OF_DAY)
				&& c1.get(Calendar.MINUTE) == c2.get(Calendar.MINUTE);
	}
	
	public static boolean cmpTimeHours( long time1, long time2)
	{
		return cmpTimeHours(new Date(time1), new Date(time2));
	}
	
	/**
	 * Same check as cmpTimeMinute without the minute field: true for instants in the same clock
	 * hour of the same date.
	 */
	public static boolean cmpTimeHours( Date d1, Date d2)
	{
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(d1.getTime());
		Calendar c2 = Calendar.getInstance();
		c2.setTimeInMillis(d2.getTime());
		return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR)
				&& c1.get(Calendar.MONTH) == c2.get(Calendar.MONTH)
				&& c1.get(Calendar.DAY_OF_MONTH) == c2.get(Calendar.DAY_OF_MONTH)
				&& c1.get(Calendar.HOUR_OF_DAY) == c2.get(Calendar.HOUR_OF_DAY);
	}	
	
	public static boolean cmpTimeDay( long time1, long time2)
	{
		return cmpTimeDay(new Date(time1), new Date(time2));
	}
	
	public static boolean cmpTimeDay( Date d1, Date d2)
	{
		int y, m, d;
		// One Calendar is reused: the first date's fields are copied into locals before it is
		// moved to the second instant.
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(d1.getTime());
		y = c1.get(Calendar.YEAR);
		m = c1.get(Calendar.MONTH);
		d = c1.get(Calendar.DAY_OF_MONTH);
		c1.setTimeInMillis(d2.getTime());
		return y == c1.get(Calendar.YEAR)
				&& m == c1.get(Calendar.MONTH)
				&& d == c1.get(Calendar.DAY_OF_MONTH);
	}	
	
	public static boolean cmpTimeMonth( long time1, long time2)
	{
		return cmpTimeMonth(new Date(time1), new Date(time2));
	}
	
	/**
	 * Year is compared with month, since MONTH alone would match January of different years.
	 */
	public static boolean cmpTimeMonth( Date d1, Date d2)
	{
		int y, m;
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(d1.getTime());
		y = c1.get(Calendar.YEAR);
		m = c1.get(Calendar.MONTH);
		c1.setTimeInMillis(d2.getTime());
		return y == c1.get(Calendar.YEAR)
				&& m == c1.get(Calendar.MONTH);
	}		
	
	public static boolean cmpTimeYear( long time1, long time2)
	{
		return cmpTimeYear(new Date(time1), new Date(time2));
	}
	
	/**
	 * Only the year field is compared.
	 */
	public static boolean cmpTimeYear( Date d1, Date d2)
	{
		int y;
		Calendar c1 = Calendar.getInstance();
		c1.setTimeInMillis(d1.getTime());
		y = c1.get(Calendar.YEAR);
		c1.setTimeInMillis(d2.getTime());
		return y == c1.get(Calendar.YEAR);
	}	
	
	/**
	 * Indexed 0 to 6 starting from Sunday, matching Calendar.DAY_OF_WEEK minus 1 (SUNDAY is 1,
	 * SATURDAY is 7).
	 */
	private static final String[] weekDays = { "星期日", "星期一", "星期二", "星期三", "星期四", "星期五", "星期六" };
	
	/**
	 * 根据日期取星期几
	 * 
	 * @param dt
	 * @return
	 */
	public static String getWeekOfDate(Date dt)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTime(dt);
		// E.g. a Wednesday gives DAY_OF_WEEK 4, so index 3.
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0)
		{
			w = 0;
		}
		
		return weekDays[w];
	}
	
	/**
	 * 根据日期取星期几
	 * 
	 * @param dt
	 * @return
	 */
	public static String getWeekOfDate(long dt)
	{
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(dt);
		// Same lookup as the Date overload, starting from raw milliseconds.
		int w = cal.get(Calendar.DAY_OF_WEEK) - 1;
		if (w < 0)
		{
			w = 0;
		}
		
		return weekDays[w];
	}
	
	// 获取指定天数日期
	public static Date getDateTime( Date d, int offsetDay)
	{
		Date s = new Date();
		// Adds whole 24-hour blocks to the millisecond value; 1000L makes the product long so
		// large offsets do not overflow int, and a negative offset moves back; across a
		// daylight-saving change the wall-clock hour shifts by one.
		s.setTime(d.getTime() + (offsetDay * 1000L * 60 * 60 * 24));
		return s;
	}
}
