/*
 * Chat screen that extends ui_Chat_Base with the input bar and its send paths: typed text with an
 * emoji panel, press-and-hold voice recording, pictures from camera or gallery, and the user's
 * location, plus playback of received voice messages. Each send path ends in super.doSend with a
 * data type (0 text, 1 voice, 2 picture, 5 location) and a callback that hides the progress bar,
 * shows btnDown again and shows any error text. The Tag on button_setmode holds the input mode. It
 * is null for keyboard and non-null for voice, and changeMode, doSend and the emoji button all
 * read it. The flags field drives recording across voiceTouch, mPollTask and stop. isPlaying and
 * playToken tie voice playback to its icon animation thread.
 */
package nortador.im;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import nortador.audio.ExtAudioRecorder;
import nortador.audio.YxdAudio;
import nortador.common.BitmapCache;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.MsgEventHandler;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.ui.ResizeLayout;
import nortador.ui.YxdAlertDialog;

public class ui_Chat extends ui_Chat_Base{
    private static final String TAG = ui_Chat.class.getName();
    /**
     * Cached location, static so it is kept across instances of this screen; a latitude or
     * longitude below 1, or a lastLbs of 0, is treated as having no fix.
     */
    private static double lat;
    private static double lng;
    private static long lastLbs = 0;

    /**
     * Plays the cue sounds (indexes 0 to 4, loaded in initUI) and voice messages; onDestroy
     * disposes it and sets it to null, which is why playAudio and stopPlay test for null.
     */
    protected YxdAudio audio = new YxdAudio(this);
    /**
     * Recorder shared by start, mPollTask and stop; a recording goes setOutputFile, prepare,
     * start, then ends either with stop, release, reset or with clear.
     */
    private  ExtAudioRecorder mSensor=ExtAudioRecorder.getInstanse(true) ;
    private ImageView volume ;
    private LinearLayout layTop;
    private RelativeLayout layVoice,button_setmode,button_add;
    private ImageView imgVoice,imgMode,btnDown;
    private ProgressBar progressBar;
    private TextView tvProgress;
    /**
     * Drawable ids are looked up by name in initUI, so these stay 0 until initUI runs.
     */
    private int id_chat_btn,chatfrom_voice_playing,chatfrom_voice_playing_f1,chatfrom_voice_playing_f2,chatfrom_voice_playing_f3;
    private int chatto_voice_playing,chatto_voice_playing_f1,chatto_voice_playing_f2,chatto_voice_playing_f3;
    private int amp1,amp2,amp3,amp4,amp5,amp6,amp7;
    //数字标识,0-未开始，1-收音间，2-松开撤消
    private int flags=0;
    /**
     * Time of the last accepted press on the voice button; another press within 1000 ms of it is
     * ignored.
     */
    private long lastDownVoice = 0;
    /**
     * Recording start time in ms; it is the file name suffix, the base of the 30-second limit and
     * the base of voiceLength.
     */
    private long startVoiceT = 0;
    /**
     * Output path returned by the recorder; null means no recording is ready, and in that case
     * doSend sends nothing in voice mode. stop clears it after each recording.
     */
    private String voiceName =null;
    /**
     * Length of the last recording in ms; sendFile puts it in front of the file name as the
     * message tag.
     */
    private int voiceLength = 0;
    private boolean isPlaying = false;
    /**
     * Raised on each new playback; an animation thread keeps running only while the token it
     * captured still equals this value.
     */
    private volatile int playToken = 0;
    /**
     * Path of the picture being sent; it is set before the camera starts, because the camera
     * writes to that file and onActivityResult reads the path from here.
     */
    private String picPath = null;
    //XML控件
    private EditText chat_editmessage;
    private YxdFaceView faceView ;
    private Button button_voice,btnFace,btnSend;

    /**
     * Window position of the voice button, taken on each accepted press; ACTION_MOVE compares the
     * finger against its top edge.
     */
    private Rect btnVoiceRect=new Rect();
    /**
     * Gap in ms between two amplitude polls while recording.
     */
    private static final int POLL_INTERVAL = 300;
    /**
     * Created with the activity, so posted tasks such as mPollTask run on that thread's looper and
     * may touch views.
     */
    private Handler mHandler = new Handler();
    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them, and each must
     * stay distinct.
     */
    private static final int PHOTO_PICKED_WITH_DATA = 3021;
    private static final int CAMERA_WITH_DATA = 3023;
    private static final int WAIT_SEND_PICTURE = 3026;

    @Override
    public int getContentView() {
        return MRes.layout(this, "ui_chat") ;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean isok = true;
        AudioManager mAudioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
        int currentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

        switch ( keyCode ){

            case KeyEvent.KEYCODE_VOLUME_UP:
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume+1, AudioManager.FLAG_SHOW_UI);
                break;

            case KeyEvent.KEYCODE_VOLUME_DOWN:
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, currentVolume-1, AudioManager.FLAG_SHOW_UI);
                break;

            case KeyEvent.KEYCODE_BACK:
                if(faceView.isShow()){
                    faceView.hide();
                    break;
                }
                onBackPressed();
                break ;

