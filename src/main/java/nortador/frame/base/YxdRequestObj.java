/*
 * Adds ResponseError, which marks the command failed with code -1 and a message.
 */
package nortador.frame.base;

//请求对象基类
public abstract class YxdRequestObj extends YxdExecuteObj
{
	public void ResponseError(String errMsg)
	{	
		ResultCode=-1;
		ErrorMessage=errMsg;		
	}	
}
