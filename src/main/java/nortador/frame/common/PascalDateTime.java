/*
 * Converts between Delphi-style date-time doubles, java millisecond times and Unix seconds. In a
 * double the whole part counts days and the fraction is the time of day, and 1899-12-30 00:00 is
 * 0, as the special case in encode shows. DateTimeToTimeStamp first splits a double into a
 * PascalTimeStamp (a day count plus milliseconds since midnight). decodeDate and decodeTime turn
 * that into fields, and encodeDate and encodeTime go the other way. Java conversions pass through
 * Calendar in the JVM's default time zone, so they carry local wall-clock time. The Inc* and
 * *Between helpers work on whole millisecond totals of a timestamp.
 */
package nortador.frame.common;

import java.util.Calendar;
import java.util.Date;

/**
 * Delphi 日期处理方法的 Java 实现.
 *
 */
public final class PascalDateTime {
    
    private static final long CMillisPerDay = 86400000; // 24*60*60 * 1000
    /**
     * FMSecsPerDay is a double so DateTimeToTimeStamp multiplies in floating point before
     * rounding; IMSecsPerDay is the int divisor that splits a millisecond total into day and time.
     */
    private static final double FMSecsPerDay = 8.64e7; //d 24*60*60 * 1000
    private static final int IMSecsPerDay = 86400000; // 24*60*60 * 1000
    /**
     * DTSecsPerMin and ENSecsPerMin both hold milliseconds per minute and ENMinsPerHour
     * milliseconds per hour; decodeTime divides by the first, encodeTime multiplies by the other
     * two.
     */
    private static final int DTSecsPerMin = 60000; // 1 * 60 * 1000
    private static final int ENSecsPerMin = 60000; // 1 * 60 * 1000
    private static final int ENMinsPerHour = 3600000; // 60 * 1 * 60 * 1000
    /**
     * Day number of 1899-12-30 in the count where day 1 is 0001-01-01; encodeDate subtracts it so
     * that date encodes to 0. Example: 1898*365 + 474 - 18 + 4 = 693230, plus 364 days into 1899,
     * gives 693594.
     */
    public static final int DateDelta = 693594;
    /**
     * Delphi value of 1970-01-01, the origin the Unix helpers count seconds from;
     * encodeDate(1970,1,1) gives 719163 - 693594 = 25569.
     */
    public static final int UnixDateDelta = 25569;
    /**
     * Days in blocks of 1, 4, 100 and 400 Gregorian years: 365, 1461, 36524 and 146097; a century
     * loses one leap day and a 400-year block regains it. decodeDate peels them off largest first.
     */
    private static final int D1 = 365;
    private static final int D4 = D1 * 4 + 1;
    private static final int D100 = D4 * 25 - 1;
    private static final int D400 = D100 * 4 + 1;
    /**
     * Month lengths for common and leap years, indexed by month minus 1; decodeDate and encodeDate
     * choose one with IsLeapYear.
     */
    private static final int[] MonthDaysFalse = { 31,28,31,30,31,30,31,31,30,31,30,31 };
    private static final int[] MonthDaysTrue = { 31,29,31,30,31,30,31,31,30,31,30,31 };
    public static final int HoursPerDay = 24;
    public static final int MinsPerDay = HoursPerDay * 60;
    public static final int SecsPerDay = MinsPerDay * 60;
    public static final int MSecsPerDay = SecsPerDay * 1000;
    public static final int MinsPerHour = 60;
    public static final int SecsPerHour = MinsPerHour * 60;
    public static final int SecsPerMin = 60;
    public static final int MSecsPerSec = 1000;
    
    
    /**
     * Date fields as decodeDate fills them: month is 0-based to match java.util.Calendar, day is
     * 1-based, dummy is 1 + day count mod 7. All stay 0 when the day count is not positive.
     */
    public static final class PascalDate {
        public int year;
        public int month;
        public int day;
        public int dummy; 
    }
    
    /**
     * Time-of-day fields split from milliseconds since midnight by decodeTime: hour 0-23, minute,
     * second and milliSecond.
     */
    public static final class PascalTime {
        public int hour;
        public int minute;
        public int second;
        public int milliSecond;
    }
    
