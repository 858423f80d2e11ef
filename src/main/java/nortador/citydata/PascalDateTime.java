/*
 * Converts between Pascal-style date-time doubles, whose whole part counts days and whose fraction
 * is the time of day, and Java epoch milliseconds or Calendar fields. DateTimeToTimeStamp splits a
 * double into a PascalTimeStamp holding a day number offset by DateDelta and the milliseconds
 * within that day. decodeDate and decodeTime break a stamp into fields, and encodeDate plus
 * encodeTime rebuild a double from fields. Java conversions go through Calendar in the default
 * time zone, and the Inc and Between helpers work on milliseconds taken from time stamps.
 */
package nortador.citydata;

import java.util.Calendar;
import java.util.Date;

public final class PascalDateTime
{
	public static final class PascalTime
	{
		public int hour;
		public int minute;
		public int second;
		public int milliSecond;
	}

	/**
	 * month is zero-based when filled by decodeDate, and encode(PascalDate, PascalTime) adds one
	 * for encodeDate, which expects 1..12.
	 */
	public static final class PascalDate
	{
		public int dummy;
		public int year;
		public int month;
		public int day;
	}

	/**
	 * Holds date as a day count where 0001-01-01 is day 1, and time as milliseconds since
	 * midnight; a non-positive date or a time outside 0 to one day makes TimeStampToDateTime and
	 * TimeStampToMSecs return 0.
	 */
	public static final class PascalTimeStamp
	{
		int time;
		int date;

		public PascalTimeStamp(int time, int date) {
			this.time = time;
			this.date = date;
		}

		public double toPascalDateTime() {
			PascalDate d = decodeDate(this);
			PascalTime t = decodeTime(this);
			return encode(d, t);
		}

		public long toJavaDateTime() {
			PascalDate d = decodeDate(this);
			PascalTime t = decodeTime(this);

			Calendar g = Calendar.getInstance();
			// decodeDate already yields a zero-based month, which is what Calendar.set takes;
			// milliseconds are cleared and then added separately because set leaves the current
			// millisecond field as it was.
			g.set(d.year, d.month, d.day, t.hour, t.minute, t.second);
			g.set(Calendar.MILLISECOND, 0);
			return g.getTimeInMillis() + t.milliSecond;
		}		
		
		public PascalDate getDate() {
			return decodeDate(this);
		}
		
		public PascalTime getTime() {
			return decodeTime(this);
		}
		
		public long getMilliseconds(){
			// The cast to long comes before the multiply because a real day count times 86400000
			// overflows int; day 693595 gives about 5.99e13.
			return (long)date * MSecsPerDay + time;
		}
	}

	private static final int D1 = 365;
	private static final int D4 = D1 * 4 + 1;
	private static final int D100 = D4 * 25 - 1;
	private static final int D400 = D100 * 4 + 1;
	
	/**
	 * Constants declared further down are read through the class name, which Java allows; because
	 * all of these are compile-time constant expressions they fold to correct values, while a
	 * non-constant initializer here would read 0.
	 */
	private static final int DTSecsPerMin = PascalDateTime.SecsPerMin * PascalDateTime.MSecsPerSec;
			
	private static final int ENSecsPerMin = PascalDateTime.SecsPerMin * PascalDateTime.MSecsPerSec;
	/**
	 * Despite its name this holds milliseconds per hour, 3600000, just as ENSecsPerMin holds
	 * milliseconds per minute, 60000.
	 */
	private static final int ENMinsPerHour = PascalDateTime.SecsPerHour * PascalDateTime.MSecsPerSec;
	
	private static final double FMSecsPerDay = PascalDateTime.MSecsPerDay;
	
	private static final int IMSecsPerDay = PascalDateTime.MSecsPerDay;
	private static final long CMillisPerDay = PascalDateTime.MSecsPerDay;
	
	
	public static final int HoursPerDay = 24;
	public static final int MinsPerDay = HoursPerDay * PascalDateTime.MinsPerHour;
	public static final int SecsPerDay = MinsPerDay * PascalDateTime.SecsPerMin;
	public static final int SecsPerHour = PascalDateTime.MinsPerHour * PascalDateTime.SecsPerMin;
	public static final int MinsPerHour = 60;
	public static final int SecsPerMin = 60;
	
	/// <summary>
	/// 毫秒数／秒
	/// </summary>
	public static final int MSecsPerSec = 1000;
	
