/*
 * Base activity that adds a connectivity check, delegating to NetUtil.isConnected with this
 * activity as context.
 */
package gxt.ydt;

import nortador.frame.util.NetUtil;
import nortador.ui.YxdActivity;

public abstract class CustomActivity extends YxdActivity
{
	protected final boolean isNetworkAvailable()
	{
		return NetUtil.isConnected(this);
	}
	
}
