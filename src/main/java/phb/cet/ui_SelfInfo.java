/*
 * Shows the signed-in user's profile screen and routes its many entries to other screens, dialogs
 * and network actions. onCreate first checks that the shared PtUser.User is still loaded. It then
 * wires every clickable view to the single onClick switch, fills the fixed fields, and registers
 * updateUserReceiver so that car-verification broadcasts sent through ui_CarInfo repaint the
 * nickname and car rows. onResume calls updateUserData to refresh the fields that sub-screens can
 * change: app name, icon, car number, location and the unread marker. All data is read from the
 * shared PtUser.User, PtConfig.Config and MapConfig objects. The screen's own state is only the
 * unread view and LastDevType, which the server-switch flow in Login uses to carry the device type
 * across a logout.
 */
package phb.cet;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.InputType;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.alibaba.fastjson.JSONObject;
import com.cyderia.mpc.MpClntLite;
import com.cyderia.mpctask.MpcTask;

import phb.cet.ydt.share.ShareContent;
import phb.cet.ydt.share.ShareFactory;
import phb.cet.ydt.ui_YDT_PutMsg_History;
import phb.data.PtCommon;
import phb.data.PtConfig;
import phb.data.PtUser;
import phb.olpay.wallet.ui_OLPay_Main;

import nortador.common.Common;
import nortador.frame.PtRemoteAddr;
import nortador.frame.base.INotifyEvent;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.config.CommonState;
import nortador.frame.config.SvrConfig;
import nortador.frame.net.IHttpGetCallBack;
import nortador.frame.net.YxdHttp;
import nortador.im.PtFirendList;
import nortador.im.UserIcon;
import nortador.im.ui_MsgView;
import nortador.map.MapConfig;
import nortador.qrcode.ui_MyQRCode;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.YxdMultiSelectCity;
import nortador.update.YxdAppUpdate;
import nortador.ver.Base;

public class ui_SelfInfo extends YxdActivity implements View.OnClickListener {
    @Override
    public int getContentView() {
        return R.layout.ui_selfinfo;
    }

    @Override
    public void onResume() {
        super.onResume();

        updateUserData();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // When the app has been marked as fully exited while this screen sat in the back stack,
        // the screen closes itself instead of reappearing.
        if (PtCommon.isEntirelyOut) {
            this.finish();
        }
    }


    //----------------------------------
    // about control
    //
    private ImageView unread;

    /**
     * Repeats the verification branch of onCreate. An unverified user sees a blue prompt in the
     * nickname slot that opens car info on tap, with the award badge and the checked label hidden.
     * A verified user sees the real name and the badges, and the nickname has no click handler.
     * The car-info row and the track button appear only when needCarAuth is true.
     */
    private BroadcastReceiver updateUserReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String ReadName = PtUser.User.getRealName();

            ((TextView) findViewById(R.id.tvUserNick)).setHintTextColor(Color.BLUE);
            ((TextView) findViewById(R.id.tvUserNick)).setText(ReadName);

            if (!PtUser.User.isCarAuthed()) {
                ((TextView) findViewById(R.id.tvUserNick)).setTextColor(Color.BLUE);
                ((TextView) findViewById(R.id.tvUserNick)).setText("去认证");
                findViewById(R.id.tvUserNick).setOnClickListener(ui_SelfInfo.this);
                findViewById(R.id.imgAward).setVisibility(View.GONE);
                findViewById(R.id.tvUserChecked).setVisibility(View.GONE);
            } else {
                findViewById(R.id.imgAward).setVisibility(View.VISIBLE);
                findViewById(R.id.tvUserChecked).setVisibility(View.VISIBLE);
                findViewById(R.id.tvUserNick).setOnClickListener(null);
            }

            int vis = View.VISIBLE;
            if (!PtUser.User.needCarAuth())
                vis = View.GONE;

            findViewById(R.id.layCarInfo).setVisibility(vis);
            findViewById(R.id.btnPath).setVisibility(vis);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Every field below reads the shared user object. If it has been cleared or has no user
        // name, a restart hint is shown and the screen closes before any view is wired.
        if (PtUser.User == null || TextUtils.isEmpty(PtUser.User.UserName)) {
            showHint("内存被释放，请重新启动APP");
            finish();
            return;
        }

