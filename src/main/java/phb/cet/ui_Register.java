/*
 * Runs the registration screen: it sends an SMS code to an 11-digit phone number and registers the
 * account by posting form parameters to one of two server scripts, depending on whether quick or
 * full registration is selected. The phone field's text watcher enables the SMS button and, in
 * quick mode, keeps the password equal to the phone's last six digits. doSendSms stores the code
 * returned by the server in the static map sc. doRegister checks the typed code against that map
 * before it builds the request. On a successful reply the credentials are saved to PtConfig and
 * the activity finishes with isRegOK set.
 */
package phb.cet;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Editable;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;

import phb.cet.dialog.SelectUserTypeDialog;
import phb.data.LBMP;
import phb.data.PtConfig;
import phb.data.PtUser;
import phb.data.PtUserManage;

import nortador.citydata.YDTCity;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.net.YxdHttp;
import nortador.lbs.LBS;
import nortador.map.MapConfig;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdSelectCity;

public class ui_Register extends YxdActivity implements View.OnClickListener, TextWatcher {
	private TextView tvusertype;
	private EditText reg_phone, reg_sc, reg_pwd;
	private EditText tvCarLen, tvCarLoad, tvOftenCity, tvCompany, tvAddress, edtInvitation;

	private TextView tvcity;

	private Button btnRegister, btnSendSms, btnMode;

	private TextView tvCarType;

	private int citycode = 0;
	/**
	 * True selects fast registration, which sends only phone, password, city and invitation; false
	 * also sends the user type and the car or company fields.
	 */
	private boolean isQuick = true;
	private TextView tvTip;
	private LinearLayout layoutMore;

	@Override public int getContentView() { return R.layout.ui_register; }
	/**
	 * Reset on every create and set to true only when the user confirms the success dialog, just
	 * before finish().
	 */
	public static boolean isRegOK = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		isRegOK = false;
		btnMode = (Button) findViewById(R.id.btnMode);
		tvTip = (TextView) findViewById(R.id.tvTip);
		reg_phone = (EditText) findViewById(R.id.reg_phone);
		reg_sc = (EditText) findViewById(R.id.reg_sc);
		reg_pwd = (EditText) findViewById(R.id.reg_pwd);
		// The input type marks the field as a password, but the HideReturns transformation keeps
		// the characters visible because quick mode starts with a generated password; changeMode
		// swaps the transformation.
		reg_pwd.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
		reg_pwd.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
		layoutMore = (LinearLayout) findViewById(R.id.layoutMore);

		tvcity = (TextView) findViewById(R.id.tvcity);
		tvusertype = (TextView) findViewById(R.id.tvusertype);
		btnRegister = (Button) findViewById(R.id.btnRegister);
		btnSendSms = (Button) findViewById(R.id.btnSendSms);
		edtInvitation =(EditText) findViewById(R.id.edtInvitation);
		btnRegister.setOnClickListener(this);
		btnSendSms.setOnClickListener(this);
		tvcity.setOnClickListener(this);
		tvusertype.setOnClickListener(this);
		findViewById(R.id.btnViewDoc).setOnClickListener(this);

		reg_phone.addTextChangedListener(this);

		// 获取默认用户类型
		userType = SelectUserTypeDialog.USER_TYPE_CODE[0];
		tvusertype.setText(SelectUserTypeDialog.USER_TYPE_NAME[0]);

		btnSendSms.setEnabled(false);

		// Sets the city from the current map city at once; the location callback re-reads
		// MapConfig.city only if that first lookup left the city text empty.
		setCityCode(YDTCity.getCityCode(MapConfig.city));
		LBS.getLocation(this, new INotifyEvent() {

			public void exec(Object sender) {
				if (tvcity.getText().length() == 0) {
					setCityCode(YDTCity.getCityCode(MapConfig.city));
				}
			}
		});

