package nortador.ui;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;

public class YxdAlertDialog extends Dialog implements DialogInterface {

	public static class Builder {
		int mCheckedItem;
		CharSequence[] mItems;
		OnDismissListener mOnDismissListener;
		OnMultiChoiceClickListener mOnCheckboxClickListener;
		OnClickListener mOnClickListener, mCloseButtonListener;
		OnClickListener mNegativeButtonListener, mPositiveButtonListener, mNeutralButtonListener;
		CharSequence mNegativeButtonText, mPositiveButtonText, mNeutralButtonText;
		Drawable mIcon;
		boolean[] mCheckedItems;
		CharSequence mTitle, mMessage;
		int mIconId = 0;
		boolean mCancelable = true;
		boolean mIsMaxWidth = true,mCloseButton = true;
		Context context;
		Cursor mCursor;
		OnCancelListener mOnCancelListener;
		boolean mIsMultiChoice,mIsSingleChoice,mItemSingleLine;
		OnKeyListener mOnKeyListener;
		String mIsCheckedColumn, mLabelColumn;
		AdapterView.OnItemSelectedListener mOnItemSelectedListener;
		View mView;
		ListAdapter mAdapter;
		boolean mClickButtonDismiss = true;
		
		/**
		 * Item rows are single-line unless setItemSingleLine(false) is called.
		 */
		public Builder(Context context) {
			this.context = context;
			mView = null;
			mItemSingleLine = true;
		}
		
		
		public Builder setIsMaxWidth(boolean isMaxWidth){
			this.mIsMaxWidth = isMaxWidth;
			return this;
		}

		public Builder setTitle(int titleId) {
			mTitle = context.getText(titleId);
			return this;
		}

		public Builder setTitle(CharSequence title) {
			mTitle = title;
			return this;
		}

		public Builder setMessage(int messageId) {
			mMessage = context.getText(messageId);
			return this;
		}

		public Builder setMessage(CharSequence message) {
			mMessage = message;
			return this;
		}

		public Builder setIcon(int iconId) {
			mIconId = iconId;
			return this;
		}

		public Builder setIcon(Drawable icon) {
			mIcon = icon;
			return this;
		}

		public Builder setCloseButtonVisible(boolean visible){
			mCloseButton = visible;
			return this;
		}
		
		public Builder setCloseListener(OnClickListener listener) {
			mCloseButtonListener = listener;
			return this;
		}

		public Builder setPositiveButton(int textId, OnClickListener listener) {
			mPositiveButtonText = context.getText(textId);
			mPositiveButtonListener = listener;
			return this;
		}

