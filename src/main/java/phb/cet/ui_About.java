/*
 * About screen that shows the app version and sends button taps to the welcome screen, the online
 * help page, the bundled agreement page or the store rating page. A run of more than three quick
 * taps on the icon opens a dialog listing the server addresses. That dialog has buttons to reset
 * the configuration file or to log out completely.
 */
package phb.cet;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.cyderia.mpctask.MpcTask;

import java.util.Date;

import phb.cet.server.GpsSvr;
import phb.data.PtCommon;
import phb.data.PtConfig;

import nortador.frame.PtRemoteAddr;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.DateHelper;
import nortador.frame.common.MCommon;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.update.YxdAppUpdate;

public class ui_About extends YxdActivity implements View.OnClickListener {
    /**
     * clickref counts consecutive quick taps on the icon. lastclick holds the time of the previous
     * tap in epoch milliseconds.
     */
    private int clickref = 0;
    private long lastclick = 0;

    @Override
    public int getContentView() {
        return R.layout.ui_about;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ((TextView) findViewById(R.id.tvAppVer)).setText("V" + MCommon.GetVersionName(this));

        findViewById(R.id.tvIcon).setOnClickListener(this);
        findViewById(R.id.btnWelcome).setOnClickListener(this);
        findViewById(R.id.btnHelp).setOnClickListener(this);
        findViewById(R.id.btnOnlineHelp).setOnClickListener(this);
        findViewById(R.id.btnRegProtocol).setOnClickListener(this);
        findViewById(R.id.btnGrade).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tvIcon:
                doClickIcon();
                break;
            case R.id.btnWelcome:
                doWelcome();
                break;
            case R.id.btnHelp:
                doHelp();
                break;
            case R.id.btnOnlineHelp:
                doOnlineHelp();
                break;
            case R.id.btnRegProtocol:
                doRegProtocol();
                break;
            case R.id.btnGrade:
                doGrade();
                break;
            default:
                break;
        }
    }

    private void doWelcome() {
        Intent intent = new Intent(this, ui_Logon.class);
        intent.putExtra("flags", 1);
        startActivity(intent);
    }

    private void doHelp() {

    }

    private void doOnlineHelp() {
        Intent intent = new Intent(this, ui_WebBrowse.class);
        intent.putExtra("title", "帮助手册");
        // The text size travels as an int, the enum's ordinal.
        intent.putExtra("textsize", WebSettings.TextSize.NORMAL.ordinal());
        intent.putExtra("url", "http://www.help.example/handset/index.html");
        startActivity(intent);
    }

    private void doRegProtocol() {
        // Opens the agreement page that is packaged in the app's assets.
        ui_WebBrowse.openURL(this, "file:///android_asset/Agreement.html", null);
    }

    private void doGrade() {
        // Without an app that handles the market scheme, startActivity throws
        // ActivityNotFoundException. The catch only logs it, so the tap has no visible effect.
        try {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            intent.putExtra(Intent.EXTRA_TEXT, "好评，很好用的APP，找车配货真轻松。");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // A quick series of taps on the icon shows the server information dialog
    private void doClickIcon() {
        // A gap under 300 ms extends the run; any longer gap restarts it at 1. Example: after a
        // first tap, gaps of 120, 200 and 250 ms give counts 2, 3 and 4, and the fourth tap shows
        // the dialog.
        if (DateHelper.getDateMillSecond(lastclick, new Date().getTime()) < 300) {
            clickref++;
        } else {
            clickref = 1;
        }
        // This is recorded after the comparison so that the next tap measures from this one.
        lastclick = new Date().getTime();
        // Each further quick tap keeps the count above 3 and shows another dialog.
        if (clickref > 3) {
            new YxdAlertDialog.Builder(this).setTitle("服务器信息")
                    .setMessage("IM服务器: \t" + PtRemoteAddr.RemoteAddr + "\n" + "GPS服务器: \t" + GpsSvr.RemoteAddr + "\n"
                            + "信息服务器" + MpcTask.getSvr() + "\n" + "官方下载地址: \t" + YxdAppUpdate.getDownloadURL(this))
                    .setNegativeButton("重置配置", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            PtConfig.Config.ResetConfigFile();
                        }
                    }).setPositiveButton("完全退出", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The flag is set before logoutExec runs. This screen finishes only
                            // when the logout calls back.
                            PtCommon.isEntirelyOut = true;
                            ui_Main.logoutExec(ui_About.this, new INotifyEvent() {
                                @Override
                                public void exec(Object sender) {
                                    ui_About.this.finish();
                                }
                            });
                        }
                    }).show();
        }
    }
}
