/*
 * Shows one data item as a locally built HTML page, with the title, sub-heading fields and body
 * taken from the launching Intent's extras and formatted into an XHTML template loaded into the
 * inherited web view.
 */
package nortador.extservice;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.WebSettings;

public class ui_ViewDataItem extends ui_WebBrowse {
    /**
     * Replaces the parent's UI setup without calling super; only the close button is wired, to
     * finish the activity.
     */
    @Override
    protected void initUI() {

        if (btn_close != null) {
            btn_close.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }

    @Override
    protected void doRefresh() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        String title = intent.getStringExtra("title");
        String itemtitle = intent.getStringExtra("itemtitle");
        String time = intent.getStringExtra("time");
        String souce = intent.getStringExtra("souce");
        String content = intent.getStringExtra("content");

        // Defaulting to empty keeps the heading from showing the text "null", which String.format
        // prints for a null argument.
        if (itemtitle == null)
            itemtitle = "";

        int f_title_size = 18;
        int f_time_size = 13;
        int f_content_size = 16;

        // Arguments fill placeholders in order: page title, heading line height 26, heading font
        // 18, sub-heading font 13, body font 16, then item title, time, source and content;
        // content alone is not escaped, so its own markup such as p paragraphs is styled by
        // #context p.
        String data = String.format("<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
                        "<html xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                        "<head>\n" +
                        "<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" />\n" +
                        "<title>%s</title>\n" +
                        "<style type=\"text/css\">\n" +
                        "*{ margin:0; padding:1px;}\n" +
                        "body{ background:#F8F8F8; color:#555;}\n" +
                        "h1{ line-height:%dpx; border-bottom:1px solid #e8e8e8; padding:6px 13px;font-size:%dpx; color:#000000}\n" +
                        "h1 sub{ font-size:%dpx; color:#6c6c6c}\n" +
                        "#context{ padding:13px; font-size:%dpx; line-height:1.5;}\n" +
                        "#context p{ margin:0 0 15px 0;}\n" +
                        "</style>" +
                        "</head>\n" +
                        "<body>\n" +
                        "<h1 align=\"center\">%s<br><sub>%s&nbsp; %s </sub></h1>\n" +
                        "<div id=\"context\">\n" +
                        "%s\n" +
                        "<br></body></html>\n",
                htmlText(title), 26, f_title_size, f_time_size, f_content_size,
                htmlText(itemtitle), htmlText(time), htmlText(souce), content);

        WebSettings webSettings = web.getSettings();
        // SINGLE_COLUMN layout fits the content to the view width.
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);

        web.loadDataWithBaseURL(null, data, "text/html", "utf-8", null);
    }

    /**
     * Escapes HTML special characters so text fields render literally; null passes through
     * unchanged.
     */
    private static String htmlText(String s) {
        return s == null ? null : TextUtils.htmlEncode(s);
    }
}
