/*
 * Keeps a static queue of system message strings, each with a remaining show count, and scrolls
 * them one at a time across a SurfaceView strip placed at the top of a given container. play
 * builds the MScreen strip and starts a background thread that redraws it every 50 ms while its
 * surface exists. When the current text has scrolled off, doChangeData posts changeData through
 * MsgEventHandler, and changeData picks the next item and lowers its count. The changeDataing
 * counter, kept under syncLock along with the list, stops the thread drawing while a switch is
 * pending. stop clears the shared screen reference, which ends the thread's loop.
 */
package phb.data;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.NortaDor.CET.R;

import java.util.ArrayList;
import java.util.List;

import nortador.frame.base.INotifyEvent;
import nortador.frame.base.MsgEventHandler;
import nortador.frame.common.MRes;
import nortador.ui.YxdAlertDialog;

/**
 * 系统消息
 */
public final class PtSysMsg {
	/**
	 * Guards the message list, the rotation index and the changeDataing counter, which the ticker
	 * thread and outside callers share.
	 */
	private static Object syncLock = new Object();
	/**
	 * Pending messages in rotation order; changeData removes an entry once its count runs out.
	 */
	private static List<MsgItem> Data = new ArrayList<MsgItem>();
	/**
	 * Position of the next item changeData shows; it is reset to 0 when it falls outside the list,
	 * so rotation wraps round.
	 */
	private static int index = 0;
	
	/**
	 * Linear search by exact string equality; returns -1 for an empty list or a null or empty
	 * value, otherwise the first matching position.
	 */
	public static int indexOf(String value){
		if(Data == null || Data.size() == 0 || value == null || value.length() == 0) return -1;
		for(int i =0;i<Data.size();i++){
			if(value.equals(Data.get(i).data)) return i;
		}
		return -1;
	}
	public static void add(String value,int count){
		if(value == null || value.length() == 0) return;
		if(Data == null) Data = new ArrayList<PtSysMsg.MsgItem>();
		synchronized (syncLock) {
			// Lookup and append run under one lock, so two add calls cannot both miss and insert
			// the same text; a duplicate keeps the first entry's count.
			int sec = indexOf(value);
			if (sec < 0) {
				Data.add(new MsgItem(count, value));
			} 
		}
	}
	public static void clear(){
		if(Data != null) synchronized (syncLock) {
			Data.clear();
		}
		if(screen != null) screen.setVisibility(View.GONE);
	}
	
