/*
 * Single-search screen. The user builds a list of up to fifty alternative keywords in a grid from
 * typed text, province/city/district pickers, and cargo and vehicle lists. Tapping a grid cell
 * removes that keyword. A city pick requires a province and a district pick requires a city, and
 * choosing a higher level clears the levels below it. On submit, the keyword list, or if it is
 * empty the deepest chosen location, becomes a space-joined key string. That string is saved to
 * history and a fast-mode search is started.
 */
package phb.cet.ydt;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;

import com.NortaDor.CET.R;
import com.cyderia.mpc.MpClntLite;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import phb.data.LBMP;
import phb.data.PtUser;

import nortador.citydata.CityData;
import nortador.citydata.CityManage;
import nortador.ui.YxdAlertDialog;

public class ui_YDT_SingleSearch extends ui_YDT_Searsh_Base
  implements View.OnClickListener, AdapterView.OnItemClickListener {

  protected Button btnFrom, btnLoc0, btnLoc1, btnLoc2;
  private EditText edtKey;
  private ArrayList<String> lsOrKey;
  private ArrayAdapter<String> aasOrKey;
  /**
   * Loc0 is the chosen province code and Loc1 the chosen city code; 0 means nothing chosen.
   * lsOrKey backs aasOrKey, so each change must be followed by notifyDataSetChanged.
   */
  private int Loc0, Loc1;

  private static final String FromCaption = "出发地: ";

  @Override
  protected int getMode() {
    // New searches from this screen therefore carry iModeUndef in the "mode" extra.
    return SearchConst.iModeUndef;
  }

  @Override
  public int getContentView() {
    return R.layout.ui_ydt_singlesearch;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    lsOrKey = new ArrayList<String>();
    aasOrKey = new ArrayAdapter<String>(this, R.layout.ui_ydt_singlesearch_grid_item, lsOrKey);
    findViewById(R.id.btnMore).setOnClickListener(this);
    edtKey = (EditText) findViewById(R.id.edtKey);
    GridView grdOrKey = (GridView) findViewById(R.id.grdOrKey);
    grdOrKey.setAdapter(aasOrKey);
    grdOrKey.setOnItemClickListener(this);

    btnFrom = (Button) this.findViewById(R.id.btnFrom);
    btnFrom.setOnClickListener(this);
    btnLoc0 = (Button) this.findViewById(R.id.btnLoc0);
    btnLoc0.setOnClickListener(this);
    btnLoc1 = (Button) this.findViewById(R.id.btnLoc1);
    btnLoc1.setOnClickListener(this);
    btnLoc2 = (Button) this.findViewById(R.id.btnLoc2);
    btnLoc2.setOnClickListener(this);

    ((Button) findViewById(R.id.btnAddLoc1)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnAddLoc1All)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnAddLoc2)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnAddLoc2All)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnCargo)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnCar)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnAdd)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnSubmit)).setOnClickListener(this);
    ((Button) findViewById(R.id.btnHistory)).setOnClickListener(this);

    // Replaces the site taken from the intent with the user's MsgSite. The button caption is set
    // only for codes 1 to 99999; otherwise it keeps its layout text while iSite still holds the
    // value.
    iSite = PtUser.User.MsgSite;
    if (iSite > 0 && iSite < 100000) btnFrom.setText(FromCaption + MpClntLite.SiteIdToName(iSite));
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.btnSubmit:
        doSubmit();
        break;
      // The edit box is cleared even when AddKey rejects the text.
      case R.id.btnAdd: {
        AddKey(edtKey.getText().toString(), true);
        edtKey.setText("");
      }
      break;
      case R.id.btnHistory:
        doHistory();
        break;
      case R.id.btnCargo:
        doSelCargo(v);
        break;
      case R.id.btnFrom:
        selCity(btnFrom, FromCaption, true, true);
        break;
      case R.id.btnLoc0:
      case R.id.btnLoc1:
      case R.id.btnLoc2:
        doSelLoc(v, v.getId());
        break;
      // Codes for doAddLoc: 1 adds the city text, 2 adds all cities of the province, 3 adds the
      // district text, and 4 adds all districts of the city.
      case R.id.btnAddLoc1:
        doAddLoc(v, 1);
        break;
      case R.id.btnAddLoc1All:
        doAddLoc(v, 2);
        break;
      case R.id.btnAddLoc2:
        doAddLoc(v, 3);
        break;
      case R.id.btnAddLoc2All:
        doAddLoc(v, 4);
        break;
      case R.id.btnCar:
        doSelCar(v);
        break;
    }
  }

  /**
   * Grids use two columns, except the province grid, which uses three. Child lists are looked up
   * with level 0 under a province code and level 1 under a city code. An empty list returns
   * without a dialog.
   */
  private void doSelLoc(View v, final int id) {
    String title = null;
    int column = 2;
    String[] data = null;
    switch (id) {
      case R.id.btnLoc0:
        title = "省";
        column = 3;
        data = CityManage.getProvincesAsStringArray();
        break;
      case R.id.btnLoc1:
        if (Loc0 == 0) {
          showHint("请先选择省");
          return;
        }
        title = "市";
        data = CityData.StringListToArray(CityManage.getChildStringList(Loc0, 0));
        break;
      case R.id.btnLoc2:
        if (Loc1 == 0) {
          showHint("请先选择市");
          return;
        }
        title = "区/县";
        data = CityData.StringListToArray(CityManage.getChildStringList(Loc1, 1));
        break;
    }
    if (data == null || data.length == 0) return;
    showGirdSelDialog(title, column, data, null, new YxdAlertDialog.OnGridItemClickListener() {
      @Override
      public void onItemClick(YxdAlertDialog.GridListDialog sender, View v, int position, long did) {
        if (position < 0) return;
        String text = sender.getItem(position);
        switch (id) {
          case R.id.btnLoc0:
            btnLoc0.setText(text);
            // Picking a province resets the city code and clears both lower buttons, so a stale
            // city or district cannot pair with the new province. The district keeps only its
            // text; no code is stored.
            Loc0 = CityManage.getProvinceCode(text);
            Loc1 = 0;
            btnLoc1.setText(null);
            btnLoc2.setText(null);
            break;
          case R.id.btnLoc1:
            btnLoc1.setText(text);
            Loc1 = CityManage.getCityCode(Loc0, text);
            btnLoc2.setText(null);
            break;
          case R.id.btnLoc2:
            btnLoc2.setText(text);
            break;
        }
      }
    });
  }

  /**
   * Bulk cases add with update false and notify the adapter once after the loop.
   */
  private void doAddLoc(View v, int id) {
    switch (id) {
      case 1:
        AddKey(btnLoc1.getText().toString(), true);
        break;
      case 2:
        if (Loc0 != 0) {
          List<String> list = CityManage.getChildStringList(Loc0, 0);
          if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) AddKey(list.get(i), false);
            aasOrKey.notifyDataSetChanged();
          }
        }
        break;
      case 3:
        AddKey(btnLoc2.getText().toString(), true);
        break;
      case 4:
        if (Loc1 != 0) {
          List<String> list = CityManage.getChildStringList(Loc1, 1);
          if (list != null && list.size() > 0) {
            for (int i = 0; i < list.size(); i++) AddKey(list.get(i), false);
            aasOrKey.notifyDataSetChanged();
          }
        }
        break;
    }
  }

  /**
   * Rejects empty text, a full list of 50, and exact duplicates. Existing entries that contain the
   * new key are removed, and if the new key contains an existing entry, it is dropped. Example:
   * with ["ab","x"], adding "a" gives ["x","a"]; with ["ab"], adding "abc" adds nothing. Returns
   * true even when the key was absorbed.
   */
  private boolean AddKey(String key, boolean update) {
    if (TextUtils.isEmpty(key) || lsOrKey.size() >= 50 || lsOrKey.indexOf(key) >= 0) return false;
    Iterator<String> keyIterator = lsOrKey.iterator();
    while (keyIterator.hasNext()) {
      String tempKey = keyIterator.next();
      if (tempKey.contains(key)) keyIterator.remove();
      if (key.contains(tempKey)) {
        key = "";
        // an empty key is contained in every entry, so stop before removing the rest
        break;
      }
    }
    // Adds only when the key was not absorbed by an existing entry.
    if (!TextUtils.isEmpty(key)) lsOrKey.add(key);
    if (update) aasOrKey.notifyDataSetChanged();
    return true;
  }

  private void doSelCargo(View v) {
    // The tapped cargo name goes through AddKey, so the same containment and limit rules apply.
    showGirdSelDialog("货物", 3, LBMP.SSCARGO, v, new YxdAlertDialog.OnGridItemClickListener() {
      @Override
      public void onItemClick(YxdAlertDialog.GridListDialog sender, View v, int position, long id) {
        AddKey(sender.getItem(position), true);
      }
    });
  }

  private void doSelCar(View v) {
    showGirdSelDialog("车辆", 3, LBMP.SSCAR, v, new YxdAlertDialog.OnGridItemClickListener() {
      @Override
      public void onItemClick(YxdAlertDialog.GridListDialog sender, View v, int position, long id) {
        AddKey(sender.getItem(position), true);
      }
    });
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    // Tapping a grid cell deletes that keyword.
    if (position < 0) return;
    lsOrKey.remove(position);
    aasOrKey.notifyDataSetChanged();
  }

  /**
   * Pending typed text is added first but is not cleared here. Without keywords, the key is the
   * district text, then the city text, then all cities of the chosen province joined by spaces. If
   * none is set but a site is, the key is empty. If nothing is set, a hint is shown and no search
   * starts.
   */
  private void doSubmit() {
    String sKey, sTo = null;
    if (edtKey.length() > 0) AddKey(edtKey.getText().toString(), true);
    if (lsOrKey.size() == 0) {
      if (btnLoc2.getText().length() > 0) {
        sKey = btnLoc2.getText().toString();
      } else if (btnLoc1.getText().length() > 0) {
        sKey = btnLoc1.getText().toString();
      } else if (Loc0 > 0) {
        List<String> list = CityManage.getChildStringList(Loc0, 0);
        sKey = ListToString(list);
      } else if (iSite > 0) {
        sKey = "";
      } else {
        showHint(getString(R.string.s_nosite));
        return;
      }
    } else {
      sKey = ListToString(lsOrKey);
    }
    // An empty key skips history, but the search still starts; sTo is always null and exact
    // matching is always off here.
    if (!TextUtils.isEmpty(sKey)) AddToHistory(SearchConst.iModeFast, iSite, false, sTo, sKey);
    StartSearch(SearchConst.iModeFast, iSite, false, sTo, sKey, false);
  }
}
