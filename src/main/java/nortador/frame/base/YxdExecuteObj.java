/*
 * Holds the shared state of one command: owner, UI context, data, timing values and result fields,
 * with an abstract Execute that DoExecute runs. ResultCode is 1 on success, 0 when marked not OK,
 * and -1 after setError. DoEnd then reports to CallBack first and OnComplete second, passing
 * getSender() to each.
 */
package nortador.frame.base;

import android.content.Context;

//命令对象基类
public abstract class YxdExecuteObj
{	
	public long StartTime; //记录开始时间
	public Context context=null; //界面上下文环境
	public Object Owner=null; //对象的所有者对象
	public Object Data = null; //通用 数据对象 如参数 定义 类型转换
	public int Delay=0; //延迟启动时间

	public int  TimeOut=100; //超时
	public int  ResultCode=0; //返回错误代码
	public String ResultContent=""; //返回响应内容
	public String ErrorMessage=""; //错误信息
	
	
	//执行完毕后回调函数
	public INotifyEvent CallBack=null;
	public INotifyEvent OnComplete=null;
		
	public YxdExecuteObj()
	{}
	
	public YxdExecuteObj(Context ctx,Object own)
	{
	  context=ctx;
	  Owner=own;		
	}
	
	public YxdExecuteObj(Object own)
	{
		Owner=own;		
	}
	
	//执行过程
	protected abstract void Execute();
		
	public void DoExecute()
	{
	  Execute();//执行过程
	}

	
	public boolean getIsOK()
	{
		 // Only code 1 counts as OK, so both -1 from setError and 0 read as false.
		 return ResultCode == 1;
	}
	public void setIsOK(boolean value)
	{
		 if(value) ResultCode = 1; else ResultCode = 0;	
	}
	
	//全部执行完毕后报告
	public void DoEnd()
	{
	 if (CallBack != null) CallBack.exec(getSender());
	 if (OnComplete != null) OnComplete.exec(getSender());		 	
	}

	protected Object getSender()
	{
	  return this;	
	}
	
	public void setError(String errMsg)
	{
		ResultCode=-1;
		ErrorMessage=errMsg;
	}		
}
