/*
 * Adds a tire-news screen on top of the news list screen, with one list page and a banner image
 * view inserted at the top of the body layout. downloadAD fetches a JSON ad list, picks a random
 * entry and downloads its picture. chageImageBmp then shows the picture with a height cap and
 * schedules the next downloadAD five seconds later, so the two methods form a repeating cycle. The
 * image field switches that cycle: onDestroy clears it, and both the scheduling step and the
 * delayed callback check it first.
 */
package nortador.extservice;

import android.graphics.Bitmap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.alibaba.fastjson.JSONArray;

import nortador.common.PtDownloadRes;
import nortador.frame.PtExecBase;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdCache;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;

//轮胎服务
public class ui_Tire extends ui_News {

    private ImageView image;

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Clearing the field after super.onDestroy makes any pending delayed callback skip
        // downloadAD, ending the rotation.
        image = null;
    }

    @Override
    protected String getNewTitle() {
        return "轮胎服务";
    }

    @Override
    protected void initHeader() {
        addPage("轮胎资讯", ui_svr_listviewex).setDescription("654376960");

        addOK();// 右上角按钮

        setPageTabsVisible(false);// true:选项卡可翻页  false:选项卡不可翻页

        initPage(0, 1, true);
        downloadAD();
    }

    /**
     * 广告图片
     */
    private void downloadAD() {
        String url = "http://www.tirenews.example/MobileWeb/Json/TireAd.aspx?p=1&num=10&key=YOUR_API_KEY";
        PtDownloadRes.httpGet(this, url, true, new INotifyEvent() {
            @Override
            public void exec(Object sender) {
                // The callback gets the response body as a String; on null nothing is cached and
                // no further ad is scheduled.
                String s = (String) sender;

                if (s != null) {
                    YxdCache.put(url, s);//cache

                    try {
                        JSONArray ja = JSONArray.parseArray(s);//->0
                        if (ja.size() != 0) {
                            // The response is read as an array whose first object holds the ad
                            // entries under "List".
                            ja = ja.getJSONObject(0).getJSONArray("List");//->List
                            if (ja.size() != 0) {
                                // Picks a 1-based position and subtracts one below; e.g. with 3
                                // entries and random 0.7, 0.7*3+1 = 3.1 truncates to 3, so index 2
                                // is used.
                                int i = (int) (Math.random() * ja.size() + 1);//随机显示
                                String pic = ja.getJSONObject(i - 1).getString("pic");//Pic
                                if (pic != null) {
                                    //download ad image
                                    PtDownloadRes.httpDownloadBmp(ui_Tire.this, pic, true, true, new INotifyEvent() {
                                        @Override
                                        public void exec(Object sender) {
                                            // A failed bitmap download still goes through
                                            // chageImageBmp so the next rotation gets scheduled.
                                            if (sender == null)
                                                chageImageBmp(null);
                                            else {
                                                Bitmap bmp = (Bitmap) sender;
                                                chageImageBmp(bmp);//更换广告图片
                                            }
                                        }
                                    });
                                }
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });


    }

    private void chageImageBmp(Bitmap bmp) {
        if (bmp != null && image != null) {
            image.setImageBitmap(bmp);
            // Measuring with zero (unspecified) specs yields the image's natural height before any
            // cap.
            image.measure(0, 0);
            // The cap is 20% of screen height in dp; e.g. 640 dp gives 128 dp, converted to px to
            // compare with the measured px height.
            int maxh = (int) (MCommon.getScreenHeightAsDp(this) * 0.2f);
            if (image.getMeasuredHeight() > MCommon.DpToPx(this, maxh)) {
                ViewGroup.LayoutParams lp = image.getLayoutParams();
                lp.height = MCommon.DpToPx(this, maxh);
                image.setLayoutParams(lp);
            }
            image.invalidate();
        }

        // Rescheduling happens even when bmp is null, but only while the view is still held.
        if (image != null) {
            //5秒钟后换广告
            PtExecBase.delayedExec(this, 5000, new INotifyEvent() {
                @Override
                public void exec(Object sender) {
                    if (image != null)
                        downloadAD();
                }
            });
        }
    }

    @Override
    protected void initUI() {
        super.initUI();


        image = new ImageView(this);
        image.setBackgroundColor(0xFF666666);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 0;// 控件在layout中的位置
        params.bottomMargin = 0;
        params.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        image.setLayoutParams(params);
        image.setVisibility(View.VISIBLE);
        image.setPadding(0, 0, 0, 1);
        image.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

        LinearLayout root = (LinearLayout) MRes.findViewById(this, "bodylayout");
        // Index 0 places the banner above the existing children; bodylayout must be a LinearLayout
        // or the cast throws.
        root.addView(image, 0);
    }

}
