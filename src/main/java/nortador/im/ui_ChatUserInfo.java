/*
 * Shows a profile screen for one contact. showUserInfo packs a FriendItem's fields into Intent
 * extras, onCreate unpacks them into a fresh item, and viewItem fills the layout from it and shows
 * or hides each row. Views and ids are looked up by resource name through MRes, and each view
 * lookup is null-checked before use. Clicks route through onClick to actions that send an
 * invitation through IM.onAddUserToCars, open a chat, dial, show the location, pay, or refresh the
 * item from the server, where a refresh replaces item and reruns viewItem.
 */
package nortador.im;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.View;
import android.view.ViewParent;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import nortador.citydata.CityManage;
import nortador.citydata.YDTCity;
import nortador.common.Common;
import nortador.common.PtFirendListBase;
import nortador.frame.PtExecBase;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.config.CarData;
import nortador.frame.config.CommonState;
import nortador.frame.config.SvrConfig;
import nortador.frame.config.UserLevel;
import nortador.frame.config.UserType;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

public class ui_ChatUserInfo extends YxdActivity implements
		View.OnClickListener {
	/**
	 * Profile being shown; rebuilt from extras in onCreate and replaced wholesale by doUpdate,
	 * after which viewItem must run again.
	 */
	private PtFirendListBase.FriendItem item;
	/**
	 * Resource ids of the action buttons, resolved by name in onCreate and compared with the
	 * clicked view's id in onClick.
	 */
	private int btnAdd;
	private int btnMsg;
	private int btnTel;
	private int btnLocation;
	private int btnUpdate;
	private int btnPay;
	/**
	 * Passed through from showUserInfo; the location button is enabled only when this is 1, and
	 * then only for CET user types.
	 */
	private int flags;
	/**
	 * Preformatted last-time text; null when the sender's lasttime was 0 or less, which hides the
	 * time row.
	 */
	private String time;
	private String timeTitle;

	/**
	 * True when opened from ui_Chat, so the message button can just finish back to that chat
	 * instead of opening a new one.
	 */
	private boolean fromchat = false;

	public static void showUserInfo(Context context,
			PtFirendListBase.FriendItem item, String timeTitle,
			boolean isShortTime) {
		// Passes flags 0, so the location button stays hidden.
		showUserInfo(context, item, timeTitle, isShortTime, 0);
	}

	public static void showUserInfo(Context context,
			PtFirendListBase.FriendItem item, String timeTitle,
			boolean isShortTime, int flags) {
		// A null item launches nothing.
		if (item != null) {
			final Intent intent = new Intent(context, ui_ChatUserInfo.class);
			intent.putExtra("icon", item.icon);
			intent.putExtra("name", item.name);
			intent.putExtra("realname", item.realName);
			intent.putExtra("corp", item.corpName);
			intent.putExtra("tel", item.tel);
			intent.putExtra("phone", item.phone);
			intent.putExtra("city", item.city);
			intent.putExtra("usertype", item.usertype);
			intent.putExtra("lat", item.lat);
			intent.putExtra("lng", item.lng);
			intent.putExtra("lbscity", item.lbscity);
			intent.putExtra("level", item.level);
			intent.putExtra("carno", item.carNo);
			intent.putExtra("cartype", item.carType);
			intent.putExtra("carlen", item.carLength);
			intent.putExtra("cardw", item.carTonnage);
			intent.putExtra("carpath", item.path);
			intent.putExtra("carline", item.line);
			intent.putExtra("empty", item.empty);
			intent.putExtra("timeTitle", timeTitle);
			intent.putExtra("flags", flags);
			// A lasttime of 0 or less adds no time extra; isShortTime picks date only, otherwise
			// date with time of day.
			if (item.lasttime > 0) {
				if (isShortTime)
					intent.putExtra("time",
							DateFormat.format("yyyy-MM-dd", item.lasttime));
				else
					intent.putExtra("time",
							DateFormat.format("yyyy-MM-dd kk:mm:ss",
									item.lasttime));
			}
			// Exact class comparison, so a subclass of ui_Chat as caller does not set fromchat.
			if (context.getClass() == ui_Chat.class) {
				intent.putExtra("fromchat", true);
			}
			context.startActivity(intent);
		}
	}

	@Override
	public int getContentView() {
		return MRes.layout(this, "ui_chatuserinfo");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		// Absent extras fall back to 0 for numbers, null for strings, and 1 for usertype.
		flags = intent.getIntExtra("flags", 0);
		item = new PtFirendListBase.FriendItem();
		fromchat = intent.getBooleanExtra("fromchat", false);
		item.city = intent.getStringExtra("city");
		item.name = intent.getStringExtra("name");
		item.realName = intent.getStringExtra("realname");
		item.corpName = intent.getStringExtra("corp");
		item.usertype = intent.getIntExtra("usertype", 1);
		item.icon = intent.getIntExtra("icon", 0);
		item.level = intent.getIntExtra("level", 0);
		item.tel = intent.getStringExtra("tel");
		item.phone = intent.getStringExtra("phone");
		item.lat = intent.getDoubleExtra("lat", 0);
		item.lng = intent.getDoubleExtra("lng", 0);
		item.lbscity = intent.getIntExtra("lbscity", 0);
		item.carLength = intent.getDoubleExtra("carlen", 0);
		item.carTonnage = intent.getDoubleExtra("cardw", 0);
		item.carNo = intent.getStringExtra("carno");
		item.carType = intent.getStringExtra("cartype");
		item.empty = intent.getBooleanExtra("empty", false);
		item.path = intent.getStringExtra("carpath");
		item.line = intent.getStringExtra("carline");
		time = intent.getStringExtra("time");
		timeTitle = intent.getStringExtra("timeTitle");

		btnAdd = MRes.getIdByName(this, "id", "btnAdd");
		btnMsg = MRes.getIdByName(this, "id", "btnMsg");
		btnTel = MRes.getIdByName(this, "id", "btnTel");
		btnLocation = MRes.getIdByName(this, "id", "btnLocation");
		btnUpdate = MRes.getIdByName(this, "id", "btnUpdate");
		btnPay = MRes.getIdByName(this, "id", "btnPay");

		// Only the update button is wired here; the other listeners are set in viewItem depending
		// on what is shown.
		setViewOnClick("btnUpdate", this);

		viewItem();
	}

	/**
	 * Can rerun after item changes because each toggled row and button gets its visibility set
	 * again on every pass.
	 */
	private void viewItem() {
		ImageView imgIcon = (ImageView) MRes.findViewById(this, "tvUserIcon");
		if (imgIcon != null) {
			imgIcon.setImageBitmap(UserIcon.getBitmap(this, item.icon));
		}
		setTextViewValue("tvCity", YDTCity.getAddresEx(YDTCity
				.getCityCode(item.city)));
		setTextViewValue("tvUserName", Common.getViewUserName(item.name));
		setTextViewValue("tvUserNick", item.realName);
		setTextViewValue(
				"tvUserType",
				UserType.toString(item.usertype)
						+ UserLevel.toString(item.usertype, item.level));

		// The award image shows only when a real name is present.
		boolean b = !TextUtils.isEmpty(item.realName);
		setViewVisible("imgAward", b);

		b = !TextUtils.isEmpty(item.corpName);
		setViewVisible("layCorpName", b);
		if (b) {
			setTextViewValue("tvCorpName", item.corpName);
		}

		b = !TextUtils.isEmpty(time);
		setViewVisible("layTime", b);
		if (b) {
			if (!TextUtils.isEmpty(timeTitle)) {
				setTextViewValue("tvTimeTitle", timeTitle);
			}
			setTextViewValue("tvTime", time);
		}

		// CET user types get the car section, the empty badge when item.empty is set, and the add
		// button unless IM.onExistCars already lists the name.
		b = UserType.isCET(item.usertype);
		setViewVisible("tvEmpty", b && item.empty);
		setViewVisible("layCarInfo", b);
		setViewVisible("btnAdd", b && IM.onExistCars(this, item.name) == false);
		if (b) {
			setTextViewValue("tvCarNumber", item.carNo);
			setTextViewValue("tvCarLength", String.format("%.1f", item.carLength));
			setTextViewValue("tvCarTonnage", String.format("%.1f", item.carTonnage));
			setTextViewValue("tvCarType", item.getCarTypeStr());
			setTextViewValue("tvCarPath", item.getPathStr(), true);


			// Each parsed line becomes one "from -> to" row of city names; with no lines, passing
			// null with isEmptyHide hides the row's parent.
			List<CarData.LineItem> lines = CarData.getLines(item.line);
			if (lines != null && lines.size() > 0) {
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < lines.size(); i++) {
					CarData.LineItem line = lines.get(i);
					if (i > 0) {
						sb.append("\n");
					}
					sb.append(CityManage.getName(line.from)).append(" -> ")
							.append(CityManage.getName(line.to));
				}
				setTextViewValue("tvCarLine", sb.toString(), true);
			} else {
				setTextViewValue("tvCarLine", null, true);
			}

			setViewOnClick("btnAdd", this);
		}

		// lbscity values below 1 hide the location-city row.
		if (item.lbscity < 1) {
			setViewVisible("layLbsCity", false);
		} else {
			setViewVisible("layLbsCity", true);
			setTextViewValue("tvLbsCity",
					YDTCity.getCityAddres(item.lbscity, ""));
		}

		// The listener is set either way; only visibility depends on flags and user type.
		b = (this.flags == 1 && UserType.isCET(item.usertype));
		setViewOnClick("btnLocation", this);
		setViewVisible("btnLocation", b);

		// Dial button shows when at least one of tel or phone is non-empty.
		b = !(TextUtils.isEmpty(item.tel) && TextUtils.isEmpty(item.phone));
		setViewVisible("btnTel", b);
		if (b) {
			setViewOnClick("btnTel", this);
		}

		// Messaging is hidden when the shown user is the logged-in user.
		b = !IM.getUserName().equals(item.name);
		setViewVisible("btnMsg", b);
		if (b) {
			setViewOnClick("btnMsg", this);
		}

		// Reuses b, so pay is also hidden on the user's own profile, and it additionally needs
		// online pay enabled and IM.supportPayMent for that name.
		b = b && SvrConfig.OLPay_Enable
				&& IM.supportPayMent(this, item.name);
		setViewVisible("btnPay", b);
		if (b) {
			setViewOnClick("btnPay", this);
		}

	}

	public void setTextViewValue(String name, CharSequence value) {
		setTextViewValue(name, value, false);
	}

	/**
	 * Sets the text, then the visibility of the TextView's parent rather than the view itself:
	 * with isEmptyHide the parent goes gone for null or empty text, otherwise it is always made
	 * visible.
	 */
	public void setTextViewValue(String name, CharSequence value,
			boolean isEmptyHide) {
		TextView view = ((TextView) MRes.findViewById(this, name));
		if (view != null) {
			view.setText(value);
			ViewParent v = view.getParent();
			if (v != null || !(v instanceof View)) {
				if (isEmptyHide) {
					if (TextUtils.isEmpty(value)) {
						((View) v).setVisibility(View.GONE);
					} else {
						((View) v).setVisibility(View.VISIBLE);
					}
				} else {
					((View) v).setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * GONE rather than INVISIBLE, so hidden views take no layout space.
	 */
	public void setViewVisible(String name, boolean visible) {
		View v = MRes.findViewById(this, name);
		if (v != null) {
			if (visible) {
				v.setVisibility(View.VISIBLE);
			} else {
				v.setVisibility(View.GONE);
			}
		}
	}

	public void setViewOnClick(String name, View.OnClickListener click) {
		View v = MRes.findViewById(this, name);
		if (v != null) {
			v.setOnClickListener(click);
		}
	}

	@Override
	public void onClick(View v) {
		// An if chain is used because the ids are runtime fields, not constants.
		int id = v.getId();
		if (id == btnAdd) {
			doAdd();
		} else if (id == btnMsg) {
			doMsg();
		} else if (id == btnTel) {
			doTel();
		} else if (id == btnLocation) {
			this.showlocation();
		} else if (id == btnUpdate) {
			doUpdate();
		} else if (id == btnPay) {
			doPay();
		}
	}

	private void doAdd() {
		// The wait dialog is shown before the request; the callback hides it first on every path.
		Common.showWaitDlg(this, "正在发送邀请...");
		IM.onAddUserToCars(this, item.name, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				Common.hideWaitDlg();
				// A null sender only closes the wait dialog, with no message.
				if (sender != null) {
					PtExecBase.PtSessionRequest obj = (PtExecBase.PtSessionRequest) sender;
					// A non-empty ErrorMessage wins over IsOK; on success the add button is hidden
					// and tvAddOK shown, so the invite cannot be sent again from this screen.
					if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0) {
						YxdAlertDialog.MsgBox(ui_ChatUserInfo.this, "邀请失败",
								obj.ErrorMessage);
					} else if (obj.IsOK) {
						View v = ui_ChatUserInfo.this.findViewById(btnAdd);
						if (v != null) {
							v.setVisibility(View.GONE);
						}
						setViewVisible("tvAddOK", true);
						MCommon.Hint(ui_ChatUserInfo.this, "已成功向“" + item.getTitle()
								+ "”发送车队添加邀请");
					} else {
						MCommon.Hint(ui_ChatUserInfo.this, "发送邀请失败");
					}
				}
			}
		});
	}

	private void doMsg() {
		gotoMsg(item.name, item.realName, item.usertype, item.icon);
	}

	private void doTel() {
		// Joins tel and phone with a comma; callphone splits the numbers apart again on commas.
		callphone(item.tel + ", " + item.phone);
	}

	private void doUpdate() {
		Common.showWaitDlg(this, "正在读取信息，请稍等...");

		ui_AddFriend.finduser(this, item.name, 0, true, true,
				new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						Common.hideWaitDlg();
						if (sender != null) {
							// A String sender is an error text shown as a hint; anything else is
							// treated as a PtExecFindUser result.
							if (sender != null
									&& sender.getClass() == String.class) {
								MCommon.Hint(ui_ChatUserInfo.this,
										(String) sender);
							} else {
								PtChatManage.PtExecFindUser obj = (PtChatManage.PtExecFindUser) sender;
								if (obj.items != null
										&& obj.items.size() != 0) {
									// Picks the entry whose name equals findUser, falling back to
									// the first when none matches; e.g. items [x, y] with findUser
									// y gives index 1. isFriendChange flags the friend data as
									// changed.
									int index = 0;
									CommonState.isFriendChange = true;
									for (int i = 0; i < obj.items.size(); i++) {
										if (obj.findUser.equals(obj.items
												.get(i).name)) {
											index = i;
											break;
										}
									}
									// Only item is replaced; time, timeTitle and flags keep their
									// values from the launching Intent.
									item = obj.items.get(index);
									viewItem();
									return;
								}
								// Reached when the result has a null or empty items list.
								MCommon.Hint(ui_ChatUserInfo.this, "用户不存在");
							}
						}
					}
				});
	}

	/**
	 * Builds a note from realName, carNo and city, each followed by a comma, then drops the last
	 * comma: with only carNo "A1" and city "C", sb goes from "A1,C," to "A1,C".
	 */
	private void doPay() {
		if (item != null && !TextUtils.isEmpty(item.name)) {
			StringBuilder sb = new StringBuilder();
			if (!TextUtils.isEmpty(item.realName)) {
				sb.append(item.realName).append(",");
			}
			if (!TextUtils.isEmpty(item.carNo)) {
				sb.append(item.carNo).append(",");
			}
			if (!TextUtils.isEmpty(item.city)) {
				sb.append(item.city).append(",");
			}
			if (sb.length() > 1) {
				sb.deleteCharAt(sb.length() - 1);
			}
			IM.onShowPayMent(this, item.name, null, sb.toString(), true);
		}
	}

	private void showlocation() {
		if (item != null) {
			IM.onLBSUser(this, item);
		}
	}

	/**
	 * Static, so the dial throttle is shared by every instance of this screen in the process: a
	 * count of dial dialogs opened and the start of the current 60-second window.
	 */
	private static int CallPhoneRef = 0;
	private static long LastCallPhoneRef = 0;

	private void callphone(String phone) {
		if (phone == null || phone.length() == 0)
			return;
		// Each comma-separated part is listed masked by getEncodePhone but dialed as-is.
		phone = MCommon.pickTelOrPhone(phone + " a");
		final String[] list = phone.split(",");
		if (list == null || list.length == 0) {
			MCommon.Hint(this, "无效的电话或手机号.");
			return;
		}

		// Inside 60 seconds of the window start each call adds one until the count reaches 8,
		// after which calls are refused with a hint. Once the window has passed, a new window
		// starts and one count is returned per 12 seconds elapsed, capped at 60 and floored at 0;
		// e.g. 90000 ms gives 90000/12000 = 7, so a count of 8 drops to 1.
		long tv = System.currentTimeMillis() - LastCallPhoneRef;
		if (tv <= 60000) // 1分钟内
		{
			if (CallPhoneRef >= 8) {
				MCommon.Hint(this, "很抱歉，您的点击速度太快，请稍候再试。");
				return;
			} else {
				CallPhoneRef++;
			}
		} else {
			LastCallPhoneRef = System.currentTimeMillis();
			// 恢复计数器
			tv = (int) (tv / 12000); // 每12秒恢复一个次数
			if (tv > 60) {
				tv = 60;
			}
			if (tv < 0) {
				tv = 1;
			}
			CallPhoneRef -= tv;
			if (CallPhoneRef < 0) {
				CallPhoneRef = 0;
			}
		}

		// viewlist holds the masked labels while list keeps the raw numbers, so the same index
		// which picks the matching number to dial.
		String[] viewlist = new String[list.length];
		for (int i = 0; i < list.length; i++) {
			viewlist[i] = MCommon.getEncodePhone(list[i]);
		}

		YxdAlertDialog dlg = new YxdAlertDialog.Builder(this).setTitle("拨打电话")
				.setItems(viewlist, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Empty entries from the split are not dialed.
						if (!TextUtils.isEmpty(list[which])) {
							MCommon.startDial(ui_ChatUserInfo.this,
									list[which]);
						}
					}
				}).create();
		dlg.show();
	}

	/**
	 * When opened from a chat, finishing returns to it; otherwise opens ui_Chat for this user with
	 * msg_usertype set to the ut_User ordinal, then closes this screen.
	 */
	private void gotoMsg(String name, String realname, int usertype, int icon) {
		if (fromchat) {
			finish();
		} else {
			Intent m_Intent = new Intent(this, ui_Chat.class);
			m_Intent.putExtra("username", name);
			m_Intent.putExtra("realname", realname);
			m_Intent.putExtra("usericon", icon);
			m_Intent.putExtra("usertype", usertype);
			m_Intent.putExtra("msg_usertype",
					PtChatData.IMUserType.ut_User.ordinal());
			startActivity(m_Intent);
			finish();
		}
	}
}
