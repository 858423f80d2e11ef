/*
 * Lets a driver edit their car and identity details, attach three photos, and save them locally
 * and, when the account allows it, upload them. onCreate calls init, which fills the form from
 * CarInfoData.getLastCarState and then calls doSetUploadImageState. That method may log in again
 * or fetch the upload status in the background, calling itself again until it can show Save and
 * decide whether the form is editable. A photo tap stores the slot in index and opens the camera
 * or an album. onActivityResult rescales the picture and passes the file to doSetImage, which
 * records it in fnamec, fnamez or fnameid. doSave validates the form, stores it locally, sends a
 * MessageMap and reports through doShowState.
 */
package phb.cet;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.Html;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.NortaDor.CET.R;
import com.cyderia.mpctask.MpcTaskManage;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.msgpack.core.MessageMap;

import phb.data.CarInfoData;
import phb.data.LBMP;
import phb.data.PtUser;
import phb.data.PtUserManage;
import phb.data.GetPathFromUri4kitkat;

import nortador.common.BitmapCache;
import nortador.common.Common;
import nortador.frame.base.INotifyEvent;
import nortador.frame.base.YxdExecuteObj;
import nortador.frame.common.MCommon;
import nortador.frame.common.MRes;
import nortador.frame.config.CarData;
import nortador.frame.config.SvrConfig;
import nortador.im.PtChatData;
import nortador.ui.YxdActivity;
import nortador.ui.YxdAlertDialog;
import nortador.ui.ex.YxdCarNumberInput;

/**
 * Listens for its own clicks; the car number and type listeners are attached or removed by
 * doSetUploadImageState, depending on whether editing is allowed.
 */
public class ui_CarInfo extends YxdActivity implements View.OnClickListener
{
  private TextView tvCarType, tvCarNumber,tvImage;
  private LinearLayout layoutPICC,layoutPICZ,layoutPICID;
  private RelativeLayout layoutCarNumber, layoutCarType, layoutCarLength, layoutCarTonnage;

  private Button btnSave;
  private ImageView imgPICC,imgPICZ,imgPICID;
  private EditText edtCarLength, edtCarTonnage,edtRealName,edtIDCards;
  /**
   * Loaded in init; doSave copies the form back into it before validating and persists it with
   * CarInfoData.saveLastCarState.
   */
  private CarInfoData.CarInfo item;
  private View layExp,layImage,progressBar;
  private List<CarData.LineItem> lines;
  /**
   * Set when a photo is accepted or a plate is chosen; length and tonnage edits are detected
   * separately by a text comparison in onBackPressed.
   */
  private boolean isChange=false;
  /**
   * Recomputed on every doSetUploadImageState pass from PtUser.User.isNeedAddUpload(item.isAdd);
   * when true, only the name, ID number and ID photo are required and the request uses ACT APPEND.
   */
  private boolean isAdd;
  /**
   * Photo slot the next picker result belongs to: 0 is the hand-held licence, 1 the licence, 2 the
   * ID card; -1 until doImage runs, and doSetImage ignores results while it is below 0.
   */
  private int index=-1;
  /**
   * Current file paths of the three photos; null means no photo, which blocks saving when uploads
   * are allowed.
   */
  private String fnamec = null;
  private String fnamez = null;
  private String fnameid = null;
  /**
   * Output file the camera is told to write to; onActivityResult reads it back for
   * CAMERA_WITH_DATA.
   */
  private String picPath = null;
  private static long lastUpdateImageState=0; //记录上次成功获取上传图片状态的时间
  /**
   * Pending submission count; only the doShowState call that brings it to 0 hides the wait dialog
   * and reports the result.
   */
  private int uploadRef=0;
  /**
   * Server error text gathered during one save by doAppendErrMsg; cleared at the start of each
   * submission.
   */
  private String ErrorMsg=null;

  // Intent: 通知userInfo改变
  private static final String ACTION_UPDATE_USER = "update_user_action";

  /** 注册接收User改变通知的Receiver */
  public static void registerUpdateUserReceiver(Activity activity, BroadcastReceiver receiver){
      IntentFilter filter = new IntentFilter(ACTION_UPDATE_USER);
      activity.registerReceiver(receiver, filter);
  }
  public static void unregisterUpdateUserReceiver(Activity activity, BroadcastReceiver receiver){
    activity.unregisterReceiver(receiver);
  }