    /**
     * A date-time split into a day count and the milliseconds within that day; the methods below
     * decode it into fields before rebuilding a double or java milliseconds.
     */
    public static final class PascalTimeStamp{ // 相当于 Pascal 的 TTimeStamp
        /**
         * Milliseconds since midnight, expected in 0..86399999; for negative doubles
         * DateTimeToTimeStamp stores the absolute remainder here.
         */
        int time;
        /**
         * Day count where 1 is 0001-01-01 and DateDelta is 1899-12-30; decodeDate treats 0 or less
         * as an empty date.
         */
        int date;

        public PascalTimeStamp(int time, int date) {
            this.time = time;
            this.date = date;
        }
        /**
         * Goes through year/month/day fields, so a day count outside years 1..9999 encodes as 0.
         */
        public double toPascalDateTime() {
            PascalDate d = decodeDate(this);
            PascalTime t = decodeTime(this);
            return encode(d, t);
        }
        /**
         * Fields are set in the default time zone, and PascalDate.month is already Calendar's
         * 0-based month. Milliseconds are cleared and added afterwards because set() leaves the
         * millisecond that getInstance took from the current time.
         */
        public long toJavaDateTime() {
            PascalDate d = decodeDate(this);
            PascalTime t = decodeTime(this);
            Calendar c = Calendar.getInstance();
            c.set(d.year, d.month, d.day, t.hour, t.minute, t.second);
            c.set(Calendar.MILLISECOND, 0);
            return c.getTimeInMillis() + t.milliSecond;
        }
        
       public  PascalDate getDate(){
    	   return decodeDate(this);
       }

       public PascalTime getTime(){
    	   return decodeTime(this);
       }
       
       /**
        * Casts to long before multiplying so large day counts do not overflow int; unlike
        * TimeStampToMSecs it applies no range check.
        */
       public long getMilliseconds(){
    	   return  (long)date * (long)86400000+ (long)time;
       }
    }
    
    /**
     * 转换为 Java 时间 (毫秒)
     * @param pascalDateTime
     * @return
     */
    public static long decode(double pascalDateTime) {
        // delphi to java
        PascalTimeStamp ts = DateTimeToTimeStamp(pascalDateTime);
        // Same steps as PascalTimeStamp.toJavaDateTime, so the result depends on the default time
        // zone. Example: 42272.88441 from main has fraction 0.88441*86400000 = 76413024 ms, i.e.
        // 21:13:33.024 local time on day 42272.
        PascalDate d = decodeDate(ts);
        PascalTime t = decodeTime(ts);
        Calendar c = Calendar.getInstance();
        c.set(d.year, d.month, d.day, t.hour, t.minute, t.second);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() + t.milliSecond;
    }
    
