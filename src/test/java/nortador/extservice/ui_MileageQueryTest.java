/*
 * Checks how the route list formats distances and durations, switching units at fixed limits.
 */
package nortador.extservice;

import static org.junit.Assert.assertEquals;

import java.util.Locale;

import org.junit.Test;

/** The route list's distance and duration texts. */
public class ui_MileageQueryTest {

	@Test
	public void distanceInMetresThenKilometres() {
		// The default locale is fixed because the one-decimal texts depend on the locale's decimal
		// mark.
		Locale.setDefault(Locale.CHINA);
		assertEquals("999 米", ui_MileageQuery.ListItem.getDistanceStr(999).toString());
		// From 1000 m on, the text is in kilometres with one decimal, so 811123 m becomes 811.1
		// 公里.
		assertEquals("1.0 公里", ui_MileageQuery.ListItem.getDistanceStr(1000).toString());
		assertEquals("811.1 公里", ui_MileageQuery.ListItem.getDistanceStr(811123).toString());
	}

	@Test
	public void durationInSecondsMinutesThenHours() {
		Locale.setDefault(Locale.CHINA);
		assertEquals("59 秒", ui_MileageQuery.ListItem.getDurationStr(59).toString());
		// 3599 s is 59.98 minutes, yet the text is "59 分钟", so the minutes are cut off rather than
		// rounded. 5400 s shows as 1.5 hours.
		assertEquals("59 分钟", ui_MileageQuery.ListItem.getDurationStr(3599).toString());
		assertEquals("1.5 小时", ui_MileageQuery.ListItem.getDurationStr(5400).toString());
	}
}
