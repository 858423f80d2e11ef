/*
 * Holds one location's id, names and numeric attributes as public fields, and acts as a
 * select-dialog entry whose shown text is name and which never reports itself as selected.
 */
package phb.cet.ydt.data;

import phb.cet.ydt.window.SelectDialogAdapterItem;

/**
 * 地址item
 */
public class LocationItem implements SelectDialogAdapterItem{

	public int id;
	public String name;
	public int site;
	public String fullName;
	public int iscity;
	public int loc;
	
	public LocationItem() {
	}
	
	public LocationItem(String name) {
		this.name = name;
	}

	@Override
	public String getContent() {
		return name;
	}

	@Override
	public boolean isSelected() {
		return false;
	}
	
}
