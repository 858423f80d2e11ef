package phb.cet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.widget.EditText;

import com.NortaDor.CET.R;

import java.util.Calendar;

import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import nortador.frame.base.INotifyEvent;
import nortador.ui.YxdProgressDialog;
import phb.data.PtUser;
import phb.data.PtUserManage;
import testsupport.AppHost;
import testsupport.StandInServer;

/**
 * The start and the login, from the launcher, against the stand-in server's seed accounts. The
 * app keeps its settings in statics, so the tests run in order and log in successfully last.
 */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ui_LoginTest {
	private AppHost host;
	private Activity login;

	@Before
	public void startFromTheLauncher() throws Exception {
		StandInServer.ensure();
		host = new AppHost();
		assertTrue(host.launch() instanceof ui_Logon);
		login = host.run(30000, ui_Login.class);
	}

	private void submit(String user, String pwd) throws Exception {
		((EditText) login.findViewById(R.id.edtUser)).setText(user);
		((EditText) login.findViewById(R.id.edtPwd)).setText(pwd);
		login.findViewById(R.id.btnLogin).performClick();
	}

	@Test
	public void a_freshInstallReachesTheLoginScreen() {
		assertTrue(login instanceof ui_Login);
	}

	@Test
	public void a_updateCheckWithoutANetworkEndsItsWait() throws Exception {
		// A null active network stands for no connection; the update check must still close the
		// progress dialog it opened.
		shadowOf(login.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
		login.findViewById(R.id.tvCheckUpdate).performClick();
		host.run(1000, null);
		assertTrue(ShadowDialog.getLatestDialog() instanceof YxdProgressDialog);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void b_emptyUserNameIsRefused() throws Exception {
		submit("", "123456");
		host.run(1000, null);
		assertEquals("请输入正确的用户名", ShadowToast.getTextOfLatestToast());
		assertFalse(login.isFinishing());
	}

	@Test
	public void c_wrongPasswordShowsTheServersErrorAndStays() throws Exception {
		submit("driver01", "wrong-pw");
		// The host waits for ui_Main, which should never appear; the wait gives the server time to
		// send its error.
		host.run(8000, ui_Main.class);
		assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().startsWith("密码错误"));
		assertTrue(host.top() instanceof ui_Login);
	}

	@Test
	public void d_seededAccountReachesTheMainScreen() throws Exception {
		submit("driver01", "123456");
		assertTrue(host.run(30000, ui_Main.class) instanceof ui_Main);
		assertTrue(login.isFinishing());
		// the login's reply carries the account's add time, 2023-03-15 09:30:00 in the seed
		final PtUserManage.PtExecLogin[] again = { null };
		PtUser.User.Login("driver01", "123456", new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				again[0] = (PtUserManage.PtExecLogin) sender;
			}
		});
		// Polls up to 100 times at 100 ms each, about ten seconds, until the callback has run.
		for (int i = 0; i < 100 && again[0] == null; i++)
			host.run(100, null);
		Calendar added = Calendar.getInstance();
		// clear() drops the current time's fields, milliseconds included, so the built Date
		// matches a time stored to the second.
		added.clear();
		added.set(2023, Calendar.MARCH, 15, 9, 30, 0);
		assertEquals(added.getTime(), again[0].AddTime);
	}
}
