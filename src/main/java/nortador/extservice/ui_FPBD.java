/*
 * Reuses the news screen with a fraud-prevention title, a larger tab font and two list tabs, each
 * tagged with its own description string.
 */
package nortador.extservice;

import nortador.frame.common.MRes;

public class ui_FPBD extends ui_News {
	@Override
	protected String getNewTitle() {
		return "防骗宝典";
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
		addPage("欺诈案例", ui_svr_listviewex).setDescription("620822528");
		addPage("防范措施", ui_svr_listviewex).setDescription("620888064");
		addOK();
		initPage(0, 1, true);
	}
}