	/// <summary>
	/// 毫秒数／天
	/// </summary>
	public static final int MSecsPerDay = SecsPerDay * MSecsPerSec;

	
	/**
	 * encodeDate subtracts this from a day count where 0001-01-01 is day 1, and
	 * DateTimeToTimeStamp adds it back, so Pascal value 0 maps to stamp day 693594.
	 */
	public static final int DateDelta = 693594;
	
	/**
	 * Used by encodeToUnix and encodeFromUnix as the Pascal value from which Unix seconds are
	 * counted.
	 */
	public static final int UnixDateDelta = 25569;

	/**
	 * Indexed by month minus one; MonthDaysTrue is the leap-year variant.
	 */
	private static final int[] MonthDaysFalse =
	{
		31,//Jan
		28,//Feb
		31,//Mar
		30,//Apr
		31,//May
		30,//Jun
		31,//Jul
		31,//Aug
		30,//Sep
		31,//Oct
		30,//Nov
		31//Dec
	};

	private static final int[] MonthDaysTrue =
	{
		31,//Jan
		29,//Feb
		31,//Mar
		30,//Apr
		31,//May
		30,//Jun
		31,//Jul
		31,//Aug
		30,//Sep
		31,//Oct
		30,//Nov
		31//Dec
	};

	/**
	 * Rounds to whole milliseconds and builds local time with Calendar; for example 1.5 decodes to
	 * 31 December 1899 at 12:00 local time.
	 */
	public static long decode(double pascalDateTime) {
		PascalTimeStamp ts = DateTimeToTimeStamp(pascalDateTime);
		PascalDate d = decodeDate(ts);
		PascalTime t = decodeTime(ts);

		Calendar g = Calendar.getInstance();
		g.set(d.year, d.month, d.day, t.hour, t.minute, t.second);
		g.set(Calendar.MILLISECOND, 0);
		return g.getTimeInMillis() + t.milliSecond;
	}

	public static double encode(long javaDateTime) {
		Calendar g = Calendar.getInstance();
		g.setTimeInMillis(javaDateTime);

		// Calendar months run 0..11 but encodeDate expects 1..12.
		return encode(g.get(Calendar.YEAR),
				g.get(Calendar.MONTH) + 1,
				g.get(Calendar.DAY_OF_MONTH),
				g.get(Calendar.HOUR_OF_DAY),
				g.get(Calendar.MINUTE),
				g.get(Calendar.SECOND),
				g.get(Calendar.MILLISECOND));
	}

	public static double encode(Date date) {
		return (date == null) ? 0.0 : encode(date.getTime());
	}

	public static double encode(PascalDate d, PascalTime t) {
		return encode(d.year, d.month + 1, d.day, t.hour, t.minute, t.second, t.milliSecond);
	}

	public static final long encodeToUnix(long date) {
		double t = encode(date);
		// SecondsBetween returns an absolute value, so the sign is restored for dates before the
		// Unix base.
		long v = SecondsBetween(UnixDateDelta, t);
		if (t < UnixDateDelta)
			v = -v;
		return v;
	}

	public static double encodeFromUnix(long date) {
		return IncSecond(UnixDateDelta, date);
	}

	public static long decodeFromUnix(long date) {
		return decode(encodeFromUnix(date));
	}

	/**
	 * a is the value in milliseconds; time takes the absolute remainder while date uses truncating
	 * division, so 1.5 gives time 43200000 and date 693595, and -1.25 gives time 21600000 and date
	 * 693593.
	 */
	public static PascalTimeStamp DateTimeToTimeStamp(double v) {
		PascalTimeStamp result;
		long a = Math.round(v * MSecsPerDay);

		result = new PascalTimeStamp((int)(Math.abs(a) % CMillisPerDay),
				(int)(a / CMillisPerDay + DateDelta));
		return result;
	}

	public static double TimeStampToDateTime(PascalTimeStamp v) {
		double result;
		if (v.time < 0 || v.date <= 0 || v.time >= IMSecsPerDay) {
			result = 0;
		} else {
			long d = ((long)v.date - DateDelta) * CMillisPerDay;
			// Time is added for non-negative days and subtracted for negative ones, mirroring the
			// absolute remainder taken in DateTimeToTimeStamp.
			if (d >= 0) {
				d += v.time;
			} else {
				d -= v.time;
			}
			result = d / FMSecsPerDay;
		}
		return result;
	}

