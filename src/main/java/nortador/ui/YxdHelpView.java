/*
 * Shows a sequence of guide overlays on top of an Activity: each step dims the whole screen and
 * draws one bitmap, positioned against an anchor view's rectangle or against the screen. Items are
 * queued with the addItem variants and addList. show() then adds a full-screen translucent
 * SurfaceView to the Activity's window manager and draws the item at curIndex. Each tap on the
 * overlay may consult the click listener, then advances curIndex, and hide() removes the overlay
 * after the last item. The static status bar height, set by the constructor, is subtracted in
 * anchor and screen-size calculations so coordinates match the overlay's drawing space.
 */
package nortador.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;

import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdExecBase;
import nortador.frame.common.MCommon;

public class YxdHelpView
{
    public YxdHelpView(Activity wm){
        this.wm =wm;
        // StatusBarHeight is static, so every new instance overwrites it, and the static
        // getAnchorRect and calcXY subtract 0 until some instance has been constructed.
        StatusBarHeight = getStatusBarHeight(wm);
    }
    protected Activity wm;
    public static class DataItem{
        public DataItem(View anchor,int x,int y,int px,int py,int offsetX,int offsetY,int bmpResId){
            this.anchor = anchor;
            this.bmpResId = bmpResId;
            this.offsetX = offsetX;
            this.offsetY = offsetY;
            this.x = x;
            this.y = y;
            this.px = px;
            this.py = py;
        }
        //定位方式（HVDP_X_* / HVDP_Y_*）
        public int px;
        public int py;

        //相对位置x/y轴
        public int x;
        public int y;

        //相对位置修正
        public int offsetX;
        public int offsetY;

        //对应控件
        public View anchor;
        //图片id
        public int bmpResId;

        /**
         * w and h are overwritten by calcXY each time a position is computed; h already has the
         * status bar height removed.
         */
        public int w;//窗口宽度
        public int h;//窗口高度

        public static final int HVDP_X_SC = -1; //位置：水平居中
        public static final int HVDP_X_LL = 1 ; //位置：水平左外侧
        public static final int HVDP_X_LR = 2 ; //位置：水平左内侧
        public static final int HVDP_X_RL = 3 ; //位置：水平右内侧
        public static final int HVDP_X_RR = 4 ; //位置：水平右外侧
        public static final int HVDP_X_HC = 0 ; //位置：水平过中


        public static final int HVDP_Y_SC = -1; //位置：垂直居中
        public static final int HVDP_Y_TT = 1 ; //位置：垂直顶部外侧
        public static final int HVDP_Y_TB = 2 ; //位置：垂直顶部内侧
        public static final int HVDP_Y_BT = 3 ; //位置：垂直底部内侧
        public static final int HVDP_Y_BB = 4 ; //位置：垂直底部外侧
        public static final int HVDP_Y_VC = 0 ; //位置：垂直居中


    }
    /**
     * Returning false leaves curIndex unchanged, so the same item stays on screen until hide() is
     * called or a later tap returns true.
     */
    public interface OnClickListener{
        public boolean onClick(Object sender, int index, int bmpResId);
    }

    public YxdHelpView setOnClick(OnClickListener onClick){
        this.onClickItem = onClick;
        return this;
    }
    public OnClickListener onClickItem = null;
    /**
     * curIndex only moves forward on taps and is never reset by hide() or show(), so a second
     * show() resumes where the last one stopped.
     */
    private int curIndex = 0;
    private ArrayList<DataItem> list = null;

    public int size(){
        return (list == null)? 0: list.size();
    }
    public DataItem getItem(int index){
        if (list == null || index<0 || index>=list.size()){
            return null;
        }
        return list.get(index);
    }
    public YxdHelpView addItem(DataItem item){
        if (list == null){
            list = new ArrayList<DataItem>(0);
        }
        list.add(item);
        return this;
    }
    public YxdHelpView addList(ArrayList<DataItem> list2){
        if (list2 == null || list2.size() <=0){
            return this;
        }
        if (list == null){
            list = new ArrayList<DataItem>(0);
        }
        // Only references are copied, so later changes to list2 itself do not affect the queue,
        // but changes to the shared DataItem objects do.
        for(int i=0; i<list2.size(); i++){
            list.add(list2.get(i));
        }
        return this;
    }



