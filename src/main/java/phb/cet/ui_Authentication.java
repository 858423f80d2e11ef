/*
 * doSubmit validates the form and posts it as form fields keyed by the user's Ident. The reply
 * decides what the user sees: an empty reply gives a network message, a reply starting with ok or
 * OK gives a hint and closes the screen, and anything else is shown as HTML in a dialog.
 * IDNumberChecker is a static helper for the ID field. It checks length, digits, region code and
 * birth date, and for 18-character numbers the weighted check character.
 */
package phb.cet;

import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.EditText;

import com.NortaDor.CET.R;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

import phb.data.PtUser;

import nortador.frame.base.INotifyEvent;
import nortador.frame.net.YxdHttp;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;

/**
 * 实名认证: the user submits a real name and an ID number, and goods owners also their company name
 * and address. The account server reviews the submission; the outcome comes back with the next
 * login (realname / idchecked), so nothing is changed locally here.
 */
public class ui_Authentication extends YxdActivity implements View.OnClickListener {

	private EditText edtRealName, edtIDCards, edtCorpName, edtAddres;
	private boolean isGoods = false;

	@Override
	public int getContentView() {
		return R.layout.ui_authentication;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Everything below reads PtUser.User, so a null user closes the screen before any view is
		// looked up.
		if (PtUser.User == null) {
			showHint("内存被释放，请重新启动APP");
			finish();
			return;
		}
		edtRealName = (EditText) findViewById(R.id.edtRealName);
		edtIDCards = (EditText) findViewById(R.id.edtIDCards);
		edtCorpName = (EditText) findViewById(R.id.edtCorpName);
		edtAddres = (EditText) findViewById(R.id.edtAddres);
		findViewById(R.id.btnSubmit).setOnClickListener(this);

		// Company name and address are asked only from goods owners, told apart from car owners
		// as PtUser.UpdateDevType does.
		isGoods = !PtUser.User.IsCarOwner;
		findViewById(R.id.lay_Goods).setVisibility(isGoods ? View.VISIBLE : View.GONE);

		// 尝试填充已知的真实姓名和身份证号
		if (PtUser.User.Info != null) {
			edtRealName.setText(PtUser.User.getRealName());
			edtIDCards.setText(PtUser.User.Info.IdCardNo);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSubmit:
			doSubmit();
			break;
		}
	}

