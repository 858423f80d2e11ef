package phb.cet.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.ListView;

import com.NortaDor.CET.R;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nortador.frame.PtRemoteAddr;
import nortador.im.IM;
import nortador.im.PtChatData;
import nortador.im.ui_Chat;
import nortador.lbs.YxdLocation;
import phb.data.PtCommon;
import phb.data.PtInitIM;
import phb.data.PtUser;
import testsupport.AppHost;
import testsupport.SecondApp;

/**
 * The app's services and the receiver that restarts them, as the app and the system start them.
 * The message service takes the waiting message out of the inbox, so its test runs first.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ServicesTest {

	@Test
	public void a_messageServiceFetchesWaitingMessagesAndNotifies() throws Exception {
		AppHost host = new AppHost();
		host.loginAs("driver01", "123456"); // ui_Main starts and binds GetMsgService
		NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		for (int i = 0; i < 100 && shadowOf(nm).getAllNotifications().isEmpty(); i++)
			host.run(200, null);
		Notification n = shadowOf(nm).getAllNotifications().get(0);
		String text = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT));
		assertTrue(text, text.endsWith("张师傅，明天有一车郑州到北京的设备，9.6米平板，您有空吗？"));
	}

	@Test
	public void b_gpsServiceReportsTheFix() throws Exception {
		AppHost host = new AppHost();
		host.loginAs("driver01", "123456");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// the option screen's GPS switch starts the GPS service
		host.tap(R.id.lay_User, phb.cet.ui_SelfInfo.class);
		host.tap(R.id.btnSetting, phb.cet.ui_Option.class).findViewById(R.id.chkGPS).performClick();
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(34.7466);
		fix.setLongitude(113.6254);
		fix.setTime(System.currentTimeMillis());
		for (int i = 0; i < 100 && GpsSvr.lastGpsUploadTime == 0; i++) {
			shadowOf(lm).simulateLocation(fix);
			host.run(200, null);
		}
		// the report goes to the GPS server of the server configuration (the service's own UDP
		// socket takes the server's port number, so on one host it can't bind: see the README)
		assertTrue("the fix was reported", GpsSvr.lastGpsUploadTime > 0);
		assertEquals("127.0.0.1", GpsSvr.RemoteAddr);
	}

	@Test
	public void b_gpsServiceStartedAgainReportsTheNextFix() throws Exception {
		// the app of the test before is gone, with the location manager its GPS listens to
		YxdLocation.FinalizeLocation();
		AppHost host = new AppHost();
		host.loginAs("driver01", "123456");
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		// GPS on in the options, every 10 seconds
		host.tap(R.id.lay_User, phb.cet.ui_SelfInfo.class);
		Activity option = host.tap(R.id.btnSetting, phb.cet.ui_Option.class);
		CheckBox gps = (CheckBox) option.findViewById(R.id.chkGPS);
		if (!gps.isChecked())
			gps.performClick();
		option.findViewById(R.id.tvGpsInterval).performClick();
		host.pickItem(0);
		host.run(1000, null);
		// the system ends the service; the switch, turned off and on, starts it again
		host.stopService(GpsSvr.class);
		gps.performClick();
		gps.performClick();
		long before = GpsSvr.lastGpsUploadTime;
		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(34.7466);
		fix.setLongitude(113.6254);
		for (int i = 0; i < 150 && GpsSvr.lastGpsUploadTime == before; i++) {
			fix.setTime(System.currentTimeMillis());
			shadowOf(lm).simulateLocation(fix);
			host.run(200, null);
		}
		assertTrue("the next fix was reported", GpsSvr.lastGpsUploadTime > before);
	}

	@Test
	public void c_chatWaitingAtBootIsNotifiedAndShownInTheChat() throws Exception {
		AppHost host = new AppHost();
		host.loginAs("driver01", "123456"); // the account is saved
		host.closeAll();
		// the phone is off: the new process will have only the saved account, no service (the old
		// one sent no destroyed broadcast), user, session, chat store or IM module bound to a user
		PtCommon.isEntirelyOut = true;
		host.stopService(GetMsgService.class);
		PtCommon.isEntirelyOut = false;
		PtUser.User = null;
		PtRemoteAddr.SessionKey = "";
		PtChatData.chat = null;
		java.lang.reflect.Field im = PtInitIM.class.getDeclaredField("instance");
		im.setAccessible(true);
		im.set(null, null);
		IM.free();
		String text = "张师傅，开机了就回个话。";
		SecondApp shipper = new SecondApp("shipper01", "654321");
		try {
			assertEquals(Integer.valueOf(1), shipper.call("chat driver01 李明 " + text).getInteger("code"));
		} finally {
			shipper.close();
		}
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		Notification n = host.runUntilNotified("李明:" + text);
		assertNotNull("the waiting message is told of", n);
		n.contentIntent.send();
		ListView list = (ListView) host.run(2000, ui_Chat.class).findViewById(R.id.listview);
		host.run(1000, null);
		assertNotNull("the chat shows it", AppHost.row(list.getAdapter(), list, R.id.tv_chatcontent, text));
	}

	@Test
	public void d_messageServiceStartedAgainWithNoScreenGetsTheNextChat() throws Exception {
		AppHost host = new AppHost();
		host.loginAs("driver01", "123456");
		host.closeAll();
		// the system ends the service; its destroyed broadcast starts it again, with no screen bound
		host.stopService(GetMsgService.class);
		host.run(6000, null);
		SecondApp shipper = new SecondApp("shipper01", "654321");
		try {
			String text = "张师傅，再发一条试试。";
			shipper.call("chat driver01 李明 " + text);
			assertNotNull("the message arrives", host.runUntilNotified("李明:" + text));
		} finally {
			shipper.close();
		}
	}
}
