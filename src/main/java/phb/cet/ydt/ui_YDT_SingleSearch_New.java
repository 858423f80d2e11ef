/*
 * Runs a search form where the user picks one start city, up to ten destination cities and some
 * keywords, then submits. The start code lives in the inherited iSite, which is set at creation
 * from the last saved start or else the user's own city. Destinations are kept only as the
 * comma-joined text of tvTo. The cargo and car pickers append labels to the keyword box, and
 * doSubmit turns those into space-separated words before recording the query to history and
 * starting the search. The checkbox value is held in a static field, so it carries over to the
 * next instance of this screen within the same process.
 */
package phb.cet.ydt;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.NortaDor.CET.R;

import phb.data.LBMP;
import phb.data.PtConfig;
import phb.data.PtUser;

import nortador.citydata.CityManage;
import nortador.citydata.YDTCity;
import nortador.frame.base.INotifyEvent;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdMultiSelectCity;
import nortador.ui.YxdSelectCity;

public class ui_YDT_SingleSearch_New extends ui_YDT_Searsh_Base implements  View.OnClickListener{
	
	private EditText edtKey;
	private TextView tvForm;
	private TextView tvTo;
	
	/**
	 * City code last picked in addto, passed back to the picker as its initial selection.
	 */
	private int city = 0;
	/**
	 * Static, so the last checkbox choice survives this screen being closed and reopened; it is
	 * written only in doSubmit.
	 */
	private static boolean isCheckState = false;
	
	@Override
	protected int getMode() {
		return 1;
	}
	
