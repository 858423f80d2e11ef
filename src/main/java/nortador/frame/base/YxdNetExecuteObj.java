/*
 * Runs one request/response exchange with a remote service and leaves the transport to subclasses
 * through the address, port, Prepare and sendRequest hooks. Execute builds a MsgRequest, lets
 * SetRequestValue fill it and rejects invalid types. It then tries the cache file when isCacheRead
 * is set, then the server, and optionally the cache again after a failure. The response is copied
 * into ResultCode, IsOK and ResultContent. The cache file is then rewritten after a fresh success
 * or deleted otherwise.
 */
package nortador.frame.base;

import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.IOException;

import nortador.frame.PtRemoteAddr;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.frame.common.PascalDateTime;

///网络数据传输对象
public abstract  class YxdNetExecuteObj extends YxdExecuteObj
{
	protected static final String TAG = YxdNetExecuteObj.class.getName();
	protected static final String EConnectionMsg = "连接服务器失败。";
	protected static final String EConnectUnspec = "未指定服务器地址或通讯端口。";	
	/**
	 * Static, so once CreateDir succeeds, later calls in the process no longer try to create the
	 * cache directory.
	 */
	private static boolean CreateNetCacheDired = false;	
	public boolean IsOK = false;

    public int timeout = 30000;

    //获取远程服务地址 的抽象方法
    public abstract String getRemoteAddr();
    //设置远程服务地址 的抽象方法
    public abstract void setRemoteAddr(String addr);
    //获取远程服务端口 的抽象方法
    public abstract int getRemotePort();
    //设置远程服务端口 的抽象方法
    public abstract void setRemotePort(int port);
    //设置请求信息
    public abstract void SetRequestValue(MsgRequest request);
    //准备连接
    abstract protected boolean Prepare();
    //发送请求 由连接到远程发送
    abstract protected boolean sendRequest(MsgRequest request,MsgResponse response) throws Exception;
    //是否需要Session 验证
    public boolean needCheckSession() { return false;}


    protected boolean checkRemote()
    {
      // An empty address or a port below 1 falls back to the PtRemoteAddr defaults. If either is
      // still unset, ErrorMessage is set and both subclass Prepare methods stop.
      if (TextUtils.isEmpty(this.getRemoteAddr())) this.setRemoteAddr(PtRemoteAddr.getRemoteAddr());
      if (this.getRemotePort() < 1) this.setRemotePort(PtRemoteAddr.RemotePort);
      if (TextUtils.isEmpty(this.getRemoteAddr()) || this.getRemotePort() < 1)
      {
         ErrorMessage = EConnectUnspec;
         return false;
      }
      return true;
    }   
    
    public boolean isNetError()
    {return ResultCode == 3;}
    
    private boolean m_isCacheData=false; //是否为缓存数据   
  	public boolean isCacheData() {return m_isCacheData;}  
  
     /// <summary>
  	/// 获取缓存KEY
  	/// </summary>
  	/// <param name="param">缓存指令</param>
  	/// <returns></returns>
  	public String getCacheKey(MsgRequest param)
  	{
  		String key = null;
  		if (param!=null)
  		{
  			// The three parts are joined as text and the file name is the hash of that text plus
  			// .cache. For example, user "a", type 5 and param "x" give "a5x", named "<hash of
  			// a5x>.cache". A negative hash keeps its minus sign.
  			key=param.User + param.RequestType + param.RequestParam;
  			
  			if (key == null || key.length() == 0)
  			{
  				return null;
  			}
  			key = key.hashCode()+".cache";
  		}
  		return key;
  	}

	
	public String UserName="";//用户名
	
	//未指定路径时使用网络缓存目录
	protected String getFileName(String path,String cachekey)
	{
	  // A null or empty path selects the shared network cache directory. Reading, writing and the
	  // deletion in Execute all pass null, so they use the same folder.
	  if (path==null || path.length()==0)
      {	  
       path = CacheManage.getNetCachePath();
       if (!CreateNetCacheDired)
   	     CreateNetCacheDired = MCommon.CreateDir(path);
     }	
	 return path+"/"+cachekey;
	}
	
	
	// <summary>
  	/// 删除缓存文件
  	/// </summary>
  	/// <param name="param"></param>
  	public void deleteCacheFile(MsgRequest param, String path)
  	{
  		String cacheFile = getCacheKey(param);
  		cacheFile=getFileName(path, cacheFile);
  		MCommon.DeleteFile(cacheFile);
  	}

	
	// <summary>
	/// 读取缓存数据
	/// </summary>
	/// <param name="param"></param>
	/// <returns></returns>
	protected boolean readCacheData(MsgRequest param ,MsgResponse response)
	{
	    String f=null;
		boolean isOK = false;
		try
		{
			String cacheFile = getCacheKey(param);
			// A cache read needs isCacheToFile and a file that checkCacheTimeOut does not report
			// as stale. Any exception yields false, so Execute then asks the server.
			if (cacheFile != null && cacheFile.length()!=0 && isCacheToFile)
			{
				MsgStream avOut = new MsgStream();
				f=getFileName(null, cacheFile);
				if (!checkCacheTimeOut(f))
				{
					avOut.LoadFromFile(getFileName(null, cacheFile));
					avOut.position = 0;
					response.Load(avOut);
					isOK = response.OK;
				}
			}
		}
		catch (Exception e)
		{}
		return isOK;
	}
	

