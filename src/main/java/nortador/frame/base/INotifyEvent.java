package nortador.frame.base;

/**
 * 此接口用于，需要定义一个回调事件的接口函数
 * 
 * 
 */
public interface INotifyEvent {

	/**
	 * @param sender
	 *            调用此接口的对象
	 * 
	 */
	public void exec(Object sender);
}
