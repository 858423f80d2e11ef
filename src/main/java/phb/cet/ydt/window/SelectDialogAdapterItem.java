/*
 * Gives a dialog list entry its display text and selected state.
 */
package phb.cet.ydt.window;

/**
 * 对话框适配器项目。
 */
public interface SelectDialogAdapterItem {

	public String getContent();
	
	public boolean isSelected();
}