		public Builder setPositiveButton(CharSequence text,
				OnClickListener listener) {
			mPositiveButtonText = text;
			mPositiveButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(int textId, OnClickListener listener) {
			mNegativeButtonText = context.getText(textId);
			mNegativeButtonListener = listener;
			return this;
		}

		public Builder setNegativeButton(CharSequence text,
				OnClickListener listener) {
			mNegativeButtonText = text;
			mNegativeButtonListener = listener;
			return this;
		}
		
		public Builder setNeutralButton(int textId, OnClickListener listener) {
			mNeutralButtonText = context.getText(textId);
			mNeutralButtonListener = listener;
			return this;
		}

		public Builder setNeutralButton(CharSequence text,
				OnClickListener listener) {
			mNeutralButtonText = text;
			mNeutralButtonListener = listener;
			return this;
		}

		/**
		 * Sets whether the dialog is cancelable or not. Default is true.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setCancelable(boolean cancelable) {
			mCancelable = cancelable;
			return this;
		}

		/**
		 * Sets the callback that will be called when the dialog is canceled.
		 * 
		 * <p>
		 * Even in a cancelable dialog, the dialog may be dismissed for reasons
		 * other than being canceled or one of the supplied choices being
		 * selected. If you are interested in listening for all cases where the
		 * dialog is dismissed and not just when it is canceled, see
		 * {@link #setOnDismissListener(DialogInterface.OnDismissListener)
		 * setOnDismissListener}.
		 * </p>
		 * @see #setOnDismissListener(DialogInterface.OnDismissListener)
		 * @see #setCancelable(boolean)
		 */
		public Builder setOnCancelListener(OnCancelListener onCancelListener) {
			mOnCancelListener = onCancelListener;
			return this;
		}

		/**
		 * Sets the callback that will be called if a key is dispatched to the
		 * dialog.
		 * 
		 * @param onKeyListener
		 *            The listener that will be called first with a key event
		 *            when it is dispatched to the dialog's. If the listener
		 *            consumes the key event, then nothing will further happen.
		 *            Its return value. If the listener does not consume the key
		 *            event, then default dialog behavior takes place.
		 */
		public Builder setOnKeyListener(OnKeyListener onKeyListener) {
			mOnKeyListener = onKeyListener;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content, you
		 * will be notified of the selected item via the supplied listener.
		 * 
		 * @param itemsId
		 *            the resource id of an array i.e. R.array.foo
		 * @param listener
		 *            notified when an item on the list is clicked
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setItems(int itemsId, OnClickListener listener) {
			mItems = context.getResources().getTextArray(itemsId);
			mOnClickListener = listener;
			return this;
		}

		public Builder setOnDismissListener(OnDismissListener onDismissListener){
			mOnDismissListener = onDismissListener;
			return this;
		}
		
		/**
		 * Set a list of items to be displayed in the dialog as the content, you
		 * will be notified of the selected item via the supplied listener.
		 * 
		 * @param items
		 *            the strings to be displayed in a list
		 * @param listener
		 *            notified when an item on the list is clicked
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setItems(CharSequence[] items, OnClickListener listener) {
			mItems = items;
			mOnClickListener = listener;
			return this;
		}

		/**
		 * Stores a {@link ListAdapter} and its click listener; the adapter
		 * itself is not used to fill the dialog's list.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setAdapter(ListAdapter adapter, OnClickListener listener) {
			mAdapter = adapter;
			mOnClickListener = listener;
			return this;
		}

		public Builder setView(View view) {
			mView = view;
			return this;
		}

		/**
		 * Stores a {@link Cursor}, its label column and a click listener; the
		 * cursor itself is not used to fill the dialog's list.
		 * 
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setCursor(final Cursor cursor, final OnClickListener listener,
				final String labelColumn) {
			mCursor = cursor;
			mLabelColumn = labelColumn;
			mOnClickListener = listener;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content,
		 * you will be notified of the selected item via the supplied listener.
		 * Each item shows a check box with its checked state.
		 * Clicking on an item in the list will not dismiss the dialog.
		 * 
		 * @param itemsId the resource id of an array i.e. R.array.foo
		 * @param checkedItems specifies which items are checked. If null, no check boxes are shown.
		 * If non null it must be at least as long as the array of items.
		 * @param listener notified when an item on the list is clicked
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setMultiChoiceItems(int itemsId, boolean[] checkedItems,
				OnMultiChoiceClickListener listener) {
			mItems = context.getResources().getTextArray(itemsId);
			mOnCheckboxClickListener = listener;
			mCheckedItems = checkedItems;
			mIsMultiChoice = true;
			return this;
		}	
		
		/**
		 * Set a list of items to be displayed in the dialog as the content,
		 * you will be notified of the selected item via the supplied listener.
		 * Each item shows a check box with its checked state.
		 * Clicking on an item in the list will not dismiss the dialog.
		 * 
		 * @param items the text of the items to be displayed in the list.
		 * @param checkedItems specifies which items are checked. If null, no check boxes are shown.
		 * If non null it must be at least as long as the array of items.
		 * @param listener notified when an item on the list is clicked
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setMultiChoiceItems(CharSequence[] items,
				boolean[] checkedItems, OnMultiChoiceClickListener listener) {
			mItems = items;
			mOnCheckboxClickListener = listener;
			mCheckedItems = checkedItems;
			mIsMultiChoice = true;
			return this;
		}
		
		/**
		 * Stores a cursor with its checked and label columns and marks the
		 * dialog as multi choice; the cursor itself is not used to fill the
		 * dialog's list.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setMultiChoiceItems(Cursor cursor,
				String isCheckedColumn, String labelColumn,
				OnMultiChoiceClickListener listener) {
			mCursor = cursor;
			mOnCheckboxClickListener = listener;
			mIsCheckedColumn = isCheckedColumn;
			mLabelColumn = labelColumn;
			mIsMultiChoice = true;
			return this;
		}

		/**
		 * Set a list of items to be displayed in the dialog as the content,
		 * you will be notified of the selected item via the supplied listener.
		 * This should be an array type, i.e. R.array.foo. Clicking on an item
		 * in the list does not dismiss the dialog.
		 * 
		 * @param itemsId the resource id of an array i.e. R.array.foo
		 * @param listener notified when an item on the list is clicked
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setSingleChoiceItems(int itemsId, int checkedItem,
				OnClickListener listener) {
			mItems = context.getResources().getTextArray(itemsId);
			mOnClickListener = listener;
			mCheckedItem = checkedItem;
			mIsSingleChoice = true;
			return this;
		}
		
		/**
		 * Stores a cursor with its label column and marks the dialog as single
		 * choice; the cursor itself is not used to fill the dialog's list.
		 * 
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setSingleChoiceItems(Cursor cursor,
				int checkedItem, String labelColumn,
				OnClickListener listener) {
			mCursor = cursor;
			mOnClickListener = listener;
			mCheckedItem = checkedItem;
			mLabelColumn = labelColumn;
			mIsSingleChoice = true;
			return this;
		}
		
		/**
		 * Set a list of items to be displayed in the dialog as the content,
		 * you will be notified of the selected item via the supplied listener.
		 * Clicking on an item in the list does not dismiss the dialog.
		 * 
		 * @param items the items to be displayed.
		 * @param listener notified when an item on the list is clicked
		 * @return This Builder object to allow for chaining of calls to set methods
		 */
		public Builder setSingleChoiceItems(CharSequence[] items, int checkedItem,
				OnClickListener listener) {
			mItems = items;
			mOnClickListener = listener;
			mCheckedItem = checkedItem;
			mIsSingleChoice = true;
			return this;
		}		
		
		/**
		 * Stores a {@link ListAdapter} and marks the dialog as single choice;
		 * the adapter itself is not used to fill the dialog's list.
		 * 
		 * @return This Builder object to allow for chaining of calls to set
		 *         methods
		 */
		public Builder setSingleChoiceItems(ListAdapter adapter, int checkedItem,
				OnClickListener listener) {
			mAdapter = adapter;
			mOnClickListener = listener;
			mCheckedItem = checkedItem;
			mIsSingleChoice = true;
			return this;
		}

		public Builder setOnItemSelectedListener(AdapterView.OnItemSelectedListener listener){
			mOnItemSelectedListener = listener;
			return this;
		}
		
		public Builder setItemSingleLine(boolean itemSingleLine){
			mItemSingleLine = itemSingleLine;
			return this;
		}
		
		/**
		 * Creates a {@link YxdAlertDialog} with the arguments supplied to this builder.
		 */
		public YxdAlertDialog create() {
			// apply() builds and attaches the content view first, so every builder value that
			// shapes the layout must be set before create().
			YxdAlertDialog dlg = new YxdAlertDialog(context);
			dlg.apply(this);
			dlg.setCancelable(mCancelable);
			dlg.setOnCancelListener(mOnCancelListener);
			// Key and dismiss listeners are only replaced when set, while the cancel listener is
			// always set, even to null.
			if(mOnKeyListener != null){
				dlg.setOnKeyListener(mOnKeyListener);
			}
			if(mOnDismissListener!=null)
				dlg.setOnDismissListener(mOnDismissListener);
			return dlg;
		}
		
		/**
		 * Creates a {@link YxdAlertDialog} with the arguments supplied to this builder and {@link Dialog#show()}'s the dialog.
		 */
		public YxdAlertDialog show(){
			YxdAlertDialog dlg = create();
			dlg.show();
			return dlg;
		}

		public Builder setClickButtonDismiss(boolean b){
			mClickButtonDismiss = b;
			return this;
		}
		
	}
	
	/**
	 * The dialog theme is looked up by the style name "alertdialog" in the app's resources.
	 */
	private static int getResStyleId(Context ctx){
		return MRes.getIdByName(ctx, "style", "alertdialog");
	}
	
	protected YxdAlertDialog(Context context) {
		this(context, getResStyleId(context));
	}

	protected YxdAlertDialog(Context context, int theme) {
		super(context, theme);
	}

	protected YxdAlertDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
		super(context, getResStyleId(context));
		this.setCancelable(cancelable);
		this.setOnCancelListener(cancelListener);
	}

