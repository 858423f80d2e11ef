/*
 * Worker thread that runs one YxdExecuteObj. run first sleeps Delay milliseconds when it is
 * positive, then calls Execute, which runs the object, then ResponseProc, and always ends by
 * reporting through Synchronize(1). With a Context the object is posted in a Message to a handler
 * on the main looper. Without one, DoEnd runs directly on this worker thread.
 */
package nortador.frame.base;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

abstract public class YxdExecuteProcBase extends Thread
{
	public Context context=null; //界面上下文环境
	public Object Owner=null; //对象的所有者对象
	public int Delay=0; //延迟启动时间
	
	public INotifyEvent OnTerminate=null;
	
	//执行完毕后处理
	abstract protected void  ResponseProc();
	
	public YxdExecuteObj ExecuteObj=null;//要执行数据对象
    
	protected void ExecObj(YxdExecuteObj eo)
	{
	   if (eo!=null)
	   {
	     try{
		     // An exception here only fills ErrorMessage and leaves ResultCode as it was, so the
		     // run still goes on to ResponseProc and the final report.
		     eo.Execute();
	     }catch(Exception e)
	     {eo.ErrorMessage=e.getMessage();}
	   }
	}

	//同步到主线程回调 返给界面
	protected void Synchronize(int wt)
	{
	  if (context!=null) 
	  {
	    Handler hdr=new MsgEventHandler(context.getMainLooper());
	    Message msg=new Message();
	    msg.obj=ExecuteObj;
	    msg.what=wt;
	    hdr.sendMessage(msg);
	  }
	  else ExecuteObj.DoEnd();
	}
	
	public YxdExecuteProcBase()
	{}
	
	public YxdExecuteProcBase(Context ctx,Object own)
	{
	  context=ctx;
	  Owner=own;		
	 }
	
	public YxdExecuteProcBase(Object own)
	{
		Owner=own;		
	}
	
	//执行函数
    protected void Execute()
    {
            try
            {            
              ExecObj(ExecuteObj); //执行数据对象
              ResponseProc(); //执行自己的后置函数
            }
            finally
            {
             try{
                // This sits in finally so the report is still sent when ResponseProc throws, and
                // any failure while reporting is swallowed.
                if (ExecuteObj!=null) Synchronize(1);
            }catch(Exception e){}
            }                        
    }
    
    
    @Override
    public void run()
    {
      try
      {
        if (this.Delay>0) this.sleep(Delay);
		Execute();
      }
	  catch(Exception ex){ex.printStackTrace();}
    }
}
