/*
 * Builds and shows a popup dialog for one message item, a vehicle or cargo listing, and runs the
 * actions reached from its buttons: dialing, looking up the poster's profile, paying an
 * information fee, and a two-step mileage query. Every action reads the shared item, and the
 * profile and payment flows write the fetched ident back onto it. Remote work is asynchronous: a
 * wait dialog is shown and the flow continues in an INotifyEvent callback. The mileage flow fills
 * one MileageQueryObj, asks for a start and then an end through selsite, and finally opens
 * ui_MileageQuery.
 */
package phb.cet.ydt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.alibaba.fastjson.JSONObject;
import com.cyderia.mpctask.MpcTask;
import com.cyderia.mpctask.MpcTaskManage;

import java.util.ArrayList;
import java.util.List;

import org.ansj.domain.Term;

import phb.cet.ydt.utils.LocationUtils;
import phb.data.PtCommon;
import phb.data.PtUser;
import phb.olpay.wallet.OLPay;
import phb.olpay.wallet.ui_OLPay_Main;
import phb.olpay.wallet.ui_OLPay_PayMent;
import phb.olpay.wallet.ui_OLPay_TransferMoney;

import nortador.citydata.CityData;
import nortador.citydata.CityManage;
import nortador.common.Common;
import nortador.extservice.ui_MileageQuery;
import nortador.frame.PtExecBase;
import nortador.frame.PtUserExecBase;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.config.SvrConfig;
import nortador.lbs.LBS;
import nortador.map.MapConfig;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

/*
 * 信息泡泡UI类
 */
public class YDT_Msg_Popup {

	private Context context;
	/**
	 * The listing every button acts on; ident is written back into it after a profile fetch, so a
	 * later payment can use it directly.
	 */
	private MpcTask.MpcMsgItem item;

	public YDT_Msg_Popup(Context context, MpcTask.MpcMsgItem item) {
		this.context = context;
		this.item = item;
	}

	private DialogInterface.OnDismissListener onDismissListener;

	public void setOnDismissListener(DialogInterface.OnDismissListener listener) {
		onDismissListener = listener;
	}
	/**
	 * Reads the dialog title, which show() filled with the route text such as "车源: A -> B", and
	 * appends it to the message content so MileageQuery has more place names to scan.
	 */
	private DialogInterface.OnClickListener btnMileageOnClick = new DialogInterface.OnClickListener() {

		@Override
		public void onClick(DialogInterface dialog, int which) {
			@SuppressWarnings("deprecation")
			YxdAlertDialog dlg = (YxdAlertDialog) dialog;
			MileageQuery(item.content + ", " + dlg.getTitle());
		}
	};

	private View laybubble;

