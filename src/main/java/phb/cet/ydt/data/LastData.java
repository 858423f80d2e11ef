/*
 * Keeps the app's last-used choices and one-time flags in the private SharedPreferences file
 * "cet.data", opened from CETApp's context in every static method and written with a synchronous
 * commit. Most values are plain save/get pairs keyed by the constants below, and each getter
 * supplies a default when its key is absent. The start and destination histories are stored as
 * space-separated strings of location codes, newest first and capped at eight. The two isLast…
 * checks read a value and also update it in one call, so their answer changes after the first
 * call. Recommended goods are stored as a JSON array and filtered by their time stamp each time
 * they are loaded.
 */
package phb.cet.ydt.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.alibaba.fastjson.JSON;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import phb.cet.CETApp;
import phb.cet.ydt.message.SearchItem;

/**
 * 最后一次信息，存于本地。包含推荐货源
 */
public class LastData {
	
	/**
	 * Values stored under KEY_LAST_SHOW_MODE; getShowMode returns MODE_STANDARD when nothing has
	 * been saved.
	 */
	public static final int MODE_STANDARD = 1;
	public static final int MODE_ALL = 2;
	
	/**
	 * Keys inside the shared "cet.data" file; changing any of these strings leaves the value
	 * stored under the old key unreachable.
	 */
	private static final String KEY_LAST_SHOW_MODE = "com.cyderia.cet.data.last_show_mode";
	private static final String KEY_LAST_SELECTED_GOODS = "com.cyderia.cet.data.last_selected_goods";
	private static final String KEY_LAST_SELECTED_FROM_LOCATION = "com.cyderia.cet.data.last_selected_from_location";
	private static final String KEY_LAST_SELECTED_TO_LOCATION = "com.cyderia.cet.data.last_selected_to_location";
	private static final String KEY_LAST_SELECTED_CONDITION = "com.cyderia.cet.data.last_selected_condition";
	private static final String KEY_LAST_SHOW_PROVINCE = "com.cyderia.cet.data.last_show_province";
	private static final String KEY_LAST_NOTIFICATION = "com.cyderia.cet.data.last_notification";
	private static final String KEY_LAST_SPEECH_TIP = "com.cyderia.cet.data.last_speech_tip";
	private static final String KEY_LAST_RECOMMEND = "com.cyderia.cet.data.last_recommend";
	private static final String KEY_LAST_POPUP_RECOMMEND = "com.cyderia.cet.data.last_popup_recommend";
	private static final String KEY_LAST_BIND_MOBILE = "com.cyderia.cet.data.last_bind_mobile";

	public static void saveSelectedGoods(String selectedGoods) {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = data.edit();
		editor.putString(KEY_LAST_SELECTED_GOODS, selectedGoods);
		editor.commit();
	}

	/**
	 * Returns an empty string, not null, when no goods have been saved.
	 */
	public static String getSelectedGoods() {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);

