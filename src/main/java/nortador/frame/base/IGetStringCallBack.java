package nortador.frame.base;

/**
 * 此接口用于，定义一个回调函数
 * 
 */
public interface IGetStringCallBack {

	/**
	 * 此接口用于，定义一个回调函数，返回字符串。
	 * 
	 * @param arg
	 *            参数
	 * @return 返回字符串！
	 */
	public String onGet(Object arg);
}