	@Override
	public int getContentView() {
		return R.layout.ui_ydt_singlesearch_new;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		edtKey = (EditText) findViewById(R.id.edtKey);
		tvForm = (TextView) findViewById(R.id.tvForm);
		tvTo = (TextView) findViewById(R.id.tvTo);
		tvForm.setOnClickListener(this);
		tvTo.setOnClickListener(this);
		findViewById(R.id.btnSubmit).setOnClickListener(this);
		findViewById(R.id.btnHistory).setOnClickListener(this);
		findViewById(R.id.btnReset).setOnClickListener(this);
		findViewById(R.id.btnAddTo).setOnClickListener(this);
		findViewById(R.id.btnCargo).setOnClickListener(this);
		findViewById(R.id.btnCar).setOnClickListener(this);
		findViewById(R.id.btnMore).setOnClickListener(this);
		CheckBox chkState = (CheckBox)findViewById(R.id.chkState);
		chkState.setChecked(isCheckState);
		// Falls back to the user's own city code when no start was saved. The label is filled only
		// for codes from 1 to 99999; otherwise tvForm stays empty.
		iSite = PtConfig.Config.ydt_LastFrom == 0 ? PtUser.User.Info.CityCode : PtConfig.Config.ydt_LastFrom;
		if(iSite>0 && iSite<100000){
			tvForm.setText(YDTCity.getCityAddres(iSite, ""));
		}
		moveEdtKeySel();
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.btnSubmit:	doSubmit();	break;
		case R.id.btnHistory:	doHistory();break;
		case R.id.tvTo:			selMulCity(tvTo);break;
		case R.id.btnCargo:		doSelCargo(v);break;
		case R.id.btnReset:		reset();break;
		case R.id.btnCar:		doSelCar(v);break;
		case R.id.tvForm:		selCity(tvForm,null,false,true);break;
		case R.id.btnAddTo:		addto();break;
		}
	}

	private void doSubmit() {
		// AddKey joins keys with commas, and this replacement turns "A,B" into "A B" before the
		// search.
		String key = edtKey.getText().toString().replaceAll(",", " ");
		CheckBox chkState = (CheckBox)findViewById(R.id.chkState);
		boolean isState = chkState.isChecked();
		isCheckState = isState;
		String to = tvTo.getText().toString();
		// The history entry is written before the search starts, and both calls use the same
		// arguments.
		AddToHistory(2, iSite, isState, to, key);
		StartSearch(2, iSite, isState, to, key, false);
	}
	
	/**
	 * 选择多个城市
	 */
	private void selMulCity(TextView v) {
		// Opens with the current destinations preselected. On confirm, it drops any name equal to
		// the start city's label and writes the rest back to tvTo. Example: choosing "A,B,C" with
		// start "B" leaves "A,C".
		YxdMultiSelectCity selmul = new YxdMultiSelectCity(this,v.getText().toString(),2,false,new INotifyEvent(){
			@Override
			public void exec(Object sender) {
				String selectName = ((YxdMultiSelectCity)sender).getSelectName();
				
				if(selectName != null){
					
					StringBuffer selectNameBuilder = new StringBuffer();
					
					if(!"".equals(selectName)){
						String[] selectNameArray = selectName.split(",");
						if(selectNameArray != null && selectNameArray.length>0){
							
							String fromCity =  tvForm.getText().toString();
							
							for(String tempSelectName : selectNameArray){
								if(!fromCity.equals(tempSelectName)){
									selectNameBuilder.append(tempSelectName).append(",");
								}
							}
							
							if(selectNameBuilder.length() > 0){
								selectNameBuilder.deleteCharAt(selectNameBuilder.length()-1);
							}
							
						}else{
							// Reached when split yields no parts, as for a selection made only of
							// commas; that selection is then written unchanged.
							selectNameBuilder.append(selectName);
						}
					}
					
					tvTo.setText(selectNameBuilder);
				}
			}});
		
		// Caps the selection at ten, matching the ten-entry limit that isToArrayOut enforces in
		// addto.
		selmul.setMaxSelected(10);
		selmul.setSelectCountContainChild(true);
		selmul.show("选择城市");
	}
	
	//重置
	private void reset(){
		edtKey.setText(null);
		tvForm.setText(null);
		tvTo.setText(null);
	}
	
	/**
	 * 添加到达城市
	 */
	private void addto(){
		// Adds one destination after three checks in order: it is not the start city, fewer than
		// ten entries exist, and its name is not already in tvTo. The new name is then appended
		// after a comma.
		YxdSelectCity sel = new YxdSelectCity(this, city, true, false, false, new INotifyEvent(){
			@Override
			public void exec(Object sender) {
				if (sender != null) {
					city = ((YxdSelectCity)sender).getCityCode();
					String v = ((YxdSelectCity)sender).getCity();
					
					// Compared by city code against iSite, turned from its YDT code into the picker's numbering.
					if(CityManage.getCityCode(YDTCity.getCityName(iSite)) == city){
						showHint("达到不能和起点相同");
					} else if(isToArrayOut()){
						showHint("已达到长度限制");
					} else if(tvTo.getText().toString().contains(v)){
						showHint(v+"已经存在");
					}else{
						if (tvTo.getText().length() > 0) {
							tvTo.setText(tvTo.getText().toString() +","+v);
						}else {
							tvTo.setText(v);
						}
					}
				}
			}
		});
		sel.show();
	}
	
	/**
	 * 选择货物
	 */
	private void doSelCargo(View v){
		// Shows cargo labels in a three-column grid; each tap appends the tapped label to the
		// keywords.
		showGirdSelDialog("货物", 3, LBMP.SSCARGO, v, new YxdAlertDialog.OnGridItemClickListener() {
			@Override
			public void onItemClick(YxdAlertDialog.GridListDialog sender, View v, int position,long id) {
				AddKey(sender.getItem(position));
			}
		});
	}
	
	/**
	 * 选择车辆
	 */
	private void doSelCar(View v){
		showGirdSelDialog("车辆", 3, LBMP.SSCAR, v,  new YxdAlertDialog.OnGridItemClickListener() {
			@Override
			public void onItemClick(YxdAlertDialog.GridListDialog sender, View v, int position,long id) {
				AddKey(sender.getItem(position));
			}
		});
	}
	
	/**
	 * 添加到关键字
	 */
	private void AddKey(String v){
		// An empty box takes the label as it is; otherwise the label is appended after a comma, so
		// "A" plus "B" gives "A,B".
		if (edtKey.getText().length() == 0) {
			edtKey.setText(v);
		}
		else {
			edtKey.setText(edtKey.getText().append(",").append(v));
		}
		moveEdtKeySel();
	}
	
	/**
	 * 移动光标到尾部
	 */
	private void moveEdtKeySel(){
		if (edtKey != null && edtKey.getText().length() > 0) {
			edtKey.setSelection(edtKey.getText().length());
		}
	}
	
	/**
	 * 是否达到数组长度限制
	 */
	private boolean isToArrayOut(){
		// Counts comma-separated entries, and ten or more blocks further additions. An empty tvTo
		// still splits into one empty part.
		String[] contentArray = tvTo.getText().toString().split(",");
		if( contentArray == null ){
			return false;
		}
		return contentArray.length>=10?true:false;
	}
}
