/*
 * Lets the user take or pick a picture, crop it, preview it and upload it as the account avatar. A
 * source activity (request 1 or 2) returns a path, which is forwarded to ClippingPageActivity
 * (request 3). Its byte result is stored in headerBytes and shown in headerImage. After a
 * confirmation dialog, save runs uploadHeader on a BackgroundTask. The task uploads the bytes as a
 * multipart file, then posts the new path to the user-info endpoint. On success it stores the path
 * in AppState.currentUser, returns result 100 and finishes. onTouch swaps each button's icon and
 * text colour while it is pressed.
 */
package com.dravitix.mycenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.dravitix.mycenter.header.ClippingPageActivity;
import com.dravitix.mycenter.header.SelectImagesFromLocalActivity;
import com.dravitix.newmain.LaunchChecker;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.CustomDialog;
import com.app.share.DataBean;
import com.app.share.DateUtil;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.dravitix.video.SelectVideoActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * 设置我的头像
 */
public class HeaderMainActivity extends Activity implements View.OnClickListener, View.OnTouchListener{
    private ViewTitle titleBar;
    private ImageLoader imageLoader;
    private ImageView headerImage;

    /**
     * buttonCount sizes the per-button arrays below. Index order 0 camera, 1 photo, 2 save is set
     * in initViews and must stay the same in buttonIds and buttonDrawables.
     */
    private int photoIndex = 2, buttonCount = 3;
    /**
     * The second index is the touch style: 0 released, 1 pressed. buttonColors uses the same
     * order.
     */
    private Drawable[][] buttonDrawables = new Drawable[buttonCount][2];
    private int[] buttonColors = new int[2];
    private int[] buttonIds = new int[buttonCount];
    /**
     * Holds the bytes returned by the clipping page. It stays null until a crop comes back, and
     * save does nothing while it is null.
     */
    private byte[] headerBytes = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);
        setContentView(R.layout.activity_header_main);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(this, true);
        initViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.header_camera: //录制视频
                // The source activity opens only when FileUtils2.checkStoragePermissions returns
                // true.
                if(!FileUtils2.checkStoragePermissions(this)) return;
                startActivityForResult(new Intent(this, SelectVideoActivity.class), 1);
                break;
            case R.id.header_photo: //从本地选择
                startActivityForResult(new Intent(this, SelectImagesFromLocalActivity.class), 2);
                break;
            case R.id.header_save: //保存图片
                // No cropped image yet, so there is nothing to upload and no dialog is shown.
                if(headerBytes == null) return;
                CustomDialog.messageBox(this, new String[]{"提示", "确定要更新当前头像码?", "确定", "取消"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        uploadHeader(); //上传提交
                    }
                });
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed child activities are ignored, so headerBytes keeps its previous
        // value.
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        switch (requestCode) {
            // Both sources return a file path under "path". The "type" extra tells the clipping
            // page which source it came from, and its answer comes back as request 3.
            case 1:
                Intent intent = new Intent(this, ClippingPageActivity.class);
                intent.putExtra("type","takePicture");
                intent.putExtra("path", data.getStringExtra("path"));
                startActivityForResult(intent,3);
                break;
            case 2:
                Intent intent2 = new Intent(this, ClippingPageActivity.class);
                intent2.putExtra("type","selectPicture");
                intent2.putExtra("path", data.getStringExtra("path"));
                startActivityForResult(intent2,3);
                break;
            case 3:
                // The crop result arrives as bytes under "result". They are decoded only for the
                // preview, and the same bytes are what uploadHeader sends.
                headerBytes = data.getByteArrayExtra("result");
                Bitmap head = BitmapFactory.decodeByteArray(headerBytes,0,headerBytes.length);
                headerImage.setImageBitmap(head);
                break;
        }
    }

    //按下和抬起时切换按钮的图标和文字颜色
    @Override
    public boolean onTouch(View view, MotionEvent event) {
        int style;
        // Only ACTION_UP (style 0) and ACTION_DOWN (style 1) change the look. Any other action
        // returns false and leaves the button as it is.
        if(event.getAction() == MotionEvent.ACTION_UP) style = 0;
        else if(event.getAction() == MotionEvent.ACTION_DOWN){
            style = 1;
        }
        else return false;
        int currentIndex =  indexOfButton(view.getId());
        if(currentIndex < 0) return false;
        // Every ImageView child gets the style's drawable and every TextView child gets the
        // style's colour.
        RelativeLayout buttonLayout = findViewById(buttonIds[currentIndex]);
        for(int i=0; i<buttonLayout.getChildCount(); i++){
            if(buttonLayout.getChildAt(i) instanceof ImageView)
                ((ImageView)buttonLayout.getChildAt(i)).setImageDrawable(buttonDrawables[currentIndex][style]);
            if(buttonLayout.getChildAt(i) instanceof TextView)
                ((TextView)buttonLayout.getChildAt(i)).setTextColor(buttonColors[style]);
        }
        // Returning false leaves the event unconsumed, so the same tap still reaches onClick.
        return false;
    }

    /**
     * Linear search over buttonIds. It returns -1 for ids that were never registered, and onTouch
     * then ignores the event.
     */
    private int indexOfButton(int id){
        for(int i=0; i<buttonCount; i++){
            if(id == buttonIds[i]) return i;
        }
        return -1;
    }

    /**
     * 初始化视图
     */
    private void initViews(){
        titleBar = findViewById(R.id.header_title);
        titleBar.setText("设置我的头像");
        headerImage = findViewById(R.id.header_img);

        buttonIds[0] = R.id.header_camera;
        buttonIds[1] = R.id.header_photo;
        buttonIds[2] = R.id.header_save;

        for(int i=0; i<buttonCount; i++){
            findViewById(buttonIds[i]).setOnClickListener(this);
            findViewById(buttonIds[i]).setOnTouchListener(this);
        }

        // [i][0] is the released icon and [i][1] the pressed icon, in the same order as buttonIds.
        buttonDrawables[0][0] = getResources().getDrawable(R.mipmap.header_camera1);
        buttonDrawables[0][1] = getResources().getDrawable(R.mipmap.header_camera2);
        buttonDrawables[1][0] = getResources().getDrawable(R.mipmap.header_photo1);
        buttonDrawables[1][1] = getResources().getDrawable(R.mipmap.header_photo2);
        buttonDrawables[2][0] = getResources().getDrawable(R.mipmap.header_save1);
        buttonDrawables[2][1] = getResources().getDrawable(R.mipmap.header_save2);
        buttonColors[0] = getResources().getColor(R.color.main_tab_font);
        buttonColors[1] = getResources().getColor(R.color.main_base);

        imageLoader = AppState.getImageLoader();
        //显示头像
        loadHeader();
    }

    /**
     * 显示头像
     */
    private void loadHeader(){
        try{
            // If HDpic is null, the bundled default image is shown; otherwise the image loader
            // fetches HttpApi.getAvatarUrl into the view. Any exception, including a null
            // currentUser, is swallowed and the view is left unchanged.
            if(AppState.currentUser.HDpic != null) {
                String header = HttpApi.getAvatarUrl();
                imageLoader.displayImage(header, headerImage);
            }
            else{
                headerImage.setImageDrawable(getResources().getDrawable(R.mipmap.default_header));
            }
        }
        catch(Exception ex){
        }
    }

    /**
     * 上传用户头像
     */
    private void uploadHeader(){
        // The loading dialog appears before the task starts and is dismissed in onComplete.
        final Loading loading = new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.show();

        new BackgroundTask() {
            @Override
            protected void onSuccess(Object data) {
                // The value cast here is the String that doUpload returns from call().
                handleResult((String) data);
            }

            @Override
            public Object call() {
                return doUpload();
            }

            @Override
            protected void dispatchException(Exception ex) {
                super.dispatchException(ex);
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }

            /**
             * 上传图片到服务器
             */
            public String doUpload(){
                // The empty string is the failure marker. handleResult treats any non-empty value
                // as the new avatar path.
                String myHeader="";
                try{
                    // One name is used both for the uploaded file and for the path stored in the
                    // profile. For timestamp T the file is header-T.jpg and the stored path is
                    // /System/header-T.jpg.
                    String fileName = "header-" + DateUtil.currentTimestamp() + ".jpg";
                    MultipartEntityBuilder meBuilder = MultipartEntityBuilder.create();
                    ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), "UTF-8");
                    // The session value at AppState.userSession[1][1] is sent as a Bearer value in
                    // a form field. The text parts are UTF-8 plain text.
                    meBuilder.addTextBody("Authorization", "Bearer " + AppState.userSession[1][1], contentType);
                    meBuilder.addTextBody("upType", "flash", contentType);
                    meBuilder.addTextBody("fileName", fileName);
                    meBuilder.addTextBody("destPath", "/System", contentType);
                    meBuilder.addTextBody("fileSize", String.valueOf(headerBytes.length), contentType);
                    meBuilder.addTextBody("isSaveData", "1", contentType);
                    meBuilder.addBinaryBody("file", headerBytes, ContentType.APPLICATION_OCTET_STREAM, fileName);

                    String result = HttpApi.postMultipart(false, meBuilder, HttpApi.uploadFileUrl);
                    // The upload counts as successful only when the reply is exactly "100". Any
                    // other reply, including null, stops here before the profile is changed.
                    if (result == null || !result.equals("100")) return myHeader;

                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                    DataBean.UpdateUserHeaderParam args = new DataBean.UpdateUserHeaderParam();
                    args.HDpic = "/System/" + fileName;
                    result = HttpApi.postJson(true, gson.toJson(args), HttpApi.updateUserInfoUrl);
                    if (result == null || result.equals("")) return myHeader;

                    DataBean.Result rt = gson.fromJson(result, DataBean.Result.class);
                    // Only errCode 100 returns the new path; any other code returns the empty
                    // string.
                    if (rt.errCode == 100) {
                        myHeader = args.HDpic;
                    }
                }
                catch(Exception ex) {
                    // Rethrowing means call() exits with the exception instead of returning an
                    // empty result.
                    throw ex;
                }
                return myHeader;
            }

            protected void handleResult(String data){
                if(!data.equals("")){
                    // Later reads of AppState.currentUser see the new path. Result code 100 tells
                    // the calling activity the avatar changed.
                    AppState.currentUser.HDpic = data;
                    HeaderMainActivity.this.setResult(100);
                    HeaderMainActivity.this.finish();
                }
                else{
                    Toast.makeText(HeaderMainActivity.this, "更新失败", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
