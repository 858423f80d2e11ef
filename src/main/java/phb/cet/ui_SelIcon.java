/*
 * Lets the user pick an avatar from a fixed set of icon ids shown in a grid, then saves the choice
 * to the server. The starting choice comes from the "icon" intent extra. Tapping a cell stores
 * that cell's icon id in curicon and redraws the grid so only the matching cell shows its marker.
 * The save button sends curicon through PtUser.User.UpdateIcon; on success it writes the config to
 * file, shows a hint and closes the screen. The column count follows the window width and is
 * recomputed on configuration changes.
 */
package phb.cet;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.NortaDor.CET.R;

import phb.data.PtConfig;
import phb.data.PtUser;
import phb.data.PtUserManage;

import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.im.UserIcon;
import nortador.ui.YxdActivity;

public class ui_SelIcon extends YxdActivity implements View.OnClickListener {
	
	
	private GridView grid;
	/**
	 * Maps grid position to icon id, so the grid order follows this array: position 0 shows icon 1
	 * and position 2 shows icon 6.
	 */
	private static final int[] index2iconid = new int[] { 1,2,6,9,10,13,16,28,31,35,36,37,43,48,51,54,55,57,59,60};
	private static final int iconCount = index2iconid.length;
	private GridViewAdapter grid_Adapter;
	/**
	 * Holds an icon id, not a grid position; getView compares it with index2iconid entries, so a
	 * value not in the array leaves no cell marked.
	 */
	private int curicon=0;

	@Override
	public int getContentView() {
		return R.layout.ui_selicon;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		findViewById(R.id.btnSave).setOnClickListener(this);
		
		// Falls back to 0 when the extra is absent.
		curicon=getIntent().getIntExtra("icon", 0);
		
		grid=(GridView)findViewById(R.id.grid_view);
		grid_Adapter=new GridViewAdapter(this);
		grid.setAdapter(grid_Adapter);
		grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				if(position>=0){
					// Converts the position to an id, then notifyDataSetChanged rebinds the
					// visible cells so the old marker hides and the new one shows.
					curicon=index2iconid[position];
					grid_Adapter.notifyDataSetChanged();
				}
			}
		});
		
		// Runs after grid is assigned, since it sets the column count on it.
		changeGridViewColumns();

	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnSave:
			upadteicon();
			break;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		changeGridViewColumns();
	}

	private void changeGridViewColumns() {
		
		int w = MCommon.getScreenWidth(this.getWindow());

		DisplayMetrics metrics = new DisplayMetrics();
		Display display = getWindowManager().getDefaultDisplay();
		display.getMetrics(metrics);
		// Turns pixels into dp, then allows one column per 84 dp; for example 1080 px at density
		// 3.0 is 360 dp, and 360 / 84 = 4.28 truncates to 4 columns.
		w = (int) (w / metrics.density / 84);
		grid.setNumColumns(w);
	}
	
	private void upadteicon() {
	
		Common.showWaitDlg(this, "正在保存...");
		PtUser.User.UpdateIcon(curicon, new INotifyEvent() {

			@Override
			public void exec(Object sender) {
				Common.hideWaitDlg();

				// A null sender or a network error only hides the wait dialog and keeps the screen
				// open. A non-empty ErrorMessage is shown instead of checking IsOK.
				if (sender != null) {
					PtUserManage.PtExecModifIcon obj = (PtUserManage.PtExecModifIcon) sender;
					if (!obj.isNetError()) {
						if (obj.ErrorMessage != null
								&& obj.ErrorMessage.length() > 0) {
							MCommon.Hint(ui_SelIcon.this,
									obj.ErrorMessage);
						} else {

							if (obj.IsOK) {
								// The config is written to file before finish closes the screen.
								PtConfig.Config.SaveToFile(null);
								MCommon.Hint(ui_SelIcon.this,
										"修改头像成功");
								finish();
								
							} else
								MCommon.Hint(ui_SelIcon.this,
										"修改头像失败，请稍候再试.");
						}
					}
				}
			}

		});


	}
	
	public class GridViewAdapter extends BaseAdapter {

		public Context context = null;
		private LayoutInflater inflater = null;

		public GridViewAdapter(Context context) {
			this.context = context;
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return iconCount;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}


		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Holder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.grid_icon_item, null);
				holder = new Holder();
				holder.img = (ImageView) convertView
						.findViewById(R.id.item_iv_icon);
				holder.sel=(LinearLayout) convertView
						.findViewById(R.id.item_sel);
				convertView.setTag(holder);
			} else {
				holder = (Holder) convertView.getTag();
			}
			// The bitmap is set on every bind, so a recycled view gets the image for its new
			// position.
			holder.img.setImageBitmap(UserIcon.getBitmap(ui_SelIcon.this, index2iconid[position]));
			
			// Recycled views keep their old visibility, so both branches must set it.
			if(index2iconid[position]==curicon){
				holder.sel.setVisibility(View.VISIBLE);
			}else{
				holder.sel.setVisibility(View.GONE);
			}
			
			return convertView;
		}

		public class Holder {
			ImageView img = null;
			LinearLayout sel=null;
		}
	}

}
