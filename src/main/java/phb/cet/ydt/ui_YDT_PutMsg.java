/*
 * Hosts the screen for publishing a vehicle listing or a cargo listing, showing one of two forms
 * built lazily and kept for reuse when the user switches between them. Both forms extend
 * PutMsgBase, whose constructor wires the views, restores the last saved origin, phone and publish
 * city, and then fills blanks from location and the logged-in user. When the screen is opened with
 * a history position, that record pre-fills the matching form. Submitting first validates, then
 * asks for a repeat option, then sends through MpcTask, whose callback shows success or an error.
 * City pickers started as activities report back through onActivityResult, which writes the chosen
 * city into whichever form exists.
 */
package phb.cet.ydt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.cyderia.mpctask.MpcMsgHistory;
import com.cyderia.mpctask.MpcTask;
import com.cyderia.mpctask.MpcTaskManage;

import phb.cet.ui_SelCity;
import phb.data.LBMP;
import phb.data.PtConfig;
import phb.data.PtUser;

import nortador.citydata.CityManage;
import nortador.citydata.YDTCity;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.config.CarData;
import nortador.lbs.LBS;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdMultiSelectCity;
import nortador.ui.YxdSelectCity;

public class ui_YDT_PutMsg extends YxdActivity implements View.OnClickListener {

	private LinearLayout layMain;

	/**
	 * Each form is created at most once by switchView and re-added to layMain when the user
	 * switches back to it.
	 */
	private PutMsgBase car;
	private PutMsgBase goods;
	/**
	 * The form currently shown: 1 for car, 2 for goods. It starts at 0, so the first switchView
	 * call always builds a view.
	 */
	private int cat = 0;
	private int stype;

	/**
	 * Loaded only when a history position is passed in. Submitting an edited record removes that
	 * record from this list.
	 */
	private MpcMsgHistory Items;
	/**
	 * The history record being re-edited, or null for a fresh listing. It is handed to whichever
	 * form is built.
	 */
	private MpcMsgHistory.UserNewMsgItem src = null;

	@Override
	public int getContentView() {
		return R.layout.ui_ydt_putmsg;
	}

	@Override
	public void onBackPressed() {
		// Both forms save their origin, phone and publish city before leaving, so the next visit
		// restores them.
		if (car != null)
			car.saveLastConfig();
		if (goods != null)
			goods.saveLastConfig();
		// A screen opened from a history record returns to the history screen without the back
		// flag, instead of simply closing.
		if (src != null)
			doHistory(false);
		else
			super.onBackPressed();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The form reads PtUser.User throughout, so the screen closes at once if the logged-in
		// user is gone.
		if (PtUser.User == null || TextUtils.isEmpty(PtUser.User.UserName)) {
			this.showHint("内存被释放，请重新启动APP");
			finish();
			return;
		}
		stype = this.getIntent().getIntExtra("stype", 0);

		layMain = (LinearLayout) findViewById(R.id.mainview);

		findViewById(R.id.btnHistory).setOnClickListener(this);

		final int position = this.getIntent().getIntExtra("position", -1);
		// The history record's own type is shown first, but the stype call below runs afterwards
		// and decides the final form. A record whose type differs from the shown form is ignored
		// by that form's init.
		if (position > -1) {
			Items = new MpcMsgHistory(this, PtUser.User.UserName);
			Items.query(position);
			if (Items.size() > 0) {
				src = Items.get(0);
				switchView(src.getType());
			}
		}

		if (stype == 2)
			switchView(2);
		else
			switchView(1);

	}

