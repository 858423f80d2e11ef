/*
 * Fragment counterpart of YxdActivity. Subclasses name a layout in getContentView, and
 * onCreateView inflates it and binds an optional tvName for setTitle. A single reused progress
 * dialog tracks waits with the same tag flag. Unlike the activity version, the wait-dialog methods
 * do not catch exceptions.
 */
package nortador.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;

public abstract class YxdFragment extends Fragment {
	protected final String TAG = getClass().getName(); 

	private TextView tvName;

	public abstract int getContentView();
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	//不加root 会导致控件大小排列错乱
        View v = inflater.inflate(getContentView(), container, false);
        
        // A zero id means the resource name is unknown; both that and a missing view leave tvName
        // null, so setTitle does nothing.
        int id = MRes.getIdByName(getContext(), "id", "tvName");
        tvName = (TextView)(id!=0 && v.findViewById(id)!=null ? v.findViewById(id) : null);
        
        return v;
    }
    
	/**
	 * Only valid after onCreateView has returned a view; before that, getView is null.
	 */
	public final View findViewById(int id)
	{
		return getView().findViewById(id);
	}
	
    /**
     * Returns the host Activity, which is null while the fragment is detached, so the hint and
     * dialog helpers need an attached fragment.
     */
    protected final Activity getContext()
    {
    	return getActivity();
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
	}

	public void setTitle(CharSequence title) {
		if(tvName != null)
			tvName.setText(title);
	}
	
	private YxdProgressDialog dlg = null;
	
	public void showWaitDlg(String msg)
	{
		showWaitDlg(msg, null);
	}
	
	public void showWaitDlg(String msg,final DialogInterface.OnDismissListener onDismiss)
	{
		if(dlg == null)
			dlg = new YxdProgressDialog(getContext(),msg);
		else
			dlg.updateMsg(msg);
		
		dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				if(onDismiss != null) 
					onDismiss.onDismiss(dialog);
				
				dlg.tag = 0;
			}});
		
		// The wait is marked in progress before showing; the dismiss listener sets it back to 0,
		// which isCancelWait reads.
		dlg.tag = 1;
		if(!dlg.isShowing())
			dlg.show();
	}
	
	public void hideWaitDlg()
	{
		if(dlg != null)
			dlg.dismiss();
	}
	
	public boolean isCancelWait(){
		return dlg!=null && dlg.tag!=1;
	}
	
	public boolean DispMsg(String msg)
	{
		MCommon.Hint(getContext(), msg);
		return false;
	}
	
	public boolean DispMsg(String msg,boolean result)
	{
		MCommon.Hint(getContext(), msg);
		return result;
	}
	
	public void showHint(String msg)
	{
		MCommon.Hint(getContext(), msg);
	}
	
	public void showSelDialog(String title,String[] list,TextView v)
	{
		YxdAlertDialog.showSelDialog(getContext(), title, list, v);
	}
	
	public void showSelDialog(String title,String[] list,DialogInterface.OnClickListener onclick)
	{
		YxdAlertDialog.showSelDialog(getContext(), title, list, onclick);
	}
}