        // Kept as a field because updateUserData runs on every resume and null-checks it there.
        unread = (ImageView) findViewById(R.id.unread);
        findViewById(R.id.btnSetting).setOnClickListener(this);
        findViewById(R.id.tvUserIcon).setOnClickListener(this);
        findViewById(R.id.tvCarInfo).setOnClickListener(this);
        findViewById(R.id.btnPath).setOnClickListener(this);
        findViewById(R.id.btnExitLogin).setOnClickListener(this);
        findViewById(R.id.btnChangeSvr).setOnClickListener(this);
        findViewById(R.id.btnMoney).setOnClickListener(this);
        findViewById(R.id.btnHistory).setOnClickListener(this);
        findViewById(R.id.btnBindMobile).setOnClickListener(this);

        TextView tvPhone = (TextView) findViewById(R.id.tvPhone);
        tvPhone.setText(PtUser.User.Info.Phone);

        // The phone label's parent row is forced visible first. It is hidden again only for
        // non-CET users whose number is empty.
        View parent = null;
        if (tvPhone.getParent() != null)
            parent = (View) tvPhone.getParent();

        if (parent != null) {
            parent.setVisibility(View.VISIBLE);
        }

        // CET users can tap the number to pick or add a phone through doPhone, so the label gets a
        // pressed-state background and left padding. For everyone else it is plain text in the
        // normal text colour.
        if (PtUser.User.isCET()) {
            tvPhone.setOnClickListener(this);

            setBackground(tvPhone, MRes.getDrawable(this, R.drawable.textview_bg_selector));
            tvPhone.setPadding((int)MRes.getDimension(this, R.dimen.edt_line_title_padding_left_m), 0, 0, 0);
        } else {
            tvPhone.setOnClickListener(null);
            tvPhone.setTextColor(MRes.getColor(this, R.color.txtcolor));
            if (tvPhone.length() == 0 && parent != null)
                parent.setVisibility(View.GONE);
        }

        findViewById(R.id.btnMsg).setOnClickListener(this);
        findViewById(R.id.btnCheckTel).setOnClickListener(this);
        findViewById(R.id.btnLocation).setOnClickListener(this);
        findViewById(R.id.btnUpdate).setOnClickListener(this);
        findViewById(R.id.btnShare).setOnClickListener(this);
        findViewById(R.id.btnInvitation).setOnClickListener(this);
        findViewById(R.id.btnInvitationCode).setOnClickListener(this);
        findViewById(R.id.btnFeedBack).setOnClickListener(this);
        findViewById(R.id.btnAbout).setOnClickListener(this);
        findViewById(R.id.btnHelp).setOnClickListener(this);
        findViewById(R.id.imgQrcode).setOnClickListener(this);

        TextView tvInvitationCode = (TextView) findViewById(R.id.tvInvitationCode);
        // The user's ID doubles as the invitation code, which shareMyInvitation also puts into its
        // title and link.
        tvInvitationCode.setText(PtUser.User.ID);


        // Also called from onResume, and both run on first display, so these fields are filled
        // twice at startup.
        updateUserData();

        ((TextView) findViewById(R.id.tvUserName)).setText(PtUser.User.getUserName());
        // The landline row is removed when no Tel is stored. Below, the city code is converted to
        // a site name, and UserDays is rendered through HTML with the count in bold red, e.g. 30
        // followed by the expiry text.
        if (TextUtils.isEmpty(PtUser.User.Info.Tel)) {
            findViewById(R.id.layTel).setVisibility(View.GONE);
        } else {
            ((TextView) findViewById(R.id.tvTel)).setText(PtUser.User.Info.Tel);
        }
        ((TextView) findViewById(R.id.tvCity)).setText(MpClntLite.SiteIdToName(PtUser.User.Info.CityCode));
        ((TextView) findViewById(R.id.tvTimeout)).setText(Html
                .fromHtml(String
                        .format("<font color='#ff0000'><b>%d</b></font> 天后到期",
                                PtUser.User.UserDays)));

        String ReadName = PtUser.User.getRealName();

        ((TextView) findViewById(R.id.tvUserNick)).setHintTextColor(Color.BLUE);
        ((TextView) findViewById(R.id.tvUserNick)).setText(ReadName);

