package nortador.im;

import static testsupport.AppHost.row;
import static testsupport.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.NortaDor.CET.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppHost;

/**
 * Each screen of nortador.im opens as the app opens it, and shows what its onCreate fills in.
 * The app keeps driver01's conversations in statics from test to test, while each test has
 * storage of its own: the tests that change users come after those that read driver01's waiting
 * message in JUnit's default order (fixed by the names).
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	private AppHost host;

	@Before
	public void logIn() throws Exception {
		host = new AppHost();
		host.loginAs("driver01", "123456");
	}

	/** Runs the app until the message waiting for driver01 (from shipper01) has come in. */
	private void waitForMessage() throws Exception {
		for (int i = 0; i < 60; i++) {
			PtChatData.UserMsgRec rec = PtChatData.chat.getValue("shipper01", PtChatData.IMUserType.ut_User);
			if (rec != null && rec.count() > 0)
				return;
			host.run(500, null);
		}
		throw new AssertionError("the waiting message did not come in");
	}

	@Test
	public void msgViewListsTheConversations() throws Exception {
		waitForMessage();
		Activity a = host.start(ui_MsgView.class, new Intent());
		host.run(500, null);
		ListView list = (ListView) a.findViewById(R.id.listview);
		assertEquals("消息", text(a, R.id.tvName));
		assertNotNull(row(list.getAdapter(), list, R.id.title, "系统信息"));
		View row = row(list.getAdapter(), list, R.id.title, "李明");
		assertNotNull("a row for shipper01", row);
		// the newest message of the conversation
		PtChatData.UserMsgRec rec = PtChatData.chat.getValue("shipper01", PtChatData.IMUserType.ut_User);
		assertEquals(rec.list.get(0).msg, text(row, R.id.value));
	}

	/** Taps the conversation titled title in ui_MsgView, as the user opens a chat. */
	private Activity openFromMsgView(String title, Class<?> screen) throws Exception {
		Activity msgs = host.start(ui_MsgView.class, new Intent());
		host.run(500, null);
		ListView lv = (ListView) msgs.findViewById(R.id.listview);
		int pos = 0;
		while (!title.equals(text(lv.getAdapter().getView(pos, null, lv), R.id.title)))
			pos++;
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
		return host.run(2000, screen);
	}

	/** Runs the app until the chat shows a message reading text; that row, or null. */
	private View waitForRow(ui_Chat chat, String text) throws Exception {
		ListView list = (ListView) chat.findViewById(R.id.listview);
		View row = null;
		for (int i = 0; i < 20 && row == null; i++) {
			host.run(250, null);
			row = row(chat.adapter, list, R.id.tv_chatcontent, text);
		}
		return row;
	}

	@Test
	public void chatTextSentByOneUserReachesTheOtherWithItsNotification() throws Exception {
		final String text = "张师傅，货已备好，明早八点装车。";
		host.loginAs("shipper01", "654321");
		// as ui_ChatUserInfo's 发消息 opens the chat with a user found
		Intent intent = new Intent().putExtra("username", "driver01").putExtra("realname", "张建国")
				.putExtra("usertype", 2).putExtra("msg_usertype", PtChatData.IMUserType.ut_User.ordinal());
		ui_Chat chat = (ui_Chat) host.start(ui_Chat.class, intent);
		((EditText) chat.findViewById(R.id.chat_editmessage)).setText(text);
		assertTrue(chat.findViewById(R.id.chat_send).performClick());
		View sent = waitForRow(chat, text);
		assertNotNull("the sent message is shown", sent);
		// the server took it: the message is not marked as failed
		assertEquals(View.GONE, sent.findViewById(R.id.iv_failed).getVisibility());
		assertEquals("", ((EditText) chat.findViewById(R.id.chat_editmessage)).getText().toString());

		// the receiver's message service fetches it and tells of it in the status bar
		host.loginAs("driver01", "123456");
		Notification n = host.runUntilNotified("李明:" + text);
		assertNotNull("the notification tells of the message", n);
		String title = String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE));
		assertTrue(title, title.matches("driver01 \\(\\d条新消息\\)"));
		n.contentIntent.send();
		chat = (ui_Chat) host.run(2000, ui_Chat.class);
		assertEquals("李明", text(chat, R.id.tvName));
		assertNotNull("the received message is shown", waitForRow(chat, text));
	}

	@Test
	public void chatOffersToAddTheUserWhoIsNoFriend() throws Exception {
		waitForMessage();
		Activity chat = openFromMsgView("李明", ui_Chat.class);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.rl_top).getVisibility());
		assertEquals("加为好友", text(chat, R.id.button_addtofirend));
		assertTrue(chat.findViewById(R.id.button_addtofirend).performClick());
		assertEquals(View.GONE, chat.findViewById(R.id.rl_top).getVisibility());
		assertTrue(PtFirendList.LinkMan.existFriend("shipper01"));
	}

	/** Runs until a system message has come in, then opens them from the message list. */
	private ui_Chat_SysMsg openSysMsgs() throws Exception {
		for (int i = 0; i < 60; i++) {
			PtChatData.UserMsgRec rec = PtChatData.chat.getValue(PtChatData.SYSSVRMSG, PtChatData.IMUserType.ut_System);
			if (rec != null && rec.count() > 0)
				break;
			host.run(500, null);
		}
		ui_Chat_SysMsg a = (ui_Chat_SysMsg) openFromMsgView("系统信息", ui_Chat_SysMsg.class);
		host.run(500, null);
		return a;
	}

	@Test
	public void chatSysMsgListsTheInvitationAndItsAnswer() throws Exception {
		// shipper02, without a fleet yet, finds driver01 and invites him to his fleet
		host.loginAs("shipper02", "246810");
		Activity card = openCard("driver01");
		assertEquals("张建国", text(card, R.id.tvUserNick));
		invite(card);

		// driver01 finds it among his system messages and accepts
		host.loginAs("driver01", "123456");
		ui_Chat_SysMsg sys = openSysMsgs();
		ListView list = (ListView) sys.findViewById(R.id.listview);
		View invitation = row(sys.adapter, list, R.id.tv_chatcontent, "shipper02邀请您加入车队 (提示：点击信息选择是否接受。)");
		assertNotNull(invitation);
		invitation.findViewById(R.id.tv_chatcontent).performClick();
		host.pickItem(0);    // 接受
		for (int i = 0; i < 20 && row(sys.adapter, list, R.id.tv_chatcontent, "shipper02邀请您加入车队\n(提示: 已经接受邀请。)") == null; i++)
			host.run(250, null);
		assertNotNull(row(sys.adapter, list, R.id.tv_chatcontent, "shipper02邀请您加入车队\n(提示: 已经接受邀请。)"));

		// the answer comes back to shipper02 as a system message
		host.loginAs("shipper02", "246810");
		sys = openSysMsgs();
		list = (ListView) sys.findViewById(R.id.listview);
		assertNotNull(row(sys.adapter, list, R.id.tv_chatcontent, "[系统信息]\n张建国接受了您的车队邀请。"));
	}

	@Test
	public void addFriendFindsTheScannedCarOwner() throws Exception {
		// as ui_MyCars opens it for a scanned user id
		Intent intent = new Intent().putExtra("usertype", 2).putExtra("title", "查找车主").putExtra("user", "wangzq");
		Activity a = host.start(ui_AddFriend.class, intent);
		ListView list = (ListView) a.findViewById(R.id.listview);
		for (int i = 0; i < 20 && list.getAdapter().getCount() == 0; i++)
			host.run(250, null);
		assertEquals("查找车主", text(a, R.id.tvName));
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("王志强", text(row, R.id.title));
		assertEquals("wangzq", text(row, R.id.value));
		assertEquals("车主", text(row, R.id.time).substring(0, 2));
	}

	@Test
	public void addFriendFindsAUserByPhone() throws Exception {
		host.start(ui_MsgView.class, new Intent());
		Activity a = host.tap(R.id.btnSearsh, ui_AddFriend.class);
		((EditText) a.findViewById(R.id.edtText)).setText("13000000044");
		a.findViewById(R.id.btnFind).performClick();
		ListView list = (ListView) a.findViewById(R.id.listview);
		for (int i = 0; i < 20 && list.getAdapter().getCount() == 0; i++)
			host.run(250, null);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("赵丽", text(row, R.id.title));
		assertEquals("zhaoli", text(row, R.id.value));
		assertEquals("货主", text(row, R.id.time).substring(0, 2));
	}

	/** Finds the user as ui_AddFriend does and taps him: his card. */
	private Activity openCard(String user) throws Exception {
		Activity find = host.start(ui_AddFriend.class, new Intent().putExtra("user", user));
		ListView list = (ListView) find.findViewById(R.id.listview);
		for (int i = 0; i < 20 && list.getAdapter().getCount() == 0; i++)
			host.run(250, null);
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
		Activity a = host.run(2000, ui_ChatUserInfo.class);
		assertTrue(a instanceof ui_ChatUserInfo);
		return a;
	}

	@Test
	public void chatUserInfoShowsAFoundUserAndInvitesHim() throws Exception {
		Activity a = openCard("wangzq");
		assertEquals("王志强", text(a, R.id.tvUserNick));
		assertEquals("豫A67890", text(a, R.id.tvCarNumber));
		assertEquals("6.8", text(a, R.id.tvCarLength));
		assertEquals("厢式车", text(a, R.id.tvCarType));
		assertEquals("郑州市 -> 北京市", text(a, R.id.tvCarLine));
		assertEquals(View.VISIBLE, a.findViewById(R.id.tvEmpty).getVisibility());
		assertEquals(View.VISIBLE, a.findViewById(R.id.btnMsg).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.layCorpName).getVisibility());
		// the user the server found is one it can invite to driver01's fleet
		invite(a);
	}

	/** Taps 添加到我的车队 on a user's card and runs until the invitation is sent. */
	private void invite(Activity card) throws Exception {
		card.findViewById(R.id.btnAdd).performClick();
		for (int i = 0; i < 20 && card.findViewById(R.id.tvAddOK).getVisibility() != View.VISIBLE; i++)
			host.run(250, null);
		assertEquals(View.VISIBLE, card.findViewById(R.id.tvAddOK).getVisibility());
	}

	@Test
	public void viewPictureShowsAChatPicture() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pic.png");
		Bitmap bmp = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
		bmp.eraseColor(Color.BLUE);
		FileOutputStream out = new FileOutputStream(f);
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		// as ui_Chat_Base opens a picture message
		Intent intent = new Intent().putExtra("fname", f.getPath()).putExtra("flags", -1);
		Activity a = host.start(ui_ViewPicture.class, intent);
		// the window gets the focus once it shows: the picture is laid out then
		host.started.get(host.started.size() - 1).windowFocusChanged(true);
		host.run(500, null);
		assertEquals("图像查看", text(a, R.id.tvName));
		assertEquals(View.INVISIBLE, a.findViewById(R.id.btnSend).getVisibility());
		Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.common_Image)).getDrawable()).getBitmap();
		assertEquals(80, shown.getWidth());
		assertEquals(60, shown.getHeight());
	}

	@Test
	public void lbsUserListsTheUsersNearby() throws Exception {
		AppHost.locatePhone(34.7466, 113.6254);
		// nothing in the app starts it: a plain Intent
		Activity a = host.start(ui_LbsUser.class, new Intent());
		ListView list = (ListView) a.findViewById(R.id.listview);
		View near = null;
		for (int i = 0; i < 40 && near == null; i++) {
			host.run(250, null);
			near = row(list.getAdapter(), list, R.id.title, "赵丽");
		}
		assertEquals("附近", text(a, R.id.tvName));
		assertNotNull(near);
		assertEquals("货主", text(near, R.id.time));
		View car = row(list.getAdapter(), list, R.id.title, "王志强 (空车)");
		assertNotNull(car);
		assertEquals("豫A67890, 车主", text(car, R.id.time));
	}
}