		tvCarType = (TextView) findViewById(R.id.tvCarType);
		tvCarType.setOnClickListener(this);
		tvCarLen = (EditText) findViewById(R.id.edtCarLength);
		tvCarLoad = (EditText) findViewById(R.id.edtCarTonnage);
		tvOftenCity = (EditText) findViewById(R.id.edtOftenCity);
		tvCompany = (EditText) findViewById(R.id.edtCompany);
		tvAddress = (EditText) findViewById(R.id.edtAddress);
	}
	/**
	 * Toggles quick and full mode. Quick mode disables the password field and fills it with the
	 * phone's last six digits, e.g. 13812345678 gives 345678, while full mode clears it and masks
	 * the input.
	 */
	public void changeMode(View view){
		isQuick = !isQuick;
		btnMode.setText( isQuick ? "完善资料" : "快速注册");
		tvTip.setVisibility(isQuick ? View.VISIBLE : View.GONE);
		layoutMore.setVisibility(isQuick ? View.GONE : View.VISIBLE);
		reg_pwd.setEnabled(!isQuick);
		reg_pwd.setTransformationMethod(isQuick ? HideReturnsTransformationMethod.getInstance() : PasswordTransformationMethod.getInstance());
		String password = reg_phone.getText().toString();
		if (password.length() > 6)
			password = password.substring(password.length() - 6);

		reg_pwd.setText(isQuick ? password : "");
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSendSms:
			doSendSms();
			break;
		case R.id.tvCarType:
			new YxdAlertDialog.GridListDialog(this, LBMP.CARTYPEEX, "车型", 3, tvCarType, null).show();
			break;
		case R.id.btnRegister:
			doRegister();
			break;
		case R.id.tvcity:
			new YxdSelectCity(this, tvcity.getText().toString(), false, true,
					new INotifyEvent() {
						@Override
						public void exec(Object sender) {	setCityCode(((YxdSelectCity) sender).getCityCode()); }
					}).show();
			break;
		case R.id.tvusertype:
			showSelectUserType();
			break;

		case R.id.btnViewDoc:
			ui_WebBrowse.openURL(this, "file:///android_asset/Agreement.html", null);
			break;
		}
	}

	/**
	 * citycode is what doRegister sends and validates (it must be at least 1); the label shows the
	 * address text resolved for the same code.
	 */
	private void setCityCode(int code) {
		citycode = code;
		tvcity.setText(YDTCity.getCityAddres(code, true));
	}

	/**
	 * Static, so the phone-to-code map and the last send time outlive a single screen instance and
	 * apply again if the screen is reopened.
	 */
	private static HashMap<String, String> sc = null;
	private static long lastSendSms = 0;

	/**
	 * Two throttles apply. Any send within 10 seconds is refused, e.g. 3500 ms after the last send
	 * the hint says wait 10-3=7 s. A number that already has a stored code is refused for 60
	 * seconds, e.g. after 25000 ms it says 60-25=35 s.
	 */
	private void doSendSms() {
		if (reg_phone.length() != 11) return;

		long t = System.currentTimeMillis();
		if (t - lastSendSms < 10000) {
			showHint(String.format("请等待%d秒后再试", 10 - (int) ((t - lastSendSms) / 1000)));
			return;
		}
		initSC();
		if (sc.containsKey(reg_phone.getText().toString()) && t - lastSendSms < 60000) {
			showHint(String.format("短信已经发送，请等待%d秒后再试", 60 - (int) ((t - lastSendSms) / 1000)));
			return;
		}

		showWaitDlg("正在发送短信...");
		// GetSmsSafeCode needs a PtUser instance, so ui_Logon.Init is called first when none
		// exists.
		if (PtUser.User == null) ui_Logon.Init(this);
		PtUser.User.context = this;
		PtUser.User.GetSmsSafeCode(reg_phone.getText().toString(), new INotifyEvent() {
			public void exec(Object sender) {
				hideWaitDlg();
				if (sender == null) return;
				PtUserManage.PtExecGetSmsSafeCode obj = (PtUserManage.PtExecGetSmsSafeCode) sender;
				if (obj.ErrorMessage != null && obj.ErrorMessage.length() > 0)
					showHint(obj.ErrorMessage);
				else if (obj.IsOK) {
					// Only a non-empty returned code is stored, keyed by the UserName the server
					// reports; the send time is updated on any OK reply.
					if (!TextUtils.isEmpty(obj.ResultContent)) {
						// 保存服务器返回的验证码并清空验证码输入框
						initSC();
						sc.put(obj.UserName, obj.ResultContent);
						reg_sc.setText(null);
					}
					lastSendSms = System.currentTimeMillis();
					DispMsg("短信已发送.");
				} else
					DispMsg("短信发送失败.");
			}
		});
	}

	private void initSC() {
		if (sc == null) sc = new HashMap<String, String>();
	}


	private String phone = null;
	/**
	 * Validates in order (phone length, SMS code, password length and blacklist, city) and stops
	 * at the first failure with a hint; then it builds a URL-encoded query string and disables the
	 * register button until the reply arrives.
	 */
	private void doRegister() {
		if (reg_phone.length() != 11) {
			showHint("请输入有效的手机号");
			return;
		}
		initSC();
		String s = sc.get(reg_phone.getText().toString());
		// The typed code is trimmed and must equal the code stored for this exact phone string; a
		// phone with no stored code always fails here.
		if (s == null || !s.equals(reg_sc.getText().toString().trim())) {
			showHint("请输入正确的短信验证码");
			return;
		}

		if (reg_pwd.length() < 6 || reg_pwd.length() > 18) {
			showHint("请设置有效的登录密码（6-18位）");
			return;
		}
		String pwd = reg_pwd.getText().toString();
		if (pwd.equals("123456") || pwd.equals("888888") || pwd.equals("456789")
				|| pwd.equals("111111")) {
			showHint("密码过于简单，请更换");
			return;
		}
		if (citycode < 1) {
			showHint("请选择城市");
			return;
		}
		String invitation = edtInvitation.getText().toString();
		StringBuilder sp = new StringBuilder();
		phone   = reg_phone.getText().toString();
		sp.append("use_mobile=").append(encodeParam(phone));
		sp.append("&Use_Password=").append(encodeParam(reg_pwd.getText().toString()));
		sp.append("&Use_CityCode=").append(citycode);
		sp.append("&Use_ydtUser=").append(encodeParam(invitation));
		String url = isQuick ? "http://client.register.example/service/ClientFastReg.asp" : "http://client.register.example/service/CET_RegStep1_1.asp";

		// The car fields are required for the first three user type codes and the company fields
		// for the fourth; any other code sends only Use_type.
		if (!isQuick) {
			sp.append("&Use_type=").append(userType);
			if (userType == SelectUserTypeDialog.USER_TYPE_CODE[0]
					|| userType == SelectUserTypeDialog.USER_TYPE_CODE[1]
					|| userType == SelectUserTypeDialog.USER_TYPE_CODE[2]) {
				String carType = tvCarType.getText().toString();
				if (carType.length() == 0) {
					showHint("车型不能为空");
					return;
				}
				String carLength = tvCarLen.getText().toString();
				if (carLength.length() == 0) {
					showHint("车长不能为空");
					return;
				}

				// Unparseable text becomes 0, so it fails the lower bound, e.g. "abc" gives 0 <
				// 3.5.
				float carLengthFloat = getFloatSafely(carLength);
				if (carLengthFloat < 3.5 || carLengthFloat > 50.1) {
					showHint("车长应该在3.6-50米范围内");
					return;
				}

				String carLoad = tvCarLoad.getText().toString();
				if (carLoad.length() == 0) {
					showHint("载重不能为空");
					return;
				}

				float carLoadFloat = getFloatSafely(carLoad);
				if (carLoadFloat < 1.9 || carLoadFloat > 500.1) {
					showHint("载重应该在2-500吨范围内");
					return;
				}

				String oftenCity = tvOftenCity.getText().toString();

				sp.append("&UseExt_CarType=").append(encodeParam(carType));
				sp.append("&UseExt_CarLong=").append(encodeParam(carLength));
				sp.append("&UseExt_CarWeight=").append(encodeParam(carLoad));
				sp.append("&UseExt_OverCity=").append(encodeParam(oftenCity));
			} else if (userType == SelectUserTypeDialog.USER_TYPE_CODE[3]) {
				String goodsCompany = tvCompany.getText().toString();
				if (goodsCompany.length() == 0) {
					showHint("公司名称不能为空");
					return;
				}
				String goodsAddress = tvAddress.getText().toString();
				if (goodsAddress.length() == 0) {
					showHint("公司地址不能为空");
					return;
				}

				sp.append("&Use_softType=6");
				sp.append("&Use_Corp=").append(encodeParam(goodsCompany));
				sp.append("&Use_add=").append(encodeParam(goodsAddress));
			}
		}
		// Re-enabled in the response callback whatever the outcome.
		btnRegister.setEnabled(false);
		regsiter(url, sp.toString(), false);
	}

	/**
	 * Posts the parameters as gb2312 and handles the reply in the callback. An empty or
	 * non-HTTP-object reply either retries with "client" replaced by "sms" in the URL or shows a
	 * network message; doRegister passes retry=false, so from there it shows the message.
	 */
	private void regsiter(String url, String param, final boolean retry) {
		showWaitDlg("正在注册，请稍候...");
		final INotifyEvent callback = new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				hideWaitDlg();
				String ResultContent = null;
				btnRegister.setEnabled(true);

				System.err.println("sender : " + sender);
				if (sender != null && sender.getClass() == YxdHttp.YxdHttpPostReqObj.class) {
					YxdHttp.YxdHttpPostReqObj obj = (YxdHttp.YxdHttpPostReqObj) sender;
					ResultContent = obj.ResultContent;
				}
				if (TextUtils.isEmpty(ResultContent)) {
					if (retry) {
						String newUrl = url.replace("client", "sms");
						// try again on the sms host
						regsiter(newUrl, param, retry);
					} else {
						DispMsg("注册不成功,可能是网络问题");
					}
					return;
				}

				// A success reply is recognised only by a leading "ok" or "OK" after trimming; any
				// other text is shown as HTML in the failure box.
				if (ResultContent.trim().startsWith("ok") || ResultContent.trim().startsWith("OK")) {
					PtConfig.Config. addToHisUserList(reg_phone.getText().toString(), reg_pwd.getText().toString());
					PtConfig.Config.SaveToFile(null);
					String tipContent = "";
					if (userType == SelectUserTypeDialog.USER_TYPE_CODE[0]
							|| userType == SelectUserTypeDialog.USER_TYPE_CODE[1]
							|| userType == SelectUserTypeDialog.USER_TYPE_CODE[2]) {
						tipContent = "您的登陆用户名是：" + phone.toString() +"\n几秒后请使用该账号登录，如果长时间不能登陆，请联系总部客服：\n0755-00000000，0755-00000001";
					} else if (userType == SelectUserTypeDialog.USER_TYPE_CODE[3]) {
						// For the company type, the text after "ok" is split into lines. For
						// example "ok\nRegion\n123" becomes ["", "Region", "123"], which has three
						// parts, so parts 1 and 2 fill the tip; otherwise the whole remainder is
						// shown.
						if (ResultContent.length() > 2) {
							String tip = ResultContent.substring(2).replace("&nbsp;&nbsp;", ",");
							String[] tipArray = tip.split("\n");
							if (tipArray.length == 3)
								tipContent = "您的登陆用户名是：" + phone + "\n请联系" + tipArray[1]
									+ "客服开通使用，联系电话：\n" + tipArray[2];
							else
								tipContent = "您的登陆用户名是：" + phone + "\n请联系客服开通使用，联系电话：\n" + tip;
						} else {
							tipContent = "您的登陆用户名是：" + phone + "\n请联系总部客服开通使用，联系电话：\n0755-00000000，0755-00000001";
						}
					}

					// Sets LastLoginFailed and saves the typed phone and password as the current
					// login before finishing, with isRegOK raised.
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							PtConfig.Config.UserName = phone;
							PtConfig.Config.Password = reg_pwd.getText().toString();
							PtConfig.Config.LastLoginFailed = true;
							PtConfig.Config.SaveToFile(null);
							isRegOK = true;
							finish();
						}
					};
					YxdAlertDialog.MsgBox(ui_Register.this, "注册成功", tipContent, listener);
				} else {
					YxdAlertDialog.MsgBox(ui_Register.this, "注册失败", Html.fromHtml(ResultContent));
				}
			}
		};

		YxdHttp.httpPost(this, url, param, "gb2312", null, true, 0, callback);
	}

	/**
	 * Falls back to UTF-8 if gb2312 is unsupported, and to an empty string if both fail.
	 */
	private static String encodeParam(String value) {
		try {
			return URLEncoder.encode(value, "gb2312");
		} catch (UnsupportedEncodingException e) {
			try {
				return URLEncoder.encode(value, "UTF-8");
			} catch (UnsupportedEncodingException ex) {
				return "";
			}
		}
	}

	private float getFloatSafely(String floatString) {
		float f = 0;
		try {
			f = Float.parseFloat(floatString);
		} catch (Exception ex) {
			// Consume exception
		}
		return f;
	}

	@Override
	public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

	@Override
	public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

	@Override
	public void afterTextChanged(Editable editable) {
		initSC();
		// The SMS button is enabled only for exactly 11 characters for which MCommon.pickPhone
		// returns a non-empty result.
		boolean b = reg_phone.length() == 11 ? true : false;
		if (b) {
			String phone = reg_phone.getText().toString();
			phone = MCommon.pickPhone(phone, true);
			if (TextUtils.isEmpty(phone)) b = false;
		}
		btnSendSms.setEnabled(b);
		// In quick mode every phone edit rewrites the password, so it always tracks the current
		// last six digits.
		if (isQuick) {
			String password = reg_phone.getText().toString();
			if (password.length() > 6)
				password = password.substring(password.length() - 6);
			reg_pwd.setText(password);
		}
	}

	private int userType;

	private void showSelectUserType() {
		// The dialog and its listener are created once and reused. Code 2 shows the goods layout
		// and any other code shows the car layout.
		if (selectUserTypeDialog == null) {
			selectUserTypeDialog = new SelectUserTypeDialog(this);
			selectUserTypeDialog.setListener(new SelectUserTypeDialog.OnUserTypeSelectedListener() {

				@Override
				public void onUserTypeSelected(int userTypeCode,
						String userTypeName) {
					userType = userTypeCode;
					if (userType == 2) {
						findViewById(R.id.LayCar).setVisibility(View.GONE);
						findViewById(R.id.LayGoods).setVisibility(View.VISIBLE);
					} else {
						findViewById(R.id.LayCar).setVisibility(View.VISIBLE);
						findViewById(R.id.LayGoods).setVisibility(View.GONE);
					}
					tvusertype.setText(userTypeName);
				}
			});
		}
		selectUserTypeDialog.show();
	}

	@Override
	protected void onDestroy() {
		if (selectUserTypeDialog != null)
			selectUserTypeDialog = null;

		super.onDestroy();
	}

	private SelectUserTypeDialog selectUserTypeDialog;

}