	private void doSubmit() {
		String realName = edtRealName.getText().toString().trim();
		// Length is taken after trimming, so a blank name fails and 1 to 20 characters pass.
		if (realName.length() < 1 || realName.length() > 20) {
			showHint("请填写正确的真实姓名");
			return;
		}
		String idCardNo = edtIDCards.getText().toString().trim();
		if (!IDNumberChecker.isLegal(idCardNo)) {
			showHint("请填写正确的身份证号码");
			return;
		}
		// Both fields are read for every user but checked and sent only for goods owners, whose
		// section alone is visible.
		String corpName = edtCorpName.getText().toString().trim();
		String address = edtAddres.getText().toString().trim();
		if (isGoods) {
			if (corpName.length() == 0) {
				showHint("公司名称不能为空");
				return;
			}
			if (address.length() == 0) {
				showHint("公司地址不能为空");
				return;
			}
		}

		showWaitDlg("正在提交，请稍候...");
		String url = "http://api.example/service/ApplyRealNameAuth.asp";
		List<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair("Use_UniqueKey", PtUser.User.Ident));
		params.add(new BasicNameValuePair("Use_RealName", realName));
		params.add(new BasicNameValuePair("Use_IDCardNo", idCardNo));
		if (isGoods) {
			params.add(new BasicNameValuePair("Use_Corp", corpName));
			params.add(new BasicNameValuePair("Use_add", address));
		}
		YxdHttp.httpPost(this, url, params, "UTF-8", null, true, 0, new INotifyEvent() {

			@Override
			public void exec(Object sender) {
				hideWaitDlg();
				// The wait dialog is closed first so it goes away on every path, including an
				// unexpected sender, which returns with no message.
				if (sender == null || sender.getClass() != YxdHttp.YxdHttpPostReqObj.class)
					return;

				YxdHttp.YxdHttpPostReqObj obj = (YxdHttp.YxdHttpPostReqObj) sender;
				if (obj.ResultContent == null || obj.ResultContent.length() == 0)
					DispMsg("提交不成功,可能是网络问题");
				else if (obj.ResultContent.trim().startsWith("ok") || obj.ResultContent.trim().startsWith("OK")) {
					showHint("认证资料已提交，请等待审核");
					finish();
				} else
					YxdAlertDialog.MsgBox(ui_Authentication.this,
							"提交失败", Html.fromHtml(obj.ResultContent));
			}
		});
	}

	/**
	 * Checks a resident ID number (GB 11643): 18 characters with a province code, a real birth
	 * date and the ISO 7064 MOD 11-2 check character, or the old 15-digit form (birth year
	 * 19yy, no check character).
	 */
	public static class IDNumberChecker {

		private static final int[] PROVINCES = { 11, 12, 13, 14, 15, 21, 22, 23, 31, 32, 33, 34, 35, 36, 37,
				41, 42, 43, 44, 45, 46, 50, 51, 52, 53, 54, 61, 62, 63, 64, 65, 71, 81, 82 };

		private static final int[] WEIGHTS = { 7, 9, 10, 5, 8, 4, 2, 1, 6, 3, 7, 9, 10, 5, 8, 4, 2 };

		private static final String CHECK_CHARS = "10X98765432";

		public static boolean isLegal(String id) {
			if (id == null)
				return false;
			if (id.length() == 18) {
				// All 17 leading positions are checked as digits before any parseInt, so the
				// substrings parsed below cannot throw.
				if (!isDigits(id, 0, 17))
					return false;
				// Upper-casing lets a lower-case x pass as the check character.
				char last = Character.toUpperCase(id.charAt(17));
				if (!(last >= '0' && last <= '9') && last != 'X')
					return false;
				if (!isProvince(id) || !isBirthday(Integer.parseInt(id.substring(6, 10)),
						Integer.parseInt(id.substring(10, 12)), Integer.parseInt(id.substring(12, 14))))
					return false;
				int sum = 0;
				for (int i = 0; i < 17; i++)
					sum += (id.charAt(i) - '0') * WEIGHTS[i];
				// The remainder of the weighted digit sum picks the expected character: remainder
				// 0 expects '1', 2 expects 'X', 10 expects '2'.
				return CHECK_CHARS.charAt(sum % 11) == last;
			} else if (id.length() == 15) {
				// The 15-digit form has a two-digit year, read as 19yy, and no check character.
				return isDigits(id, 0, 15) && isProvince(id)
						&& isBirthday(1900 + Integer.parseInt(id.substring(6, 8)),
								Integer.parseInt(id.substring(8, 10)), Integer.parseInt(id.substring(10, 12)));
			}
			return false;
		}

		private static boolean isDigits(String s, int start, int end) {
			for (int i = start; i < end; i++) {
				char c = s.charAt(i);
				if (c < '0' || c > '9')
					return false;
			}
			return true;
		}

		private static boolean isProvince(String id) {
			// The first two digits must match one of the codes in PROVINCES.
			int code = Integer.parseInt(id.substring(0, 2));
			for (int p : PROVINCES) {
				if (p == code)
					return true;
			}
			return false;
		}

		/**
		 * A calendar date from 1900 up to today.
		 */
		private static boolean isBirthday(int year, int month, int day) {
			if (year < 1900 || month < 1 || month > 12 || day < 1)
				return false;
			Calendar c = Calendar.getInstance();
			// clear() drops the time fields, so the date is compared at midnight; Calendar months
			// start at 0, hence month - 1.
			c.clear();
			c.set(year, month - 1, 1);
			// This rejects days past the month's end; e.g. 1999-02-29 fails because February 1999
			// has 28 days.
			if (day > c.getActualMaximum(Calendar.DAY_OF_MONTH))
				return false;
			c.set(Calendar.DAY_OF_MONTH, day);
			// A future date fails; today passes because its midnight is not after the current
			// time.
			return !c.after(Calendar.getInstance());
		}
	}
}
