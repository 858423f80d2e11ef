/*
 * Fills the inherited list with labelled rows built from the intent extras put in by
 * ui_Check_JSZ_Result. The order is fixed: eight text rows, the photo row, then the two dates.
 * Every value except the photo goes through getIntentStr.
 */
package nortador.idq;

import android.content.Intent;

import nortador.frame.base.INotifyEvent;

public class ui_Check_JSZ_Result_Info extends ui_Check_XSZ_Result_Info
{

	@Override
	protected void initList(Intent intent)
	{
		list.add(new ui_IDCardInfo.TextListItem("身份证编号", getIntentStr(intent, "idcard"), false,null));	
		list.add(new ui_IDCardInfo.TextListItem("姓名", getIntentStr(intent, "name"), false,null));	
		list.add(new ui_IDCardInfo.TextListItem("档案编号", getIntentStr(intent, "dano"), false,null));	
		list.add(new ui_IDCardInfo.TextListItem("有效期", getIntentStr(intent, "yxq"), false,null));	
		list.add(new ui_IDCardInfo.TextListItem("准驾车型", getIntentStr(intent, "zjcx"), false,null));	
		list.add(new ui_IDCardInfo.TextListItem("状态", getIntentStr(intent, "state"), false,null));	
		list.add(new ui_IDCardInfo.TextListItem("所属省区", getIntentStr(intent, "diqu"), false,null));	
		list.add(new ui_IDCardInfo.TextListItem("发证机关", getIntentStr(intent, "fzjg"), false,null));	
		
		// The photo is read straight from the intent so that null or empty can be told apart. Such
		// a value gives a plain row; anything else gets its flag set to true and a handler instead
		// of null.
		String s=intent.getStringExtra("icon");
		if (s==null || s.length()==0)
		{
			list.add(new ui_IDCardInfo.TextListItem("照片", s, false,null));	
		}else
		{
			list.add(new ui_IDCardInfo.TextListItem("照片", s, true,new INotifyEvent() {
				
				@Override
				public void exec(Object sender) {
					
				}
			}));	
		}

		list.add(new ui_IDCardInfo.TextListItem("初次登记", getIntentStr(intent, "idate"), false,null));	
		list.add(new ui_IDCardInfo.TextListItem("核查时间", getIntentStr(intent, "cdate"), false,null));	
	}

}