        // Only car clients get the car-state entry. For other users the button is removed rather
        // than left without a handler.
        if (!PtUser.User.isCarClient())
            findViewById(R.id.btnCarState).setVisibility(View.GONE);
        else
            findViewById(R.id.btnCarState).setOnClickListener(this);

        // Same branching as updateUserReceiver; the two copies must be kept in step when the
        // verification display changes.
        if (!PtUser.User.isCarAuthed()) {
            ((TextView) findViewById(R.id.tvUserNick)).setTextColor(Color.BLUE);
            ((TextView) findViewById(R.id.tvUserNick)).setText("去认证");
            findViewById(R.id.tvUserNick).setOnClickListener(this);
            findViewById(R.id.imgAward).setVisibility(View.GONE);
            findViewById(R.id.tvUserChecked).setVisibility(View.GONE);
        } else {
            findViewById(R.id.imgAward).setVisibility(View.VISIBLE);
            findViewById(R.id.tvUserChecked).setVisibility(View.VISIBLE);
            findViewById(R.id.tvUserNick).setOnClickListener(null);
        }

        // needCarAuth decides, independently of isCarAuthed, whether the car-info row and the
        // track button appear at all.
        int vis = View.VISIBLE;
        if (!PtUser.User.needCarAuth())
            vis = View.GONE;

        findViewById(R.id.layCarInfo).setVisibility(vis);
        findViewById(R.id.btnPath).setVisibility(vis);

        ((TextView) findViewById(R.id.tvNewVer)).setText("V" + MCommon.GetVersionName(this));