	@Override
	public void show() {
		try{
			// Title visibility is decided here rather than only at build time, see applyTitle.
			applyTitle();
			super.show();

			// The width is written after super.show() so it overrides the size the window got
			// while showing: the screen width less 16 pixels, e.g. 1080 becomes 1064.
			if(mBuilder.mIsMaxWidth){
					WindowManager.LayoutParams lp = getWindow().getAttributes();  
					lp.width = MCommon.getScreenWidth(getWindow()) - 16; //设置宽度
					getWindow().setAttributes(lp);
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}

	public CharSequence getTitle(){
		// Safe before apply() has run, when no builder is attached yet.
		return mBuilder != null ? mBuilder.mTitle : null;
	}
	
    /**
     * The chosen string is written into the given TextView and the dialog closes, as with any
     * plain item list.
     */
    public static void showSelDialog(Context context , String title , String[] list,final TextView v)
    {
    	new Builder(context).
			setTitle(title).setItems(list, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int prwhich) {
				v.setText(list[prwhich]);
			}
		}).show();
    }

    public static void showSelDialog(Context context , String title , CharSequence[] list ,OnClickListener onclick){
    	new Builder(context).setTitle(title).setItems(list, onclick).show();
    }

    public static void showSelDialog(Context context , String title , CharSequence[] list ,OnClickListener onclick,OnClickListener closeListener){
    	new Builder(context).setTitle(title).setItems(list, onclick).setCloseListener(closeListener).show();
    }
    
