/*
 * Calls execproc with itself as the argument, then always marks success with ResultCode 1.
 */
package nortador.frame.base;

public class YxdSyncExecObj extends YxdRequestObj 
{
  
  public Object result=null;	
  public String msg=null;
  public INotifyEvent execproc=null;
	
  @Override
  protected void Execute() 
  {
   if (execproc!=null) execproc.exec(this);
   setIsOK(true);
  }

}