	public void show() {
		laybubble = MRes.inflate(context, R.layout.ui_ydt_msg_popview, null);
		if (laybubble != null) {
			TextView tvMsg = (TextView) laybubble.findViewById(R.id.tvMsg);
			TextView tvTel = (TextView) laybubble.findViewById(R.id.tvTel);
			tvMsg.setText(Html.fromHtml(String.format(
					"%s <font color='#c0c0c0'>[%s]</font>",
					item.content == null ? "" : TextUtils.htmlEncode(item.content),
					TextUtils.htmlEncode(String.valueOf(item.getTimeView())))));
			tvTel.setText(Html.fromHtml(item.tel));
			tvTel.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					ShowTelList();
				}
			});
			// Title prefix: cat 1 means a vehicle listing and any other value a cargo listing; an
			// endpoint is shown only when its city code is positive, so both missing leaves just
			// the prefix.
			StringBuilder title = new StringBuilder();
			if (item.cat == 1) {
				title.append("车源: ");
			} else {
				title.append("货源: ");
			}
			if (item.from > 0) {
				if (item.to > 0) {
					title.append(String.format("%s -> %s",
							CityManage.getName(item.from),
							CityManage.getName(item.to)));
				} else {
					title.append(String.format("%s ->",
							CityManage.getName(item.from)));
				}
			} else {
				if (item.to > 0) {
					title.append(String.format("-> %s",
							CityManage.getName(item.to)));
				}
			}
			TextView goMoneyView = (TextView) laybubble.findViewById(R.id.tvGoMoney);
			goMoneyView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					ui_OLPay_TransferMoney.startTransferMoney(context);
				}
			});


			YxdAlertDialog.Builder dlg = new YxdAlertDialog.Builder(context)
					.setTitle(title.toString())
					.setView(laybubble)
					.setClickButtonDismiss(false)
					.setPositiveButton("里程查询", btnMileageOnClick)
					.setNeutralButton("用户资料", new DialogInterface.OnClickListener() {

						// 青岛本地用户(经济区 2425344)且账号以$平台互传开头时按手机号查询资料, 否则按账号查询
						@Override
						public void onClick(DialogInterface arg0, int arg1) {

							// Only listings whose encoded origin, or that origin's parent
							// location, equals the fixed code and whose user starts with the relay
							// prefix take the phone-number lookup; all others use the account
							// lookup.
							int from = CityData.getEncodeID(item.from);
							System.err.println("from:" + from);
							if ((from == 2425344 || LocationUtils.getParentLoc(from) == 2425344) && item.user.startsWith("$平台互传")) {
								// Numbers are pulled from the free-text tel field; an empty result
								// ends the lookup with a failure hint.
								String[] sItems = filterMobiles(item.tel);
								if (sItems != null && sItems.length != 0) {
									System.err.println("获取青岛用户特殊资料");
									ShowQingDaoUserInfo(sItems, 0);
								} else {
									MCommon.Hint(context,"获取失败");
								}

							} else {
								System.err.println("获取正常用户资料");
								ShowUserInfo();
							}
						}
					});
			if (onDismissListener != null) {
				dlg.setOnDismissListener(onDismissListener);
			}
			// With online pay enabled the third button pays the information fee; otherwise it
			// dials, the same action as tapping the phone text.
			if (SvrConfig.OLPay_Enable) {
				dlg.setNegativeButton("付信息费", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Only vehicle-side users may pay, and never for relay-prefixed posters or
						// a null user.
						if (PtUser.User.isCarClient()) {
							if (item.user != null && !item.user.startsWith("$平台互传")) {
								checkOrder();
							} else {
								YxdAlertDialog.MsgBox(context, "支付失败", "不能给$平台互传付信息费");
							}
						} else {
							YxdAlertDialog.MsgBox(context, "支付失败", "货站用户不能支付信息费");
						}

					}
				});
			} else {
				dlg.setNegativeButton("拨电话", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface arg0, int arg1) {
						ShowTelList();
					}
				});
			}
			dlg.show();
		}
	}

	/*
	 * 拨打电话
	 */
	private void ShowTelList() {
		if (item != null) {
			Common.DoDial(context, null, item.tel);
		}
	}
	
	/*
	 * 显示用户信息
	 */
	private void ShowUserInfo() {
		// Nothing happens when the item has no user account to look up.
		if (item != null && !TextUtils.isEmpty(item.user)) {
			Common.showWaitDlg(context, "正在获取...");
			MpcTask.GetUsrInfo(item.user, new INotifyEvent() {
				@Override
				public void exec(Object obj) {
					Common.hideWaitDlg();
					if (obj == null) {
						return;
					}
					MpcTaskManage.GetUsrInfoExecObj execObj = (MpcTaskManage.GetUsrInfoExecObj) obj;
					// Any reply without success equal to 1, or with no result object, counts as
					// failure.
					if (execObj.result == null || execObj.result.getIntValue("success") != 1) {
						MCommon.Hint(context, "获取失败");
						return;
					}
					// The stored ident lets PayMsgMonery skip its own lookup later.
					item.ident = execObj.getIdent();
					StringBuilder sb = execObj.getInfoHtml();
					if (item.vc) {
						sb.append("<br><br><font color='#009900'><b>备注:</b> 此用户已通过实名认证。</font>");
					}
					ui_OLPay_PayMent.updateUserInfo(item.user, execObj.getRealName());
					YxdAlertDialog.MsgBox(context, "用户资料", Html.fromHtml(sb.toString()));
				}
			});
		}
	}

	/*
	 * 依次按各个电话号码查询资料, 直到有一个成功
	 */
	private void ShowQingDaoUserInfo(final String[] tels, final int index) {
		// End of the chain: every number has been tried without a usable reply.
		if (index >= tels.length) {
			Common.hideWaitDlg();
			MCommon.Hint(context, "获取失败");
		} else {
			// The wait dialog is shown again for each attempt and hidden only on success or when
			// the numbers run out.
			Common.showWaitDlg(context, "正在获取...");
			INotifyEvent callback = new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					String result = "";
					// The exact class is compared, so a subclass of the proxy type is not
					// accepted; a non-OK reply leaves result empty.
					if (sender != null
							&& sender.getClass() == PtExecBase.PtExecHttpGetProxyBase.class) {
						PtExecBase.PtExecHttpGetProxyBase obj = (PtExecBase.PtExecHttpGetProxyBase) sender;
						if (obj.IsOK) {

							result = obj.ResultContent;
						}
					}
					// An empty body or the literal text "error" moves on to the next number, e.g.
					// with two numbers a failed first reply triggers the call with index 1.
					if (!TextUtils.isEmpty(result) && !result.equalsIgnoreCase("error")) {
						Common.hideWaitDlg();
						StringBuilder sb = getInfoHtml(result);
						if (item.vc) {
							sb.append("<br><br><font color='#009900'><b>备注:</b> 此用户已通过实名认证。</font>");
						}
						YxdAlertDialog.MsgBox(context, "用户资料", Html.fromHtml(sb.toString()));
					} else {
						ShowQingDaoUserInfo(tels,index + 1);
					}
				}
			};
			String url = "http://userinfo.example:56/index.asp?ihone=" + tels[index];
			PtUserExecBase exec = PtUser.User;
			// The shared user exec object needs a context for the request; an existing one is
			// kept.
			if (exec.context == null) {
				exec.context = context;
			}
			exec.HttpGet(url, true, callback);
		}
	}

	/**
	 * Expects a newline-separated reply with at least six lines: 0 and 1 joined as the city, then
	 * name, company, address and phone. Fewer lines give an empty builder. Every field is
	 * HTML-encoded before insertion.
	 */
	public StringBuilder getInfoHtml(String userCenterInfoObj) {
		StringBuilder sb = new StringBuilder();
		String[] results = userCenterInfoObj.split("\\n");
		if (results != null && results.length > 5) {
			String site = TextUtils.htmlEncode(results[0] + results[1]);
			String realname = TextUtils.htmlEncode(results[2]);
			String company = TextUtils.htmlEncode(results[3]);
			String address = TextUtils.htmlEncode(results[4]);
			String tel1 = TextUtils.htmlEncode(results[5]);
			sb.append("<b>城市:</b> ").append(site).append("<br><br>");
			sb.append("<b>姓名:</b> ").append(realname).append("<br><br>");
			sb.append("<b>电话:</b> ").append(tel1).append("<br><br>");
			sb.append("<b>单位:</b> ").append(company).append("<br><br>");
			sb.append("<b>地址:</b> ").append(address);
		}

		return sb;
	}

	/**
	 *
	 * 从文本中提取由数字和 - 组成的电话号码, 7 或 8 位的号码前补上区号
	 */
	private String[] filterMobiles(String mobileContent) {
		List<String> mobileList = new ArrayList<String>();
		// Holds the builder text up to the most recent hyphen anywhere in the input, so it is also
		// applied to numbers found before it.
		String areaCode = null;
		StringBuilder mobileBuilder = null;
		int mobileContentLength = mobileContent.length();
		for (int i = 0; i < mobileContentLength; i++) {
			if (mobileContent.charAt(i) >= '0'
					&& mobileContent.charAt(i) <= '9'
					|| mobileContent.charAt(i) == '-') {
				if (mobileBuilder == null) {
					mobileBuilder = new StringBuilder();
				}
				mobileBuilder.append(mobileContent.charAt(i));
				if (mobileContent.charAt(i) == '-') {
					areaCode = mobileBuilder.toString();// 得到的是连同结尾 - 的区号，如 022-
				}
			} else {
				// Any non-digit, non-hyphen character ends the current number.
				if (mobileBuilder != null) {
					mobileList.add(mobileBuilder.toString());
					mobileBuilder = null;
				}
			}

		}
		// Flushes a number that runs to the end of the text.
		if (mobileBuilder != null) {
			mobileList.add(mobileBuilder.toString());
		}
		String[] mobileArray = new String[mobileList.size()];
		for (int i = 0; i < mobileList.size(); i++) {
			mobileArray[i] = mobileList.get(i);

			// A bare 7- or 8-digit number gets the area code, e.g. "022-1234567 / 7654321" yields
			// "022-1234567" and "022-7654321"; numbers already containing the code are longer and
			// stay as they are.
			if (mobileArray[i].length() == 7 || mobileArray[i].length() == 8) {
				if (areaCode != null && areaCode.length() > 0) {
					mobileArray[i] = areaCode + mobileArray[i];
				}
			}
		}

		return mobileArray;
	}

	/**
	 * When the pay object is not yet set up it is initialized first, and this method runs again
	 * from the init callback.
	 */
	private void checkOrder() {
		if (ui_OLPay_Main.Pay == null) {
			ui_OLPay_Main.InitPay(context, new INotifyEvent() {
				@Override
				public void exec(Object obj) {
					checkOrder();
				}
			});
		} else {
			if (context instanceof YxdActivity) {
				((YxdActivity)context).showWaitDlg("正在检测");
			}
			// The server checks the listing id, content and poster before an order is made.
			ui_OLPay_Main.Pay.checkOrder(String.valueOf(item.id), item.content, item.put, new INotifyEvent() {
				@Override
				public void exec(Object obj) {
					if (context instanceof YxdActivity) {
						((YxdActivity)context).hideWaitDlg();
					}
					if (obj == null) {
						return;
					}
					OLPay.OLCheckOrderExecObj ord = (OLPay.OLCheckOrderExecObj) obj;
					Log.e(getClass().getName(), ord.result.toJSONString());
					JSONObject jObj = ord.result;
					int iResult = jObj.getIntValue("result");
					String sInfo = jObj.getString("info");
					// 0 lets payment start, 1 means the listing is already dealt, 2 means an order
					// exists, and any other value shows the server's info text.
					switch (iResult) {
						case 0:
							PayMsgMonery(0);
							break;
						case 1:
							YxdAlertDialog.MsgBox(context, "支付失败", "这条信息已经成交");
							break;
						case 2:
							YxdAlertDialog.MsgBox(context, "支付失败", "订单已经存在，是否去付款？",
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// Any button other than index 0 opens the main pay
											// screen so the existing order can be paid.
											if (which != 0) {
												Intent intent = new Intent(context, ui_OLPay_Main.class);
												context.startActivity(intent);
											}
										}
									});
							break;
						default:
							YxdAlertDialog.MsgBox(context, "支付失败", sInfo);
							break;
					}

				}
			});
		}
	}
	/**
	 * iflag 0 allows one ident lookup; the retry passes 1 so payment opens afterwards even if the
	 * ident is still empty, which prevents an endless lookup loop.
	 */
	private void PayMsgMonery(int iflag) {
		if (item == null) {
			return;
		}
		if (TextUtils.isEmpty(item.ident) && iflag < 1) {
			if (item != null && !TextUtils.isEmpty(item.user)) {
				Common.showWaitDlg(context, "正在获取用户信息...");
				MpcTask.GetUsrInfo(item.user, new INotifyEvent() {
					@Override
					public void exec(Object obj) {
						Common.hideWaitDlg();
						if (obj == null) {
							return;
						}
						MpcTaskManage.GetUsrInfoExecObj execObj = (MpcTaskManage.GetUsrInfoExecObj) obj;
						if (execObj.result == null
								|| execObj.result.getIntValue("success") != 1) {
							MCommon.Hint(context, "获取失败");
							return;
						}
						item.ident = execObj.getIdent();

						PayMsgMonery(1);
					}
				});
			}

		} else {
			// Payment needs the poster's ident, so this branch runs only once ident is present or
			// a lookup has already been tried.
			ui_OLPay_PayMent.showPayMent(context, item.user, item.ident, String.valueOf(item.id), item.content, item.put);
		}
	}

	/**
	 * Segments the text into terms, keeps those whose frequency is above 1000 and that map to a
	 * positive city code, and offers them as start and end choices.
	 */
	private void MileageQuery(String sSite) {
		if (TextUtils.isEmpty(sSite)) {
			return;
		}

		if (PtCommon.SkipWord == null) {
			PtCommon.IntiSkipWord();
		}

		// The segmenter is shared state, so it is cleared before each parse.
		PtCommon.SkipWord.clear();

		List<Term> pList = PtCommon.SkipWord.parseStr(sSite);

		if (pList == null || pList.size() < 1) {
			return;
		}

		final ui_MileageQuery.MileageQueryObj pObj = new ui_MileageQuery.MileageQueryObj();
		pObj.list = new ArrayList<ui_MileageQuery.CityItem>();

		for (int i = 0; i < pList.size(); i++) {
			Term pItem = pList.get(i);
			if (pItem.termNatures().allFreq <= 1000) {
				continue;
			}

			int city = CityManage.getCityCode(pItem.getName());
			if (city > 0) {
				addCityItem(pObj.list,
						CityManage.getAddresEx(city), city);
			}
		}

		// Without any recognized city there is nothing to measure, so the query stops before
		// showing choices.
		if (pObj.list.size() <= 0) {
			MCommon.Hint(context, "不能识别到有效的目的地");
			return;
		}
		// The current-location entry, id -1, goes at index 0; setMileageReqObj relies on that
		// position when it removes it.
		addCityItem(pObj.list, "[我的位置]", -1, 0);
		pObj.flags = 0;

		/* 选择起点 */
		selsite("选择起点", pObj, new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				ui_MileageQuery.MileageQueryObj pObj1 = (ui_MileageQuery.MileageQueryObj) sender;
				// flags switches the second selsite call to fill the end fields.
				pObj1.flags = 1;

				/* 选择终点 */
				selsite("选择终点", pObj1, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						if (sender == null) {
							return;
						}

						/* 查询里程 */
						ui_MileageQuery.show(context, (ui_MileageQuery.MileageQueryObj) sender);
					}
				});
			}
		});
	}

	/**
	 * Appends at the end; duplicates are ignored.
	 */
	public static List<ui_MileageQuery.CityItem> addCityItem(List<ui_MileageQuery.CityItem> list, String sName,
			int iID) {
		return addCityItem(list, sName, iID, -1);
	}

	public static List<ui_MileageQuery.CityItem> addCityItem(List<ui_MileageQuery.CityItem> list, String sName,
			int iID, int index) {
		// Names are compared case-insensitively; a match leaves the list unchanged.
		for (int i = 0; i < list.size(); i++) {
			if (sName.equalsIgnoreCase(list.get(i).name)) {
				return list;
			}
		}

		ui_MileageQuery.CityItem item = new ui_MileageQuery.CityItem();
		item.id = iID;
		item.name = sName;

		if (index < 0) {
			list.add(item);
		} else {
			list.add(index, item);
		}

		return list;
	}

	public void selsite(String title, final ui_MileageQuery.MileageQueryObj obj,
			final INotifyEvent callback) {
		String[] items = new String[obj.list.size()];
		for (int i = 0; i < items.length; i++) {
			items[i] = obj.list.get(i).name;
		}

		new YxdAlertDialog.Builder(context)
				.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						// Picking the id -1 entry hands off to location lookup instead of setting
						// a city.
						if (obj.list.get(which).id == -1) {
							selCurLocation(obj, callback);
						} else {
							// flags 0 fills the start, any other value the end; zero coordinates
							// mark that a city code, not a position, is used.
							if (obj.flags == 0) {
								obj.sCity = obj.list.get(which).id;
								obj.slat = 0D;
								obj.slng = 0D;
							} else {
								obj.eCity = obj.list.get(which).id;
								obj.elat = 0D;
								obj.elng = 0D;
							}

							// The chosen city is removed so it cannot also be picked as the end.
							obj.list.remove(which);

							if (callback != null) {
								callback.exec(obj);
							}
						}
					}

				}).setTitle(title).show();
	}

	private void selCurLocation(ui_MileageQuery.MileageQueryObj obj, INotifyEvent callback) {
		// A cached fix is used directly; otherwise a fresh location is requested and a result
		// without a city counts as failure.
		if (LBS.existLocation()) {
			setMileageReqObj(obj, MapConfig.latitude, MapConfig.longitude,
					callback);
		} else {
			Common.showWaitDlg(context, "正在获取当前位置...");
			LBS.baseLocation(context);
			LBS.getLocation(context, new INotifyEvent() {
				@Override
				public void exec(Object sender) {
					Common.hideWaitDlg();

					LBS.LBSLocationItem item = (LBS.LBSLocationItem) sender;
					if (item == null || TextUtils.isEmpty(item.city)) {
						MCommon.Hint(context, "定位失败，请稍候再试");
						return;
					}

					setMileageReqObj(obj, item.lat, item.lng, callback);
				}
			});
		}
	}

	/**
	 * Removes the current-location entry at index 0 so it cannot be picked twice, and stores
	 * coordinates with city 0 to mark a position rather than a city.
	 */
	private void setMileageReqObj(ui_MileageQuery.MileageQueryObj obj, double lat, double lng,
			INotifyEvent callback) {
		obj.list.remove(0);
		if (obj.flags == 0) {
			obj.slat = lat;
			obj.slng = lng;
			obj.sCity = 0;
		} else {
			obj.elat = lat;
			obj.elng = lng;
			obj.eCity = 0;
		}

		if (callback != null) {
			callback.exec(obj);
		}
	}
}
