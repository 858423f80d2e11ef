/*
 * Keeps the remote address and port inside a YxdTcpClient created on first use. Whichever setter
 * runs first builds the client, and the other one updates it. Prepare checks the address, applies
 * timeout and connects, setting the connection failure message when connect returns false.
 */
package nortador.frame.base;

import nortador.frame.net.YxdTcpClient;

//Tcp网络命令对象基类
public abstract  class YxdTCPExecuteObj extends YxdNetExecuteObj
{
    private YxdTcpClient Tcp = null;
    
    @Override
    public String getRemoteAddr()
    {
      // Before any setter runs, the address reads as null and the port as 0, so checkRemote falls
      // back to the defaults and creates the client.
      return Tcp==null?(String)null:Tcp.RemoteAddr;
    }
    
    @Override
    public void setRemoteAddr(String value)
    {
      if (Tcp == null)
   	   Tcp = new YxdTcpClient(value,0);
      else
   	   Tcp.RemoteAddr=value;
    }
    
    
    @Override
    public int getRemotePort()
    {
      return Tcp==null?0:Tcp.RemotePort;
    }
        
    @Override
    public void setRemotePort(int value)
    {
      if (Tcp == null)
   	   Tcp = new YxdTcpClient(null,value);
      else
   	    Tcp.RemotePort=value;
    }
    
 
    @Override
    protected boolean Prepare()
    {
      boolean isOK=checkRemote();
      if (!isOK)
   	     return false;

      Tcp.setTimeOut(this.timeout);
      isOK=Tcp.connect();
      if (!isOK) ErrorMessage = EConnectionMsg;
      return isOK;
    }

  
	public final YxdTcpClient getTcp() {
		return Tcp;
	}    
}