	private static MScreen screen = null;
	private static Thread thd = null;
	/**
	 * 播放消息
	 * @param contexts
	 */
	public static void play(Context contexts,ViewGroup FrameLayoutObject){
		if(FrameLayoutObject == null) return;
		if (contexts == null) return;
		screen = new MScreen(contexts);
		FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, (int)screen.getTextHeight() + 6);
		p.topMargin = 0;
		p.bottomMargin = 0;
		p.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
		screen.setLayoutParams(p);
		// The strip starts hidden and becomes visible only when setData receives non-empty text.
		screen.setVisibility(View.GONE);
		screen.setPadding(4, 4, 4, 4);
		FrameLayoutObject.addView(screen,0);
		doPlay(contexts);
	}
	/**
	 * With the shared screen gone, the thread's loop condition fails at its next check, so it ends
	 * after its current sleep.
	 */
	public static void stop(){
		screen = null;
		thd = null;
	}
	private static boolean isPause = false;
	/**
	 * While true, the loop skips drawing and polls every 500 ms; doPlay resets it to false.
	 */
	public static void pause(boolean v){
		isPause = v;
	}
	private static void doPlay(final Context contexts){
		if(screen == null) return;
		if(Data == null) return;
		// The first message is loaded before the thread starts, so the strip can become visible.
		doChangeData();
		isPause = false;
		thd = new Thread(){
			public void run() {
				try {
					MScreen s;
					// The shared screen is read into s once per pass, so a concurrent stop cannot
					// null it partway through an iteration.
					while(this != null && (s = screen) != null && Data != null){
						// Draws only while the surface exists (runState 1) and no switch is
						// queued.
						if(s.runState == 1 && changeDataing == 0){
							if(isPause) {
								sleep(500);
								continue;
							}
							// Each frame moves the text 2 px left, so at 50 ms per frame it
							// scrolls about 40 px per second.
							s.update();
							sleep(50);
							if(screen != null && s.isPlayed()) doChangeData();
						}else {
							// While the strip is hidden its surface is normally torn down and
							// runState is not 1, so this branch polls once a second and loads a
							// message when one is queued; setData then shows the view and
							// surfaceCreated sets runState back to 1.
							if(Data.size() > 0 && s.getVisibility() == View.GONE) doChangeData();
							sleep(1000);
						}
					}
				} catch (Exception e) {
					Log.e("PtSysMsg Run", String.valueOf(e.getMessage()));
				}
			}
		};
		thd.start();
	}
	/**
	 * Number of switches posted but not yet run; volatile so the ticker thread sees changes made
	 * under the lock on other threads.
	 */
	private static volatile int changeDataing = 0;
	/**
	 * The counter is raised before posting and lowered after changeData runs, so the ticker stops
	 * drawing for the whole gap in between.
	 */
	private static void doChangeData(){
		final MScreen s = screen;
		if(s != null){
			synchronized (syncLock) {
				changeDataing ++;
			}
			MsgEventHandler.postNotify(s.getContext(), null, null, new INotifyEvent() {

				@Override
				public void exec(Object sender) {
					changeData();
					synchronized (syncLock) {
						changeDataing --;
					}
				}
			});
		}
	}
	private static void changeData() {
		if (screen == null) return;
		// With no messages, the strip's text is cleared and the strip is hidden.
		if (Data == null || Data.size() == 0) {
        	screen.setData(null, false);
        	return;
        }
		synchronized (syncLock) {
			// An index past the end wraps to the first item; for example, after a removal shrinks
			// the list from 3 to 2 while index is 2.
			if (index >= Data.size() || index < 0)	index = 0;
			if (Data.size() > 0) {
				MsgItem m = Data.get(index);
				// The repeat copy in onDrawFrame is turned on only while more than one showing
				// remains.
				screen.setData(m.data, m.count > 1);
				// Count 3 is shown three times before removal, 0 or 1 only once, and a negative
				// count is never lowered, so that item stays in rotation.
				if(m.count >= 0){
					m.count--;
					if(m.count < 1){
						// Removal shifts the next item into this slot, so index is not advanced.
						Data.remove(index);
						return;
					}
				}
			}
			index++;
		}
	}
	private static class MsgItem{
		public MsgItem(int _cnt,String _data){
			count = _cnt;
			data = _data;
		}
		public String data;
		public int count;
	}
	/**
	 * runState is 0 before a surface exists, 1 while it exists and 2 after it is destroyed; the
	 * ticker thread draws only in state 1.
	 */
	public static class MScreen extends SurfaceView implements SurfaceHolder.Callback {
		String data;
		protected SurfaceHolder holder;
		protected Canvas canvas;
		private int runState = 0;
		private float x = 0;
		private float y = 0;
		private float t_x = 0;
		private Paint p = null;
		/**
		 * Uses descent minus top, rounded up, plus 2 px; play adds 6 more for the strip height.
		 */
		public float getTextHeight(){
			Paint.FontMetrics m = p.getFontMetrics();
			float height = (float) Math.ceil(m.descent - m.top) + 2;
			return height;
		}
		public MScreen(Context contexts) {
			super(contexts);
			getHolder().addCallback(this);
			p = new Paint();
			p.setAntiAlias(true);
			p.setTextSize(getFontSize(contexts));
			p.setColor(contexts.getResources().getColor(R.color.navbar_txt_msg));
			bkcolor = contexts.getResources().getColor(R.color.navbar_bk_msg);
			mx = 0;
			setData(null,false);
			setClickable(true);
			setOnClickListener(new OnClickListener() {
				
				public void onClick(View arg0) {
					if(!TextUtils.isEmpty(data))	YxdAlertDialog.MsgBox(getContext(), "系统消息", data);
				}
			});
		}
		/**
		 * Uses the dimension resource named LargeTextSize when MRes finds one, otherwise 24 px.
		 */
		protected int getFontSize(Context contexts){
			int fid = MRes.dimen(contexts, "LargeTextSize");
			if(fid != 0) return (int)getResources().getDimension(fid);
			return 24;
		}
		public View getView(){
			return this;
		}
		/**
		 * Measured width of the current text; 0 means the next frame must measure the text and
		 * place x and y.
		 */
		private float mx = 0;
		/**
		 * The same text again keeps scrolling: if the previous call enabled the repeat copy, x
		 * jumps to the copy's position so the copy takes over, otherwise the text restarts from
		 * the right edge. New text always restarts. The redraw flag stored is the one passed now.
		 */
		public void setData(String _value,boolean redraw){
			if(data != null && data.equals(_value)){
				if(this.redraw) x = t_x;
				else{
					mx = 0;
					x = 0;
					y = 0;
				}
			}else{
				data = _value;
				mx = 0;
				x = 0;
				y = 0;
			}
			this.redraw = redraw;
			if(data == null || data.length() == 0) setVisibility(View.GONE);
			else setVisibility(View.VISIBLE);
		}
		private int bkcolor = 0;
		public void updateBk(){
			if(holder != null){
				canvas = holder.lockCanvas();
				if (canvas != null) {
					synchronized (holder) {
						canvas.drawColor(bkcolor);
					}
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
		/**
		 * Needs the holder set by surfaceCreated; the finally block posts the canvas even if
		 * drawing throws.
		 */
		public void update(){
			canvas = holder.lockCanvas();
			if (canvas != null) {
				try {
					synchronized (holder) {
						onDrawFrame(canvas);
					}
				} finally {
					holder.unlockCanvasAndPost(canvas);
				}
			}
		}
		/**
		 * True when nothing has been measured yet or the text's right end has passed the left
		 * edge; for example, text 300 px wide is finished once x drops below -300.
		 */
		public boolean isPlayed(){
			if(mx == 0) return true;
			return x + mx < 0;
		}
		/**
		 * Gap between the text and its repeat copy, four full-width spaces wide.
		 */
		private float spx = 100;
		/**
		 * Surface width from surfaceChanged; the repeat copy is drawn only when it starts inside
		 * it.
		 */
		private float sw = 0;
		private boolean redraw = false;
		protected void onDrawFrame(Canvas cs) {
			cs.drawColor(bkcolor);
			if(data == null || data.length() == 0) return;
			// On the first frame for a text, it starts just past the right edge and the baseline
			// is centred: a 40 px canvas, metric height 30 and top -28 give y = (40-30-2)/2+28 =
			// 32.
			if(mx == 0){
				 mx= p.measureText(data);
				 spx = 4 * p.measureText("　");
				 x = cs.getWidth() + 2;
				 Paint.FontMetrics m = p.getFontMetrics();
				 y = (float) ((cs.getHeight() - Math.ceil(m.descent - m.top) - 2)  / 2 - m.top);
			}
			cs.drawText(data, x, y, p);
			x = x - 2;
			if(redraw){
				// The copy follows after the gap; with x = -50, width 300 and gap 60 it starts at
				// 310, and setData jumps x to this value.
				t_x = x + mx + spx;
				if(t_x < sw) cs.drawText(data, t_x, y, p);
			}
		}
		public void surfaceCreated(SurfaceHolder holder) {
			this.holder = getHolder();
			runState = 1;
			updateBk();
		}
		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width,int height) {
			sw = width;
		}
		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			// State 2 makes the ticker thread stop drawing and poll instead.
			if(runState != 2){
				runState = 2;
				dispose();
			}
		}
		protected void dispose(){
			if(runState != 2){
				runState = 2;
				destroyDrawingCache();
			}
		}
	}
}
