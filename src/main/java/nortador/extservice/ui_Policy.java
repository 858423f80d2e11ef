/*
 * Sets up the news screen for policy content with three pages that share the ui_svr_listviewex
 * value, each tagged with a numeric description string. Page headers use the LargerTextSize
 * dimension, and the first page is initialised after addOK.
 */
package nortador.extservice;

import nortador.frame.common.MRes;

public class ui_Policy  extends ui_News {

	@Override
	protected String getNewTitle() {
		return "法律法规";
	}

	@Override
	protected String getViewDataTitle() {
		return "资讯内容";
	}
	
	@Override
	protected int getPageHeadFontSize() {
		return getResourcesValue(MRes.dimen(this, "LargerTextSize"));
	}
	
	@Override
	protected void initHeader() {
		this.addPage("法律法规", ui_svr_listviewex).setDescription("134283264");
		this.addPage("地方理政", ui_svr_listviewex).setDescription("134414336");
		this.addPage("交通运输", ui_svr_listviewex).setDescription("134676480");

		addOK();
		initPage(0, 1, true);
	}
}