	public long getFileModifiedTime(String fname)
	{
	  File f=new File(fname);
	  if (f.exists())
		  return f.lastModified();
	  else 
		  return 0;	
	}
	
	
	// <summary>
	/// 缓存时间限制
	/// </summary>
	public long cacheTimeOut = 0;	
	public boolean checkCacheTimeOut(String cacheFile)
	{
		boolean isErr = false;
		// A cacheTimeOut below 1 turns expiry off, and a file time of 0 from MCommon is also never
		// treated as stale.
		if (cacheTimeOut >= 1)
		{
			long fut = MCommon.getFileLastModified(cacheFile);
			if (fut != 0)
			{
				long uaintterval = System.currentTimeMillis();
				if (DateHelper.getDateMillSecond(uaintterval,fut) > cacheTimeOut)
				{
					isErr = true;
				}
			}
		}
		return isErr;
	}
	
	
	private int m_RequestType = 0;
  	//是否使用压缩
 	public boolean ZlibParam = false;

   //缓存读写设置
   public boolean isCacheRead = false; //read
   public boolean isCacheWrite = false; //write
   public boolean isCacheToFile = true;
   public boolean isNetErrReadCache = false;
   
   // <summary>
   // 记录网络数据到缓存
   // </summary>
   // <param name="param">数据请求</param>
   // <param name="response">响应内容</param>
	protected void writeCacheData(MsgRequest param,MsgResponse response)
	{
		if (IsOK)
		{
			String key = getCacheKey(param);
			if (key != null && key.length()!=0 && this.isCacheToFile)
			{
				try
				{
					MsgStream avOut = new MsgStream();
					avOut.position = 0;
					response.Save(avOut);
					String cacheFile = getFileName(null, key);
					avOut.SaveToFile(cacheFile);
				}
				catch (IOException e)
				{
				
				  Log.e(TAG, e.getMessage());
				}
  		 }
		}
	}


	// <summary>
	/// 记录响应内容并返回 对象自己阅读	
	// </summary>
	public void ProcResponse(MsgResponse response  )
	{
		// ResultCode is always copied, but ResultContent is replaced only on code 1, so after a
		// failure it keeps its earlier value.
		ResultCode = response.ResultCode;
		IsOK = response.ResultCode == 1;
		if (IsOK)
		{
			ResultContent = response.ResultContent;
		}
		
	}	

  

	// <summary>
	/// 获取服务器端数据
	/// </summary>
	/// <param name="request"></param>
	/// <param name="response"></param>
	/// <returns></returns>
   private boolean getDataFormServer(MsgRequest request,MsgResponse response)
	{
		boolean isOK = false;
		
		//连接服务器
		if (!Prepare())
		{
			// Code 3 marks a failed connection, and isNetError tests for it once ProcResponse has
			// copied the code.
			response.ResultCode = 3; //网络错误
		}
		else
		{
			try {
					// An exception becomes ErrorMessage and a false result, while the response
					// fields stay as sendRequest left them.
					isOK = sendRequest(request , response);
				}
			catch(Exception e)
			{
				   ErrorMessage= e.getMessage();
				   e.printStackTrace();
			}
		}
		return isOK;
	}
	
	
    @Override
	protected void Execute()
	{        
	    MsgRequest request=new MsgRequest();
	    MsgResponse response=new MsgResponse();
			
		boolean isOK = false;
       
        request.Time = (int) PascalDateTime.encodeToUnix(System.currentTimeMillis());
        request.User = this.UserName;
        SetRequestValue(request);
        m_RequestType = request.RequestType;
       
	    // Type 0 is invalid, and so is any type above 199 when DevType is -1. Such requests report
	    // code -1 and "无效请求" without any cache or network work.
	    if (m_RequestType == 0 || (request.DevType == -1 && m_RequestType > 199))
	    {
	    	response.ResultCode = -1;
	    	response.ResultContent = "无效请求";
	    	ProcResponse(response);
	    	return;
	    }
	    if (!request.Zlib)
		{	
		  
	    	 // Compression is chosen only when ZlibParam is set and the parameter is longer than
	    	 // 80 characters. For example, 81 characters gives true and 80 gives false. A true
	    	 // value set by SetRequestValue is kept.
	    	 request.Zlib = ZlibParam?request.RequestParam.length() > 80:false;
		}
	    
	    //从缓存读取数据
	    if (this.isCacheRead)
        {
           isOK = readCacheData(request, response);
        }
	    
	    if (!isOK)
		{
			//从服务器获取数据
			isOK = getDataFormServer(request, response);
		}
	    else m_isCacheData=true;
        
	    // This fallback applies only when the first cache read was skipped, and m_isCacheData
	    // records whether it succeeded.
	    if (this.isNetErrReadCache && !isOK && !this.isCacheRead)
        {
           isOK = readCacheData(request, response);
           m_isCacheData = isOK;
        }
	    
	   // ErrorMessage is replaced here when the response code is -1 and cleared on success;
	   // otherwise a message set by Prepare or sendRequest is kept.
	   if(response.ResultCode == -1)	
	   {
	     ErrorMessage = response.ResultContent;
	     if (ErrorMessage!=null) ErrorMessage=ErrorMessage.trim(); 
	   }
	   else if (isOK) ErrorMessage = null;

	    try
        {
           ProcResponse(response);
        }
	    finally
	    {
	       // Only a success that did not come from the cache is saved, and only when isCacheWrite
	       // is on. Every other case deletes the file, including successes while isCacheWrite is
	       // off.
	       if (this.isCacheWrite && isOK)
           {
               if (!m_isCacheData)
            	   writeCacheData(request, response);
           }
           else deleteCacheFile(request, null);
		}
    }
	
	
	public int getRequestType()
    {
       return m_RequestType;
    }
	
	
}