    public View getView(){return mLayBubble;}
    
	@Override
	public void setTitle(CharSequence title) {
		super.setTitle(title);
		mBuilder.setTitle(title);
	}
	
	/**
	 * setTitle alone only records the title for the next show(); this also writes it straight into
	 * the title view of a dialog already on screen.
	 */
	public void updateTitle(CharSequence title){
		setTitle(title);
		if(holder.tvTitle != null){
			holder.tvTitle.setText(title);	
		}
	}
	
	public CharSequence getMessage(){
		return mBuilder.mMessage;
	}
	public void updateMessage(CharSequence message) {
		mBuilder.setMessage(message);
		if(holder.tvMsg != null){
			holder.tvMsg.setText(message);
		}
	}
	public CharSequence[] getItems() {
		return mBuilder.mItems;
	}

	public void notifyDataSetChanged() {
		// Only item-list dialogs have an adapter; for message or custom-view dialogs this does
		// nothing.
		if(lstAdapter != null){
			lstAdapter.notifyDataSetChanged();
		}
	}
		
	private PopViewHolder holder;
	private View mLayBubble;
	private YxdAlertDialog.Builder mBuilder;

	protected YxdAlertDialog apply(Builder builder){
		this.mBuilder = builder;
		// A custom view takes precedence over every list mode, and single choice is checked before
		// multi choice, so when several setters were called only the first matching branch here
		// decides the content.
		if(mBuilder.mView != null){
			initExtPopView();
		}else if(mBuilder.mIsSingleChoice){
			initSinglePopView();
		}else if (mBuilder.mIsMultiChoice){
			initMultiPopView();
		}else if(mBuilder.mItems != null && mBuilder.mItems.length > 0) {
			initListPopView(MRes.getIdByName(getContext() , "layout", "msg_list_popview"));
		}else{
			initDefaultPopView(MRes.getIdByName(getContext() , "layout", "msg_list_popview"));
			holder.msg_BodyList.setVisibility(View.GONE);
		}
		addContentView(mLayBubble, 
				new android.widget.LinearLayout.LayoutParams(
						LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT));
		return this;
	}
	
