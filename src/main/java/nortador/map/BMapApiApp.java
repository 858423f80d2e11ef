/*
 * Application entry that runs the base setup, then initializes the Baidu map SDK with this
 * context; if initialization throws, it prints the trace and shows the user a failure hint.
 */
package nortador.map;

import com.baidu.mapapi.SDKInitializer;

import nortador.frame.common.MCommon;

/**
 * 在AndroidManifest.xml中，使用<application android:name="BMapApiApp">注册应用
 * 在AndroidManifest.xml中，添加地图安全密钥
 * 			<meta-data
            android:name="com.baidu.lbsapi.API_KEY"
            android:value="YOUR_BAIDU_API_KEY" />
 */
public class BMapApiApp extends MapApplication {
	@Override
	public void onCreate() {
		super.onCreate();
		// 在使用SDK各组件之前初始化context信息，传入ApplicationContext
		try  {  
			SDKInitializer.initialize(this);  
		    } catch (Exception e)  
		    {  
		        e.printStackTrace();
		        MCommon.Hint(this, "地图初始化失败");
		    }  
	}
	
}