	public static PascalDate decodeDate(double pascalDateTime) {
		PascalTimeStamp v = PascalDateTime.DateTimeToTimeStamp(pascalDateTime);
		return decodeDate(v);
	}

	public static PascalDate decodeDate(PascalTimeStamp v) {
		PascalDate ymd = new PascalDate();

		int t = v.date;
		if (t > 0) {

			ymd.dummy = (t % 7) + 1 ;

			int y,m,i,d;

			// Shifts to a zero-based day so 0 is 0001-01-01, then peels off 400-, 100-, 4- and
			// 1-year cycles.
			t--;
			y = 1;
			while (t >= D400) {
				t -= D400;
				y += 400;
			}
			i = t/D100;
			d = t % D100;
			// Only the last day of a 400-year cycle gives 4 here; it is kept in the fourth
			// century, which is one day longer than D100.
			if (i == 4) {
				i--;
				d += D100;
			}
			y += i * 100;
			i = d / D4;
			d = d % D4;
			y += i * 4;
			i = d / D1;
			d = d % D1;
			// Likewise only the last day of a leap year gives 4; it stays in the fourth year of
			// the cycle as day index 365.
			if (i == 4) {
				i--;
				d += D1;
			}
			y += i;

			int[] DayTable;
			if (IsLeapYear(y)) {
				DayTable = MonthDaysTrue;
			} else {
				DayTable = MonthDaysFalse;
			}

			// Walks months subtracting their lengths; day 693595 leaves year 1899 with index 364,
			// which reaches December with 30 left, giving month 11 and day 31.
			m = 1;
			while (true) {
				i = DayTable[m - 1];
				if (d < i) break;
				d -= i;
				m++;
			}

			ymd.year = y;
			ymd.month = m - 1;
			ymd.day = d + 1;
		} else {
			ymd.year = 0;
			ymd.month = 0;
			ymd.day = 0;
		}

		return ymd;
	}

	public static PascalTime decodeTime(double pascalDateTime) {
		PascalTimeStamp v = DateTimeToTimeStamp(pascalDateTime);
		return decodeTime(v);
	}

	public static PascalTime decodeTime(PascalTimeStamp v) {
		int MinCount = v.time / ENSecsPerMin;
		int MSecCount = v.time % ENSecsPerMin;

		PascalTime t = new PascalTime();
		t.hour = MinCount / MinsPerHour;
		t.minute = MinCount % MinsPerHour;
		t.second = MSecCount / MSecsPerSec;
		t.milliSecond = MSecCount % MSecsPerSec;
		return t;
	}

	public static boolean IsLeapYear(int year) {
		return year % 4 == 0 && (year % 100 != 0 || year % 400 == 0);
	}

	public static double encode(int year, int month, int day, int hour, int minute, int second, int millisecond) {
		int d = encodeDate(year, month, day);
		double result;
		// d is 0 both for invalid fields and for the day at DateDelta itself, and either way the
		// result is 0; negative days subtract the time, matching the sign rule in
		// TimeStampToDateTime.
		if (d != 0) {
			double t = encodeTime(hour, minute, second, millisecond);
			if (d > 0) {
				result = d + t;
			} else {
				result = d - t;
			}
		} else {
			result = 0;
		}
		return result;
	}

	public static double encode(int hour, int minute, int second, int millisecond) {
		return encodeTime(hour, minute, second, millisecond);
	}

	public static double encode(int year, int month, int day) {
		return encodeDate(year, month, day);
	}

	public static int encodeDate(int year, int month, int day) {
		int result;
		int[] DayTable;
		if (IsLeapYear(year)) {
			DayTable = MonthDaysTrue;
		} else {
			DayTable = MonthDaysFalse;
		}

		result = 0;
		if (year < 1 || year > 9999
				|| month < 1 || month > 12
				|| day < 1 || day > DayTable[month - 1]) {
			return result;
		}

		// Adds the lengths of earlier months to turn day-of-month into day-of-year.
		for (int i = 1; i < month; i++) {
			day += DayTable[i - 1];
		}

		int i = year - 1;
		// Days before the year under Gregorian leap rules plus day-of-year; for 31 December 1899
		// this is 692770 + 474 - 18 + 4 + 365 - 693594 = 1.
		result = i * D1 + i / 4 - i / 100 + i / 400 + day - DateDelta;
		return result;
	}

