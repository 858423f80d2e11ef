/*
 * Base activity for search screens. It picks up the start site from the launching intent and lets
 * the user change it through a city dialog or the device location. It also keeps up to ten recent
 * searches as JSON in private SharedPreferences. Subclasses gather keywords, then call
 * AddToHistory and StartSearch, which packs the search into extras, opens ui_YDT_Main and finishes
 * this screen. doHistory loads history once into a cached field; picking an entry replays
 * StartSearch, and the manage dialog deletes checked entries and saves. iSite is shared state,
 * written by the intent, the city dialog, the location callback and subclasses.
 */
package phb.cet.ydt;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

import nortador.citydata.YDTCity;
import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.lbs.LBS;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdSelectCity;

public abstract class ui_YDT_Searsh_Base extends YxdActivity {
  /**
   * Current site code. A value of 0 is shown by SearchHistoryItem.toString with a fixed label
   * instead of a city-name lookup.
   */
  protected int iSite;

  /**
   * These keys serve both the history JSON and the Bundle/Intent extras, so renaming one changes
   * both formats. The iMode values are what StartSearch writes under the "mode" extra.
   */
  public class SearchConst {
    public final static String sFindV = "findv";

    public final static String sFile = "ssearch.ex";
    public final static String sMode = "mode";
    public final static String sKey = "keys";
    public final static String sSite = "site";
    public final static String sTo = "to";
    public final static String sJZ = "jz";

    public final static int iModeUndef = 0;
    public final static int iModeSite = 1;
    public final static int iModeFast = 2;
    public final static int iModeAdv = 3;
    public final static int iModeMyMsg = 4;
  }

  /**
   * Holds the history list, newest first. Add caps it at ten entries. It is persisted as
   * {"items":[...]} under key sHistory in preferences file sFile.
   */
  public static class SearchHistory {
    private final String sHistory = "history";
    private final String sItems = "items";

    public ArrayList<SearchHistoryItem> Items = new ArrayList<SearchHistoryItem>();

    public class SearchHistoryItem {
      public int iMode;
      public int iSite;
      public String sTo;
      public String sKey;
      /**
       * Stored in JSON as 1 or 0 and read back as true for any non-zero value.
       */
      public boolean iJZ;

      @Override
      public String toString() {
        StringBuilder s = new StringBuilder(128);
        if (iJZ) s.append("[精准]");
        s.append("[").append((iSite == 0 ? "全国" : YDTCity.getName(iSite))).append("]");
        s.append("[").append((TextUtils.isEmpty(sTo) ? "" : sTo.replace(' ', ','))).append("]");
        s.append(" [").append(sKey.replace(' ', ',')).append("]");
        return s.toString();
      }

      @Override
      public boolean equals(Object o) {
        // Mode, site and flag must match, and the strings are compared null-safely, so two nulls
        // count as equal. Objects of any other class fall back to Object.equals.
        if (o.getClass() == SearchHistoryItem.class) {
          boolean And = true;
          SearchHistoryItem v = (SearchHistoryItem) o;
          And = And && iMode == v.iMode;
          And = And && iSite == v.iSite;
          And = And && iJZ == v.iJZ;
          And = And && (sTo == v.sTo || (sTo != null && sTo.equals(v.sTo)));
          And = And && (sKey == v.sKey || (sKey != null && sKey.equals(v.sKey)));
          return And;
        }
        return super.equals(o);
      }
    }

    public SearchHistory() {

    }

    /**
     * Replaces Items with the stored list; a missing preference reads as "" and leaves it empty.
     * If parsing throws midway, the entries read before the failure stay in Items. Missing int
     * keys read as 0.
     */
    public void Load(Context cxt) {
      Items.clear();
      SharedPreferences cfg = cxt.getSharedPreferences(SearchConst.sFile, MODE_PRIVATE);
      String his = cfg.getString(sHistory, "");
      if (his == null) return;
      int iLen = his.length();
      try {
        if (iLen > 0) {
          JSONObject howis = JSONObject.parseObject(his);
          JSONArray items = howis.getJSONArray(sItems);
          for (int i = 0; i < items.size(); i++) {
            JSONObject item = items.getJSONObject(i);
            SearchHistoryItem Item = new SearchHistoryItem();
            Item.iMode = item.getIntValue(SearchConst.sMode);
            Item.iSite = item.getIntValue(SearchConst.sSite);
            Item.sTo = item.getString(SearchConst.sTo);
            Item.sKey = item.getString(SearchConst.sKey);
            Item.iJZ = (item.getIntValue(SearchConst.sJZ) != 0 ? true : false);
            this.Items.add(Item);
          }
        }
      } catch (Exception e) {
        return;
      }
    }