    private static int StatusBarHeight = 0;
    /**
     * Looks up the platform's internal status_bar_height dimension id through reflection and
     * converts it to pixels; any failure prints the stack trace and yields 0.
     */
    public static int getStatusBarHeight(Context context) {
    int statusBarHeight=0;
    try {
              //1. 获取class对象
              Class<?> c = Class.forName("com.android.internal.R$dimen");
      //2. 获取R文件实例
            Object obj = c.newInstance();
    //3. 获取相应的Filed属性的value值
          int x = Integer.parseInt(c.getField("status_bar_height").get(obj).toString());
    //4. getDimensionPixelSize（）表示获取具体Field的像素值
          statusBarHeight=context.getResources().getDimensionPixelSize(x);
          } catch (Exception e1) {
      e1.printStackTrace();
              }
         return statusBarHeight;
             }

    //--------------------------------------------------------------
    //对外接口函数
    public YxdHelpView addItemAsScreenCenter(int bmpResId){
        //定位方式为DataItem.HVDP_X_SC / DataItem.HVDP_Y_SC时，表示使用屏幕中心位置，此时无 anchor。
        return addItem(new DataItem(null, 0, 0, DataItem.HVDP_X_SC, DataItem.HVDP_Y_SC, 0, 0, bmpResId));
    }
    /**
     * No anchor and zero offsets mean calcXY's fallback rectangle starting at 0,0 is used, so with
     * LR/TB the bitmap lands at the overlay's top-left corner.
     */
    public YxdHelpView addItem(int x,int y,int bmpResId){
        //无 anchor，相对屏幕左上角定位（DataItem.HVDP_X_LR / DataItem.HVDP_Y_TB）
        return addItem(new DataItem(null, x, y, DataItem.HVDP_X_LR, DataItem.HVDP_Y_TB, 0, 0, bmpResId));
    }
    /**
     * Places the bitmap's top-left corner on the anchor's top-left corner, shifted right by
     * offsetX and down by offsetY.
     */
    public YxdHelpView addItem(View anchor,int offsetX,int offsetY,int bmpResId){
        //显示在anchor控件的左上角（DataItem.HVDP_X_LR / DataItem.HVDP_Y_TB），再加上偏移量
        return addItem(new DataItem(anchor, 0, 0, DataItem.HVDP_X_LR, DataItem.HVDP_Y_TB, offsetX, offsetY, bmpResId));
    }
    public YxdHelpView addItem(View anchor, int x,int y, int px, int py, int offsetX, int offsetY, int bmpResId){
        //按px/py指定的定位方式显示在anchor控件周围
        return addItem(new DataItem(anchor, x, y, px, py, offsetX, offsetY, bmpResId));
    }
    /**
     * Returns null for a null anchor. Otherwise it converts the screen location into overlay space
     * by subtracting the status bar height. For example, an anchor at screen (40,300) with a 60px
     * status bar and 100x50 measured size gives left 40, top 240, right 140, bottom 290. The
     * measured size is 0 until the anchor has been laid out.
     */
    public static Rect getAnchorRect(View anchor,int xoff, int yoff){
        Rect r = null;
        if (anchor != null){
            r = new Rect();
            int[] mDrawingLocation = new int[2];
            anchor.getLocationOnScreen(mDrawingLocation);
            r.left = mDrawingLocation[0] + xoff;
            r.top = mDrawingLocation[1]-StatusBarHeight + yoff;
            r.right = r.left + anchor.getMeasuredWidth();
            r.bottom =  r.top + anchor.getMeasuredHeight();
        }
        return r;
    }
    /**
     * Offsets are subtracted in the LL, RL, TT and BT cases, so a positive offset there moves the
     * bitmap left or up, and right or down elsewhere. For example, LL with r.left 40, bitmap width
     * 30 and offsetX 10 gives p.x 0, and RR with r.right 140 and offsetX 10 gives p.x 150. A px or
     * py value matching no case leaves that coordinate 0.
     */
    protected static Point calcXY(Bitmap bmp,DataItem data,Window window){
        int w = bmp.getWidth();
        int h = bmp.getHeight();
        Point p = new Point();
        Rect r=null;

        // The anchor rectangle is skipped only when both axes are SC. The SC cases themselves
        // always center within data.w/data.h, whatever r holds.
        if (data.px != DataItem.HVDP_X_SC || data.py != DataItem.HVDP_Y_SC){
            r = getAnchorRect(data.anchor, 0, 0);
        }

        data.w = MCommon.getScreenWidth(window);
        data.h = MCommon.getScreenHeight(window)-StatusBarHeight;
        // With no anchor, or when both axes are SC, the whole overlay area stands in for the
        // anchor rectangle.
        if (r == null){
            r = new Rect();
            r.left = 0;
            r.top = 0;
            r.right = data.w;
            r.bottom = data.h;
        }
        switch (data.px){
            case DataItem.HVDP_X_SC: p.x = (data.w - w)/2 + data.offsetX; break;
            case DataItem.HVDP_X_LL: p.x = r.left - w - data.offsetX; break;
            case DataItem.HVDP_X_LR: p.x = r.left + data.offsetX; break;
            case DataItem.HVDP_X_RL: p.x = r.right -w  - data.offsetX; break;
            case DataItem.HVDP_X_RR: p.x = r.right + data.offsetX; break;
            case DataItem.HVDP_X_HC:  p.x = r.left+(r.width()-w)/2 +data.offsetX; break;
        }
        switch (data.py){
            case DataItem.HVDP_Y_SC: p.y = (data.h -h)/2+ data.offsetY; break;
            case DataItem.HVDP_Y_TT: p.y = r.top - h - data.offsetY; break;
            case DataItem.HVDP_Y_TB: p.y = r.top + data.offsetY; break;
            case DataItem.HVDP_Y_BT: p.y = r.bottom -h - data.offsetY; break;
            case DataItem.HVDP_Y_BB: p.y = r.bottom + data.offsetY; break;
            case DataItem.HVDP_Y_VC: p.y = r.top+(r.height()-h)/2+data.offsetY; break;

        }
        return p;
    }