        // Registered last, once every view has been set up, because the receiver writes to those
        // views. onDestroy unregisters it through the matching helper.
        ui_CarInfo.registerUpdateUserReceiver(this, updateUserReceiver);
    }

    @Override
    protected void onDestroy() {
        ui_CarInfo.unregisterUpdateUserReceiver(this, updateUserReceiver);
        super.onDestroy();
    }

    /**
     * Refreshes the fields that can change while this screen is in the background. The car number
     * is written only when a car exists and is verified; otherwise the label keeps whatever text
     * it already had.
     */
    private void updateUserData() {
        ((TextView) findViewById(R.id.tvUserType)).setText(PtUser.User.getAppName());

        ((CircleImageView) findViewById(R.id.tvUserIcon)).setImageBitmap(UserIcon.getBitmap(this, PtUser.User.Info.Icon));

        if (PtUser.User.Car != null) {
            if (PtUser.User.isCarAuthed())
                ((TextView) findViewById(R.id.tvCarInfo)).setText(PtUser.User.Car.carNumber);
        }

        ((TextView) findViewById(R.id.tvLocation)).setText(MapConfig.city);

        if (unread != null) {
            // The friend list's unread flag decides whether the marker shows. The flag is written
            // back unchanged through setUnread before it is used.
            boolean b = PtFirendList.getUnread();

            PtFirendList.setUnread(b);
            if (b) {
                unread.setVisibility(View.VISIBLE);
            } else {
                unread.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Every view wired in onCreate lands here. Ids not listed fall through to default and do
        // nothing.
        switch (v.getId()) {
            case R.id.btnHelp:
                doHelp();
                break;
            case R.id.btnUpdate:
                doCheckUpdate();
                break;
            case R.id.btnBindMobile:
                doBindMobile();
                break;
            case R.id.tvUserIcon:
                doUpdateIcon();
                break;
            case R.id.tvUserNick:
                // The nickname, when it shows the verify prompt, and the car-info row both open
                // car info, but only for car clients. Other user types get a hint that this
                // verification is not offered.
                if (PtUser.User.isCarClient())
                    doCarInfo();
                else
                    MCommon.Hint(this, "暂不提供货主认证");
                break;
            case R.id.btnMsg:
                doMsgView();
                break;
            case R.id.btnHistory:
                doHistory();
                break;
            case R.id.btnSetting:
                doSetting();
                break;
            case R.id.imgQrcode:
                doQrcode();
                break;
            case R.id.tvPhone:
                doPhone();
                break;
            case R.id.tvCarInfo:
                if (PtUser.User.isCarClient())
                    doCarInfo();
                else
                    MCommon.Hint(this, "暂不提供货主认证");
                break;
            case R.id.btnMoney:
                doMoney();
                break;
            case R.id.btnLocation:
                doLocationState();
                break;
            case R.id.btnCarState:
                doCarState();
                break;
            case R.id.btnPath:
                doHistoryTrack();
                break;
            case R.id.btnCheckTel:
                doCheckTel();
                break;
            case R.id.btnShare:
                doShare();
                break;
            case R.id.btnInvitation:
                openMyInvitation();
                break;
            case R.id.btnInvitationCode:
                shareMyInvitation();
                break;
            case R.id.btnFeedBack:
                doFeedBack();
                break;
            case R.id.btnAbout:
                doAbout();
                break;
            case R.id.btnChangeSvr:
                doChangeSvr();
                break;
            case R.id.btnExitLogin:
                doExitLogin();
                break;

            default:
                break;
        }
    }

    private void doSetting() {
        Intent intent = new Intent(this, ui_Option.class);
        startActivity(intent);
    }

    private void doQrcode() {
        // The scan callback is a static hook on ui_MyQRCode, so it is set before that screen
        // starts. A non-empty scanned user name opens that user's profile; an empty one is
        // ignored.
        ui_MyQRCode.onScanUserOK = new ui_MyQRCode.IQrcodeScanNotifyEvent() {

            @Override
            public void onScaned(Context context, String UserName) {
                if (!TextUtils.isEmpty(UserName))
                    PtFirendList.showUserData(ui_SelfInfo.this, UserName);
            }
        };
        Intent i = new Intent(this, ui_MyQRCode.class);
        i.putExtra("username", PtUser.User.getUserName());
        startActivity(i);
    }

    private void doHistoryTrack() {
        Intent intent = new Intent(this, ui_History_Track.class);

        // The car number is optional because Car can be null. The device key from MapConfig is
        // always passed.
        if (PtUser.User.Car != null)
            intent.putExtra("carNumber", PtUser.User.Car.carNumber);
        intent.putExtra("devNo", MapConfig.DevKey);

        startActivity(intent);
    }

    private void doCarInfo() {
        Intent intent = new Intent(this, ui_CarInfo.class);
        startActivity(intent);
    }

    private void doCarState() {
        Intent intent = new Intent(this, ui_Set_Car_State.class);
        startActivity(intent);
    }

    private void doUpdateIcon() {
        Intent intent = new Intent(this, ui_SelIcon.class);
        // The current icon is passed so the picker can start from it. The new choice appears
        // through updateUserData when this screen resumes.
        intent.putExtra("icon", PtUser.User.Info.Icon);
        startActivity(intent);
    }

    /**
     * Opens identity verification only when no real name is on record. Once one exists, a hint
     * says that changes must go through support staff.
     */
    private void doSetIDCards() {
        if (PtUser.User == null || TextUtils.isEmpty(PtUser.User.getRealName())) {
            Intent i = new Intent(this, ui_Authentication.class);
            startActivity(i);
        } else {
            showHint("更改认证资料请联系客服人员");
        }
    }

    private void doExitLogin() {
        // The exit flag and AutoReLogin=false are set before ExitLogin is called, so both are
        // already in place while the logout runs.
        CommonState.setIsExitLogin(true);

        PtUser.User.AutoReLogin = false;

        // When logged in, the screen stays open behind a wait dialog until ExitLogin calls back.
        // When not logged in, it closes at once.
        if (PtUser.User.Logined) {
            Common.showWaitDlg(this, "正在退出登录...");
            PtUser.User.ExitLogin(true, new INotifyEvent() {

                @Override
                public void exec(Object sender) {
                    Common.hideWaitDlg();

                    ui_SelfInfo.this.finish();
                }
            });
        } else {
            finish();
        }
    }

    private void doChangeSvr() {
        // Reuses the server-entry popup layout; doCheckTel inflates the same layout for a
        // different purpose.
        View v = this.getLayoutInflater().inflate(R.layout.msg_changesvr_popview, null);
        final EditText edtServer = (EditText) v.findViewById(R.id.edtServer);

        // A saved custom server is prefilled in host:port form, the format Login parses back. With
        // none saved, the field keeps its layout default.
        if (!TextUtils.isEmpty(PtConfig.Config.CustomServerIP))
            edtServer.setText(String.format("%s:%d", PtConfig.Config.CustomServerIP, PtConfig.Config.CustomServerPort));
        new YxdAlertDialog.Builder(this).setTitle("切换服务器").setView(v).setNegativeButton("取消", null)
                .setNeutralButton("确定", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Login(edtServer.getText().toString());
                    }
                }).show();
    }

    /**
     * Switches to another server in up to two passes. With svr non-null, it validates and saves
     * the address. If a session is active, it first logs out, and the ExitLogin callback calls
     * Login(null), so the second pass skips the address step and performs the login. isExit stops
     * the first pass from also starting a login while the logout is pending.
     */
    private void Login(String svr) {
        boolean isExit = false;
        if (PtUser.User.Logined) {
            CommonState.isExitLogin = true;

            Common.showWaitDlg(this, "正在退出当前的服务器...");

            PtUser.User.AutoReLogin = false;

            // The device type is remembered before logout so that the second pass can restore it
            // if Base.DevType has become -1 in between. LastDevType is 0 until a switch stores a
            // value.
            if (Base.DevType != -1)
                LastDevType = Base.DevType;
            // log in again once the current server session has ended
            PtUser.User.ExitLogin(true, new INotifyEvent() {

                @Override
                public void exec(Object sender) {
                    Login(null);
                }
            });

            isExit = true;
        }

        // setCustomSvr parses the entry. On failure, a hint shows the expected address:port format
        // and nothing is saved. On success, the parsed address and port are written to the config
        // file.
        if (svr != null) {
            if (!PtRemoteAddr.setCustomSvr(svr)) {
                showHint("网络设置不正确！\n正确格式是：\nIp地址:端口号");
                return;
            }

            PtConfig.Config.CustomServerIP = PtRemoteAddr.RemoteAddr;
            PtConfig.Config.CustomServerPort = PtRemoteAddr.RemotePort;
            PtConfig.Config.SaveToFile(null);
        }

        if (!isExit) {
            Common.showWaitDlg(this, "正在登录，请稍等...");
            // Restores the device type saved by the first pass.
            if (Base.DevType == -1)
                Base.DevType = LastDevType;
            PtUser.User.Login(PtConfig.Config.UserName, PtConfig.Config.Password, true, new INotifyEvent() {

                @Override
                public void exec(Object sender) {
                    Common.hideWaitDlg();

                    // Success is judged by Logined after the callback. No message is shown when
                    // the login fails.
                    if (PtUser.User.Logined) {
                        showHint("切换服务器成功");
                    }
                }
            });
        }
    }

    private void doCheckTel() {
        // Borrows the server popup and repurposes its field for phone entry: the text and hint are
        // cleared, the phone keyboard is set and the prompt is replaced.
        View v = this.getLayoutInflater().inflate(R.layout.msg_changesvr_popview, null);
        final EditText edtServer = (EditText) v.findViewById(R.id.edtServer);

        edtServer.setText("");
        edtServer.setHint("");
        edtServer.setInputType(InputType.TYPE_CLASS_PHONE);
        ((TextView) v.findViewById(R.id.tvhint)).setText("请输入要查询的电话或手机号码：");

        new YxdAlertDialog.Builder(this).setTitle("用户电话验证").setView(v).setNegativeButton("取消", null)
                .setNeutralButton("查询", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        final String tel = edtServer.getText().toString();

                        // Accepts 4 to 16 characters inclusive. For example, "123" is rejected,
                        // "1234" passes, and a 17-character entry is rejected.
                        if (TextUtils.isEmpty(tel) || tel.length() < 4 || tel.length() > 16) {
                            MCommon.Hint(ui_SelfInfo.this, "输入无效");
                            return;
                        }

                        Common.showWaitDlg(ui_SelfInfo.this, "正在查询，请稍等...");

                        // The number is URL-encoded before it is appended as the tel query
                        // parameter.
                        final String url = "http://client.example/service/searchtel.asp?tel=" + Uri.encode(tel);
                        YxdHttp.HttpGet(ui_SelfInfo.this, url, new IHttpGetCallBack() {

                            @Override
                            public void resultData(Object sender, byte[] data, String contentCharset,
                                                   String contentType) {
                                Common.hideWaitDlg();

                                try {

                                    // Any failure while decoding or reading the reply, including a
                                    // reply that is not JSON, lands in the catch and shows a
                                    // failure hint. The wait dialog is hidden before parsing
                                    // either way.
                                    JSONObject json = JSONObject.parseObject(new String(data));

                                    StringBuilder s = new StringBuilder();
                                    s.append("查询号码：").append(tel);

                                    s.append("\n验证状态：");
                                    // A result of 1 means a match, and the state, name, optional
                                    // city and creation time are listed. Any other value reports
                                    // the number as not found.
                                    if (json.getIntValue("result") == 1) {
                                        s.append(json.getString("state"));

                                        s.append("\n用户姓名：").append(json.getString("name"));

                                        if (json.containsKey("city"))
                                            s.append("\n所属城市：").append(json.getString("city"));

                                        s.append("\n注册时间：").append(json.getString("createTime"));

                                    } else {
                                        s.append("未找到");
                                    }

                                    YxdAlertDialog.MsgBox(ui_SelfInfo.this, "用户电话验证", s);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    MCommon.Hint(ui_SelfInfo.this, "查询失败.");
                                }
                            }
                        });
                    }
                }).show();
    }

    private void doBindMobile() {
        Intent intent = new Intent(this, ui_Bind_Mobile.class);
        startActivity(intent);
    }

    private void doLocationState() {
        Intent intent = new Intent(this, ui_Location.class);
        startActivity(intent);
    }

    private void doMoney() {
        Intent intent = new Intent(this, ui_OLPay_Main.class);
        startActivity(intent);
    }

    private void doHistory() {
        Intent intent = new Intent(this, ui_YDT_PutMsg_History.class);
        startActivity(intent);
    }

    private void doPhone() {
        // Joins the profile phone, the landline and the config's verified mobile list into one ";
        // "-separated string so that pickPhone can extract the numbers from it in one call.
        StringBuilder s = new StringBuilder();

        s.append(PtUser.User.Info.Phone);
        s.append("; ");
        s.append(PtUser.User.Info.Tel);
        s.append("; ");

        s.append(PtConfig.Config.AuthMobileList);
        s.append("; ");

        String[] list = null;
        // pickPhone returns a comma list. After splitting, duplicates are removed, so a number
        // stored both as Phone and in AuthMobileList appears once. When nothing is found, the user
        // goes straight to adding a number.
        String l = MCommon.pickPhone(s.toString(), false);
        if (l != null && l.length() > 0)
            list = MCommon.removeDuplicate(l.split(","));
        if (list == null || list.length == 0) {
            doAddMobile();
            return;
        }

        new YxdAlertDialog.Builder(this).setTitle("手机号码").setMessage("选择要使用的手机号码：").setItems(list, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                YxdAlertDialog dlg = (YxdAlertDialog) dialog;
                // The chosen text is read back from the dialog's items, so the value used is the
                // string as displayed.
                doChangePhone(dlg.getItems()[which].toString());
            }
        }).setNegativeButton("取消", null).setNeutralButton("增加", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                doAddMobile();
            }
        }).show();
    }

    private void doAddMobile() {
        Intent i = new Intent(this, ui_AddMoblie.class);
        i.putExtra("title", "增加手机号码");
        startActivity(i);
    }

    private void doChangePhone(final String v) {
        // An empty choice, or the number already in use, does nothing.
        if (TextUtils.isEmpty(v) || v.equals(PtUser.User.Info.Phone))
            return;

        // The car's route city names are converted to city codes. With no car, or a null
        // conversion result, an empty array is sent instead.
        int[] paths = null;
        if (PtUser.User.Car != null)
            paths = YxdMultiSelectCity.CityNamesToCityCodes(PtUser.User.Car.path, false);

        if (paths == null)
            paths = new int[0];

        // free is 1 when the config marks the vehicle as empty and 0 otherwise. It is sent with
        // the new phone through MpcTask. The local user state is then updated with the same
        // values, and the label changes without waiting for any reply.
        int free = 0;
        if (PtConfig.Config.isEmpty)
            free = 1;
        MpcTask.UseCarSetState(free, paths, v, null);

        PtUser.User.UpdateUserState(PtConfig.Config.isEmpty, paths, v, null);

        TextView tvPhone = (TextView) findViewById(R.id.tvPhone);
        tvPhone.setText(v);
    }

    private void doCheckUpdate() {
        YxdAppUpdate.CheckUpdate(this, SvrConfig.VerCheckURL, true, new INotifyEvent() {

            @Override
            public void exec(Object sender) {
                // When CheckUpdate calls back, only the time of this check is stored.
                PtConfig.Config.LastCheckUpdate = System.currentTimeMillis();
            }
        });
    }

    private void doShare() {
        YxdAlertDialog.showSelDialog(this, "分享", new String[]{"微信好友", "微信朋友圈"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Item 0 (friends) maps to tag 0 with the short title. Item 1 (moments) maps to
                // tag 1 and uses the long slogan as the title.
                int tag = (which == 0 ? 0 : 1);
                String title = "货运助手";
                if (which != 0)
                    title = "目前全国最大的公路货物与车辆配载交易平台，用户最多，覆盖最广，信息量最大";
                // A share object is registered with this activity, used for one share and
                // unregistered within the same click.
                ShareFactory.Share share = ShareFactory.createWXShare();
                share.register(ui_SelfInfo.this);
                String title1 = "示例货运网是目前全国最大的公路货物与车辆配载交易平台，用户最多，覆盖最广，信息量最大。";
                ShareContent shareContent = ShareContent.create(3)
                        .setThumbImage(BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo))
                        .setTitle(title)
                        .setContent(title1)
                        .setUrl("http://share.example/nortador/download/share/share_app.html")
                        .setTag(tag)
                        .build();
                share.share(shareContent);
                share.unregister();
            }
        });
    }

    private void openMyInvitation() {
        // The list of users invited by this user is a web page keyed by the user's Ident.
        String url = "http://client.example/service/ListMyDrivers.asp?UniqueKey=" + PtUser.User.Ident;
        ui_WebBrowse.openURL(this, url, "我的邀请");
    }

    private void shareMyInvitation() {
        YxdAlertDialog.showSelDialog(this, "分享", new String[]{"微信好友", "微信朋友圈"}, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Uses the same friends/moments mapping as doShare. The invitation code User.ID
                // goes into both the title and the link.
                int tag = (which == 0 ? 0 : 1);

                ShareFactory.Share share = ShareFactory.createWXShare();
                share.register(ui_SelfInfo.this);


                ShareContent shareContent = ShareContent.create(3)
                        .setTitle("注册邀请码(" + PtUser.User.ID + ")")
                        .setContent("示例货运网是目前全国最大的公路货物与车辆配载交易平台，用户最多，覆盖最广，信息量最大。")
                        .setUrl("http://share.example/nortador/download/share/invitation.html?code=" + PtUser.User.ID)
                        .setTag(tag)
                        .build();

                share.share(shareContent);
                share.unregister();
            }
        });
    }

    private void doFeedBack() {
        Intent intent = new Intent(this, ui_Feedback.class);
        startActivity(intent);
    }

    private void doMsgView() {
        Intent intent = new Intent(this, ui_MsgView.class);
        startActivity(intent);
        // This screen closes after opening the message view, so it is not left in the back stack.
        finish();
    }

    /**
     * The device type saved by Login before logging out, restored on the re-login if Base.DevType
     * has become -1.
     */
    private byte LastDevType;

    private void doAbout() {
        Intent intent = new Intent(this, ui_About.class);
        startActivity(intent);
    }

    private void doHelp() {
        new YxdAlertDialog.Builder(this).setTitle("帮助").setMessage("是否联系客服")
                .setNegativeButton("取消", null)
                .setPositiveButton("联系", new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The agent's contact string is reduced to phone or landline numbers,
                        // split on commas and deduplicated. A single number is dialled directly;
                        // several open a chooser, and the selected entry's text is dialled.
                        String[] tel = MCommon.removeDuplicate(MCommon.pickTelOrPhone(PtUser.getAgentTel()).split(","));
                        if (tel == null || tel.length == 0)
                            return;
                        if (tel.length == 1) {
                            MCommon.startDial(ui_SelfInfo.this, tel[0], true);
                        } else {
                            showSelDialog("联系客服", tel,
                                    new DialogInterface.OnClickListener() {

                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            MCommon.startDial(ui_SelfInfo.this,
                                                    ((YxdAlertDialog) dialog).getItems()[which].toString(), true);
                                        }
                                    });
                        }
                    }
                }).show();
    }

}
