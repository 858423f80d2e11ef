/*
 * Collects titles and click listeners in two index-aligned lists and shows them as a
 * YxdAlertDialog item list; tapping item n runs listener n.
 */
package nortador.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MenuItem;

import java.util.ArrayList;

public class YxdContextMenu {
	public ArrayList<MenuItem.OnMenuItemClickListener> events = new ArrayList<MenuItem.OnMenuItemClickListener>(); 
	public ArrayList<String> values = new ArrayList<String>(); 
	
	public void add(String title,MenuItem.OnMenuItemClickListener event)
	{
		values.add(title);
		events.add(event);
	}
	
	public int size()
	{
		return values.size();
	}
	
	public YxdAlertDialog show(Context context,CharSequence title)
	{
		String[] menuitems = new String[values.size()];
		String[] items = values.toArray(menuitems);
		
		YxdAlertDialog dlg = new YxdAlertDialog.Builder(context)
		.setTitle(title)
		.setItems(
				items, 
				new DialogInterface.OnClickListener(){
					@Override
		            public void onClick(DialogInterface dialog, int which)
					{
						// The listener is called with a null MenuItem, and a null listener makes
						// the item a no-op.
						MenuItem.OnMenuItemClickListener event = events.get(which);
						if(event!=null)
							event.onMenuItemClick(null);
		            }}).show();
		
		return dlg;
	}
}
