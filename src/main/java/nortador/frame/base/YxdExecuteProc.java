/*
 * Concrete runner thread whose after-execution step does nothing.
 */
package nortador.frame.base;

public class YxdExecuteProc extends YxdExecuteProcBase 
{
  @Override
  protected void ResponseProc() 
  {	
  }
}
