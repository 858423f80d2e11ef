package nortador.frame.base;

/**
 * 此接口用于，定义一个回调函数
 * 
 */
public interface IGetBooleanCallBack {

	/**
	 * 此接口用于，定义一个回调函数，返回值为布尔值。
	 * 
	 * @param arg
	 *            参数
	 * @return 返回布尔！
	 */
	public boolean onGet(Object arg);
}
