/*
 * Reuses the buy-and-sell screen with a jobs title and two list tabs, for job seekers and
 * vacancies.
 */
package nortador.extservice;

public class ui_JOB extends ui_SellingCars {
	
	@Override
	protected String getNewTitle() {
		return "求职招聘";
	}
	
	@Override
	protected void initHeader() {
		addPage("求职信息", ui_svr_listviewex).setDescription("4");
		addPage("招聘信息", ui_svr_listviewex).setDescription("5");
		addOK();
		initPage(0, 1, true);
	}
}
