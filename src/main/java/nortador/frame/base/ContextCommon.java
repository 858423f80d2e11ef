/*
 * Application subclass that publishes itself as a static instance, tracks open activities and
 * persists state in the private "app_data" preferences. onCreate calls readState only when an
 * earlier saveState left the "exist" flag at 1. Subclasses extend saveState(Editor) and readState
 * to store their own values.
 */
package nortador.frame.base;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;

import java.util.LinkedList;

/**
 * 自定义Context，实现了状态保持和存储
 * 
 *
 */
public class ContextCommon extends Application {
	private LinkedList<Activity> list = new LinkedList<Activity>();

	//全局对象实例
	protected static ContextCommon instance;
	
	public static ContextCommon getInstance() { 
        return instance; 
    } 
	
	public static Context getContext() {
	    // Valid only after onCreate has set instance.
	    return instance.getBaseContext();
	}

	@Override
	public void onTerminate() {
		saveState();
		super.onTerminate();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// 初始化全局对象实例
		instance = this;
		
		SharedPreferences cfg = this.getSharedPreferences();
		
		//应用程序首次开启，不调用 readState
		if(cfg.getInt(sExist, 0)>0){
			this.readState(cfg);
		}
	}

	/** 程序文件位置-sFile */
	private static final String sFile = "app_data";
	/** 数据文件是否存在标识-sExist */
	private static final String sExist = "exist";

	private SharedPreferences getSharedPreferences(){
		return this.getSharedPreferences(sFile, Context.MODE_PRIVATE);
	}
	
	// 缓存配置信息
	public void saveState() {		
		SharedPreferences cfg = getSharedPreferences();
		
		SharedPreferences.Editor ed = cfg.edit();
		ed.putInt(sExist, 1);
		saveState(ed);
	}
	
	/**
	 * Subclass overrides should put their values and then call this, since it is the only place
	 * the edit is committed.
	 */
	public void saveState(SharedPreferences.Editor ed){
		ed.commit();
	}
	
	protected void readState(SharedPreferences cfg) {		
	}

	public boolean addActivity(Activity aObj) {
		return list.add(aObj);
	}

	public boolean removeActivity(Activity aObj) {
		return list.remove(aObj);
	}

	public void exit(int code) {
		try {
			for (Activity act : list) {
				act.finish();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Calling onTerminate here makes saveState run on this exit path before the process ends.
		try{
			this.onTerminate();		
		}catch(Exception e){
			e.printStackTrace();
		}
		
		System.exit(code);
	}
}
