/*
 * Shows the weather for one city. onCreate restores the last city from private preferences and
 * shows any forecast already held in the static info field, fetching only when none is held;
 * onDestroy saves the city again. refresh picks a city, asks YxdWeather for data asynchronously
 * and stores the result in info. viewInfo and ListViewAdapter both read info: the first fills the
 * header from item 0, the second makes one row per item. Icons are files in the downloaded
 * resource folder, loaded through getImgResId with a bitmap cache in front.
 */
package nortador.extservice;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nortador.base.YxdWeather;
import nortador.citydata.YDTCity;
import nortador.common.PtDownloadRes;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdCache;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.lbs.LBS;
import nortador.ui.YxdActivity;
import nortador.ui.YxdSelectCity;

public class ui_Weather extends YxdActivity {

	/**
	 * Serves both as the layout name and as the preferences file name.
	 */
	final private String cfgKey = "ui_svr_weather";
	private String WeatherCity = null;

	@Override
	public int getContentView() {
		return MRes.layout(this, cfgKey);
	}

	@Override
	public void onDestroy() {
		// The "exists" flag lets onCreate tell a saved null city apart from a file that was never
		// written; commit writes before the activity is torn down.
		SharedPreferences config = getSharedPreferences(cfgKey,
				Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = config.edit();
		edit.putBoolean("exists", true);
		edit.putString("city", WeatherCity);
		edit.commit();
		super.onDestroy();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 记录当前城市
		{
			SharedPreferences config = getSharedPreferences(cfgKey,
					Context.MODE_PRIVATE);
			if (config.getBoolean("exists", false)) {
				WeatherCity = config.getString("city", null);
			}
		}

		lay_content = (RelativeLayout) MRes.findViewById(this, "lay_content");
		progressBar = (ProgressBar) MRes.findViewById(this, "progressBar");
		tvRealTime = (TextView) MRes.findViewById(this, "tvRealTime");
		tvWeatherCity = (TextView) MRes.findViewById(this, "tvWeatherCity");
		tvWeatherDate = (TextView) MRes.findViewById(this, "tvWeatherDate");
		tvTempInfo = (TextView) MRes.findViewById(this, "tvTempInfo");
		tvNotes = (TextView) MRes.findViewById(this, "tvNotes");
		btnChangeCity = (Button) MRes.findViewById(this, "btnChangeCity");
		btnRefresh = (Button) MRes.findViewById(this, "btnRefresh");
		imgWeather = (ImageView) MRes.findViewById(this, "imgWeather");

		listview = (ListView) MRes.findViewById(this, "listview");

		lstAdapter = new ListViewAdapter(this);

		listview.setAdapter(lstAdapter);

		viewInfo();

		// info is static, so a forecast fetched by an earlier instance of this screen is shown at
		// once and skips the automatic load; this first load passes false as isUpdate, while the
		// buttons pass true.
		if (info == null) {
			refresh(false);
		}

		btnRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				refresh(true);
			}
		});

		btnChangeCity.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				selcity();
			}
		});

		// When the resource download finishes, the list and header are drawn again so icons are
		// read from the resource folder once more.
		PtDownloadRes.downlaodRes(this, 0, "正在下载资源...", new INotifyEvent() {
			@Override
			public void exec(Object sender) {
				if (lstAdapter != null)
					lstAdapter.notifyDataSetChanged();
				viewInfo();
			}
		}, null);
	}

	private RelativeLayout lay_content;
	private ProgressBar progressBar;

	private TextView tvRealTime;
	private TextView tvWeatherCity;
	private TextView tvWeatherDate;
	private TextView tvTempInfo;
	private TextView tvNotes;
	private Button btnChangeCity;
	private Button btnRefresh;
	private ImageView imgWeather;

	private static YxdWeather.WeatherRec info = null;
	private ListView listview;
	private ListViewAdapter lstAdapter;

	/**
	 * The first callback takes the city picked in the dialog. The second asks LBS for the located
	 * city and switches only on a non-empty name; otherwise a hint is shown and the city is kept.
	 */
	private void selcity() {
		YxdSelectCity dlg = new YxdSelectCity(this, WeatherCity, "当前城市",
				false, false, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						YxdSelectCity dlg = (YxdSelectCity) sender;
						WeatherCity = dlg.getCity();
						refresh(true);
					}
				}, new INotifyEvent() {
					@Override
					public void exec(Object sender) {
						LBS.getCityName(ui_Weather.this, new INotifyEvent() {
							@Override
							public void exec(Object sender) {
								String c = (String) sender;
								if (TextUtils.isEmpty(c)) {
									MCommon.Hint(ui_Weather.this,
											"报歉，还没有定位到您的当前城市。");
								} else {
									WeatherCity = c;
									refresh(true);
								}
							}
						});
					}
				});
		dlg.show();
	}

	/**
	 * The city is chosen in this order: the saved or picked city, then the name for
	 * PtExtendedService.getCityCode() when that code is at least 1 and not 88888, then a fixed
	 * default name.
	 */
	private void refresh(boolean isUpdate) {
		// 默认显示深圳
		if (TextUtils.isEmpty(WeatherCity)) {
			if (PtExtendedService.getCityCode() != 88888
					&& PtExtendedService.getCityCode() >= 1) {
				WeatherCity = YDTCity.getCityName(PtExtendedService
						.getCityCode());
			} else {
				WeatherCity = "深圳";
			}
		}
		if (!TextUtils.isEmpty(WeatherCity)) {
			progressBar.setVisibility(View.VISIBLE);
			// The callback accepts a WeatherRec directly or takes the result of a
			// YxdGetWeatherObj. The test is an exact class match, so null or any other type shows
			// the failure hint and leaves info as it was. A wrapper with a null result sets info
			// to null, and viewInfo then hides the content.
			YxdWeather.getWeather(this, WeatherCity, 100, isUpdate,
					new INotifyEvent() {
						@Override
						public void exec(Object sender) {
							progressBar.setVisibility(View.GONE);
							if (sender == null) {
								MCommon.Hint(ui_Weather.this, "获取天气信息失败");
								return;
							}
							boolean fail = false;
							if (sender.getClass() == YxdWeather.WeatherRec.class) {
								info = (YxdWeather.WeatherRec) sender;
							} else if (sender.getClass() == YxdWeather.YxdGetWeatherObj.class) {
								YxdWeather.YxdGetWeatherObj obj = (YxdWeather.YxdGetWeatherObj) sender;
								info = obj.result;
							} else
								fail = true;

							if (fail) {
								MCommon.Hint(ui_Weather.this, "获取天气信息失败");
							} else {
								viewInfo();
							}
						}
					});
		} else
			MCommon.Hint(this, "还未定位到您的城市，请选择城市");
	}

	private void viewInfo() {
		this.progressBar.setVisibility(View.GONE);
		// The content block is hidden when there is no record, no items or a lastUpdate of 0.
		if (info == null || info.size() == 0 || info.lastUpdate == 0) {
			lay_content.setVisibility(View.GONE);
			return;
		}
		tvWeatherCity.setText(info.cityname);
		// Month and day without padding, then a full-width space and the weekday from DateHelper.
		tvWeatherDate.setText(DateFormat.format("M/d", info.lastUpdate) + "　"
				+ DateHelper.getWeekOfDate(info.lastUpdate));

		YxdWeather.WeatherItem w1 = info.get(0);
		if (w1 != null) {
			tvTempInfo.setText(w1.temp + ", " + w1.weather + ", " + w1.wind);
			// The index label comes first only when present, giving "index,notes" or just the
			// notes.
			if (w1.index != null && w1.index.length() > 0) {
				tvNotes.setText(w1.index + "," + w1.indexNotes);
			} else {
				tvNotes.setText(w1.indexNotes);
			}
			imgWeather.setImageBitmap(getImgResId(w1.img));
			tvRealTime.setVisibility(View.GONE);
		}
		lstAdapter.notifyDataSetChanged();
		lay_content.setVisibility(View.VISIBLE);
	}

	/**
	 * The adapter reads the outer static info instead of keeping its own list, so
	 * notifyDataSetChanged must follow every change to info, as viewInfo and the download callback
	 * do.
	 */
	protected class ListViewAdapter extends BaseAdapter {
		protected LayoutInflater mInflater;

		public ListViewAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return info == null ? 0 : info.size();
		}

		@Override
		public Object getItem(int position) {
			return info == null ? null : info.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder = null;
			YxdWeather.WeatherItem item = (YxdWeather.WeatherItem) getItem(position);
			// A recycled row is reused only when it carries a ViewHolder tag; otherwise a new
			// lst_nearuser_item row is inflated and its four views are kept in the tag.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			}
			if (holder == null) {
				holder = new ViewHolder();
				convertView = MRes.inflate(mInflater, "lst_nearuser_item", null);
				holder.imgIcon = (ImageView) MRes.findViewById(convertView,
						"image");
				holder.title = (TextView) MRes
						.findViewById(convertView, "title");
				holder.value = (TextView) MRes
						.findViewById(convertView, "value");
				holder.time = (TextView) MRes.findViewById(convertView, "time");
				convertView.setTag(holder);
			}

			// A null item leaves whatever the reused row showed before.
			if (item != null) {
				holder.imgIcon.setImageBitmap(getImgResId(item.img));
				holder.title.setText(item.temp);
				holder.value.setText(item.weather + "," + item.wind);
				holder.time.setText(item.date);
			}
			return convertView;
		}

		private class ViewHolder {
			public ImageView imgIcon;
			public TextView title;
			public TextView value;
			public TextView time;
		}
	}

	private static String onLineResPath = null;

	public static String getResPath() {
		// Looked up lazily and kept in a static field; a null answer is not stored, so the lookup
		// repeats on the next call.
		if (onLineResPath == null) {
			onLineResPath = PtDownloadRes.getOnLineResPath(0);
		}
		return onLineResPath;
	}

	// 天气图片
	public Bitmap getImgResId(int img) {
		String s;
		// Codes 0 to 31 map to "b<code>.png" and anything else maps to "b99.png"; for example 7
		// gives "b7.png", while -1 or 40 give "b99.png".
		if (img >= 0 && img < 32)
			s = String.format("b%d.png", img);
		else
			s = "b99.png";
		// The file name is the cache key. The file under getResPath() is decoded only when the
		// cache returns null, and decodeFile returns null for a missing or unreadable file.
		Bitmap bmp = YxdCache.getBitmap(s);
		if (bmp == null) {
			bmp = BitmapFactory.decodeFile(getResPath() + s);
			YxdCache.put(s, bmp);
		}
		return bmp;
	}
}
