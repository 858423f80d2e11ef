package phb.cet.ydt.window;

/**
 * 选择完成监听器。
 */
public interface OnSelectedFinishListener{
	
	/**
	 * 选择完成。
	 */
	public void onSelectedFinish();
	
	/**
	 * 自定义的时候会用到。
	 */
	public void onSelectedDefine();
}