		return data.getString(KEY_LAST_SELECTED_GOODS, "");
	}
	
	/**
	 * Moves location to the front of the stored start history, removes any earlier copy of it and
	 * keeps at most eight codes. Example: stored "5 3 9" with location 3 gives "3 5 9"; with eight
	 * distinct codes stored and a new one, the last (oldest) code is dropped.
	 */
	public static void saveSelectedFromLocation(int location) {
		
		String lastFrom = getSelectedFromLocation();
	
		List<String> lastFromList = new ArrayList<String>();
		lastFromList.add(String.valueOf(location));
		
		if(!"".equals(lastFrom)){
			String[] lastFroms = lastFrom.split(" ");
			if(lastFroms != null && lastFroms.length>0){
				int addCount = 1;//默认已经添加，所以初始值为1
				for(int i = 0 ; i < lastFroms.length ; i++){
					// The new code already counts as one, so the loop stops once seven older codes
					// have been kept.
					if( addCount == 8){
						break;
					}
					// Compares against trimmed text, so a code already in the history is skipped
					// rather than stored twice.
					if(!String.valueOf(location).equals(lastFroms[i].trim())){
						lastFromList.add(lastFroms[i]);
						addCount ++;
					}
				}
			}
		}
		
		StringBuilder builder = new StringBuilder();
		
		for (String from : lastFromList) {
			builder.append(from).append(" ");
		}
		
		// The list always holds at least the new code, so there is always a trailing space to
		// remove.
		builder.deleteCharAt(builder.length()-1);
		
		Log.e("", builder.toString());
		
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = data.edit();
		editor.putString(KEY_LAST_SELECTED_FROM_LOCATION, builder.toString());
		editor.commit();
	}
	
	public static String getSelectedFromLocation() {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);

		return data.getString(KEY_LAST_SELECTED_FROM_LOCATION, "");
	}
	
	/**
	 * Same front-insert, de-duplicate and cap-at-eight logic as saveSelectedFromLocation, applied
	 * to the destination history under its own key.
	 */
	public static void saveSelectedToLocation(int location) {
		
		String lastTo = getSelectedToLocation();
	
		List<String> lastToList = new ArrayList<String>();
		lastToList.add(String.valueOf(location));
		
		if(!"".equals(lastTo)){
			String[] lastTos = lastTo.split(" ");
			if(lastTos != null && lastTos.length>0){
				int addCount = 1;//默认已经添加，所以初始值为1
				for(int i = 0 ; i < lastTos.length ; i++){
					if( addCount == 8){
						break;
					}
					if(!String.valueOf(location).equals(lastTos[i].trim())){
						lastToList.add(lastTos[i]);
						addCount ++;
					}
				}
			}
		}
		
		StringBuilder builder = new StringBuilder();
		
		for (String to : lastToList) {
			builder.append(to).append(" ");
		}
		
		builder.deleteCharAt(builder.length()-1);
		
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = data.edit();
		editor.putString(KEY_LAST_SELECTED_TO_LOCATION, builder.toString());
		editor.commit();
	}
	
	public static String getSelectedToLocation() {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);

		return data.getString(KEY_LAST_SELECTED_TO_LOCATION, "");
	}
	
	public static void saveSelectedCondition(String selectedCondition) {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = data.edit();
		editor.putString(KEY_LAST_SELECTED_CONDITION, selectedCondition);
		editor.commit();
	}
	
	public static String getSelectedCondition() {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);

		return data.getString(KEY_LAST_SELECTED_CONDITION, "");
	}
	
	public static void saveShowMode(int showMode) {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = data.edit();
		editor.putInt(KEY_LAST_SHOW_MODE, showMode);
		editor.commit();
	}
	
	public static int getShowMode() {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);

		// Defaults to MODE_STANDARD when no mode has been saved.
		return data.getInt(KEY_LAST_SHOW_MODE, MODE_STANDARD);
	}
	
	public static void saveShowProvince(boolean isShowProvince) {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);

		SharedPreferences.Editor editor = data.edit();
		editor.putBoolean(KEY_LAST_SHOW_PROVINCE, isShowProvince);
		editor.commit();
	}
	
	public static boolean isShowProvince() {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);

		return data.getBoolean(KEY_LAST_SHOW_PROVINCE, false);
	}
	
	/**
	 * Returns true only when time equals the stored value; otherwise it stores time and returns
	 * false, so a second call with the same value returns true. Calling it always updates the
	 * stored state, so it works as a one-shot check.
	 */
	public static boolean isLastNotification(String time) {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);
		String lastTime = data.getString(KEY_LAST_NOTIFICATION, "");
		if (lastTime.equals(time)) {
			return true;
		}
		
		SharedPreferences.Editor editor = data.edit();
		editor.putString(KEY_LAST_NOTIFICATION, time);
		editor.commit();
		
		return false;
	}
	
	/**
	 * Returns false on the very first call and sets the flag at that point, so every later call
	 * returns true until the preference is cleared.
	 */
	public static boolean isLastSpeechTip() {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);
		boolean lastTime = data.getBoolean(KEY_LAST_SPEECH_TIP, false);
		if (lastTime) {
			return true;
		}
		
		SharedPreferences.Editor editor = data.edit();
		editor.putBoolean(KEY_LAST_SPEECH_TIP, true);
		editor.commit();
		
		return false;
	}
	
	/**
	 * Serializes the whole list with fastjson into one JSON string, replacing any previously
	 * stored list.
	 */
	public static void saveLastRecommend(List<SearchItem> mLastRecommends) {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();
		editor.putString(KEY_LAST_RECOMMEND, JSON.toJSONString(mLastRecommends));
		editor.commit();
	}
	
	
	/**
	 * Returns a new empty list when nothing has been saved. Otherwise it parses the stored JSON
	 * and uses the iterator to drop every item that isEffective rejects, so stale entries are
	 * filtered on each load but remain in storage.
	 */
	public static List<SearchItem> getLastRecommend() {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);
		String jsonStr = data.getString(KEY_LAST_RECOMMEND, null);
		if(jsonStr==null){
			return new ArrayList<SearchItem>();
		}
		List<SearchItem> searchItems = JSON.parseArray(jsonStr, SearchItem.class);
		for (Iterator<SearchItem> iter = searchItems.iterator(); iter.hasNext();) {
			SearchItem item = iter.next();
			if(!isEffective(item)){
				iter.remove();
			
			}
		}
		
		return searchItems;
	}
	
	/**
	 * Keeps an item only if its time, parsed as "yyyy-MM-dd HH:mm:ss", is strictly after 17:00:00
	 * of the previous day in the device time zone. Example: run at 09:30, an item stamped
	 * yesterday 17:00:01 is kept and one stamped 16:59:59 is dropped. A time that fails to parse
	 * also counts as not effective.
	 */
	private static boolean isEffective(SearchItem item){
		try {
			//晚于昨天17:00的才有效
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date date = sdf.parse(item.time);
			Calendar calendar = Calendar.getInstance();
			// Steps back one calendar day first, then sets the clock to 17:00:00 on that day.
			calendar.add(Calendar.DATE , -1);
			calendar.set(Calendar.HOUR_OF_DAY , 17);
			calendar.set(Calendar.MINUTE , 0);
			calendar.set(Calendar.SECOND , 0);
			if(date.getTime()>calendar.getTimeInMillis()){
				return true;
			}else{
				return false;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return false;
	}
	
	
	public static void savePopupRecommend(boolean mIsPopupRecommend) {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();
		editor.putBoolean(KEY_LAST_POPUP_RECOMMEND, mIsPopupRecommend);
		editor.commit();
	}
	
	public static boolean isPopupRecommend( ) {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);
		// Defaults to true, so the recommend popup stays on until false is saved.
		return data.getBoolean(KEY_LAST_POPUP_RECOMMEND, true);
	}
	
	public static void saveBindMobile(String bindMobile) {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = data.edit();
		editor.putString(KEY_LAST_BIND_MOBILE, bindMobile);
		editor.commit();
	}
	
	public static String loadBindMobile( ) {
		SharedPreferences data = CETApp.getContext().getSharedPreferences("cet.data", Context.MODE_PRIVATE);
		// Returns an empty string when no mobile number has been bound.
		return data.getString(KEY_LAST_BIND_MOBILE, "");
	}
}
