/*
 * Supplies the layouts, found by name through MRes, that the YxdWebBrowse base screen uses for its
 * page and its drop-down popup rows.
 */
package nortador.extservice;

import nortador.frame.common.MRes;
import nortador.ui.ex.YxdWebBrowse;

public class ui_WebBrowse extends YxdWebBrowse {
	@Override
	public int getContentView() {
		return MRes.layout(this, "ui_webbrowse");
	}

	@Override
	protected int getLayDownPopupResID() {
		return MRes.layout(this, "lst_downpopup_item");
	}

	@Override
	protected int getLayDownPopupIconResID() {
		return MRes.layout(this, "lst_downpopup_iconitem");
	}
}