    /**
     * 转换为 Delphi 时间 (double)
     * @param javaDateTime
     * @return
     */
    public static double encode(long javaDateTime) {
        // java to delphi
        Calendar c = Calendar.getInstance();
        // Calendar's month is 0-based, so 1 is added because the seven-argument encode expects
        // months 1-12; DATE is the day of the month.
        c.setTimeInMillis(javaDateTime);
        return encode(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DATE), c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE), c.get(Calendar.SECOND), c.get(Calendar.MILLISECOND));
    }
    
    /**
     * A null Date maps to 0, the same value 1899-12-30 00:00 encodes to.
     */
    public static double encode(Date date) {
        return date == null ? 0 : encode(date.getTime());
    }
    
    /**
     * PascalDate.month is 0-based and is shifted to 1-12 here, undoing decodeDate's shift.
     */
    public static double encode(PascalDate d, PascalTime t) {
        return encode(d.year, d.month + 1, d.day, t.hour, t.minute, t.second, t.milliSecond);
    }
    
    
    /**
     * SecondsBetween returns an absolute difference truncated to whole seconds, so the sign is
     * restored by hand for times before 1970-01-01. Example: local 1969-12-31 00:00 encodes to
     * 25568.0, 86400 seconds away, and comes back as -86400.
     */
    public static final long encodeToUnix(long date){
    	// 相对 1970-01-01 的秒数
    	double t = encode(date);
    	long v = SecondsBetween((double)UnixDateDelta, t);
    	 if(t < UnixDateDelta){
    		 v = -v;
    	 }
    	return v;
    }
    
    /**
     * Adds through IncSecond, which returns UnixDateDelta unchanged when the resulting millisecond
     * total is 0 or less.
     */
    public static double encodeFromUnix(long date){
    	// 1970-01-01 加上 date 秒
    	return IncSecond(UnixDateDelta, date);
    }
    /**
     * The intermediate double is read by decode in the JVM's default time zone.
     */
    public static long decodeFromUnix(long date){
    	return decode(encodeFromUnix(date));
    }
    
    /**
     * Rounds to whole milliseconds and then splits them: time is the absolute remainder within a
     * day, and date is DateDelta plus the day quotient truncated toward zero. Example: 1.5 gives a
     * = 129600000, time 43200000 and date DateDelta + 1. Example: -1.25 gives a = -108000000, time
     * 21600000 and date DateDelta - 1.
     */
    public static PascalTimeStamp DateTimeToTimeStamp(double v)
    {
        PascalTimeStamp rtn = null;
        long a = Math.round(FMSecsPerDay * v); // 双精度浮点数和普通浮点数 (Single | Float) 位数不一样, 有影响, 故统一使用双精度浮点数作为时间相关的类型
        rtn = new PascalTimeStamp((int)(Math.abs(a) % IMSecsPerDay), (int)(DateDelta + a / IMSecsPerDay));
        return rtn;
    }
    
    /**
     * Inverse of DateTimeToTimeStamp: before DateDelta the time is subtracted, so the fraction
     * keeps its magnitude. Example: date DateDelta - 1 with time 21600000 gives (-86400000 -
     * 21600000) / 8.64e7 = -1.25. A time outside 0..86399999 or a date of 0 or less yields 0.
     */
    public static double TimeStampToDateTime(PascalTimeStamp v)
    {
        double rtn;
        if(v.time >= 0 && v.date > 0 && v.time < IMSecsPerDay)
        {
            long d1 = (v.date - DateDelta) * (long)IMSecsPerDay;
            // A date equal to DateDelta gives d1 = 0 and takes the adding branch, so times on
            // 1899-12-30 come out positive.
            if(d1 >= 0)
            {
                d1 += v.time;
            }
            else
            {
                d1 -= v.time;
            }
            rtn = d1 / FMSecsPerDay;
        }
        else
        {
            rtn = 0;
        }
        
        return rtn;
    }
    
    /// <summary>
    /// 解释年月日. 例如:"2015-01-01 00:00:00" 转换为表示  year=2015 month=0 day=1 的
    /// </summary>
    /// <param name="pascalDateTime"></param>
    /// <returns></returns>
    public static PascalDate decodeDate(double pascalDateTime)
    {
        PascalTimeStamp v = DateTimeToTimeStamp(pascalDateTime);
        return decodeDate(v);
    }
    
    /**
     * Walks the day count down through 400-, 100-, 4- and 1-year blocks to find the year, then
     * subtracts month lengths to find the month. At each stage t is the 0-based day within the
     * current block.
     */
    public static PascalDate decodeDate(PascalTimeStamp v)
    {
        int y = 0, m = 0, d = 0, t = 0, i = 0;
        PascalDate rtn = new PascalDate();
        t = v.date;
        // Any day count of 0 or less, which a double before year 1 produces, gives an all-zero
        // PascalDate.
        if(t <= 0)
        {
            rtn.year = y;
            rtn.month = m;
            rtn.day = d;
        }
        else
        {
            // Taken from the 1-based count before the decrement, so it lies in 1..7.
            rtn.dummy = 1 + (t % 7);
            // Day 1 is 0001-01-01, so after the decrement t is the number of days elapsed since
            // then; day 1 itself decodes to year 1, month 0, day 1.
            t--;
            y = 1;
            while(t >= D400)
            {
                t -= D400;
                y += 400;
            }
            i = t / D100;
            t = t % D100;
            // A quotient of 4 occurs only on the last day of a 400-year block (t = 146096), which
            // is 31 December of its leap final year. Stepping back to century 3 and restoring D100
            // keeps that day in its own year instead of starting a fifth century.
            if(i == 4)
            {
                i--;
                t += D100;
            }
            y += (i * 100);
            i = t / D4;
            t = t % D4;
            y = y + (i * 4);
            i = t / D1;
            t = t % D1;
            // The same correction one level down: the last day of a 4-year block (t = 1460) would
            // give 4. It is the leap year's 366th day, so it becomes year offset 3 with t = 365.
            if(i == 4)
            {
                i--;
                t += D1;
            }
            y += i;
            /// y,t 计算完毕
            
            int[] DayTable;
            if(IsLeapYear(y))
            {
                DayTable = MonthDaysTrue;
            }
            else
            {
                DayTable = MonthDaysFalse;
            }
            
            // t is now the 0-based day of the year, and month lengths are subtracted until the
            // remainder is shorter than the month. Example: t = 59 in a common year leaves 28
            // after January and 0 after February, giving March 1.
            m = 1;
            while(true)
            {
                i = DayTable[m - 1];
                if(t < i)break;
                t -= i;
                m++;
            }
            d = t + 1;
            
            rtn.year = y;
            // Stored 0-based to suit java.util.Calendar; encode(PascalDate, PascalTime) adds the 1
            // back.
            rtn.month = m - 1;
            rtn.day = d;
        }
        return rtn;
    }
    
    /// <summary>
    /// 解释时分秒毫秒. 例如:"2015-01-01 23:59:59.9999" 转换为表示  hour=23, min=59  ... 的 
    /// </summary>
    /// <param name="pascalDateTime"></param>
    /// <returns></returns>
    public static PascalTime decodeTime(double pascalDateTime)
    {
        PascalTimeStamp v = DateTimeToTimeStamp(pascalDateTime);
        return decodeTime(v);
    }
    
    /**
     * Splits milliseconds since midnight into whole minutes and a millisecond remainder, then
     * splits each into two fields. Example: 45296789 gives 754 minutes and 56789 ms, i.e.
     * 12:34:56.789.
     */
    public static PascalTime decodeTime(PascalTimeStamp v)
    {
        int MinCount = v.time / DTSecsPerMin;
        int MSecCount = v.time % DTSecsPerMin;
        
        PascalTime t = new PascalTime();
        
        t.hour = MinCount / MinsPerHour;
        t.minute = MinCount % MinsPerHour;
        t.second = MSecCount / MSecsPerSec;
        t.milliSecond = MSecCount % MSecsPerSec;
        
        return t;
    }
    
    /// <summary>
    /// 是否闰年
    /// </summary>
    /// <param name="year"></param>
    /// <returns></returns>
    public static boolean IsLeapYear(int year)
    {
        // Gregorian rule: divisible by 4, except centuries not divisible by 400; 1900 is common
        // and 2000 is leap.
        return (year %  4 == 0) && ((year % 100 != 0) || (year % 400 == 0));
    }
    
    /// <summary>
    /// 生成 Pascal 时间. year month day 必须正确
    /// </summary>
    /// <param name="year">年</param>
    /// <param name="month">月 1-12</param>
    /// <param name="day">日. 根据每个月的不同, 可选 1-28 1-29 1-30 1-31, 例如1月31日正确, 2月31日就不对</param>
    /// <param name="hours">时 0-23</param>
    /// <param name="minutes">分 0-59</param>
    /// <param name="seconds">秒 0-59</param>
    /// <param name="milliseconds">毫秒 0-999</param>
    /// <returns></returns>
    public static double encode(
        int year, 
        int month, 
        int day, 
        int hour, 
        int minute, 
        int second, 
        int millisecond)
    {
        double rtn = 0;
        int d = encodeDate(year, month, day);
        // encodeDate returns 0 both for invalid input and for 1899-12-30, so that date is let
        // through explicitly. Any other 0 leaves the result at 0 and the time is never encoded.
        if(d != 0 || (year == 1899 && month == 12 && day == 30))
        {
            double t = encodeTime(hour, minute, second, millisecond);
            // Before 1899-12-30 the time is subtracted, matching DateTimeToTimeStamp's rule that
            // the fraction's magnitude is the time of day. Example: 1899-12-29 12:00 gives -1 -
            // 0.5 = -1.5.
            if(d >= 0)
            {
                rtn = d + t;
            }
            else
            {
                rtn = d - t;
            }
        }
        return rtn;
    }
    
    public static double encode(int hour, int minute, int second, int millisecond)
    {
        return encodeTime(hour, minute, second, millisecond);
    }
    
    public static double encode(int year, int month, int day)
    {
        return encodeDate(year, month, day);
    }
    
    /**
     * Checks year 1..9999, month 1..12 and day against that year's month length, and returns 0 on
     * any failure; February 29 passes only in leap years.
     */
    public static int encodeDate(int year, int month, int day)
    {
        int rtn = 0;
        int i = 0;
        int[] DayTable;
        
        if(IsLeapYear(year))
        {
            DayTable = MonthDaysTrue;
        }
        else
        {
            DayTable = MonthDaysFalse;
        }
        
        if((year >= 1) && (year <= 9999)
            && (month >= 1) && (month <= 12)
            && (day >= 1) && (day <= DayTable[month - 1]))
        {
            // Turns the day of the month into the day of the year by adding the lengths of the
            // earlier months, reusing the day parameter.
            i = 1;
            while(i < month)
            {
                day += DayTable[i - 1];
                i++;
            }
            i = year - 1;
            // Counts the days in the i full years before this one with the leap-year formula, so
            // 0001-01-01 is day 1. Example: 1970-01-01 gives 1969*365 + 492 - 19 + 4 + 1 = 719163,
            // minus DateDelta = 25569.
            rtn = i * 365 + i / 4 - i / 100 + i / 400 + day - DateDelta;
        }
        
        return rtn;
    }
    
    /// <summary>
    /// 数值形式时间转换为 Pascal 时间
    /// </summary>
    /// <param name="hour">时 0-23</param>
    /// <param name="minute">分 0-59</param>
    /// <param name="second">秒 0-59</param>
    /// <param name="millisecond">毫秒 0-999</param>
    /// <returns></returns>
    public static double encodeTime(int hour, int minute, int second, int millisecond)
    {
        double rtn = 0;
        int v;
        // Only upper bounds are checked. The millisecond total goes to TimeStampToDateTime with
        // date DateDelta, which divides it by 8.64e7; a negative total fails its range check and
        // yields 0. Example: 18:00:00.000 gives 64800000 ms, i.e. 0.75.
        if(hour < HoursPerDay && 
            minute < MinsPerHour &&
            second < SecsPerMin &&
            millisecond < MSecsPerSec)
        {
            v = hour * ENMinsPerHour +
                minute * ENSecsPerMin +
                second * MSecsPerSec + 
                millisecond;
            rtn = TimeStampToDateTime(new PascalTimeStamp(v, DateDelta));
        }
        return rtn;
    }
    
    /// <summary>
    /// 计算两个时间间隔多少秒
    /// </summary>
    /// <param name="aNow">时间1</param>
    /// <param name="aThen">时间2</param>
    /// <returns>差异, 秒</returns>
    public static long SecondsBetween(double aNow, double aThen)
    {
        // Both values become absolute millisecond totals through their timestamps, and the
        // positive difference is truncated by integer division, so 1999 ms apart counts as 1
        // second. The minute, hour and day variants below differ only in the divisor.
        long a = DateTimeToMilliseconds(aNow);
        long b = DateTimeToMilliseconds(aThen);
        return Math.abs(a - b) / 1000;
    }
    
    /// <summary>
    /// 计算两个时间间隔多少毫秒
    /// </summary>
    /// <param name="aNow">时间1</param>
    /// <param name="aThen">时间2</param>
    /// <returns>差异, 毫秒</returns>
    public static long MilliSecondsBetween(double aNow, double aThen)
    {
        long a = DateTimeToMilliseconds(aNow);
        long b = DateTimeToMilliseconds(aThen);
        return Math.abs(a - b);
    }
    
    /// <summary>
    /// 计算两个时间间隔多少分钟
    /// </summary>
    /// <param name="aNow">时间1</param>
    /// <param name="aThen">时间2</param>
    /// <returns>差异, 分钟</returns>
    public static long MinutesBetween(double aNow, double aThen)
    {
        long a = DateTimeToMilliseconds(aNow);
        long b = DateTimeToMilliseconds(aThen);
        return Math.abs(a - b) / 60000;
    }
    
    /// <summary>
    /// 计算两个时间间隔多少小时
    /// </summary>
    /// <param name="aNow">时间1</param>
    /// <param name="aThen">时间2</param>
    /// <returns>差异, 小时</returns>
    public static long HoursBetween(double aNow, double aThen)
    {
        long a = DateTimeToMilliseconds(aNow);
        long b = DateTimeToMilliseconds(aThen);
        return Math.abs(a - b) / 3600000;
    }
    
    /// <summary>
    /// 计算两个时间间隔多少天
    /// </summary>
    /// <param name="aNow">时间1</param>
    /// <param name="aThen">时间2</param>
    /// <returns>差异, 天</returns>
    public static long DaysBetween(double aNow, double aThen)
    {
        long a = DateTimeToMilliseconds(aNow);
        long b = DateTimeToMilliseconds(aThen);
        // 86400000 ms per day; values 1.9 days apart return 1.
        return Math.abs(a - b) / 86400000;
    }
    
    /**
     * Uses getMilliseconds, which applies no range check, so every double yields a count.
     */
    public static long DateTimeToMilliseconds(double time)
    {
    	PascalTimeStamp v = DateTimeToTimeStamp(time);
        return v.getMilliseconds();
    }
    
    public static double IncSecond(double time){
    	return IncSecond(time, 1);
    }
    
    public static double IncMinute(double time){
    	return IncMinute(time, 1);
    }
    
    public static double IncMilliSecond(double time){
    	return IncMilliSecond(time, 1);
    }
    
    public static double IncHour(double time){
    	return IncHour(time, 1);
    }
    
    /**
     * Hours become minutes, then seconds, then milliseconds, each step multiplying the count; all
     * the work ends in IncMilliSecond, and negative counts move backwards.
     */
    public static double IncHour(double time, long numberOfHour){
    	return IncMinute(time, numberOfHour*60);
    }
    
    public static double IncMinute(double time, long numberOfMinutes){
    	return IncSecond(time, numberOfMinutes*60);
    }
    
    public static double IncSecond(double time, long numberOfSeconds){
    	return IncMilliSecond(time, numberOfSeconds*1000);
    }
    
    /**
     * Adds to the absolute millisecond total and splits it again, so overflowing time rolls into
     * the next day. Example: 25569.0 is date 719163, time 0; plus 1000 ms it becomes time 1000,
     * i.e. 25569 + 1000/8.64e7.
     */
    public static double IncMilliSecond(double time, long numberOfMilliSeconds){
    	PascalTimeStamp v = DateTimeToTimeStamp(time);
    	long tmp = TimeStampToMSecs(v) + numberOfMilliSeconds;
    	// MSecsToTimeStamp writes into v itself; when the new total is 0 or less it reports false
    	// and the input double is returned unchanged.
    	if(MSecsToTimeStamp(tmp, v)){
    		return TimeStampToDateTime(v);
    	}
    	return time;
    }
    
    /**
     * Range-checked form of getMilliseconds: time must be 0..86399999 and date positive, otherwise
     * 0.
     */
    public static long TimeStampToMSecs(PascalTimeStamp v){
    	long result = 0L;
    	if (v.time < 0 || v.date <= 0 || v.time >= 86400000){
    		result = 0L;
    	} else {
    		result = ((long)v.date) * ((long)86400000) + ((long)v.time);
    	}
    	return result;
    }

    /**
     * Fills the caller's timestamp in place; for a non-positive total or a null target it returns
     * false and leaves it untouched.
     */
    public static boolean MSecsToTimeStamp(long msecs, PascalTimeStamp out){
    	boolean result = false;
    	if(msecs > 0 && out != null){
    		out.date = (int)(msecs / 86400000);
    		out.time = (int)(msecs % 86400000);
    		result = true;
    	} else {
    		result = false;
    	}
    	return result;
    }
    
    public static void main(String[] args) {
    	// Sample value whose fraction is 21:13:33.024, printed next to the current clock and its
    	// decoded java milliseconds for comparison.
    	double v = 42272.88441;
    	long s = System.currentTimeMillis();
    	
    	long ds = decode(v);
    	
		System.out.print(String.format("%.10f, %d, %d", v, s, ds));
		
	}
}