	/**
	 * Only the history button is routed here. The form buttons have their own listeners inside
	 * PutMsgBase.
	 */
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnHistory:
			doHistory(true);
			break;
		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any failure, including a null data intent, throws inside the try and is only logged, so
		// the form keeps its previous values.
		if (resultCode == RESULT_OK) {
			try {
				Bundle bundle = data.getExtras();
				int city = bundle.getInt("city");
				String city_s = bundle.getString("city_s");
				String address = null;
				if (bundle.containsKey("address"))
					address = bundle.getString("address");

				switch (requestCode) {
				// Request code sent by doSelFrom in both forms. Every form that exists gets the
				// origin. Only the goods form shows and stores the optional address, for example
				// as "city_s(address)".
				case 880007:
					if (car != null) {
						car.city_from = city;
						car.btnFrom.setText(city_s);
					}
					if (goods != null) {
						goods.city_from = city;
						if (TextUtils.isEmpty(address))
							goods.btnFrom.setText(city_s);
						else
							goods.btnFrom.setText(city_s + "(" + address + ")");
						((PutMsgGoods) goods).from_ex = address;
					}
					break;
				// Request code sent only by the goods form's doSelTo, so only the goods
				// destination and to_ex are updated.
				case 880008:
					if (goods != null) {
						PutMsgGoods v = (PutMsgGoods) goods;
						v.city_to = city;
						if (TextUtils.isEmpty(address))
							v.btnTo.setText(city_s);
						else
							v.btnTo.setText(city_s + "(" + address + ")");
						v.to_ex = address;
					}
					break;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Always finishes this screen. isback adds the flags extra, which the history screen receives,
	 * and stype is passed along so the history screen knows which form was active.
	 */
	private void doHistory(boolean isback) {
		Intent intent = new Intent(this, ui_YDT_PutMsg_History.class);
		if (isback)
			intent.putExtra("flags", 1);
		intent.putExtra("stype", stype);
		startActivity(intent);
		finish();
	}

	/**
	 * Reads a dimension resource in pixels and converts it to sp for TextView.setTextSize.
	 */
	protected int getResourcesValue(int i) {
		float f = getResources().getDimension(i);
		return MCommon.PxToSp(this, f);
	}

	/**
	 * Falls back to 18 sp when MRes returns 0 for the named dimension.
	 */
	protected int getFontSize() {
		int id = MRes.dimen(this.getApplicationContext(), "LargeTextSize");
		if (id != 0)
			return getResourcesValue(id);
		return 18;
	}

	/**
	 * Shared part of both forms: common views, phone selection, publish city, repeat options and
	 * the submit flow. The constructor calls the overridable initUI before subclass constructors
	 * run, so subclass view fields must not have field initializers, or those initializers would
	 * overwrite the views just found.
	 */
	public abstract class PutMsgBase implements View.OnClickListener {
		public View v;
		public YxdActivity context;

		private LinearLayout layMore;
		private ImageView mMoreImage;

		protected Button btnSubmit;
		protected Button btnAddCommon;
		protected EditText edtComment;
		protected TextView tvPut;
		protected Button btnFrom;

		protected TextView tvTel;
		protected int put = 0;
		/**
		 * tel holds the selectable phone numbers and btel their checked flags, index for index.
		 * btel is created only when tel is non-empty.
		 */
		protected String[] tel;
		protected boolean[] btel;

		/**
		 * Repeat values chosen in DoRepeatTime and passed to the send call. Both are 0 for a
		 * single send.
		 */
		protected int re_t = 0;
		protected int re_c = 0;

		public int city_from = 0;

		protected MpcMsgHistory.UserNewMsgItem src = null;

		/**
		 * Steps run in this order: find views, attach listeners, load the saved config, then apply
		 * defaults. Because of this order, defaults only fill fields the saved config left empty
		 * or zero.
		 */
		public PutMsgBase(MpcMsgHistory.UserNewMsgItem src, YxdActivity context, View v) {
			this.v = v;
			this.context = context;
			this.src = src;

			initUI();

			btnAddCommon.setOnClickListener(this);
			btnSubmit.setOnClickListener(this);
			btnFrom.setOnClickListener(this);
			tvTel.setOnClickListener(this);
			tvPut.setOnClickListener(this);
			v.findViewById(R.id.btnReset).setOnClickListener(this);

			layMore = (LinearLayout) v.findViewById(R.id.layMore);
			mMoreImage = (ImageView) v.findViewById(R.id.more_image);
			v.findViewById(R.id.layMoreBk).setOnClickListener(this);

			initLastConfig();
			initDefaultValue();
		}

		/**
		 * A numeric range typed as "from-to". A value of 0 on either end means that end is unset.
		 */
		public class RangeValue {
			float from = 0.0f;
			float to = 0.0f;
		}

		/**
		 * Parses text such as "10-5" into from 10 and to 5, then swaps them to 5 and 10 because to
		 * is positive and smaller. A single number such as "8" gives from 8 and to 0.
		 */
		protected RangeValue strToRangeValue(String s) {
			RangeValue v = new RangeValue();
			if (s == null || s.length() == 0)
				return v;

			int i = s.indexOf("-");
			if (i < 0)
				v.from = MCommon.strToFloat(s, 0);
			else {
				v.from = MCommon.strToFloat(s.substring(0, i), 0);
				v.to = MCommon.strToFloat(s.substring(i + 1), 0);
			}
			if (v.to > 0)
				if (v.from > v.to) {
					float f = v.to;
					v.to = v.from;
					v.from = f;
				}
			return v;
		}

		protected String rangeValueToStr(RangeValue v) {
			return rangeValueToStr(v.from, v.to);
		}

		/**
		 * Formats one decimal place. (5,10) gives "5.0-10.0", (0,3) gives "3.0", and (0,0) gives
		 * an empty string, so an empty range clears the field.
		 */
		protected String rangeValueToStr(float from, float to) {
			if (from > 0 && to > 0)
				return String.format("%.1f-%.1f", from, to);
			else if (from > 0)
				return String.format("%.1f", from);
			else if (to > 0)
				return String.format("%.1f", to);
			return "";
		}

		protected String getCityTitle(int city) {
			return getCityTitle(city, null);
		}

		/**
		 * The address, when present, is appended in parentheses after the city name, matching the
		 * format that onActivityResult writes to the buttons.
		 */
		protected String getCityTitle(int city, String address) {
			if (TextUtils.isEmpty(address))
				return CityManage.Data.getAddres(city, "-");
			else
				return new StringBuilder(
						String.valueOf(CityManage.Data.getAddres(city, "-")))
						.append("(").append(address).append(")").toString();
		}

		protected void initUI() {
			btnSubmit = (Button) v.findViewById(R.id.btnSubmit);
			btnFrom = (Button) v.findViewById(R.id.btnFrom);
			edtComment = (EditText) v.findViewById(R.id.edtComment);
			btnAddCommon = (Button) v.findViewById(R.id.btnAddCommon);
			tvTel = (TextView) v.findViewById(R.id.tvTel);
			tvPut = (TextView) v.findViewById(R.id.tvPut);
		}

		/**
		 * The location callback sets the origin only while city_from is still 0, so a saved or
		 * already chosen origin always wins.
		 */
		protected void initDefaultValue() {
			// 取出发地的值
			LBS.getCityName(context, new INotifyEvent() {
				public void exec(Object sender) {
					int f = CityManage.getCityCode((String) sender);
					if (city_from == 0) {
						city_from = f;
						btnFrom.setText(getCityTitle(city_from));
					}
				}
			});

			// Builds the candidate phone list from the user's phone, tel and the configured mobile
			// list. The picked result is split on commas and de-duplicated.
			if (PtUser.User != null && PtUser.User.Info != null
					&& PtUser.User.Info.Tel != null) {
				String s = MCommon.pickTelOrPhone(PtUser.User.Info.Phone
						+ "; " + PtUser.User.Info.Tel + "; "
						+ PtConfig.Config.AuthMobileList + "; ");

				if (!TextUtils.isEmpty(s))
					tel = MCommon.removeDuplicate(s.split(","));
			}
			if (tel == null)
				tel = new String[] {};
			if (tel != null && tel.length > 0) {
				btel = new boolean[tel.length];
			}

			// Keeps only the saved numbers that are still in tel, and marks them in btel. For
			// example, saved "X;Y" with tel {Y, Z} gives text "Y" and btel {true, false}.
			String s = tvTel.getText().toString();
			if (!TextUtils.isEmpty(s)) {
				final String[] ss = s.split(";");
				StringBuilder sb = new StringBuilder();
				for (int i = 0; i < ss.length; i++)
					for (int j = 0; j < tel.length; j++) {
						if (btel[j])
							continue;
						if (ss[i] != null && ss[i].equals(tel[j])) {
							if (sb.length() == 0)
								sb.append(tel[j]);
							else
								sb.append(";").append(tel[j]);
							btel[j] = true;
						}
					}
				tvTel.setText(sb.toString());
			} else if (tel.length > 0) {
				// 第一次，给默认选中
				tvTel.setText(tel[0]);
				btel[0] = true;
			}

			// The user's MsgSite is the default publish city, used only when the saved config gave
			// 0.
			if (PtUser.User != null && put == 0)
				put = PtUser.User.MsgSite;

			if (put != 0)
				tvPut.setText(YDTCity.getCityAddres(put, true));
		}

		protected abstract void initLastConfig();

		protected abstract void saveLastConfig();

		/**
		 * Overridden by each form to copy a history record into its fields. Each override ignores
		 * records of the other type.
		 */
		public void init(MpcMsgHistory.UserNewMsgItem src) {
		}

		/**
		 * Called on every switch to this form. The source record is therefore reapplied each time,
		 * while it is still set.
		 */
		public void show(LinearLayout parent) {
			parent.addView(v);

			if (src != null)
				init(src);
		}

		/**
		 * Clears the shared fields. Subclasses then call the base initDefaultValue to restore the
		 * phone and publish defaults.
		 */
		protected void doReset() {
			edtComment.setText(null);
			tvTel.setText(null);
			re_t = 0;
			re_c = 0;
			put = 0;
		}

		/**
		 * Toggles the optional section and swaps the arrow image to match its new state.
		 */
		protected void doShowMoreView() {
			if (layMore.getVisibility() == View.VISIBLE) {
				layMore.setVisibility(View.GONE);
				mMoreImage.setImageResource(R.drawable.login_more);
			} else {
				layMore.setVisibility(View.VISIBLE);
				mMoreImage.setImageResource(R.drawable.login_more_up);
			}
			v.invalidate();
		}

		protected void doSelCarType(TextView view) {
			new YxdAlertDialog.GridListDialog(context, LBMP.CARTYPEEX, "车型",
					3, view, null).show();
		}

		protected void doSelCargo(TextView view) {
			new YxdAlertDialog.GridListDialog(context, LBMP.SSCARGO, "货物", 3,
					view, null).show();
		}

		protected void doSelCargoUnit(TextView view) {
			YxdAlertDialog.showSelDialog(context, "数量单位", LBMP.SUNIT, view);
		}

		/**
		 * Appends the chosen phrase after a full-width comma. If the result would exceed 100
		 * characters, a hint is shown and the old text is kept.
		 */
		protected void doAddCommon() {
			if (edtComment != null) {
				YxdAlertDialog.showSelDialog(context, "常用短语", context
						.getResources().getStringArray(R.array.p_str_common),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								String v = edtComment.getText().toString();

								YxdAlertDialog dlg = (YxdAlertDialog) dialog;
								if (TextUtils.isEmpty(v)) {
									v = dlg.getItems()[which].toString();
								} else {
									v = new StringBuilder(String.valueOf(v))
											.append("，")
											.append(dlg.getItems()[which]
													.toString()).toString();
								}

								if (v.length() > 100) {
									MCommon.Hint(context, "备注内容太长");
								} else {
									edtComment.setText(v);
								}
							}
						});
			}
		}

		/**
		 * Does nothing when there are no numbers to choose, so btel is never used while it is
		 * null.
		 */
		protected void doSelTel() {
			if (tel == null || tel.length == 0)
				return;

			new YxdAlertDialog.Builder(context)
					.setTitle(R.string.p_tel)
					.setMultiChoiceItems(tel, btel, null)
					.setPositiveButton("确定",
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// Joins the numbers whose btel flag is set when OK is pressed.
									// For example, tel {A, B, C} with btel {true, false, true}
									// gives "A;C".
									int c = 0;
									StringBuilder sb = new StringBuilder(160);
									for (int i = 0; i < btel.length; i++) {
										if (btel[i]) {
											if (c != 0)
												sb.append(";");
											sb.append(tel[i]);
											c++;
										}
									}
									tvTel.setText(sb.toString());
								}

							}).setNegativeButton("取消", null).show();
		}