	public static double encodeTime(int hour, int minute, int second, int millisecond) {
		double result;
		// Only the upper bounds are checked; a field at or over its limit yields 0.
		if (hour >= HoursPerDay || minute >= MinsPerHour || second >= SecsPerMin || millisecond >= MSecsPerSec) {
			result = 0;
		} else {
				int v = ENMinsPerHour * hour + ENSecsPerMin * minute + second * MSecsPerSec + millisecond;
				// Using DateDelta as the date makes the day part zero, so only the fraction
				// remains; 12:00 gives 43200000 / 86400000 = 0.5.
				result = TimeStampToDateTime(new PascalTimeStamp(v, DateDelta));
		}
		return result;
	}

	/**
	 * Absolute difference in milliseconds, truncated toward zero into whole seconds; the other
	 * Between methods divide the same way.
	 */
	public static long SecondsBetween(double aNow, double aThen) {
		return Math.abs(DateTimeToMilliseconds(aNow) -
				DateTimeToMilliseconds(aThen)) / MSecsPerSec;
	}		

	public static long MilliSecondsBetween(double aNow, double aThen) {
		return Math.abs(DateTimeToMilliseconds(aNow) -
				DateTimeToMilliseconds(aThen));
	}	

	public static long MinutesBetween(double aNow, double aThen) {
		return Math.abs(DateTimeToMilliseconds(aNow) -
				DateTimeToMilliseconds(aThen)) / (MSecsPerSec * SecsPerMin);
	}	

	public static long HoursBetween(double aNow, double aThen) {
		return Math.abs(DateTimeToMilliseconds(aNow) -
				DateTimeToMilliseconds(aThen)) / (MSecsPerSec * SecsPerHour);
	}	

	public static long DaysBetween(double aNow, double aThen) {
		return Math.abs(DateTimeToMilliseconds(aNow) -
			DateTimeToMilliseconds(aThen)) / MSecsPerDay;
	}

	public static long DateTimeToMilliseconds(double time) {
		return DateTimeToTimeStamp(time).getMilliseconds();
	}

	public static double IncSecond(double time) {
		return IncSecond(time, 1);
	}
	
	public static double IncMinute(double time) {
		return IncMinute(time, 1);
	}

	public static double IncMilliSecond(double time) {
		return IncMilliSecond(time, 1);
	}

	public static double IncHour(double time) {
		return IncHour(time, 1);
	}

	public static double IncHour(double time, long numberOfHour) {
		return IncMinute(time, numberOfHour * MinsPerHour);
	}

	public static double IncMinute(double time, long numberOfMinutes) {
		return IncSecond(time, numberOfMinutes * SecsPerMin);
	}	

	public static double IncSecond(double time, long numberOfSeconds) {
		return IncMilliSecond(time, numberOfSeconds * MSecsPerSec);
	}
	
	public static double IncMilliSecond(double time, long numberOfMilliSeconds) {
		PascalTimeStamp v = PascalDateTime.DateTimeToTimeStamp(time);
		long tmp = TimeStampToMSecs(v);
		tmp = tmp + numberOfMilliSeconds;
		// MSecsToTimeStamp overwrites v in place; when the sum is not positive it leaves v
		// untouched and the original time is returned.
		boolean success = MSecsToTimeStamp(tmp, v);
		if (success)
			return PascalDateTime.TimeStampToDateTime(v);
		else
			return time;
	}

	public static long TimeStampToMSecs(PascalTimeStamp v) {
		long result;
		if ((v.time < 0) || (v.date <= 0) || (v.time >= MSecsPerDay)) {
			result = 0;
		} else {
			// Milliseconds counted from stamp day 0, so the DateDelta offset is included.
			result = (long)v.date * (long)CMillisPerDay + v.time;
		}
		return result;
	}

	public static boolean MSecsToTimeStamp(long msecs, PascalTimeStamp out) {
		boolean result;
		if ((msecs <= 0) || (out == null)) {
			result = false;
		} else {
			out.date = (int)(msecs / MSecsPerDay);
			out.time = (int)(msecs % MSecsPerDay);
			result = true;
		}
		return result;
	}
    
	/**
	 * Prints a fixed sample value, the current clock, and the sample decoded to Java milliseconds.
	 */
	public static void main(String[] args){
    	double v = 42272.88441;
    	long s = System.currentTimeMillis();
    	long ds = PascalDateTime.decode(v);
    	System.out.print(String.format("%.10f, %d, %d", v, s, ds));
    }
	
}