	private void initListPopView(int resID) {
		initDefaultPopView(resID);
		if (mBuilder.mItems != null && mBuilder.mItems.length > 0) {
			lstAdapter = new ListViewAdapter(super.getContext());
			lstAdapter.mItems = mBuilder.mItems;
			lstAdapter.mCheckedItems = mBuilder.mCheckedItems;
			if (mBuilder.mIsSingleChoice) {
				lstAdapter.mCheckedItems = new boolean[mBuilder.mItems.length];
				if (mBuilder.mCheckedItem >= 0 && mBuilder.mCheckedItem < mBuilder.mItems.length)
					lstAdapter.mCheckedItems[mBuilder.mCheckedItem] = true;
			}
			lstAdapter.mItemSingleLine = mBuilder.mItemSingleLine;
			holder.msg_BodyList.setVisibility(View.VISIBLE);
			holder.lstView.setAdapter(lstAdapter);
			// 设置列表监听事件
			holder.lstView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// Multi choice toggles the caller's own checkedItems array in place, so the
					// caller sees the current states without a callback; the dialog stays open.
					if (mBuilder.mIsMultiChoice) {
						Boolean b = false;
						// A position beyond the end of checkedItems (or a null array) changes
						// nothing, and the listener is then told the item is unchecked.
						if (mBuilder.mCheckedItems != null
								&& mBuilder.mCheckedItems.length > position) {
							mBuilder.mCheckedItems[position] = !mBuilder.mCheckedItems[position];
							b = mBuilder.mCheckedItems[position];
						}
						// Redraw so the check box of the toggled row reflects the new state before
						// the listener runs.
						lstAdapter.notifyDataSetChanged();
						if (mBuilder.mOnCheckboxClickListener != null) {
							mBuilder.mOnCheckboxClickListener.onClick(YxdAlertDialog.this, position, b);
						}
					}else{
						// Only a plain item list closes on click; a single-choice list stays open.
						// The dialog is dismissed before the listener runs, so the listener sees
						// it already closed.
						if(!mBuilder.mIsMultiChoice && !mBuilder.mIsSingleChoice)
							dismiss();
						else if (mBuilder.mIsSingleChoice) {
							for (int i = 0; i < lstAdapter.mCheckedItems.length; i++)
								lstAdapter.mCheckedItems[i] = (i == position);
							lstAdapter.notifyDataSetChanged();
						}
						if (mBuilder.mOnClickListener != null)
							mBuilder.mOnClickListener.onClick(YxdAlertDialog.this, position);
					}
				}
			});
		} else {
			holder.msg_BodyList.setVisibility(View.GONE);
		}
	}

	private void initSinglePopView() {
		initListPopView(MRes.getIdByName(getContext() , "layout", "msg_list_popview"));
	}

	private void initExtPopView() {
		initDefaultPopView(MRes.getIdByName(getContext() , "layout", "msg_list_popview"));
		// The custom view goes into the message body container, which must be made visible again
		// because the message branch may have hidden it; the message text itself is hidden, so a
		// message set together with a view is not shown.
		holder.msg_BodyText.setVisibility(View.VISIBLE);
		holder.tvMsg.setVisibility(View.GONE);
		holder.msg_BodyList.setVisibility(View.GONE);
		holder.msg_BodyText.addView(mBuilder.mView);
	}

	private void initMultiPopView() {
		initListPopView(MRes.getIdByName(getContext() , "layout", "msg_list_popview"));
	}

	private ListViewAdapter lstAdapter;

	/**
	 * Runs once while the layout is built and again from show(), so a title changed through
	 * setTitle after create() is applied before the dialog appears.
	 */
	private void applyTitle(){
		// A null or empty title hides the whole title bar, including the close button.
		if(mBuilder.mTitle != null && mBuilder.mTitle.length() != 0){
			holder.tvTitle.setText(mBuilder.mTitle);
			if(mBuilder.mCloseButton){
				holder.msgClose.setVisibility(View.VISIBLE);
				holder.msgClose.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// The close listener is called with which = 0, then the dialog is always
						// dismissed, whatever the listener does.
						if(mBuilder.mCloseButtonListener!= null)
							mBuilder.mCloseButtonListener.onClick(YxdAlertDialog.this, 0);
						YxdAlertDialog.this.dismiss();
					}					
				});
			}else{
				// INVISIBLE rather than GONE keeps the close button's space in the title bar
				// layout.
				holder.msgClose.setVisibility(View.INVISIBLE);
				holder.msgClose.setOnClickListener(null);
			}
			holder.msg_titleBar.setVisibility(View.VISIBLE);
		}else{
			holder.msg_titleBar.setVisibility(View.GONE);
		}
	}

	private void initDefaultPopView(int resID) {

		if (resID == 0) {
			return;
		}
		// The inflated layout holds the title bar, the message body, the list body and the button
		// bar; each mode only toggles their visibility.
		mLayBubble = super.getLayoutInflater().inflate(resID, null);
		holder = PopViewHolder.create(mLayBubble);
	
		applyTitle();
		// Without a message the body is hidden; updateMessage later only changes the text, so it
		// stays hidden unless a message was set before create().
		if(mBuilder.mMessage != null){
			holder.tvMsg.setText(mBuilder.mMessage);
			holder.tvMsg.setMovementMethod(ScrollingMovementMethod.getInstance());
			holder.msg_BodyText.setVisibility(View.VISIBLE);
		}else{
			holder.msg_BodyText.setVisibility(View.GONE);
		}
		int btnCount = 0;
		if(mBuilder.mNegativeButtonText != null){
			holder.btnNegative.setText(mBuilder.mNegativeButtonText);
			holder.btnNegative.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A button closes the dialog when mClickButtonDismiss is set or when it has no
					// listener, so a button without a listener always closes. Dismissal happens
					// before the listener is called.
					if(mBuilder.mClickButtonDismiss || mBuilder.mNegativeButtonListener == null)
						YxdAlertDialog.this.dismiss();
					if(mBuilder.mNegativeButtonListener != null)
						mBuilder.mNegativeButtonListener.onClick(YxdAlertDialog.this, 0);
				}
			});
			holder.btnNegative.setVisibility(View.VISIBLE);
			btnCount ++;
		}else{
			holder.btnNegative.setVisibility(View.GONE);
		}
		if(mBuilder.mNeutralButtonText != null){
			holder.btnNeutral.setText(mBuilder.mNeutralButtonText);
			holder.btnNeutral.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mBuilder.mClickButtonDismiss || mBuilder.mNeutralButtonListener == null )
						YxdAlertDialog.this.dismiss();
					if(mBuilder.mNeutralButtonListener != null)
						mBuilder.mNeutralButtonListener.onClick(YxdAlertDialog.this, 1);
				}
			});
			holder.btnNeutral.setVisibility(View.VISIBLE);
			btnCount ++;
		}else{
			holder.btnNeutral.setVisibility(View.GONE);
		}		

		if(mBuilder.mPositiveButtonText != null){
			holder.btnPositive.setText(mBuilder.mPositiveButtonText);
			holder.btnPositive.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if(mBuilder.mClickButtonDismiss || mBuilder.mPositiveButtonListener == null)
						YxdAlertDialog.this.dismiss();
					if(mBuilder.mPositiveButtonListener != null)
						mBuilder.mPositiveButtonListener.onClick(YxdAlertDialog.this, 2);
				}
			});
			holder.btnPositive.setVisibility(View.VISIBLE);
			btnCount ++;
		}else{
			holder.btnPositive.setVisibility(View.GONE);
		}		
		// The button bar is hidden when none of the three buttons has text.
		if(holder.msg_Bottom  != null){
			if(btnCount > 0){
				holder.msg_Bottom.setVisibility(View.VISIBLE);
			}else{
				holder.msg_Bottom.setVisibility(View.GONE);
			}
		}
	}
	
	protected static class PopViewHolder {
		public Button btnPositive,btnNegative,btnNeutral;
		public TextView tvTitle;
		public TextView tvMsg;
		public ListView lstView;
		public LinearLayout msg_Bottom, msg_BodyText, msg_BodyList;
		public RelativeLayout msg_titleBar;
		public ImageView msgClose;

		public static PopViewHolder create(View lay){
			PopViewHolder view = new PopViewHolder();
			Context context = lay.getContext();
			view.msgClose = (ImageView)lay.findViewById(MRes.getIdByName(context,"id", "msg_close"));
			view.btnPositive = (Button)lay.findViewById(MRes.getIdByName(context,"id", "btnPositive"));
			view.btnNegative = (Button)lay.findViewById(MRes.getIdByName(context, "id", "btnNegative"));
			view.btnNeutral = (Button)lay.findViewById(MRes.getIdByName(context, "id", "btnNeutral"));
			view.tvTitle = (TextView)lay.findViewById(MRes.getIdByName(context,"id", "tvTitle"));
			view.tvMsg = (TextView) lay.findViewById(MRes.getIdByName(context,"id", "tvMsg"));
			view.lstView = (ListView) lay.findViewById(MRes.getIdByName(context,"id", "lstView"));
			view.msg_Bottom = (LinearLayout) lay.findViewById(MRes.getIdByName(context,"id", "msg_Bottom"));
			view.msg_titleBar = (RelativeLayout)lay.findViewById(MRes.getIdByName(context,"id", "msg_titleBar"));
			view.msg_BodyText = (LinearLayout) lay.findViewById(MRes.getIdByName(context,"id", "msg_BodyText"));
			view.msg_BodyList = (LinearLayout) lay.findViewById(MRes.getIdByName(context,"id", "msg_BodyList"));
			return view;
		}
	}

    /**
     * Holds direct references to the builder's items and checkedItems, so changes made through the
     * dialog or by the caller show up after notifyDataSetChanged.
     */
    protected class ListViewAdapter extends BaseAdapter {
        private int resid;
        private int titleid;
        private int sseid;
        
        public ListViewAdapter(Context context) {      
        	mInflater = LayoutInflater.from(context); 
        	resid = MRes.getIdByName(context, "layout", "msg_list_popview_item");
        	titleid = MRes.getIdByName(context, "id", "tvtitle");
        	sseid = MRes.getIdByName(context, "id", "chkSelState");
        }
        

        protected LayoutInflater mInflater; 
        CharSequence[] mItems;
        boolean[] mCheckedItems;
        boolean mItemSingleLine;
        
        @Override 
        public int getCount() {      
            // mItems is never null here because the adapter is only created for a non-empty items
            // array.
            return mItems.length; // 返回数组的长度        
        } 
        
        @Override 
        public Object getItem(int position) {      
            return mItems[position];
        } 
        
        @Override 
        public long getItemId(int position) {      
            return position;    
        } 

        private class ViewHolder{        
        	public TextView title; 
        	public CheckBox selState;
        }
		@Override
		public View getView(int position, View convertView,
				ViewGroup parent) {
            ViewHolder holder;   
            // Recycled rows keep their ViewHolder in the tag, so the view lookups run only once
            // per inflated row.
            if(convertView == null)
            {       
            	holder=new ViewHolder();  
            	convertView = mInflater.inflate(resid, null);           
            	holder.title=(TextView)convertView.findViewById(titleid);           
            	holder.selState=(CheckBox)convertView.findViewById(sseid);  
            	convertView.setTag(holder); 
            }else{      
            	holder=(ViewHolder)convertView.getTag();   
            } 
       		holder.title.setText(mItems[position]);
       		// A null checkedItems hides the check boxes; otherwise it is indexed by row position
       		// and must be at least as long as the items.
       		if(mCheckedItems == null){
       			holder.selState.setVisibility(View.GONE);
       		}else{
       			holder.selState.setChecked(mCheckedItems[position]);    				
       			holder.selState.setVisibility(View.VISIBLE);
       		}
       		// Applied on every bind because recycled rows may come from any position.
       		holder.title.setSingleLine(mItemSingleLine);
			return convertView;
		}  
    }	

    public static void MsgBox(final Context context ,String title ,CharSequence msg){
    	// Shows nothing when called off the main thread; no dialog is posted elsewhere.
    	if(Looper.myLooper() == Looper.getMainLooper()){
    		Dialog dialog = new Builder(context).
	    			setTitle(title).
	    			setMessage(msg).
	    			setPositiveButton("确定", null).
	    			create();
    		dialog.show();    	
    	}
    	
    }
    
    public static void MsgBox(Context context , String title, CharSequence msg,final DialogInterface.OnClickListener onclick){
    	if(Looper.myLooper() == Looper.getMainLooper()){
	    	final boolean[] clicked = {false};
	    	Dialog dialog = new Builder(context).
	    			setTitle(title).
	    			setMessage(msg).
	    			setPositiveButton("确定", new DialogInterface.OnClickListener() {
	    				@Override
	    				public void onClick(DialogInterface dialog, int which) {
	    					clicked[0] = true;
	    					if (onclick != null)
	    						onclick.onClick(dialog, which);
	    				}}).
	    			create();
	    	// The callback also runs when the dialog is dismissed otherwise, by the back key or
	    	// the close button, and then receives which = 0.
	    	dialog.setOnDismissListener(new OnDismissListener(){
	   		@Override
			public void onDismiss(DialogInterface dialog) {
				if (onclick != null && !clicked[0])
					onclick.onClick(dialog, 0);
			}});
	    	dialog.show();
    	}
    	
    }

	/**
	 * Can be set directly as a view's click listener: a click on that view opens the grid dialog.
	 */
	public static class GridListDialog implements android.view.View.OnClickListener, AdapterView.OnItemClickListener{

		public GridListDialog(Context context,String[]data,String title,int column,View textview,OnGridItemClickListener onItemClick) {
			init(context, data, title, column, textview, false, 0,MRes.layout(context, "msg_grid_popview"),MRes.layout(context, "msg_grid_popview_item"),onItemClick);
		}
		public GridListDialog(Context context, String[] data, String title, int column, View textview,int gridViewResId,int gridItemViewResID,OnGridItemClickListener onItemClick) {
			init(context, data, title, column, textview, false, 0,gridViewResId,gridItemViewResID,onItemClick);
		}
		public GridListDialog(Context context,String[]data,String title,int column,View textview,boolean isAppend,int maxLen,int gridViewResId,int gridItemViewResID,OnGridItemClickListener onItemClick) {
			init(context, data, title, column, textview, isAppend, maxLen,gridViewResId,gridItemViewResID,onItemClick);
		}
		
		private void init(Context context,String[]data,String title,int column,View textview,boolean isAppend,int maxLen,int gridViewResId,int gridItemViewResID,OnGridItemClickListener onItemClick){
			// Each item view is built from gridItemViewResID by ArrayAdapter, so that layout must
			// be a TextView or contain one with the default text id.
			gridAdapter = new ArrayAdapter<String>(context, gridItemViewResID, data);
			grid = (GridView) MRes.inflate(context, gridViewResId,null);
			grid.setOnItemClickListener(this);
			grid.setNumColumns(column);
			grid.setAdapter(gridAdapter);
			// The grid is passed as a custom view, so it takes the place of the message and list
			// areas.
			dlg = new YxdAlertDialog.Builder(context).setTitle(title).setView(grid).create();
			this.textview = textview;
			this.isAppend = isAppend;
			this.maxLen = maxLen ;
			this.onItem = onItemClick;
		}
		private YxdAlertDialog dlg;
		private GridView grid;
		private View textview;
		private ArrayAdapter<String> gridAdapter;
		private boolean isAppend;
		private int maxLen;
		private OnGridItemClickListener onItem;
		@Override
		public void onClick(View v) {
			dlg.show();
		}
		@Override
		public void onItemClick(AdapterView<?> av, View view, int pos, long id) {
			// The dialog is closed before any callback. A supplied OnGridItemClickListener takes
			// precedence; the target view is only filled when no listener is given.
			dlg.dismiss();
			if(onItem != null){
				onItem.onItemClick(this, view, pos, id);
			}else if(textview != null){
				// An EditText is also a TextView, so it gets the text first and then the cursor is
				// moved to its end.
				if(textview instanceof TextView){
					setViewText((TextView)textview, gridAdapter.getItem(pos));
				}
				if(textview instanceof EditText){
					EditText edit = (EditText)textview;
					if(edit.length() > 0){
						try{
							// Moving the cursor is best effort; an exception here is ignored and
							// the text stays set.
							edit.setSelection(edit.length());
						}catch(Exception e){}
					}
				}
			}
		}
		
		private void setViewText(TextView tv,String v){
			// In append mode a new value is joined to existing text with a comma, e.g. "a,b" plus
			// "c" gives "a,b,c".
			if(isAppend){
				if(tv.length() > 0){
					v = tv.getText() + "," + v;
				}
				// A maxLen of 0 or less means no limit. Otherwise the joined text is checked, e.g.
				// "a,b,c" is 5 characters, so with maxLen 4 a hint appears and the field keeps its
				// old text.
				if(maxLen > 0 && v.length() > maxLen)
					MCommon.Hint(tv.getContext(), "内容超出长度限制");
				else
					tv.setText(v);
			}else{
				tv.setText(v);
			}
		}
		
		public void show(){
			dlg.show();
		}
		public void dismiss(){
			if(dlg!= null)
				dlg.dismiss();
		}
		public String getItem(int position){
			return gridAdapter.getItem(position);
		}
		public int getCount(){
			return gridAdapter.getCount();
		}
		public void setOnDismissListener(OnDismissListener onDismissListener){
			if(dlg != null){
				dlg.setOnDismissListener(onDismissListener);
			}
		}
	}

	public interface OnGridItemClickListener{
		public void onItemClick(GridListDialog parent,View view,int pos,long id);
	}
	
}