    private YxdScreen laybubble;
    /**
     * Each call builds a new YxdScreen and replaces laybubble. Any exception is caught and
     * reported with MCommon.Hint, and the method returns this either way.
     */
    public YxdHelpView show(){
        final YxdHelpView self = this;
        try {
            laybubble = new YxdScreen(this);
            laybubble.setLayoutParams(new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT));
            WindowManager mm =wm.getWindowManager();
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION;
            params.format = PixelFormat.RGBA_8888;
            params.gravity = Gravity.LEFT | Gravity.TOP;
            params.width = MCommon.getScreenWidth(wm.getWindow());
            params.height = MCommon.getScreenHeight(wm.getWindow());
            mm.addView(laybubble, params);
            // The surface usually does not exist yet. setBitmap stores the bitmap and item, update
            // returns early because holder is null, and surfaceCreated draws them later.
            setData(getItem(curIndex),laybubble);
            laybubble.setClickable(true);
            laybubble.setFocusable(true);
            laybubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DataItem item = getItem(curIndex);
                    if (onClickItem != null){
                        if (!onClickItem.onClick(self, curIndex, item.bmpResId)){
                            //由客户自己调用hide函数来返回。
                            return;
                        }
                    }
                    // Moving past the last index removes the overlay. Otherwise the next item's
                    // bitmap replaces the current one.
                    curIndex ++;
                    if (curIndex >=size()){
                        hide();
                    }else{
                        item = getItem(curIndex);
                        setData(item, laybubble);
                    }
                }
            });
        } catch (Exception ex) {
            MCommon.Hint(wm, "无法显示引导界面。错误信息：" +ex.getMessage());
        }
        return this;
    }
    /**
     * A bmpResId of 0 or below, or a failed decode, skips setBitmap, so the overlay keeps showing
     * the previous bitmap and position.
     */
    private void setData(DataItem item, YxdScreen screen){
        if (item == null){
            return;
        }
        Bitmap bmp = null;
        if (item.bmpResId > 0){
            bmp = BitmapFactory.decodeResource(wm.getResources(), item.bmpResId);
        }
        if (bmp != null){
            screen.setBitmap(bmp,item);
        }
    }
    //隐藏
    public void hide(){
        // A second call returns early, because laybubble is cleared after removal.
        if (laybubble == null || wm == null){
            return;
        }
        laybubble.setOnClickListener(null);
        WindowManager m = wm.getWindowManager();
        m.removeView(laybubble);
        laybubble = null;
    }
    //--------------------------------------------------------------

    public static class YxdScreen extends SurfaceView implements SurfaceHolder.Callback {
        /**
         * mView gives the surface access to the Activity, which supplies the context, the window
         * for screen size and the host for delayed retries.
         */
        private YxdHelpView mView;
        private Bitmap bmp;
        private Paint paint;

        private int x;
        private int y;
        private DataItem data;
        /**
         * While true, the next update recomputes x and y. setBitmap and surfaceCreated set it, and
         * a successful computation clears it, so surfaceChanged redraws reuse the last position.
         */
        private boolean isCalcXY = true;

        protected Canvas canvas;
        protected SurfaceHolder holder = null;

        public View getView(){
            return this;
        }
        public YxdScreen(YxdHelpView view) {
            super(view.wm);
            mView = view;
            paint = new Paint();
            getHolder().addCallback(this);
            // Keeping the surface above the window and making it translucent lets cleared pixels
            // show the Activity underneath.
            setZOrderOnTop(true);
            //使surfaceview放到最顶层
            getHolder().setFormat(PixelFormat.TRANSLUCENT); //使窗口支持透明度
        }
        public void setBitmap(Bitmap bmp,DataItem data) {
            this.bmp = bmp;
            this.data = data;
            isCalcXY = true;
            update();
        }
        final void update(){
            // holder stays null until surfaceCreated, so drawing requests made before that are
            // dropped rather than queued.
            if (holder == null || mView == null){ return; }
            canvas = holder.lockCanvas();
            if (canvas == null){ return; }
            if (isCalcXY && data != null){
                Window wnd = mView.wm.getWindow();
                if (wnd == null) { return; }
                if (data.anchor != null && data.anchor.getVisibility() == View.VISIBLE){
                    int[] loc = new int[2];
                    data.anchor.getLocationInWindow(loc);
                    // A location of (0,0) is taken to mean the anchor is not laid out yet. Another
                    // update is scheduled through YxdExecBase.delayedExec with 50, and isCalcXY
                    // stays true so the retry recomputes.
                    if (loc[0] == 0 && loc[1] == 0){
                        //延迟处理
                        YxdExecBase.delayedExec(mView.wm, 50, new INotifyEvent() {
                            @Override
                            public void exec(Object sender) {
                                update();
                            }
                        });
                        // The canvas was already locked, so it must be unlocked and posted even
                        // though nothing was drawn.
                        holder.unlockCanvasAndPost(canvas);
                        return;
                    }
                }

                //计算引导XY坐标
                Point p = YxdHelpView.calcXY(bmp,data,wnd);
                if (p != null){
                    x = p.x;
                    y = p.y;
                }
                isCalcXY = false;
            }
            // Clears the previous frame to fully transparent, then covers everything with black at
            // alpha 165 of 255 to dim the Activity.
            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR); //擦除屏幕，显示背后的布局效果
            canvas.drawARGB(165,0,0,0);
            if (bmp != null){
                // Clearing the bitmap's rectangle first punches a hole in the dim layer, so
                // transparent pixels of the bitmap show the Activity undimmed.
                paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR)); //设置paint的PorterDuffXfermode为CLEAR
                Rect r = new Rect(x,y,x+bmp.getWidth(),y+bmp.getHeight());
                canvas.drawRect(r, paint); //擦除图片所在区域
                paint.setXfermode(null); //注意setXfermode执行后 要将其设为NULL，否则后续绘制也会被擦除
                //绘制挖空部分
                canvas.drawBitmap(bmp, x, y, paint);
            }
            holder.unlockCanvasAndPost(canvas);
        }

        @Override
        public void surfaceCreated(SurfaceHolder holder) {
            // The holder reference is taken from the view itself, and position recalculation is
            // forced because the surface or its size may be new.
            this.holder = getHolder();
            isCalcXY = true;
            update(); }

        @Override    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            // Redraws with the stored position, since isCalcXY is normally false by then.
            update();
        }
        @Override    public void surfaceDestroyed(SurfaceHolder holder) { }
    }
}