    /**
     * Serializes every item and writes synchronously with commit(). If building the JSON text
     * fails, an empty string is stored, which Load treats as no history.
     */
    public void Save(Context cxt) {
      JSONArray items = new JSONArray();
      for (SearchHistoryItem Item : this.Items) {
        try {
          JSONObject item = new JSONObject();
          item.put(SearchConst.sMode, Item.iMode);
          item.put(SearchConst.sSite, Item.iSite);
          item.put(SearchConst.sTo, Item.sTo);
          item.put(SearchConst.sKey, Item.sKey);
          item.put(SearchConst.sJZ, (Item.iJZ ? 1 : 0));
          items.add(item);
        } catch (Exception e) {
          continue;
        }
      }
      JSONObject all = new JSONObject();
      String sso = new String("");
      try {
        all.put(sItems, items);
        sso = all.toString();
      } catch (Exception e) {
        sso = new String("");
      }
      SharedPreferences cfg = cxt.getSharedPreferences(SearchConst.sFile, MODE_PRIVATE);
      SharedPreferences.Editor Editor = cfg.edit();
      Editor.putString(sHistory, sso);
      Editor.commit();
    }

    /**
     * Inserts at the front and trims from index 10 onward, so the oldest entries drop off first.
     * An identical search is stored again rather than moved.
     */
    public void Add(int iMode, int iSite, boolean iJZ, String sTo, String sKeys) {
      SearchHistoryItem Item = new SearchHistoryItem();
      Item.iMode = iMode;
      Item.iSite = iSite;
      Item.sTo = sTo;
      Item.sKey = sKeys;
      Item.iJZ = iJZ;
      this.Items.add(0, Item);
      while (this.Items.size() > 10) this.Items.remove(10);
    }

    /**
     * Array positions match Items positions, so a dialog's selected index can be used directly
     * with Items.get.
     */
    public String[] GetStringArray() {
      String arr[] = new String[this.Items.size()];
      for (int i = 0; i < this.Items.size(); i++) {
        arr[i] = this.Items.get(i).toString();
      }
      return arr;
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Intent it = getIntent();
    // Defaults to 0 when the launching intent has no site extra.
    iSite = it.getIntExtra(SearchConst.sSite, 0);
  }

  /**
   * Opens the city dialog seeded with v's current text. On a pick, v shows the caption plus the
   * city name and iSite takes the city code; a null sender is ignored. The second callback
   * switches to the device-location lookup.
   */
  protected void selCity(TextView v, String caption, boolean mustSelCity, boolean isYDTCity) {
    final TextView fv = v;
    final String fcaption = caption;
    YxdSelectCity ss = new YxdSelectCity(this, fv.getText().toString(), "当前城市", false, isYDTCity, mustSelCity,
      new INotifyEvent() {
        @Override
        public void exec(Object sender) {
          if (sender == null) return;
          YxdSelectCity dlg = (YxdSelectCity) sender;
          if (fcaption != null)
            fv.setText(fcaption + dlg.getCityName(""));
          else
            fv.setText(dlg.getCityName(""));
          iSite = dlg.getCityCode();
        }
      },
      new INotifyEvent() {
        @Override
        public void exec(Object sender) {
          MyLocation(fv, fcaption);
        }
      });
    ss.show();
  }

  /**
   * Shows a wait dialog, then asks LBS for an asynchronous location. The callback hides the dialog
   * and maps the reported city name to a code. iSite is assigned before the check, so an unmatched
   * city leaves it at that non-positive code while only a hint is shown.
   */
  private void MyLocation(final TextView v, String caption) {
    final String fcaption = caption;
    Common.showWaitDlg(this, "正在获取您的位置...");
    LBS.baseLocation(this);
    LBS.getLocation(this, new INotifyEvent() {
      @Override
      public void exec(Object sender) {
        Common.hideWaitDlg();
        if (sender == null) showHint("无法获取到您的位置");
        else {
          LBS.LBSLocationItem item = (LBS.LBSLocationItem) sender;
          iSite = YDTCity.getCityCode(item.city);
          if (iSite > 0) {
            if (fcaption != null)
              v.setText(fcaption + YDTCity.getCityAddres(iSite, ""));
            else
              v.setText(YDTCity.getCityAddres(iSite, ""));
          } else
            showHint("无法获取到您的位置");
        }
      }
    });
  }