            default:
                isok = super.onKeyDown(keyCode, event);
        }

        return isok;
    }

    @Override
    protected void initUI() {
        //标识ID
        id_chat_btn = MRes.drawable(this, "chat_btn");
        amp1 = MRes.drawable(this,"amp1");
        amp2 = MRes.drawable(this,"amp2");
        amp3 = MRes.drawable(this,"amp3");
        amp4 = MRes.drawable(this,"amp4");
        amp5 = MRes.drawable(this,"amp5");
        amp6 = MRes.drawable(this,"amp6");
        amp7 = MRes.drawable(this,"amp7");
        chatfrom_voice_playing_f1 = MRes.drawable(this,"chatfrom_voice_playing_f1");
        chatfrom_voice_playing_f2 = MRes.drawable(this,"chatfrom_voice_playing_f2");
        chatfrom_voice_playing_f3 = MRes.drawable(this,"chatfrom_voice_playing_f3");
        chatto_voice_playing_f1 = MRes.drawable(this,"chatto_voice_playing_f1");
        chatto_voice_playing_f2 = MRes.drawable(this,"chatto_voice_playing_f2");
        chatto_voice_playing_f3 = MRes.drawable(this,"chatto_voice_playing_f3");
        chatfrom_voice_playing = MRes.drawable(this,"chatfrom_voice_playing");
        chatto_voice_playing = MRes.drawable(this,"chatto_voice_playing");

        super.initUI() ;

        //添加声音到列表
        try {
            // Cue indexes by use: 0 on voice press, 1 on release, 2 at the 30-second limit, 3
            // after a voice send completes, 4 when playback completes. One try covers all five, so
            // a failed asset skips the ones after it.
            audio.addSound(0, this.getResources().getAssets().openFd("sound/talkroom_press.mp3"));
            audio.addSound(1, this.getResources().getAssets().openFd("sound/talkroom_up.mp3"));
            audio.addSound(2, this.getResources().getAssets().openFd("sound/time_limit.mp3"));
            audio.addSound(3,this.getResources().getAssets().openFd("sound/after_upload_voice.mp3"));
            audio.addSound(4,this.getResources().getAssets().openFd("sound/play_completed.mp3"));
        } catch (IOException e) {
            e.printStackTrace();
        }
        //按钮
        btnSend = (Button)MRes.findViewById(this, "chat_send");
        // Send is visible only while the text box has text, so doSend(null, ...) takes the
        // keyboard branch and sends the typed text.
        btnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                doSend(null,new INotifyEvent() {
                    @Override
                    public void exec(Object sender) {
                        progressBar.setVisibility(View.GONE);
                        btnDown.setVisibility(View.VISIBLE);
                        // The class is compared exactly, so only a PtExecSendMsg that is not OK
                        // and has a non-empty ErrorMessage shows a hint; any other sender just
                        // resets the progress views.
                        if(sender!=null && sender.getClass()== PtChatManage.PtExecSendMsg.class){
                            PtChatManage.PtExecSendMsg obj=(PtChatManage.PtExecSendMsg)sender;
                            if(!obj.getIsOK() && obj.ErrorMessage!=null && obj.ErrorMessage.length()>0)
                                MCommon.Hint(ui_Chat.this,obj.ErrorMessage);
                        }
                    }
                });
            }
        });

        LinearLayout rl_bottom = (LinearLayout)MRes.findViewById(ui_Chat.this, "rl_bottom");
        chat_editmessage = (EditText) MRes.findViewById(this, "chat_editmessage");
        button_setmode = (RelativeLayout) MRes.findViewById(ui_Chat.this, "button_setmode");
        button_voice = (Button) MRes.findViewById(ui_Chat.this, "button_voice");
        button_add = (RelativeLayout) MRes.findViewById(ui_Chat.this, "button_add");
        btnFace = (Button) MRes.findViewById(ui_Chat.this, "button_face");
        layTop = (LinearLayout)MRes.findViewById(ui_Chat.this, "rl_top");
        layVoice = (RelativeLayout) MRes.findViewById(ui_Chat.this, "layVoice");
        imgVoice = (ImageView) MRes.findViewById(ui_Chat.this, "imgVoice");
        imgMode = (ImageView) MRes.findViewById(ui_Chat.this, "imgMode");
        tvProgress = (TextView) MRes.findViewById(ui_Chat.this, "tvProgress");
        volume = (ImageView) MRes.findViewById(ui_Chat.this, "volume");
        progressBar = (ProgressBar) MRes.findViewById(ui_Chat.this, "progressBar");
        progressBar.setVisibility(View.GONE);
        btnDown = (ImageView) MRes.findViewById(ui_Chat.this, "btnDown");
        btnDown.setVisibility(View.VISIBLE);

        // A drop in height is taken as the soft keyboard opening; an equal or larger height counts
        // as BIGGER. The change is queued to mInputHandler, so the emoji panel is toggled after
        // this resize callback returns.
        ResizeLayout layout = (ResizeLayout)MRes.findViewById(ui_Chat.this, "root_layout");
        layout.setOnResizeListener(new ResizeLayout.OnResizeListener() {
            @Override
            public void OnResize(int w, int h, int oldw, int oldh) {
                int change = BIGGER;
                if(h < oldh) {
                    change = SMALLER;
                }
                Message msg = new Message();
                msg.what = MSG_RESIZE;
                msg.arg1 = change;     //1:BIGGER, 2:SMALLER
                mInputHandler.sendMessage(msg);
            }
        });

        chat_editmessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Shows Send and hides the mode button while there is text, and swaps them back
                // when the box is emptied; the visibility checks skip calls that would change
                // nothing.
                if(chat_editmessage.getText().length()>0){
                    if(btnSend.getVisibility()!=View.VISIBLE){
                        btnSend.setVisibility(View.VISIBLE);
                        button_setmode.setVisibility(View.GONE);
                    }
                }else{
                    if(btnSend.getVisibility()!=View.GONE){
                        btnSend.setVisibility(View.GONE);
                        button_setmode.setVisibility(View.VISIBLE);
                    }
                }
            }
            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // The emoji panel sits over rl_bottom and types into chat_editmessage; it starts hidden.
        faceView = new YxdFaceView(this,rl_bottom,chat_editmessage);
        faceView.hide();

        //简易聊天
        if(item.usertype == PtChatData.IMUserType.ut_User){
            rl_bottom.setVisibility(View.VISIBLE);
            // The mode button's Tag is still null here, so changeMode sets up keyboard mode first.
            changeMode();
        }else{
            rl_bottom.setVisibility(View.GONE);
        }

        //切换键盘或语音
        button_setmode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Switches between voice and keyboard mode.
                doChangeMode();
            }
        });
        //语音按钮
        button_voice.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                // All press, slide and release handling for recording is in voiceTouch.
                return voiceTouch(view, motionEvent);
            }
        });
        layVoice.setVisibility(View.GONE);
        //表情
        btnFace.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opening the panel switches to keyboard mode first if voice mode is active. The
                // panel opens at once only when faceView.tag is 0. When tag is 1, hiding the
                // keyboard lets the layout grow, and InputHandler then shows the panel and sets
                // tag back to 0.
                if(!faceView.isShow()){
                    if(button_setmode.getTag()!=null)
                        doChangeMode();     //变为键盘模式
                    if(faceView.tag==0)
                        faceView.show();
                    hideInputMethod();
                }else{
                    faceView.hide();
                }
            }
        });
        //添加其它项
        button_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the menu of other message types: camera, album, file picker and location.
                showSendMoreTypeMsg();
            }
        });


        //添加对方为好友
        if(layTop != null){
            // The add-friend bar appears only when user data exists, the contact list is loaded,
            // the user is not yet a friend and is not the logged-in user.
            boolean isshow = (userdata!=null && PtFirendList.LinkMan!=null && !PtFirendList.LinkMan.existFriend(userdata.name));
            if(isshow && !IM.getUserName().equals(userdata.name)){
                MRes.findViewById(ui_Chat.this, "button_addtofirend").setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(userdata!=null){
                            PtFirendList.LinkMan.addFriend(userdata);
                            // Removing the listener after the first add means a second tap cannot
                            // add the friend again.
                            MRes.findViewById(ui_Chat.this, "button_addtofirend").setOnClickListener(null);
                            layTop.setVisibility(View.GONE);
                        }
                    }
                });
                layTop.setVisibility(View.VISIBLE);
            }else{
                layTop.setVisibility(View.GONE);
            }
        }

        //查看对方资料
        btnDown.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the other user's profile only when a user name exists and the contact list
                // is loaded.
                if(ui_Chat.this.userdata!=null && !TextUtils.isEmpty(ui_Chat.this.userdata.name) && PtFirendList.LinkMan!=null){
                    PtFirendList.showUserData(ui_Chat.this,ui_Chat.this.userdata.name);
                }
            }
        });
    }

    private void showSendMoreTypeMsg(){
        // The item index picks the action: 0 camera, 1 album, 2 file picker with crop, 3 location.
        new YxdAlertDialog.Builder(this)
                .setTitle("发送给 "+item.getTitle())
                .setItems(new String[]{"图片 - 拍张照片","图片 - 从相册选择","图片 - 选择图像文件","位置 - 我的位置"},new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        switch (i){
                            case 0:
                                getImageFromCamera();
                                break;
                            case 1:
                                getImageFromAlbum();
                                break;
                            case 2:
                                getImageFromFileList();
                                break;
                            case 3:
                                sendSelfLBS();
                                break;
                        }
                    }
                }).show();
    }

    /**
     * Needs external storage mounted. The camera gets an output Uri and writes the photo there, so
     * picPath is set before launch for the CAMERA_WITH_DATA result to read. Any exception becomes
     * a hint with its message.
     */
    protected void getImageFromCamera(){
        try{
            String sdStatus = Environment.getExternalStorageState();
            if(sdStatus.equals(Environment.MEDIA_MOUNTED)){
                final Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                picPath = PtChatData.getImageMsgFileName(0);
                getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picPath)));
                getImageByCamera.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
                startActivityForResult(getImageByCamera, CAMERA_WITH_DATA);
            }else{
                MCommon.Hint(this,"请确认已经插入SD卡");
            }
        }catch(Exception ex){
            MCommon.Hint(this, "启动相机失败。" + ex.getMessage());
        }
    }

    protected void getImageFromFileList(){
        try {
            // The crop extras ask for the picture back as a Bitmap in the "data" extra;
            // onActivityResult handles that in its Uri-null branch.
            Intent intent = getPhotoPickIntent();
            startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        } catch (Exception ex) {
            MCommon.Hint(this, "启动文件选择器失败。" + ex.getMessage());
        }
    }

    protected void getImageFromAlbum(){
        try {
            // ACTION_PICK on the gallery is tried first; the ACTION_GET_CONTENT chooser is used
            // only if that launch threw. Both return under PHOTO_PICKED_WITH_DATA.
            if( !getImageFromAlbumEx() ){
                Intent intent = new Intent();
                /* 开启Pictures画面Type设定为image */
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                /* 使用Action为Intent.ACTION_GET_CONTENT，开启Android内建的Image选择器 */
                intent.setAction(Intent.ACTION_GET_CONTENT);
                /*
                 * 取得相片后返回本画面
                 */
                startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
            }
        } catch (Exception ex) {
            MCommon.Hint(this, "启动相册失败。" + ex.getMessage());
        }
    }

    /**
     * Returns true once startActivityForResult returns normally. Exceptions are swallowed here so
     * getImageFromAlbum can fall back to the other picker.
     */
    protected boolean getImageFromAlbumEx(){
        boolean isok = false ;
        try
        {
            Intent i = new Intent(Intent.ACTION_PICK,android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            i.setType("image/*");
            startActivityForResult(i, PHOTO_PICKED_WITH_DATA);
            isok = true ;
        }
        catch (Exception ex)
        {
        }
        return isok ;
    }

    /**
     * Square crop of 200 by 200 with "return-data" set, so a picker that honors these extras
     * returns the Bitmap inline instead of a Uri.
     */
    public static Intent getPhotoPickIntent(){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
        intent.setType("image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 200);
        intent.putExtra("outputY", 200);
        intent.putExtra("return-data", true);
        return intent;
    }

    protected void sendSelfLBS(){
        // Takes IM's last known fix only when the cache has none, then asks for a fresh one;
        // doLocationChange runs when it arrives and closes the wait dialog shown below.
        if(lat<1 || lng<1 || lastLbs==0){
            lat = IM.getLat();
            lng = IM.getLng();
            lastLbs = IM.getLBSTime();
        }
        IM.getLocation(this,new INotifyEvent() {
            @Override
            public void exec(Object sender) {
                doLocationChange(sender);
            }
        });
        showWaitDlg("正在读取您的位置...");
    }

    private void doLocationChange(Object sender) {
        // Rereads the location from IM. If latitude or longitude is below 1 it shows a hint only.
        // Otherwise it shows a dialog with the coordinates to 5 decimals and an editable address,
        // and the dialog's send button posts a type 5 message.
        hideWaitDlg();
        lat = IM.getLat();
        lng = IM.getLng();
        lastLbs = IM.getLBSTime();
        if(lat<1 || lng<1){
            MCommon.Hint(ui_Chat.this, "无法获取到您的位置");
        }else{
            View v = MRes.inflate(this,"ui_chat_msg_lbsdata_popview",null);
            if(v!=null){
                TextView edtLatLng = (TextView)MRes.findViewById(v,"edtLatLng");
                if(edtLatLng!=null){
                    edtLatLng.setText(String.format("%.5f, %.5f",lat,lng));
                }
                final EditText edtAddress = (EditText)MRes.findViewById(v,"edtAddress");
                if(edtAddress!=null){
                    edtAddress.setText(IM.getLBSAddress());
                }
                YxdAlertDialog dlg = new YxdAlertDialog.Builder(this)
                        .setTitle("发送我的位置")
                        .setView(v)
                        .setNegativeButton("取消",null)
                        .setNeutralButton("发送",new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                String addr;
                                if(edtAddress==null)
                                    addr = IM.getLBSAddress();
                                else
                                    addr = edtAddress.getText().toString();
                                //地址放入JSON字符串前转义
                                if(addr!=null)
                                    addr = addr.replace("\\","\\\\").replace("\"","\\\"");
                                progressBar.setVisibility(View.VISIBLE);
                                // Locale.US keeps a '.' as decimal separator in the JSON whatever
                                // the device locale. Example: lat 31.230416, lng 121.473701 and
                                // address A"B give {"lat":31.23042, "lng":121.47370,
                                // "addr":"A\"B", "time":"..."}. A null address is formatted as the
                                // text null.
                                doSend(null,String.format(Locale.US,"{\"lat\":%.5f, \"lng\":%.5f, \"addr\":\"%s\", \"time\":\"%s\"}",lat,lng,addr,DateFormat.format("yyyy-MM-dd kk:mm:ss", System.currentTimeMillis())),5,new INotifyEvent() {
                                    @Override
                                    public void exec(Object sender) {
                                        progressBar.setVisibility(View.GONE);
                                        btnDown.setVisibility(View.VISIBLE);
                                        if(sender!=null && sender.getClass()== PtChatManage.PtExecSendMsg.class){
                                            PtChatManage.PtExecSendMsg obj=(PtChatManage.PtExecSendMsg)sender;
                                            if(!obj.getIsOK() && obj.ErrorMessage!=null && obj.ErrorMessage.length()>0)
                                                MCommon.Hint(ui_Chat.this,obj.ErrorMessage);
                                        }
                                    }
                                });
                            }
                        })
                        .create();
                dlg.show();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Only RESULT_OK results are handled; a cancelled picker, camera or preview does nothing.
        // Picker and camera results go to the ui_ViewPicture preview, and its result
        // (WAIT_SEND_PICTURE) does the send.
        if (resultCode == RESULT_OK)	//-1
        {
            switch (requestCode)
            {
                case PHOTO_PICKED_WITH_DATA:
                    Uri uri = data.getData();
                    Intent m;
                    // No Uri means the picker returned the Bitmap inline. It is saved as a JPEG to
                    // a new message file and marked flags 0, a file this app wrote. A Uri is
                    // turned into a file path and marked flags 1, an outside file.
                    if(uri==null){
                        Bitmap mbit=data.getParcelableExtra("data");
                        if(mbit==null)
                            break;
                        String path = PtChatData.getImageMsgFileName(0);
                        MCommon.saveBitmapToJPEG(mbit,path);
                        m = new Intent(this,ui_ViewPicture.class);
                        m.putExtra("fname", path);
                        m.putExtra("flags",0);
                    }else{
                        m = new Intent(this,ui_ViewPicture.class);
                        String fname = getPath(uri);
                        if(fname==null){
                            MCommon.Hint(this,"获取照片数据失败！");
                            break;
                        }
                        m.putExtra("fname",fname);
                        m.putExtra("flags",1);
                    }
                    startActivityForResult(m, WAIT_SEND_PICTURE);
                    break;
                case CAMERA_WITH_DATA:
                    // The camera result carries no path, so the one stored at launch is used; a
                    // null one means the launch did not set it.
                    String path = picPath;
                    if(path==null){
                        MCommon.Hint(this,"获取照片数据失败！");
                        break;
                    }

                    try {
                        // The bitmap is loaded from the file before that file is deleted and
                        // rewritten at the same path. An IOException is only logged, and the
                        // preview still opens with the path.
                        Bitmap mbit = BitmapCache.revitionImageSize(path,1000,1000);
                        MCommon.DeleteFile(path);
                        MCommon.saveBitmapToJPEG(mbit,path);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    Intent m1 = new Intent(this,ui_ViewPicture.class);
                    m1.putExtra("fname",path);
                    m1.putExtra("flags",0);
                    startActivityForResult(m1, WAIT_SEND_PICTURE);
                    break;
                case WAIT_SEND_PICTURE:
                    Bundle bundle = data.getExtras();
                    // The preview returns the file name and the flags it was given. Flags 1 means
                    // an outside file, so it is loaded through revitionImageSize into a new
                    // message file and that copy is sent. The picture goes as data type 2 with tag
                    // 0.
                    picPath = bundle.getString("fname");
                    if(bundle.getInt("flags")==1) {
                        try {
                            Bitmap mbit = BitmapCache.revitionImageSize(picPath, 1000, 1000);
                            picPath = PtChatData.getImageMsgFileName(0);
                            MCommon.saveBitmapToJPEG(mbit,picPath);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    sendFile(picPath,0,2,new INotifyEvent() {
                        @Override
                        public void exec(Object sender) {
                            progressBar.setVisibility(View.GONE);
                            btnDown.setVisibility(View.VISIBLE);
                            if(sender!=null && sender.getClass()== PtChatManage.PtExecSendMsg.class){
                                PtChatManage.PtExecSendMsg obj=(PtChatManage.PtExecSendMsg)sender;
                                if(!obj.getIsOK() && obj.ErrorMessage!=null && obj.ErrorMessage.length()>0)
                                    MCommon.Hint(ui_Chat.this,obj.ErrorMessage);
                            }
                        }
                    });
                    btnDown.setVisibility(View.GONE);
                    progressBar.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }

    /**
     * Looks up the file path behind a content Uri through the MediaStore DATA column. It returns
     * null when the query gives no cursor, the column is missing or no row comes back.
     * managedQuery leaves the cursor to the activity's lifecycle.
     */
    public String getPath(Uri uri) {
        String[] projection = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if(cursor==null)
            return null;
        int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
        if(column_index<0 || !cursor.moveToFirst())
            return null;
        return cursor.getString(column_index);
    }

    /************************
             输入
     *************************/
    private void doChangeMode(){
        // Tag null means keyboard mode and 1 means voice mode. The icon shows the mode a tap
        // switches to: the keyboard icon appears while in voice mode.
        if(button_setmode.getTag()==null){
            button_setmode.setTag(1);
            imgMode.setImageResource(MRes.drawable(this, "chatting_setmode_keyboard_btn"));
        }else{
            button_setmode.setTag(null);
            imgMode.setImageResource(MRes.drawable(this, "chatting_setmode_voice_btn"));
        }
        changeMode();
    }

    private void hideInputMethod(){
        InputMethodManager i = (InputMethodManager)this.getSystemService(Context.INPUT_METHOD_SERVICE);
        // The keyboard is dismissed through the window token of the decor view, which exists
        // even when no view has focus.
        i.hideSoftInputFromWindow(this.getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Runs the recording state in flags. A press starts recording and sets flags to 1. Sliding
     * above the button sets 2 (cancel) and sliding back sets 1. Release sends when flags is 1 and
     * discards when it is 2, and ACTION_CANCEL always discards. The return value comes from the
     * activity's onTouchEvent, so the button's own touch handling still runs when that is false.
     */
    private boolean voiceTouch(View view, MotionEvent motionEvent) {
        switch (motionEvent.getAction()){
            case MotionEvent.ACTION_DOWN:
                Log.d(TAG,"voiceTouch ACTION_DOWN.");
                // A press is accepted only when idle and more than 1000 ms after the last accepted
                // press. Example: last accepted press at 4500 ms, new press at 5000 ms, gap 500,
                // so nothing happens.
                if(flags==0 && System.currentTimeMillis()-lastDownVoice>1000){
                    if(isPlaying) {
                        MCommon.Hint(this,"正在播放声音，请稍等");
                        // flags stays 0, so the later MOVE and UP events of this gesture do
                        // nothing.
                        break;
                    }
                    flags=1;
                    lastDownVoice = System.currentTimeMillis();
                    getBtnVoicePosition();
                    button_voice.setText("松开 结束");
                    tvProgress.setText("手指上滑，取消发送");
                    tvProgress.setTextColor(Color.rgb(176,176,176));
                    start();
                    button_voice.setBackgroundResource(MRes.drawable(this,"chat_btn_pressed"));
                    imgVoice.setImageResource(MRes.drawable(this, "chat_recorder"));
                    volume.setVisibility(View.VISIBLE);
                    audio.playSound(0,0);
                    layVoice.setVisibility(View.VISIBLE);
                }
                break;
            case MotionEvent.ACTION_UP:
                Log.d(TAG,"voiceTouch ACTION_UP.");
                button_voice.setBackgroundResource(id_chat_btn);
                if(flags>0){
                    audio.playSound(1,0);
                    // Only flags 1 sends; a release while the cancel prompt shows (flags 2)
                    // discards the recording.
                    stop(flags==1);
                    flags=0;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                button_voice.setBackgroundResource(id_chat_btn);
                if(flags>0){
                    stop(false);
                    flags=0;
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if(flags>0){
                    long y = (long)motionEvent.getRawY();
                    // The view changes only when the state flips, not on every move event, so the
                    // images and text are not reset at each step.
                    if(y<btnVoiceRect.top){
                        if(flags==1){
                            flags=2;
                            //flags==2,取消发送
                            imgVoice.setImageResource(MRes.drawable(ui_Chat.this, "rcd_cancel_icon"));
                            volume.setVisibility(View.GONE);
                            tvProgress.setTextColor(Color.rgb(0,0xFF,0x33));
                            tvProgress.setText("手指松开，取消发送");
                        }
                    }else{
                        if(flags==2){
                            flags=1;
                            //flags==1,录音
                            imgVoice.setImageResource(MRes.drawable(ui_Chat.this, "chat_recorder"));
                            volume.setVisibility(View.VISIBLE);
                            tvProgress.setTextColor(Color.rgb(176,176,176));
                            tvProgress.setText("手指上滑，取消发送");
                        }
                    }
                }
                break;
        }
        return super.onTouchEvent(motionEvent);
    }

    private void changeMode(){
        // Voice mode hides the text box and emoji button, shows the hold-to-talk button, and
        // closes the emoji panel and keyboard. Keyboard mode does the reverse. Send is hidden in
        // both; the TextWatcher shows it again on the next text change.
        if(button_setmode.getTag()!=null){      //语音
            chat_editmessage.setVisibility(View.GONE);
            btnFace.setVisibility(View.GONE);
            button_voice.setVisibility(View.VISIBLE);

            this.faceView.hide();
            hideInputMethod();
        }else{                                  //键盘
            button_voice.setVisibility(View.GONE);
            chat_editmessage.setVisibility(View.VISIBLE);
            btnFace.setVisibility(View.VISIBLE);
        }
        btnSend.setVisibility(View.GONE);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //按钮可视屏幕位置
    private void getBtnVoicePosition(){
        int[] mDrawingLocation = new int[2];
        button_voice.getLocationInWindow(mDrawingLocation);
        btnVoiceRect.left = mDrawingLocation[0];
        btnVoiceRect.top = mDrawingLocation[1];
        btnVoiceRect.right = button_voice.getWidth() + btnVoiceRect.left;
        btnVoiceRect.bottom = button_voice.getHeight() + btnVoiceRect.top;
        Log.d(TAG,String.format("btnVoiceRect: %d,%d,%d,%d",btnVoiceRect.left,btnVoiceRect.top,btnVoiceRect.right,btnVoiceRect.bottom));
    }

    //开始录音
    private void start() {
        if(userdata==null)
            return;
        startVoiceT = System.currentTimeMillis();
        voiceName = PtChatData.getUserChatFileDataPath(userdata.name);
        MCommon.CreateDir(voiceName);   //生成目录
        voiceName += String.valueOf(startVoiceT);
        /////////////////////////////////////////////////////
        voiceName = mSensor.setOutputFile(voiceName);
        if(voiceName==null){
            MCommon.Hint(this,"设备还未准备好");
            return;
        }
        mSensor.prepare();
        mSensor.start();
        /////////////////////////////////////////////////////
        mHandler.postDelayed(mPollTask,POLL_INTERVAL);
    }

    private Runnable mPollTask = new Runnable() {
        @Override
        public void run() {
            // The amplitude is multiplied by 3 before updateDisplay maps it to one of the seven
            // meter images.
            double amp = mSensor.getAmplitude()*3;
            updateDisplay(amp);
            // Recording stops on its own past 30 s: started at 10000 ms, a poll at 40300 ms sees
            // 30300 and stops. flags is read for the send decision, then set to 0 before stop, so
            // the later release finds 0 and does nothing.
            if(System.currentTimeMillis()-startVoiceT>30*1000){
                boolean issend = flags==1;
                flags = 0;
                MCommon.Hint(ui_Chat.this,"已经录制了30秒,自动停止.");
                audio.playSound(2,0);
                stop(issend);
                button_voice.setBackgroundResource(id_chat_btn);
            }else if(flags>0){
                // Polling goes on only while a recording is active; stop also removes any queued
                // poll.
                mHandler.postDelayed(mPollTask, POLL_INTERVAL);
            }
        }
    };

    //录音结束
    private void stop(boolean issend) {
        // Cancels any queued poll, resets the meter and hides the overlay before deciding whether
        // to send.
        mHandler.removeCallbacks(mPollTask);
        volume.setBackgroundResource(amp1);
        layVoice.setVisibility(View.GONE);

        button_voice.setText("按住 说话");
        voiceLength = (int)(System.currentTimeMillis()-startVoiceT);
        // A hold under 300 ms is dropped even when a send was asked for; for example, a 250 ms
        // hold shows a hint and the recording is cleared.
        if(issend && voiceLength<300){
            MCommon.Hint(this,"语音时间太短了");
            issend = false;
        }
        if(issend){
            // The recorder is stopped, released and reset before doSend passes voiceName on. The
            // button is visible only in voice mode, so doSend takes the sendFile path with type 1
            // and voiceLength as the tag.
            mSensor.stop();
            mSensor.release();
            mSensor.reset();
            doSend(null,new INotifyEvent() {
                @Override
                public void exec(Object sender) {
                    audio.playSound(3,0);
                    progressBar.setVisibility(View.GONE);
                    btnDown.setVisibility(View.VISIBLE);
                    if(sender!=null && sender.getClass()== PtChatManage.PtExecSendMsg.class){
                        PtChatManage.PtExecSendMsg obj=(PtChatManage.PtExecSendMsg)sender;
                        if(!obj.getIsOK() && obj.ErrorMessage!=null && obj.ErrorMessage.length()>0)
                            MCommon.Hint(ui_Chat.this,obj.ErrorMessage);
                    }
                }
            });
        }else{
            // A discarded recording is handed to mSensor.clear and its length reset, so nothing is
            // sent.
            mSensor.clear();
            voiceLength = 0;
        }
        // sendFile has already built the message text from voiceName, so clearing it here leaves
        // that send as it is and makes the next voice send wait for a new recording.
        voiceName = null;
    }

    /**
     * Rounds the scaled amplitude and uses two values per image: 0 to 1 gives amp1, 2 to 3 amp2,
     * and so on up to 10 to 11 amp6. Any other value, including 12 and up, gives amp7. Example:
     * raw amplitude 2.4 is 7.2 after scaling, rounds to 7 and gives amp4.
     */
    private void updateDisplay(double signalEMA) {
        Log.d(TAG,String.format("signalEMA %.3f",signalEMA));
        switch ((int) Math.round(signalEMA)) {
            case 0:case 1:
                volume.setBackgroundResource(amp1);
                break;
            case 2:case 3:
                volume.setBackgroundResource(amp2);
                break;
            case 4:case 5:
                volume.setBackgroundResource(amp3);
                break;
            case 6:case 7:
                volume.setBackgroundResource(amp4);
                break;
            case 8:case 9:
                volume.setBackgroundResource(amp5);
                break;
            case 10:case 11:
                volume.setBackgroundResource(amp6);
                break;
            default:
                volume.setBackgroundResource(amp7);
                break;
        }
    }

    /**
     * Handles queued resize messages. A shrink hides the emoji panel and sets faceView.tag to 1.
     * The next growth shows the panel again and sets tag back to 0.
     */
    class InputHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch(msg.what) {
                case MSG_RESIZE:
                    if(msg.arg1 == BIGGER) {
                        if(faceView.tag==1){
                            faceView.show();
                            faceView.tag=0;
                        }
                    } else {
                        faceView.hide();
                        faceView.tag = 1;
                    }
                    break;
                default:
                    break;
            }
            super.handleMessage(msg);
        }
    }
    /**
     * msg.what value for resize messages; BIGGER and SMALLER go in arg1.
     */
    private static final int MSG_RESIZE = 1;
    private static final int BIGGER = 1;
    private static final int SMALLER = 2;
    /**
     * Created with the activity, so messages are handled on that thread's looper.
     */
    private InputHandler mInputHandler = new InputHandler();

    @Override
    protected void doSend(PtChatData.MsgRec msgrec,INotifyEvent callback){
        if(item.usertype == PtChatData.IMUserType.ut_User){
            String msg = null;
            if(msgrec==null){
                if(button_setmode.getTag()!=null){
                    //语音
                    if(voiceName==null)
                        return ;
                    sendFile(voiceName,voiceLength,1,callback);
                }else{                  //键盘
                    if(chat_editmessage.getText().length()==0){
                        MCommon.SetFoucs(this,chat_editmessage,true);
                        return ;
                    }
                    //发送信息
                    msg = chat_editmessage.getText().toString();
                    chat_editmessage.setText("");
                    super.doSend(msgrec,msg,0,callback);
                }
                btnDown.setVisibility(View.GONE);
                progressBar.setVisibility(View.VISIBLE);
            }else{
                super.doSend(msgrec,msg,0,callback);
            }
        }
    }

    private void sendFile(String fname,int tag,int chatDataType,INotifyEvent callback){
        if(fname!=null){
            // The payload is a 4-wide hex prefix of tag from MCommon.shortToHex followed by the
            // file name. Voice passes its length in ms as tag, pictures pass 0. A null name sends
            // nothing and never calls the callback.
            String msg = MCommon.shortToHex(tag,4) + fname;
            super.doSend(null,msg,chatDataType,callback);
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    //语音数据播放
    @Override
    protected void playAudio(final ImageView imgPlaying,final PtChatData.MsgRec msg,String filename){
        // Does nothing while a recording is active (flags not 0). A tap while playing stops the
        // playback; otherwise the file plays if it exists. The completion and error listeners both
        // release the player and clear isPlaying, and completion also plays cue 4.
        if(flags==0 && audio!=null){
            if(isPlaying){
                stopPlay();
            }else{
                if(MCommon.existsFile(filename)){
                    audio.playBackMusic(filename, new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mediaPlayer) {
                            mediaPlayer.release();
                            stopCallback();
                            audio.playSound(4,0);
                        }
                    },new MediaPlayer.OnErrorListener() {
                        @Override
                        public boolean onError(MediaPlayer mediaPlayer, int i, int i2) {
                            mediaPlayer.release();
                            stopCallback();
                            MCommon.Hint(ui_Chat.this,"啊呀,声音损坏了，无法播放");
                            return false;
                        }
                    });
                    isPlaying = true;
                    // Each playback takes a new token. Example: the first plays with 1, a stop and
                    // a new play use 2, and the first thread exits its loop the next time it wakes
                    // because 1 is not 2.
                    final int token = ++playToken;
                    if(imgPlaying!=null){
                        final ImageView img = imgPlaying;
                        final boolean isrecv=msg.isrecv;
                        Thread thd = new Thread(){
                            int imgId=0;
                            @Override
                            public void run(){
                                int i=0;
                                // Cycles f1, f2, f3, f1... every 300 ms until stopCallback clears
                                // isPlaying or a newer playback starts, then puts back the still icon.
                                while(isPlaying && token==playToken){
                                    // Wraps the frame index, so the frames repeat f1, f2, f3, f1
                                    // and so on, one every 300 ms.
                                    if(i>2){
                                        i=0;
                                    }
                                    if(isrecv){
                                        switch (i){
                                            case 0:
                                                imgId=chatfrom_voice_playing_f1;    break;
                                            case 1:
                                                imgId=chatfrom_voice_playing_f2;    break;
                                            case 2:
                                                imgId=chatfrom_voice_playing_f3;    break;
                                        }
                                    }else{
                                        switch (i){
                                            case 0:
                                                imgId=chatto_voice_playing_f1;      break;
                                            case 1:
                                                imgId=chatto_voice_playing_f2;      break;
                                            case 2:
                                                imgId=chatto_voice_playing_f3;      break;
                                        }
                                    }
                                    updateImg();
                                    i++;
                                    try {
                                        sleep(300);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                                // After the loop the still icon for the message direction is
                                // posted, so the bubble stops on its still image.
                                if(isrecv){
                                    imgId = chatfrom_voice_playing;
                                }else{
                                    imgId = chatto_voice_playing;
                                }
                                updateImg();
                            }

                            // imgId is boxed when it is posted, and the callback reads it back
                            // from MsgInfoCls.sender. Each update therefore shows the frame that
                            // was current at posting time, even if the thread has moved on.
                            private void updateImg(){
                                MsgEventHandler.postNotify(ui_Chat.this, imgId, null, new INotifyEvent() {
                                    @Override
                                    public void exec(Object sender) {
                                        MsgEventHandler.MsgInfoCls obj=(MsgEventHandler.MsgInfoCls)sender;
                                        int imgId=((Integer)obj.sender).intValue();
                                        img.setImageResource(imgId);
                                        img.invalidate();
                                    }
                                });
                            }
                        };
                        thd.start();
                    }
                }else{
                    MCommon.Hint(this,"啊呀，声音不存在了.");
                }
            }
        }
    }

    /**
     * Stops playback and clears isPlaying; the animation thread sees this within one 300 ms sleep
     * and puts back the still icon.
     */
    private void stopPlay(){
        if(audio!=null){
            audio.stopBackMusic();
            stopCallback();
        }
    }

    private void stopCallback(){
        isPlaying = false;
    }

    @Override
    public void onDestroy() {
        // The player is disposed and set to null, so later playAudio or stopPlay calls do nothing.
        if(audio!=null){
            audio.dispose();
            audio=null;
        }
        super.onDestroy();
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
}
