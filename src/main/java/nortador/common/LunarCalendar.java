package nortador.common;

import java.util.Calendar;

/**
 * Today's date in the Chinese lunar calendar (农历), from a table of the lunar years 1900 to
 * 2100 (Beijing time). Outside that range the month and day are 0.
 */
public class LunarCalendar {
	/**
	 * One entry per lunar year from 1900. Bits 15 to 4: months 1 to 12, set for a month of 30
	 * days, else 29. Bits 3 to 0: the month a leap month follows (0: none). Bit 16: set for a leap
	 * month of 30 days.
	 */
	private static final int[] LUNAR_INFO = {
		0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
		0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x18da3, 0x095b0, 0x14977,
		0x04970, 0x0a4b0, 0x1b0b6, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
		0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
		0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
		0x06ca0, 0x0b550, 0x15355, 0x04db0, 0x025b0, 0x18573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
		0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
		0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
		0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x1ad47, 0x0ab60, 0x09570,
		0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096e5, 0x092e0,
		0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
		0x0a950, 0x0b4a0, 0x0bca4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x05270, 0x0a930,
		0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4f0, 0x05260, 0x0ea65, 0x0d520,
		0x0daa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
		0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0,
		0x14b63, 0x09370, 0x049f8, 0x04970, 0x064b0, 0x168a6, 0x0ea50, 0x06b20, 0x1a6c4, 0x0aae0,
		0x092e0, 0x0d2e3, 0x0c960, 0x0d557, 0x0d4a0, 0x0da50, 0x05d55, 0x056a0, 0x0a6d0, 0x055d4,
		0x092d0, 0x0a9b8, 0x0a950, 0x0b4a0, 0x0b6a6, 0x0ad50, 0x055a0, 0x0aba4, 0x0a5b0, 0x052b0,
		0x0b273, 0x06930, 0x07337, 0x06aa0, 0x0ad50, 0x14b55, 0x04b60, 0x0a570, 0x054e4, 0x0d160,
		0x0e968, 0x0d520, 0x0daa0, 0x16aa6, 0x056d0, 0x04ae0, 0x0a9d4, 0x0a2d0, 0x0d150, 0x0f252,
		0x0d520
	};

	private int month;
	private int day;

	public LunarCalendar() {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(System.currentTimeMillis());
		convert(c.get(Calendar.YEAR), c.get(Calendar.MONTH) + 1, c.get(Calendar.DAY_OF_MONTH));
	}

	// Lunar month, 1 to 12 (a leap month has the number of the month it follows).
	public int getMonth() {
		return month;
	}

	// Day of the lunar month, 1 to 30.
	public int getDay() {
		return day;
	}

	private static int leapMonth(int info) {
		return info & 0xf;
	}

	private static int leapDays(int info) {
		if (leapMonth(info) == 0)
			return 0;
		return (info & 0x10000) != 0 ? 30 : 29;
	}

	private static int monthDays(int info, int m) {
		return (info & (0x10000 >> m)) != 0 ? 30 : 29;
	}

	private static int yearDays(int info) {
		int sum = 0;
		for (int m = 1; m <= 12; m++)
			sum += monthDays(info, m);
		return sum + leapDays(info);
	}

	// Days from 1970-01-01 to the given Gregorian date.
	private static long epochDay(int y, int m, int d) {
		long yy = y - (m <= 2 ? 1 : 0);
		long era = (yy >= 0 ? yy : yy - 399) / 400;
		long yoe = yy - era * 400;
		long doy = (153 * (m + (m > 2 ? -3 : 9)) + 2) / 5 + d - 1;
		long doe = yoe * 365 + yoe / 4 - yoe / 100 + doy;
		return era * 146097 + doe - 719468;
	}

	// Gregorian y-m-d to the lunar date; lunar 1900-01-01 is 1900-01-31.
	private void convert(int y, int m, int d) {
		long offset = epochDay(y, m, d) - epochDay(1900, 1, 31);
		month = day = 0;
		if (offset < 0)
			return;
		int i = 0;
		while (i < LUNAR_INFO.length && offset >= yearDays(LUNAR_INFO[i])) {
			offset -= yearDays(LUNAR_INFO[i]);
			i++;
		}
		if (i >= LUNAR_INFO.length)
			return;
		int info = LUNAR_INFO[i];
		int lm = leapMonth(info);
		for (int mm = 1; mm <= 12; mm++) {
			int days = monthDays(info, mm);
			if (offset < days) {
				month = mm;
				break;
			}
			offset -= days;
			if (mm == lm) {
				days = leapDays(info);
				if (offset < days) {
					month = mm;
					break;
				}
				offset -= days;
			}
		}
		day = (int) offset + 1;
	}
}