  /**
   * Joins entries with single spaces and no trailing separator, e.g. ["a","b"] gives "a b"; an
   * empty array gives "". The List overload below works the same way.
   */
  protected String ListToString(String[] list) {
    StringBuilder s = new StringBuilder(256);
    boolean flag = false;
    for (String str : list) {
      if (flag) s.append(" ");
      else flag = true;
      s.append(str);
    }
    return s.toString();
  }

  protected String ListToString(List<String> list) {
    StringBuilder s = new StringBuilder(256);
    boolean flag = false;
    for (String str : list) {
      if (flag) s.append(" ");
      else flag = true;
      s.append(str);
    }
    return s.toString();
  }

  /**
   * Works on a fresh SearchHistory reloaded from preferences, so entries saved elsewhere are kept.
   * The cached history field used by doHistory is not refreshed.
   */
  protected void AddToHistory(int iMode, int iSite, boolean iJZ, String sTo, String sKey) {
    SearchHistory h = new SearchHistory();
    h.Load(this);
    h.Add(iMode, iSite, iJZ, sTo, sKey);
    h.Save(this);
  }

  private SearchHistory history = null;

  /**
   * History is loaded only on the first call and then reused from the field; if there are no
   * entries, a hint is shown instead of the dialog.
   */
  protected void doHistory() {
    if(history==null){
      history = new SearchHistory();
      history.Load(this);
    }
    if(history.Items.size()==0) {
      showHint("还没有历史记录");
      return;
    }
    final String[] items = history.GetStringArray();
    new YxdAlertDialog.Builder(this)
            .setTitle("历史")
            .setItems(items, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                // which indexes Items directly because GetStringArray keeps the same order.
                SearchHistory.SearchHistoryItem Item = history.Items.get(which);
                StartSearch(Item.iMode, Item.iSite, Item.iJZ, Item.sTo, Item.sKey, true);
              }
            })
            .setNegativeButton("取消", null)
            .setNeutralButton("管理", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                manageItems(history);
              }
            })
            .setItemSingleLine(false)
            .show();
  }

  /**
   * The dialog fills checkedItems in place, since no listener is given. The delete button then
   * reads those flags.
   */
  private void manageItems(final SearchHistory history){
    final String[] items = history.GetStringArray();
    final boolean[] checkedItems = new boolean[items.length];
    new YxdAlertDialog.Builder(this)
            .setTitle("历史")
            .setMultiChoiceItems(items,checkedItems,null)
            .setNegativeButton("取消", null)
            .setNeutralButton("删除", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                int n=0;
                // Removing from the last index down keeps the lower indexes valid while entries
                // are removed.
                for(int i=checkedItems.length-1;i>-1;i--)
                  if(checkedItems[i]) {
                    history.Items.remove(i);
                    n++;
                  }
                // Saves only when at least one entry was removed.
                if(n>0) history.Save(ui_YDT_Searsh_Base.this);
              }
            })
            .setItemSingleLine(false)
            .show();
  }

  /**
   * The "mode" extra set after putExtras overwrites the iMode argument stored under the same key.
   * The intent ends up with getMode() for a new search. For a history replay it carries iModeUndef
   * when sTo is null, otherwise iModeSite. finish() removes this screen from the back stack.
   */
  protected void StartSearch(int iMode, int iSite, boolean iJZ, String sTo, String sKey, boolean isFromHistory) {
    Bundle bundle = new Bundle();
    bundle.putInt(SearchConst.sMode, iMode);
    bundle.putInt(SearchConst.sSite, iSite);
    bundle.putBoolean(SearchConst.sJZ, iJZ);
    bundle.putString(SearchConst.sTo, sTo);
    bundle.putString(SearchConst.sKey, sKey);
    Intent it = new Intent(this, ui_YDT_Main.class);
    it.putExtras(bundle);
    it.putExtra("flags", 1);
    it.putExtra(SearchConst.sMode, getMode());
    if (isFromHistory) it.putExtra(SearchConst.sMode, (sTo == null ? SearchConst.iModeUndef : SearchConst.iModeSite));
    startActivity(it);
    finish();
  }

  /**
   * Supplies the "mode" extra that StartSearch sends for searches not started from history.
   */
  protected abstract int getMode();
}
