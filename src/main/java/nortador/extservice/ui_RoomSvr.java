/*
 * Adds two city-based entries to the web-browse screen's function menu: one uses the device
 * location and one uses a city picker. Each entry turns a city name into a code with
 * YDTCity.getCityCode and reopens the room service with PtExtendedService.gotoRoomSvr. It then
 * finishes this activity so the new screen takes its place.
 */
package nortador.extservice;

import android.content.Context;

import nortador.citydata.YDTCity;
import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.lbs.LBS;
import nortador.ui.YxdSelectCity;
import nortador.ui.ex.YxdDownListDialog.YxdFuncMenuList;

public class ui_RoomSvr extends ui_WebBrowse {

	@Override
	public int getContentView() {
		return super.getContentView();
	}
	
	@Override
	protected void onInitMenuItem(Context context, YxdFuncMenuList FMList) {
		
		// The base menu items are added first, so the two city entries appear after them.
		super.onInitMenuItem(context, FMList);
		
		FMList.addItem(new YxdFuncMenuList.ListItem("当前城市", 
						MRes.drawable(this, "ofm_location_icon"), 
						new INotifyEvent() {	
							@Override
							public void exec(Object arg0) {
								
								// The wait dialog opens before the location request and is hidden
								// at the start of its callback, whatever the outcome.
								Common.showWaitDlg(ui_RoomSvr.this,"正在获取您的位置...");
								
								LBS.baseLocation(ui_RoomSvr.this);
								// The callback gets null when no position is available and an
								// LBSLocationItem otherwise; only the second case reopens the
								// service.
								LBS.getLocation(ui_RoomSvr.this, new INotifyEvent() {
									@Override
									public void exec(Object sender) {

										Common.hideWaitDlg();
										
										if(sender==null){
											MCommon.Hint(ui_RoomSvr.this, "无法获取到您的位置");
										}else{
											LBS.LBSLocationItem item = (LBS.LBSLocationItem)sender;
											PtExtendedService.gotoRoomSvr(ui_RoomSvr.this, YDTCity.getCityCode(item.city));
											finish();
										}
									}
								});
							}
						}));
		
		FMList.addItem(new YxdFuncMenuList.ListItem("选择城市", 
				MRes.drawable(this, "ofm_moment_icon"), 
				new INotifyEvent() {	
					@Override
					public void exec(Object arg0) {
						
						// The picker callback ignores a null sender, so closing the picker without
						// a choice leaves this screen open.
						new YxdSelectCity(ui_RoomSvr.this, 
								          null, 
								          false, true, 
								          new INotifyEvent() {
							
							@Override
							public void exec(Object sender) {
								
								if(sender!=null){
									YxdSelectCity dlg = (YxdSelectCity)sender;
									PtExtendedService.gotoRoomSvr(ui_RoomSvr.this, YDTCity.getCityCode(dlg.getCity()));
									finish();
								}
							}
						}).show();
					}
				}));
		
	}
}