  /**
   * Request codes that let onActivityResult tell an album result from a camera result.
   */
  private static final int PHOTO_PICKED_WITH_DATA = 3021;
  private static final int CAMERA_WITH_DATA = 3023;

  @Override
  public int getContentView()
  {
    return R.layout.ui_carinfo;
  }

  @Override
  public void onBackPressed()
  {
    // Numeric fields are compared as text against the formatted saved values, so typing "12" where
    // 12 is stored ("12.0") counts as a change and triggers the save prompt.
    boolean ischanged =isChange || !edtCarLength.getText().toString().equals(floatToStr(item.length)) || !edtCarTonnage.getText().toString().equals(floatToStr(item.tonnage));
    if (!ischanged)
    {
      super.onBackPressed();
    }
    else
    {
      doQuestionSave();
    }
  }

  /**
   * Values below 0.1, including the unset 0, give empty text so the field shows its hint;
   * otherwise one decimal place, e.g. 9.6 gives "9.6" and 13 gives "13.0".
   */
  private String floatToStr(double v)
  {
     if (v < 0.1)
         return "";
     else
       return String.format("%.1f", v);
  }

  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    init();
  }

  @Override
  public void onClick(View v)
  {
    switch (v.getId())
    {
      case R.id.btnSave: doSave(); break;
      case R.id.tvCarNumber: doSelectCarNumber(); break;
      case R.id.tvCarType: showSelDialog("选择车型", LBMP.CARTYPE, tvCarType); break;

      // The second argument is the photo slot stored in index.
      case R.id.imgPICC: doImage("上传手持行驶证照片", 0); break;
      case R.id.examplePICC: {
        doShowExp(R.drawable.example_pc);
      }; break;
      case R.id.imgPICZ: doImage("上传行驶证照片", 1); break;
      case R.id.examplePICZ: doShowExp(R.drawable.example_pz); break;
      case R.id.imgPICID: doImage("上传身份证照片", 2); break;
      case R.id.examplePICID: doShowExp(R.drawable.example_pid); break;
      // Tapping the overlay or its image dismisses the example picture.
      case R.id.layExp: case R.id.imgExp: if (layExp != null) layExp.setVisibility(View.GONE); break;

    }
  }

  private void init()
  {
    // Fields are filled first; Save stays hidden and the progress bar visible until
    // doSetUploadImageState finishes a pass without a background fetch.
    item = CarInfoData.getLastCarState(ui_CarInfo.this);

    progressBar = findViewById(R.id.progressBar);

    btnSave  = (Button) findViewById(R.id.btnSave);

    layoutCarNumber = (RelativeLayout) findViewById(R.id.layoutCarNumber);
    layoutCarType = (RelativeLayout) findViewById(R.id.layoutCarType);
    layoutCarLength = (RelativeLayout) findViewById(R.id.layoutCarLength);
    layoutCarTonnage = (RelativeLayout) findViewById(R.id.layoutCarTonnage);

    edtRealName = (EditText)findViewById(R.id.edtRealName);
    edtIDCards = (EditText)findViewById(R.id.edtIDCards);

    tvCarNumber = (TextView) findViewById(R.id.tvCarNumber);
    tvCarType = (TextView) findViewById(R.id.tvCarType);


    btnSave.setOnClickListener(this);
    btnSave.setVisibility(View.GONE);
    progressBar.setVisibility(View.VISIBLE);

    edtCarLength = (EditText) findViewById(R.id.edtCarLength);
    edtCarTonnage = (EditText) findViewById(R.id.edtCarTonnage);

    edtRealName.setText(item.realName);
    edtIDCards.setText(item.idCards);

    tvCarNumber.setText(item.carNumber);
    tvCarType.setText(item.carType);
    edtCarLength.setText(floatToStr(item.length));
    edtCarTonnage.setText(floatToStr(item.tonnage));

    layExp = findViewById(R.id.layExp);
    layImage = findViewById(R.id.layImage);
    tvImage = (TextView) findViewById(R.id.tvImage);

    layoutPICC = (LinearLayout) findViewById(R.id.layoutPICC);
    layoutPICZ = (LinearLayout) findViewById(R.id.layoutPICZ);
    layoutPICID = (LinearLayout) findViewById(R.id.layoutPICID);

    imgPICC = (ImageView)findViewById(R.id.imgPICC);
    imgPICZ = (ImageView)findViewById(R.id.imgPICZ);
    imgPICID = (ImageView)findViewById(R.id.imgPICID);

    // Paths are copied even if the file no longer decodes, so a stored path still counts as a set
    // photo in doSave.
    loadImage(imgPICC, item.fnamec);
    loadImage(imgPICZ, item.fnamez);
    loadImage(imgPICID, item.fnameid);
    fnamec = item.fnamec;
    fnamez = item.fnamez;
    fnameid =  item.fnameid;

    imgPICC.setOnClickListener(this);
    imgPICZ.setOnClickListener(this);
    imgPICID.setOnClickListener(this);
    layExp.setOnClickListener(this);
    findViewById(R.id.examplePICC).setOnClickListener(this);
    findViewById(R.id.examplePICID).setOnClickListener(this);
    findViewById(R.id.examplePICZ).setOnClickListener(this);
    findViewById(R.id.imgExp).setOnClickListener(this);
    layExp.setVisibility(View.GONE);
    layImage.setVisibility(View.GONE);

    // true permits a background status fetch on this first pass.
    doSetUploadImageState(true);

    // A flags extra of 1 asks the user to complete their car details.
    if (getIntent().getIntExtra("flags",0)==1)
    {
       YxdAlertDialog.MsgBox(this, "完善资料", "尊敬的用户您好： \n\n　　请抽出一点时间来完善下您的车辆资料吧！完成后除了可以添加更多的智能配货线路，还可以在信息大厅查看更多的信息哦！");
    }
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    // Cancelled or failed pickers are ignored, and index keeps its last slot.
    if (this != null && resultCode == Activity.RESULT_OK)
    {
      String path;
      Bitmap bmp;
      switch (requestCode)
      {
        case PHOTO_PICKED_WITH_DATA:
        {

          // Some pickers return a URI and others only a bitmap in the "data" extra; a bitmap is
          // first written to a new file so both cases continue from a file path.
          Uri uri = data.getData();
          Bitmap photo = null;
          if(uri == null){//use bundle to get data
               photo = (Bitmap) data.getParcelableExtra("data"); //or get a thumbnail
               if (photo!=null)
                   path = PtChatData.getImageMsgFileName(0);
               else
                   return;
           } else{
               path = getPath(uri);
           }

            try {
                if (photo != null)
                    MCommon.saveBitmapToJPEG(photo, path);
                // The image is scaled within 1920 by 1920 and re-encoded to the path from
                // PtChatData.getImageMsgFileName(0), after deleting any file there; that path is
                // what doSetImage records.
                bmp = BitmapCache.revitionImageSize(path, 1920,1920);
                path=PtChatData.getImageMsgFileName(0);
                MCommon.DeleteFile(path);
                MCommon.saveBitmapToJPEG(bmp, path);
                doSetImage(path);
            } catch (IOException e1) {
                e1.printStackTrace();
                MCommon.Hint(this,"获取照片数据失败！");
            }

        }
        break;

      case CAMERA_WITH_DATA:
          // The camera wrote to picPath, which getImageFromCamera set before starting it.
          path = picPath;
          if (path==null)
          {
             MCommon.Hint(this,"获取照片数据失败！");
             break;
          }

          try {
              // The camera file is replaced in place by its scaled JPEG.
              bmp = BitmapCache.revitionImageSize(path,1920,1920);

              MCommon.DeleteFile(path);
              MCommon.saveBitmapToJPEG(bmp, path);
              doSetImage(path);
          } catch (IOException e) {
              e.printStackTrace();
              MCommon.Hint(this,"获取照片数据失败！");
          }

          break;

      }
    }
  }

  private void doShowExp(int drawable)
  {
    ImageView v = (ImageView)findViewById(R.id.imgExp);
    if (v!=null)
    {
       v.setImageResource(drawable);
       layExp.setVisibility(View.VISIBLE);
    }
  }


  /**
   * Picks the view and path field by index. An empty path clears the slot. Otherwise the file must
   * decode to at least 128x128, so a 100x300 image is rejected with a hint and the previous photo
   * kept; isChange is set only when a photo is accepted.
   */
  private void doSetImage(String file)
  {
    if (this==null || imgPICC==null || imgPICZ==null || index<0) return;

    ImageView v;
    if (index==0)
        v=imgPICC;
    else if (index==1)
        v=imgPICZ;
    else
        v=imgPICID;

    if (TextUtils.isEmpty(file))
    {
      v.setImageBitmap(null);
      if (index == 0)
        fnamec = null;
      else if (index == 1)
        fnamez = null;
      else
        fnameid = null;
    }
    else
    {
      Bitmap bm = BitmapFactory.decodeFile(file);
       if (bm != null && bm.getWidth()>=128 && bm.getHeight()>=128)
       {
          v.setImageBitmap(bm);
          if (index == 0)
            fnamec = file;
          else if (index == 1)
            fnamez = file;
          else
            fnameid = file;

          isChange= true;
       }
       else
          showHint("您选择的照片太小了");
    }
  }


  /**
   * Display only, using the same 128-pixel minimum as doSetImage; a missing or undecodable file is
   * skipped without a message.
   */
  private void loadImage(ImageView imageView, String imagePath)
  {
    if (imagePath==null || "".equals(imagePath)) return;

    Bitmap bm = BitmapFactory.decodeFile(imagePath);
    if (bm != null)
    {
      if (bm.getWidth()>=128 && bm.getHeight()>=128)
          imageView.setImageBitmap(bm);
      else
          showHint("您选择的照片太小了");
    }
  }

  /**
   * Stores the slot before showing the dialog so the later onActivityResult knows which photo to
   * replace; item 0 opens the camera, item 1 the album.
   */
  private void doImage(String title, int flags)
  {
      index = flags;

      new YxdAlertDialog.Builder(this).setTitle(title)
        .setItems(new String[]{"拍照", "从相册选择"}, new DialogInterface.OnClickListener()
        {
          @Override
          public void onClick(DialogInterface dialog, int which)
          {
            switch (which)
            {
              case 0: getImageFromCamera();
                 break;
              case 1: getImageFromAlbum();
                break;
            }
          }
        }).show();
  }

  /**
   * Needs mounted external storage; the output path is fixed in advance, so the result intent
   * carries no image data.
   */
  protected void getImageFromCamera()
  {
    try
    {
      String state = Environment.getExternalStorageState();
      if (state.equals(Environment.MEDIA_MOUNTED))
      {
        Intent getImageByCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        picPath = PtChatData.getImageMsgFileName(0);
        getImageByCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(picPath)));
        getImageByCamera.putExtra("android.intent.extra.videoQuality", 1);
        startActivityForResult(getImageByCamera, CAMERA_WITH_DATA);
      }
      else
        MCommon.Hint(this, "请确认已经插入SD卡");
    }
    catch (Exception e)
    {
      MCommon.Hint(this, "启动相机失败。" +e.getMessage());
    }
  }

  /**
   * Tries the media-store ACTION_PICK first and falls back to ACTION_GET_CONTENT only if starting
   * it throws; both use PHOTO_PICKED_WITH_DATA.
   */
  protected void getImageFromAlbum()
  {
    try
    {
      if (!getImageFromAlbumEx())
      {
        Intent intent = new Intent();
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
      }
    }
    catch (Exception e)
    {
      MCommon.Hint(this, "启动相册失败。" +e.getMessage());
    }
  }

  /**
   * Returns false only when startActivityForResult throws, for example when no app handles
   * ACTION_PICK.
   */
  protected boolean getImageFromAlbumEx()
  {
    boolean result = false;
    try{
        Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        startActivityForResult(intent, PHOTO_PICKED_WITH_DATA);
        result = true;
    }catch(Exception e){}
    return result;
  }

  public String getPath(Uri uri)
  {
    return GetPathFromUri4kitkat.getPath(this,uri);
  }


  /**
   * Editing is allowed while no car number is stored yet, or when the user's upload flag permits
   * it.
   */
  private boolean AllowUpdateCarData()
  {
    return (TextUtils.isEmpty(item.carNumber) || PtUser.User.getUploadImgAllowUpdate());
  }

  /** 设置上传图片的显示状态(mustget = 是否必须异步获取) */
  private void doSetUploadImageState(boolean mustGet)
  {
    // Does nothing until both the user and the views exist.
    if (PtUser.User == null || this.layImage == null) return;


    // A user who has passed but still needs car authentication logs in again. Both callbacks may
    // set status code 15 and then re-run this method with mustGet false, so no status fetch
    // follows the login.
    if (PtUser.User.isPassStatus() && PtUser.User.needCarAuth()) {
      ui_Logon.Login(this, PtUser.User.getUserName(),
          PtUser.User.getPassword(), "", new INotifyEvent() {
            @Override
            public void exec(Object sender) {
              MpcTaskManage.LoginExecObj obj = (MpcTaskManage.LoginExecObj) sender;
              if (!obj.isOK()) {
                PtUser.User.setUploadImgStatusCode(15);
              }
              doSetUploadImageState(false);
            }
          }, new INotifyEvent() {
            @Override
            public void exec(Object sender) {
              if (PtUser.User != null && PtUser.User.Logined && PtUser.User.needCarAuth()) {
                PtUser.User.setUploadImgStatusCode(15);
              }
              doSetUploadImageState(false);
            }
          });
      return;
    }

    // Passed and car-authenticated users trigger the update-user broadcast on every pass.
    if (PtUser.User.isPassStatus() && PtUser.User.isCarAuthed())
        notifyUpdateUser();

    int code = PtUser.User.getUploadImgStatusCode();
    // The status fetch is throttled: it runs only if more than 10000 ms have passed since the last
    // successful fetch. lastUpdateImageState is static, so reopening this screen within 10 s
    // reuses the cached status instead of asking again; an unknown status is always asked for.
    mustGet = mustGet && (code<0 || System.currentTimeMillis()-lastUpdateImageState>10000);
    // Status code 1 is never fetched again.
    if (code==1)
    {
      mustGet=false;
    }

    // Known status codes show the server's status text, rendered as HTML.
    if (code>=0)
    {
      tvImage.setHint(null);
      tvImage.setText(Html.fromHtml(PtUser.User.getUploadImgStatus()));
    } else
    {
      tvImage.setText(null);
      tvImage.setHint(null);
    }

    isAdd = PtUser.User.isNeedAddUpload(item.isAdd);

    // The background fetch hides Save and shows progress. Its callback re-runs this method without
    // fetching and stamps lastUpdateImageState only on success, so a failed fetch leaves the
    // throttle open for the next visit.
    if (mustGet)
    {
      if (code<0)
      {
         // With an unknown status and no valid image server there is nothing to ask; a synchronous
         // pass shows the maintenance hint instead.
         if (SvrConfig.UploadImage == null || !SvrConfig.UploadImage.isValid())
         {
            doSetUploadImageState(false);
            return;
         }
         tvImage.setHint("正在获取状态...");
      }
      progressBar.setVisibility(View.VISIBLE);
      btnSave.setVisibility(View.GONE);
      PtUser.User.GetUploadImageStatus(this, new INotifyEvent()
      {
        @Override
        public void exec(Object sender)
        {
          doSetUploadImageState(false);
          if (sender!=null && ((YxdExecuteObj)sender).getIsOK())
          {
              lastUpdateImageState = System.currentTimeMillis();
          }
        }
      });
      return;
    } else if (SvrConfig.UploadImage == null || !SvrConfig.UploadImage.isValid())
    {
      tvImage.setHint("照片服务器维护中");
    } else if (code<0)
    {
      tvImage.setHint("获取状态失败");
    }
    // Reached by every pass that does not start a fetch, so Save becomes visible here.
    progressBar.setVisibility(View.GONE);
    btnSave.setVisibility(View.VISIBLE);

    // Locked mode hides the photo section, disables every input and detaches the plate and car
    // type click handlers so their dialogs cannot open.
    if (!AllowUpdateCarData())
    {
      layImage.setVisibility(View.GONE);
      edtRealName.setEnabled(false);
      edtIDCards.setEnabled(false);
      tvCarNumber.setOnClickListener(null);
      tvCarType.setOnClickListener(null);
      setBackground(tvCarNumber, R.drawable.edt_bg_selector);
      setBackground(tvCarType, R.drawable.edt_bg_selector);
      edtCarLength.setEnabled(false);
      edtCarTonnage.setEnabled(false);
      setActivated(edtCarLength, false);
      setActivated(edtCarTonnage, false);

      tvCarType.setEnabled(false);
      tvCarNumber.setEnabled(false);

      edtCarLength.setFocusableInTouchMode(false);
      edtCarTonnage.setFocusableInTouchMode(false);
    } else
    {
      layImage.setVisibility(View.VISIBLE);
      edtRealName.setEnabled(true);
      edtIDCards.setEnabled(true);
      edtCarLength.setEnabled(true);
      edtCarTonnage.setEnabled(true);
      tvCarType.setEnabled(true);
      tvCarNumber.setEnabled(true);
      tvCarNumber.setOnClickListener(this);
      tvCarType.setOnClickListener(this);
      setActivated(edtCarLength, true);
      setActivated(edtCarTonnage, true);
      setBackground(tvCarNumber, R.drawable.textview_bg_selector);
      setBackground(tvCarType, R.drawable.textview_bg_selector);
      edtCarLength.setFocusableInTouchMode(true);
      edtCarTonnage.setFocusableInTouchMode(true);

      // In add mode the car rows and both licence photo rows are hidden, leaving the name, ID
      // number and ID photo.
      if  (isAdd)
      {
         layoutCarNumber.setVisibility(View.GONE);
         layoutCarType.setVisibility(View.GONE);
         layoutCarLength.setVisibility(View.GONE);
         layoutCarTonnage.setVisibility(View.GONE);
         layoutPICC.setVisibility(View.GONE);
         layoutPICZ.setVisibility(View.GONE);

      }
    }
  }

  /**
   * Resolves the resource and applies it through the Drawable overload, then sets the left padding
   * from edt_line_title_padding_left_m and the other three sides to 0.
   */
  private void setBackground(View v, int resid)
  {
    setBackground(v, MRes.getDrawable(this, resid));
    v.setPadding((int)MRes.getDimension(this, R.dimen.edt_line_title_padding_left_m), 0, 0, 0);
  }

  // 通知User改变
  private void notifyUpdateUser(){
    // Received by any receiver registered through registerUpdateUserReceiver.
    Intent intent = new Intent(ACTION_UPDATE_USER);
    sendBroadcast(intent);
  }

  // 选择车牌
  private void doSelectCarNumber(){
    // The dialog starts with the current plate; on confirm the plate is written back and isChange
    // is set.
    YxdCarNumberInput dlg = new YxdCarNumberInput(this, tvCarNumber.getText().toString(),new INotifyEvent(){
      @Override
      public void exec(Object sender){
        tvCarNumber.setText(((YxdCarNumberInput)sender).getCarNumber());
        isChange=true;
      }
    });
    dlg.show();
  }

  // 确认时提示保存，或放弃保存
  private void doQuestionSave(){
    // "否" closes without saving; "保存" runs doSave, which closes the screen only after a successful
    // submission.
    new YxdAlertDialog.Builder(this).setTitle("是否保存")
            .setMessage("资料已被修改，是否保存？")
            .setNeutralButton("否", new DialogInterface.OnClickListener()
            {
                        @Override
                        public void onClick(DialogInterface dialog, int which)
                        {
                          ui_CarInfo.this.finish();
                        }
                      })
            .setPositiveButton("保存", new DialogInterface.OnClickListener()
            {
              @Override
              public void onClick(DialogInterface dialog, int which)
              {
                doSave();
              }
            }).show();
  }

  /**
   * The form is copied into item before validation, so a failed check returns with item changed in
   * memory but nothing saved or sent.
   */
  private void doSave()
  {
    item.carNumber = tvCarNumber.getText().toString();
    item.carType = tvCarType.getText().toString();
    // Text that does not parse becomes 0, which then fails the range check when isAdd is false.
    item.length = MCommon.strToFloat(edtCarLength.getText().toString(), 0);
    item.tonnage = MCommon.strToFloat(edtCarTonnage.getText().toString(), 0);
    item.realName = edtRealName.getText().toString();
    item.idCards = edtIDCards.getText().toString();
    item.isAdd = isAdd;

    if (TextUtils.isEmpty(item.realName))
    {
        showHint("请输入真实姓名");
        return;
    }

    if (TextUtils.isEmpty(item.idCards))
    {
        showHint("请输入身份证号码");
        return;
    }

    if (!isAdd)
    {
       if (TextUtils.isEmpty(item.carNumber))
       {
          showHint("请输入车牌号码");
          return;
       }

       if (TextUtils.isEmpty(item.carType))
       {
          showHint("请选择车型");
          return;
       }

       // Length and tonnage must lie in (0, 500]; for example 0 or 600 is rejected.
       if (item.length<=0 || item.length>500)
       {
          showHint("请输入有效的车长");
          return;
       }

       if (item.tonnage<=0 || item.tonnage>500)
       {
          showHint("请输入有效载重");
          return;
       }
    }


    // Photos are checked only when uploads are allowed: all three are needed normally, only the ID
    // photo in add mode.
    if (PtUser.User.getUploadImgAllowUpdate())
    {
        if (!isAdd)
        {
           if (fnamec == null)
           {
              showHint("请设置手持行驶证照片");
              return;
           }

           if (fnamez == null) {
             showHint("请设置行驶证照片");
           return;
           }
        }

        if (fnameid == null)
        {
           showHint("请设置身份证照片");
           return;
        }

        if (SvrConfig.UploadImage == null || !SvrConfig.UploadImage.isValid())
        {
            showHint("服务器维护中，请重启APP再试。");
            return;
        }

        // Saved photo paths change only here, so when uploads are not allowed the stored paths
        // stay as they were.
        item.fnamec = fnamec;
        item.fnamez = fnamez;
        item.fnameid = fnameid;
    }

    MessageMap map = null;
    if (PtUser.User.getUploadImgAllowUpdate())
    {
      map = new MessageMap();
      // APPEND sends the name, ID number, user id and ID photo; Upload sends the full car data,
      // all three photos and USERTYPE 1.
      if (isAdd)
      {
          map.put("ACT", "APPEND");
          map.put("REALNAME", item.realName);
          map.put("IDNO", item.idCards);
          map.put("UID", PtUser.User.Ident);
          map.putFile("PICID", fnameid);

      }
      else
      {
         map.put("ACT", "Upload");
         map.put("USERNAME", PtUser.User.getUserName());
         map.put("UID", PtUser.User.Ident);
         map.put("USERTYPE", 1);
         if (item!=null)
         {
           map.put("CP", item.carNumber);
           map.put("CX", item.carType);
           map.put("CC", item.length);
           map.put("ZZ", item.tonnage);
         }
         else
         {
           map.put("CP", "");
           map.put("CX", "");
           map.put("CC", 0.0f);
           map.put("ZZ", 0.0f);
         }
         map.putFile("PICC", fnamec);
         map.putFile("PICZ", fnamez);
         map.putFile("PICID", fnameid);
         map.put("REALNAME", item.realName);
         map.put("IDNO", item.idCards);
      }
      // One submission is pending, so a single doShowState call completes the save.
      uploadRef = 1;
    }
    else
    {
      uploadRef = 1;
    }

    ErrorMsg = null;
    Common.showWaitDlg(this, "正在提交，请等待...");

    // Saved locally before the server answers, so the edits persist even if the upload fails.
    CarInfoData.saveLastCarState(this, item);

    // Without an upload, the save is reported as successful at once.
    if (PtUser.User.getUploadImgAllowUpdate() && map!=null)
      PtUser.User.SendMessageMap(this, map,
            SvrConfig.UploadImage.ip,
            SvrConfig.UploadImage.port, new INotifyEvent()
      {
        @Override
        public void exec(Object sender)
        {
          // A null sender counts as failure with no server message; a successful upload sets
          // status code 0 locally.
          if (sender != null)
          {
            PtUserManage.PtExecUploadImage obj = (PtUserManage.PtExecUploadImage) sender;
            if (obj.getIsOK())
              PtUser.User.setUploadImgStatusCode(0); // 提交完毕
            doAppendErrMsg(obj.ErrorMessage);
            doShowState(obj.getIsOK());
          } else
          {
            Common.hideWaitDlg();
            doShowState(false);
          }
        }
      }, null);
    else
      doShowState(true);

  }

  /**
   * Joins multiple messages with ", ".
   */
  private void doAppendErrMsg(String msg)
  {
    if (TextUtils.isEmpty(ErrorMsg))
      ErrorMsg = msg;
    else
      ErrorMsg = ErrorMsg + ", " + msg;
  }

  /**
   * Success shows a hint and closes the screen; failure keeps it open and adds any collected
   * server message to the hint.
   */
  private void doShowState(boolean isok)
  {
    uploadRef--;
    if (uploadRef <= 0)
    {
      Common.hideWaitDlg();
      if (isok)
      {
          showHint("保存车辆信息成功");
          finish();
      } else
      if (TextUtils.isEmpty(ErrorMsg))
        showHint("保存车辆信息失败");
      else
        showHint("保存车辆信息失败: " + ErrorMsg);
    }
  }

}
