/*
 * Abstract application base that adds map settings to the inherited state persistence, saving or
 * reading MapConfig before the base class handles its own state.
 */
package nortador.map;

import android.content.SharedPreferences;

import nortador.frame.base.ContextCommon;

public abstract class MapApplication extends ContextCommon {
	
	@Override
    public void onCreate()
	{
		super.onCreate();
	}
	public static MapApplication getInstance(){
		return (MapApplication)instance;
    }
	@Override
	public void saveState(SharedPreferences.Editor cfg)
	{
		MapConfig.saveState(cfg);
		super.saveState(cfg);
	}
	@Override
	protected void readState(SharedPreferences cfg)
	{
		MapConfig.readState(cfg);
		super.readState(cfg);
	}
}