		/**
		 * Opens the city picker on the current publish text. A null sender leaves put and the text
		 * unchanged.
		 */
		protected void doSelPut() {
			new YxdSelectCity(context, tvPut.getText().toString(), true,
					new INotifyEvent() {
						public void exec(Object sender) {
							if (sender != null) {
								YxdSelectCity dlg = (YxdSelectCity) sender;
								tvPut.setText(dlg.getCityName(" - "));
								put = dlg.getCityCode();
							}
						}
					}).show();
		}

		/**
		 * The send happens only after a repeat option is picked. Dismissing the dialog without
		 * choosing sends nothing.
		 */
		protected void doRepeatTime() {
			DoRepeatTime(context, "重发选项", new OnRepeatCallBack() {
				@Override
				public void onRepeatTime(int rt, int rc) {
					re_t = rt;
					re_c = rc;
					doSubmitExec();
				}
			});
		}

		/**
		 * doCheckData must run first, because it also stores the parsed ranges and numbers that
		 * doSubmitExec reads.
		 */
		protected final void doSubmit() {
			if (doCheckData()) {
				doRepeatTime();
			}
		}

		/**
		 * On success the listing is added to history, and src is cleared so later sends are not
		 * tied to the old record. The dialog cannot be cancelled, so the user must choose either
		 * to continue or to finish.
		 */
		protected void doSended(MpcTaskManage.UsrNewMsgExecObj obj) {
			if (obj.isOK()) {
				MpcTask.addToMsgHistory(obj.context, obj.params);

				src = null;

				new YxdAlertDialog.Builder(context).setTitle("发布成功")
						.setMessage("恭喜，信息发布成功。")
						.setPositiveButton("继续发布", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								doContinueSend();
							}
						}).setNegativeButton("完成", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// Finishing closes the whole screen. The context is then set to
								// null so a second tap does nothing.
								if (context != null)
									context.finish();
								context = null;
							}
						}).setCancelable(false).show();
			} else {
				// Shows the error message from the result object, or a generic failure text when
				// that message is empty.
				String msg = obj.getErrorMsg();
				if (!TextUtils.isEmpty(msg))
					showHint(msg);
				else
					showHint("发布失败，未知错误。");
			}
		}

		protected abstract boolean doCheckData();

		protected abstract void doSubmitExec();

		protected abstract void doContinueSend();
	}

	/**
	 * Form for a vehicle listing: one origin city, up to six destination cities, the vehicle's
	 * length, tonnage and type, and an optional cargo wanted with a quantity range.
	 */
	public class PutMsgCar extends PutMsgBase implements View.OnClickListener {
		private EditText edtCarLength;
		private EditText edtCarTonnage;
		private TextView tvCarType;
		private TextView edtNeed;
		private EditText edtNeedNum;
		private EditText edtNum;
		private Button btnTo;
		/**
		 * Destination city codes from the multi-select dialog. A null value is replaced by an
		 * empty array during validation.
		 */
		public int[] to;

		private Button btnNeedUnit;

		private RangeValue avNeedNum;

		public PutMsgCar(MpcMsgHistory.UserNewMsgItem src, YxdActivity context, View v) {
			super(src, context, v);

			tvCarType.setOnClickListener(this);
			btnNeedUnit.setOnClickListener(this);
			btnTo.setOnClickListener(this);
			edtNeed.setOnClickListener(this);
			// Filters the typed quantity so it stays a well-formed single range.
			edtNeedNum.addTextChangedListener(new TextChangeProc(context,
					edtNeedNum));
		}

		@Override
		protected void initUI() {
			super.initUI();

			edtCarLength = (EditText) v.findViewById(R.id.edtCarLength);
			edtCarTonnage = (EditText) v.findViewById(R.id.edtCarTonnage);
			edtNeed = (TextView) v.findViewById(R.id.edtNeed);
			edtNeedNum = (EditText) v.findViewById(R.id.edtNeedNum);
			edtNum = (EditText) v.findViewById(R.id.edtNum);
			tvCarType = (TextView) v.findViewById(R.id.tvCarType);
			btnTo = (Button) v.findViewById(R.id.btnTo);
			btnNeedUnit = (Button) v.findViewById(R.id.btnNeedUnit);
		}

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnSubmit:
				doSubmit();
				break;
			case R.id.tvCarType:
				doSelCarType(tvCarType);
				break;
			case R.id.tvTel:
				doSelTel();
				break;
			case R.id.layMoreBk:
				doShowMoreView();
				break;
			case R.id.btnFrom:
				doSelFrom();
				break;
			case R.id.btnTo:
				doSelTo();
				break;
			case R.id.btnAddCommon:
				doAddCommon();
				break;
			case R.id.edtNeed:
				doSelCargo(edtNeed);
				break;
			case R.id.btnNeedUnit:
				doSelCargoUnit(btnNeedUnit);
				break;
			case R.id.tvPut:
				doSelPut();
				break;
			// Reset clears every field, then restores the phone and publish defaults.
			case R.id.btnReset:
				doReset();
				break;
			}
		}

		@Override
		protected void doReset() {
			super.doReset();
			btnTo.setText(null);
			to = null;
			edtCarLength.setText(null);
			edtCarTonnage.setText(null);
			edtNeed.setText(null);
			edtNum.setText(null);
			edtNeedNum.setText(null);
			btnNeedUnit.setText("吨");
			tvCarType.setText(null);

			// The base initDefaultValue is called directly here, bypassing this class's override,
			// so the origin button text and the vehicle profile values are not filled in again.
			super.initDefaultValue();
		}

		protected void doSelFrom() {
			ui_SelCity.showForResultSelCity(context, "出发地", city_from, false,
					null, 880007);
		}

		/**
		 * Allows at most six cities. The chosen codes and their display names are written back to
		 * to and btnTo.
		 */
		private void doSelTo() {
			YxdMultiSelectCity dlg = new YxdMultiSelectCity(context, to,
					1, false,
					new INotifyEvent() {
						public void exec(Object sender) {
							YxdMultiSelectCity dlg = (YxdMultiSelectCity) sender;
							to = dlg.getSelectCityIDs(false);
							btnTo.setText(dlg.getSelectName());
						}
					});
			dlg.setMaxSelected(6);
			dlg.setSelectCountContainChild(false);
			dlg.show("请选择城市 (最多6个)");
		}

		/**
		 * Requires an origin, at least one of length, tonnage or type, a unit whenever a quantity
		 * is given, a phone and a publish city. avNeedNum is assigned only on this path, and
		 * doSubmitExec depends on it.
		 */
		@Override
		protected boolean doCheckData() {
			if (city_from < 1) {
				MCommon.Hint(context, "请选择出发城市");
			} else {
				if (to == null)
					to = new int[] {};

				if (edtCarLength.length() == 0 && edtCarTonnage.length() == 0
						&& tvCarType.length() == 0) {
					MCommon.Hint(context, "车长、载重、车型至少请填写一项");
				} else {
					avNeedNum = strToRangeValue(edtNeedNum.getText().toString());
					if (avNeedNum.from > 0 || avNeedNum.to > 0) {
						if (btnNeedUnit.length() == 0) {
							MCommon.Hint(context, "请选择货物数量单位");
							return false;
						}
					}

					if (tvTel.length() == 0) {
						MCommon.Hint(context, "请选择电话号码");
					} else if (put == 0) {
						MCommon.Hint(context, "请选择发布到城市");
					} else
						return true;
				}
			}
			return false;
		}

		/**
		 * Sends the car listing, passing zero for three numeric parameters between the length and
		 * the tonnage. The callback copies the success flag into the params before doSended stores
		 * them in history.
		 */
		@Override
		protected void doSubmitExec() {
			// A history item of type 1 is removed from the loaded history list before sending.
			if (src != null && src.getType() == 1) {
				if (ui_YDT_PutMsg.this.Items != null)
					ui_YDT_PutMsg.this.Items.remove(src);
			}

			MpcTask.UsrNewMsgCar(src, put, city_from, to, MCommon.strToFloat(
					edtCarLength.getText().toString(), 0),
					0,
					0,
					0,
					MCommon.strToFloat(edtCarTonnage.getText().toString(), 0),
					tvCarType.getText().toString(), MCommon.strToInt(edtNum
							.getText().toString(), 0), edtNeed.getText()
							.toString(), avNeedNum.from, avNeedNum.to,
					btnNeedUnit.getText().toString(), edtComment.getText()
							.toString(), tvTel.getText().toString(), re_t,
					re_c, new INotifyEvent() {
						public void exec(Object sender) {
							if (sender != null) {
								MpcTaskManage.UsrNewMsgCarExecObj obj = (MpcTaskManage.UsrNewMsgCarExecObj) sender;
								obj.params.isOK = obj.isOK();
								doSended(obj);
							}
						}
					});
		}

		/**
		 * Copies a type 1 record into the form. Length, tonnage and count are shown only when
		 * positive, so zero leaves the field empty.
		 */
		@Override
		public void init(MpcMsgHistory.UserNewMsgItem src) {
			if (src == null || src.getType() != 1)
				return;
			MpcMsgHistory.UserNewMsgCarItem item = (MpcMsgHistory.UserNewMsgCarItem) src;

			city_from = item.avFrom;
			btnFrom.setText(getCityTitle(city_from));

			to = item.avTo;
			btnTo.setText(YxdMultiSelectCity.CityCodesToCityNames(to, false,
					false));

			tvCarType.setText(item.avHaveName);

			if (item.avHaveLen > 0.0)
				edtCarLength.setText(String.format("%.1f", item.avHaveLen));
			if (item.avHaveLoad > 0.0)
				edtCarTonnage.setText(String.format("%.1f", item.avHaveLoad));

			if (item.avHaveNum > 0)
				edtNum.setText(String.valueOf(item.avHaveNum));

			edtNeed.setText(item.avNeedName);
			edtNeedNum.setText(rangeValueToStr(item.avNeedNum,
					item.avNeedNumTo));

			// The unit is taken from the record only when a quantity range exists. Otherwise the
			// unit button keeps its current text.
			if (item.avNeedNum > 0.0 || item.avNeedNumTo > 0.0)
				btnNeedUnit.setText(item.avNeedUnit);

			edtComment.setText(item.avComment);

			tvTel.setText(item.avTel);

			// Opens the optional section when the record carries cargo data, so the restored
			// values are visible.
			if (edtNeed.length() > 0 || edtNeedNum.length() > 0)
				doShowMoreView();
		}

		@Override
		protected void initLastConfig() {
			// Preferences are named after the runtime class, so the car and goods forms keep
			// separate stores under the same keys.
			SharedPreferences cfg = context.getSharedPreferences(getClass()
					.getName(), Context.MODE_PRIVATE);
			city_from = cfg.getInt("city_from", 0);
			tvTel.setText(cfg.getString("tel", null));
			put = cfg.getInt("put", 0);
		}

		@Override
		protected void saveLastConfig() {
			SharedPreferences.Editor cfg = context.getSharedPreferences(
					getClass().getName(), Context.MODE_PRIVATE).edit();
			cfg.putInt("city_from", city_from);
			cfg.putString("tel", tvTel.getText().toString());
			cfg.putInt("put", put);
			// commit writes synchronously, so the values are stored before the screen finishes in
			// onBackPressed.
			cfg.commit();
		}

		/**
		 * Continuing keeps origin, vehicle and phone, and clears only the destinations for the
		 * next listing.
		 */
		@Override
		protected void doContinueSend() {
			btnTo.setText(null);
			to = null;
		}

		/**
		 * Shows the restored origin before the shared defaults run. The vehicle profile then fills
		 * length, tonnage and type; a type equal to the catch-all "其他" value is left blank.
		 */
		@Override
		protected void initDefaultValue() {
			btnFrom.setText(getCityTitle(city_from));

			super.initDefaultValue();

			if (PtUser.User != null && PtUser.User.Car != null) {
				CarData Car = PtUser.User.Car;

				if (Car.length > 0.0)
					edtCarLength.setText(String.format("%.1f", Car.length));
				if (Car.tonnage > 0.0)
					edtCarTonnage.setText(String.format("%.1f", Car.tonnage));
				if (!"其他".equals(Car.carType))
					tvCarType.setText(Car.carType);
			}
		}
	}

	/**
	 * Form for a cargo listing: one origin and one destination, each with an optional address,
	 * cargo name and quantity range, vehicle requirements given as ranges, a vehicle count and a
	 * freight price.
	 */
	public class PutMsgGoods extends PutMsgBase implements View.OnClickListener {
		private EditText edtCarLength;
		private EditText edtCarTonnage;
		private EditText edtNum;
		private EditText edtNeedFreight;

		private TextView tvCarType;
		private TextView edtNeed;
		private EditText edtNeedNum;

		private Button btnNeedUnit;
		private Button btnTo;

		/**
		 * Optional street details for the origin and destination, returned by the city picker and
		 * shown in parentheses after the city name.
		 */
		public String from_ex;
		public String to_ex;

		public int city_to;

		/**
		 * Parsed by doCheckData and read by doSubmitExec. They are only valid after a successful
		 * validation.
		 */
		private RangeValue avNeedLen;
		private RangeValue avNeedLoad;
		private RangeValue avHaveNum;

		private int avNeedNum;
		private float avPrice;

		public PutMsgGoods(MpcMsgHistory.UserNewMsgItem src, YxdActivity context, View v) {
			super(src, context, v);

			tvCarType.setOnClickListener(this);
			btnNeedUnit.setOnClickListener(this);
			btnTo.setOnClickListener(this);
			edtNeed.setOnClickListener(this);

			edtNeedNum.addTextChangedListener(new TextChangeProc(context,
					edtNeedNum));
			edtCarLength.addTextChangedListener(new TextChangeProc(context,
					edtCarLength));
			edtCarTonnage.addTextChangedListener(new TextChangeProc(context,
					edtCarTonnage));

			// A new form defaults the cargo name to "普货" when neither the saved config nor the
			// history record set one.
			if (edtNeed.length() == 0) {
				edtNeed.setText("普货");
			}
		}

		@Override
		protected void initUI() {
			super.initUI();

			edtCarLength = (EditText) v.findViewById(R.id.edtCarLength);
			edtCarTonnage = (EditText) v.findViewById(R.id.edtCarTonnage);
			edtNeed = (TextView) v.findViewById(R.id.edtNeed);
			edtNeedNum = (EditText) v.findViewById(R.id.edtNeedNum);
			edtNum = (EditText) v.findViewById(R.id.edtNum);
			edtNeedFreight = (EditText) v.findViewById(R.id.edtNeedFreight);
			tvCarType = (TextView) v.findViewById(R.id.tvCarType);
			btnTo = (Button) v.findViewById(R.id.btnTo);
			btnNeedUnit = (Button) v.findViewById(R.id.btnNeedUnit);

		}

		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.btnSubmit:
				doSubmit();
				break;
			case R.id.tvCarType:
				doSelCarType(tvCarType);
				break;
			case R.id.tvTel:
				doSelTel();
				break;
			case R.id.layMoreBk:
				doShowMoreView();
				break;
			case R.id.btnFrom:
				doSelFrom();
				break;
			case R.id.btnTo:
				doSelTo();
				break;
			case R.id.btnAddCommon:
				doAddCommon();
				break;
			case R.id.edtNeed:
				doSelCargo(edtNeed);
				break;
			case R.id.btnNeedUnit:
				doSelCargoUnit(btnNeedUnit);
				break;
			case R.id.tvPut:
				doSelPut();
				break;
			case R.id.btnReset:
				doReset();
				break;
			}
		}

		@Override
		protected void doReset() {
			super.doReset();
			btnTo.setText(null);
			city_to = 0;
			from_ex = null;
			to_ex = null;
			edtCarLength.setText(null);
			edtCarTonnage.setText(null);
			edtNeed.setText(null);
			edtNum.setText(null);
			edtNeedNum.setText(null);
			edtNeedFreight.setText(null);
			btnNeedUnit.setText("吨");
			// Restores the phone and publish defaults after clearing. The cargo name is left empty
			// here, unlike in the constructor.
			super.initDefaultValue();
		}

		/**
		 * Starts the city picker as an activity with address input enabled. The result arrives
		 * through onActivityResult under the matching request code.
		 */
		protected void doSelFrom() {
			ui_SelCity.showForResultSelCity(context, "出发地", city_from, true,
					from_ex, 880007);
		}

		protected void doSelTo() {
			ui_SelCity
					.showForResultSelCity(context, "目的地", city_to, true, to_ex,
							880008);
		}

		/**
		 * A type 2 history record is removed from the loaded list before the cargo listing is
		 * sent. The empty string argument is passed as is.
		 */
		@Override
		protected void doSubmitExec() {
			if (src != null && src.getType() == 2) {
				if (ui_YDT_PutMsg.this.Items != null)
					ui_YDT_PutMsg.this.Items.remove(src);
			}

			MpcTask.UsrNewMsgCargo(src, put, city_from, city_to, from_ex,
					to_ex, edtNeed.getText().toString(), avHaveNum.from,
					avHaveNum.to, btnNeedUnit.getText().toString(), avPrice, "",
					avNeedLen.from, avNeedLen.to, avNeedLoad.from,
					avNeedLoad.to, tvCarType.getText().toString(), avNeedNum,
					edtComment.getText().toString(), tvTel.getText().toString(),
					re_t, re_c,

					new INotifyEvent() {
						@Override
						public void exec(Object sender) {
							if (sender != null) {
								MpcTaskManage.UsrNewMsgCargoExecObj obj = (MpcTaskManage.UsrNewMsgCargoExecObj) sender;
								if (obj.isOK())
									src = null;
								obj.params.isOK = obj.isOK();
								doSended(obj);
							}
						}
					});
		}

		/**
		 * Requires origin and destination, then either a quantity or a cargo name. If a vehicle
		 * count above 0 is given, one of length, load or type must also be set; a count of 0 skips
		 * that check. Phone and publish city come last.
		 */
		@Override
		protected boolean doCheckData() {
			if (city_from < 1) {
				MCommon.Hint(context, "请选择出发城市");
			} else if (city_to < 1) {
				MCommon.Hint(context, "请选择到达城市");
			} else {
				avHaveNum = strToRangeValue(edtNeedNum.getText().toString());
				if (avHaveNum.from <= 0 && avHaveNum.to <= 0
						&& edtNeed.length() == 0) {
					MCommon.Hint(context, "货物数量或货物名称至少请填写一项");
				} else {
					avNeedNum = MCommon.strToInt(edtNum.getText().toString(),
							0);
					avPrice = MCommon.strToFloat(edtNeedFreight.getText()
							.toString(), 0);

					avNeedLen = strToRangeValue(edtCarLength.getText()
							.toString());
					avNeedLoad = strToRangeValue(edtCarTonnage.getText()
							.toString());

					// Checks only the lower ends of the ranges. A range entered only as an upper
					// bound would still be treated as empty here.
					if (avNeedNum > 0 && avNeedLen.from == 0
							&& avNeedLoad.from == 0 && tvCarType.length() == 0) {
						MCommon.Hint(context, "车长、载重、车辆名称至少请填写一项");
					} else {

						if (tvTel.length() == 0) {
							MCommon.Hint(context, "请选择电话号码");
						} else if (put == 0) {
							MCommon.Hint(context, "请选择发布到城市");
						} else {
							return true;
						}
					}
				}

			}
			return false;
		}

		@Override
		protected void initDefaultValue() {
			btnFrom.setText(getCityTitle(city_from, from_ex));

			super.initDefaultValue();
		}

		/**
		 * Copies a type 2 record, including both addresses, into the form. The optional section
		 * opens when any vehicle requirement was stored.
		 */
		public void init(MpcMsgHistory.UserNewMsgItem src) {
			if (src == null || src.getType() != 2)
				return;

			MpcMsgHistory.UserNewMsgCargoItem item = (MpcMsgHistory.UserNewMsgCargoItem) src;

			city_from = item.avFrom;
			city_to = item.avTo;
			from_ex = item.avFromEx;
			to_ex = item.avToEx;

			btnFrom.setText(getCityTitle(city_from, from_ex));
			btnTo.setText(getCityTitle(city_to, to_ex));

			edtNeed.setText(item.avHaveName);

			edtNeedNum.setText(rangeValueToStr(item.avHaveNum, item.avHaveNumTo));

			// An empty unit in the record leaves the current unit button text unchanged.
			if (!TextUtils.isEmpty(item.avHaveUnit)) {
				btnNeedUnit.setText(item.avHaveUnit);
			}

			edtCarLength.setText(rangeValueToStr(item.avNeedLen,
					item.avNeedLenTo));
			edtCarTonnage.setText(rangeValueToStr(item.avNeedLoad,
					item.avNeedLoadTo));
			tvCarType.setText(item.avNeedName);

			if (item.avNeedNum > 0)
				edtNum.setText(String.valueOf(item.avNeedNum));

			edtComment.setText(item.avComment);
			tvTel.setText(item.avTel);

			if (edtCarLength.length() > 0 || edtCarTonnage.length() > 0
					|| item.avNeedNum > 0 || tvCarType.length() > 0)
				doShowMoreView();
		}

		@Override
		protected void initLastConfig() {
			SharedPreferences cfg = context.getSharedPreferences(getClass()
					.getName(), Context.MODE_PRIVATE);
			// Restores from_ex together with city_from so the origin button can show the saved
			// address.
			from_ex = cfg.getString("from_ex", null);
			city_from = cfg.getInt("city_from", 0);
			tvTel.setText(cfg.getString("tel", null));
			put = cfg.getInt("put", 0);
		}

		@Override
		protected void saveLastConfig() {
			SharedPreferences.Editor cfg = context.getSharedPreferences(
					getClass().getName(), Context.MODE_PRIVATE).edit();
			cfg.putString("from_ex", from_ex);
			cfg.putInt("city_from", city_from);
			cfg.putString("tel", tvTel.getText().toString());
			cfg.putInt("put", put);
			cfg.commit();
		}

		/**
		 * Continuing keeps the origin and clears only the destination and its address.
		 */
		@Override
		protected void doContinueSend() {
			btnTo.setText(null);
			city_to = 0;
			to_ex = null;
		}

	}

	/**
	 * Does nothing when the requested form is already shown. Otherwise it clears layMain and shows
	 * either a permission hint or the form. Goods needs both allow flags to be non-zero; car needs
	 * only PutMsg_Allow.
	 */
	private void switchView(int value) {
		if (value != cat) {
			cat = value;
			layMain.removeAllViews();
			if (cat == 2) {
				setTitle("发布货源");
				if (PtUser.User.PutMsg_Allow == 0
						|| PtUser.User.PutMsg_Allow_Goods == 0) {
					addHint("您没有货源信息发布权限。如有需要请联系客服开通。\n\n客服电话："
							+ PtUser.getAgentTel());
				} else {
					if (goods == null) {
						View v = MRes.inflate(this,
								R.layout.ui_ydt_putmsg_goods, null);
						goods = new PutMsgGoods(src, this, v);
					}
					goods.show(layMain);
				}
			} else {
				setTitle("发布车源");
				if (PtUser.User.PutMsg_Allow == 0) {
					addHint("您没有信息发布权限。如有需要请联系客服开通。\n\n客服电话："
							+ PtUser.getAgentTel());
				} else {
					if (car == null) {
						View v = MRes.inflate(this, R.layout.ui_ydt_putmsg_car, null);
						car = new PutMsgCar(src, this, v);
					}
					car.show(layMain);
				}
			}
		}
	}

	/**
	 * Fills the main area with a grey message in the large text size, used in place of a form.
	 */
	private void addHint(String msg) {
		TextView v = new TextView(this);
		v.setTextSize(getFontSize());
		v.setText(msg);
		v.setTextColor(Color.GRAY);
		v.setVisibility(View.VISIBLE);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		layMain.addView(v);
	}

	public interface OnRepeatCallBack {
		public void onRepeatTime(int rt, int rc);
	}

	/**
	 * Index 0 leaves both values 0 for a single send. Indexes 1 to 4 give counts 5, 10, 15 and 20,
	 * with the first value always 300 times the count, for example 1500 for 5.
	 */
	public static void DoRepeatTime(Context context, String title,
			final OnRepeatCallBack callback) {
		YxdAlertDialog.showSelDialog(context, title, new String[] { "发布1次，不重发",
				"重发5次，每5分钟发一次",
				"重发10次，每5分钟发一次",
				"重发15次，每5分钟发一次",
				"重发20次，每5分钟发一次" },
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						int re_t = 0;
						int re_c = 0;

						switch (which) {
						case 1:
							re_t = 1500;
							re_c = 5;
							break;
						case 2:
							re_t = 3000;
							re_c = 10;
							break;
						case 3:
							re_t = 4500;
							re_c = 15;
							break;
						case 4:
							re_t = 6000;
							re_c = 20;
							break;
						}
						if (callback != null)
							callback.onRepeatTime(re_t, re_c);
					}
				});
	}

	/**
	 * Keeps a range field to at most one dash and at most one dot in each part by deleting a
	 * just-typed character that would break the format.
	 */
	private static class TextChangeProc implements TextWatcher {
		private EditText e;

		public TextChangeProc(Context context, EditText e) {
			this.e = e;
		}

		@Override
		public void afterTextChanged(Editable s) {
			int es = e.getSelectionStart();
			int ee = e.getSelectionEnd();
			String d = e.getText().toString();
			// Acts only on a plain cursor after a typed character. Selections and a cursor at
			// position 0 are ignored.
			if (d.length() == 0 || es != ee || es == 0)
				return;
			es--;
			String v = d.substring(es, ee);

			// A dash is kept only when it is the first dash in the text and the last character,
			// and not at position 0. For example, "5" then "-" stays "5-", but typing "-" again
			// deletes the second dash.
			if (v.equals("-")) {
				int i = d.indexOf("-");
				if (i == 0 && es == 0) {
					s.delete(es, ee);
				} else if (i == d.length() - 1 || i < 0) {
					return;
				} else {
					s.delete(es, ee);
				}
			} else if (v.equals(".")) {
				int j = d.indexOf(".");
				if (j == d.length() - 1 || j < 0)
					return;
				int i = d.indexOf("-");
				if (i < 0) {
					s.delete(es, ee);
				} else if (es < i && j < i) {
					s.delete(es, ee);
				} else if (es > i) {
					j = d.indexOf(".", i);
					if (j < 0 || j == d.length() - 1)
						return;
					else {
						s.delete(es, ee);
					}
				}
			}
		}

		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}

	};
}
