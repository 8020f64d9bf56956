/*
 * Collects a feedback message with a type and an optional image, then submits it. The image view
 * toggles a bottom popup that offers the camera screen or the local picker. The type field opens a
 * MsgSelectView dialog that stores the chosen item's Id in the view's tag. Save checks the text
 * and type, copies them into formValues and asks for confirmation. onActivityResult scales the
 * picture, previews it and keeps JPEG bytes in imageBytes. submitMessage then, on a
 * BackgroundTask, uploads the image if there is one and posts the message as JSON. On success it
 * returns result 100 and finishes.
 */
package com.dravitix.mycenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.dravitix.mycenter.header.ImageCompressor;
import com.dravitix.mycenter.header.SelectImagesFromLocalActivity;
import com.dravitix.newmain.LaunchChecker;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.BottomPopupWindow;
import com.app.share.CustomDialog;
import com.app.share.DataBean;
import com.app.share.DateUtil;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.dravitix.video.SelectVideoActivity;

import java.io.ByteArrayOutputStream;
import java.util.List;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;

/**
 * 添加留言
 */
public class MsgAddActivity extends Activity implements View.OnClickListener{
    private ViewTitle titleBar;
    private TextView typeView;
    private TextView contentText;
    private ImageView attachImage;

    /**
     * Null until a picture is chosen; while null, the message is sent with no image.
     */
    private byte[] imageBytes = null;
    /**
     * Index 0 holds the message text and index 1 the type Id as text. Both are filled by the save
     * click before submitMessage reads them.
     */
    private String[] formValues = new String[]{"","",};
    private BottomPopupWindow imagePopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);
        setContentView(R.layout.activity_msg_add);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(this, true);
        initViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.msg_add_img:
                imagePopup.toggle();
                break;
            case R.id.msg_add_camera:
                // The popup is closed before the picker opens, in both picture cases.
                imagePopup.close();
                if(!FileUtils2.checkStoragePermissions(this)) return;
                startActivityForResult(new Intent(this, SelectVideoActivity.class), 1);
                break;
            case R.id.msg_add_photo:
                imagePopup.close();
                startActivityForResult(new Intent(this, SelectImagesFromLocalActivity.class), 2);
                break;
            case R.id.msg_add_save:
                formValues[0] = contentText.getText().toString();
                // Empty text is rejected before the type check. Text made only of spaces is not
                // empty and passes.
                if(formValues[0].equals("")){
                    Toast.makeText(MsgAddActivity.this, "留言信息不能为空!", Toast.LENGTH_SHORT).show();
                    return;
                }
                // The tag is set only after a type is confirmed in the dialog, so null means no
                // type has been chosen.
                if(typeView.getTag() == null){
                    Toast.makeText(MsgAddActivity.this, "请选择反馈类型!", Toast.LENGTH_SHORT).show();
                    return;
                }
                formValues[1] = typeView.getTag().toString();
                CustomDialog.messageBox(this, new String[]{"提示", "确定要提交吗?", "确定", "取消"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        submitMessage(); //提交
                    }
                });
                break;
            case R.id.msg_add_type: //分类下拉列表
                final MsgSelectView selectView = new MsgSelectView(this);
                selectView.setOnlyCheck(true);
                CustomDialog.messageBox(this, new String[]{"请选择反馈类型",
                        null,
                        "确定", "取消"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The first selected item wins: its KeyName is shown and its Id is kept in
                        // the tag for later parsing as an integer. With nothing selected, the
                        // field keeps its previous value.
                        List<DataBean.KeyValue> selected = selectView.getSelectItem();
                        dialog.dismiss();
                        if (selected==null || selected.size() <= 0) return;
                        DataBean.KeyValue item = selected.get(0);
                        typeView.setText(item.KeyName);
                        typeView.setTag(item.Id);
                    }
                }, null, null, selectView);
                break;
            case R.id.msg_add_type_down:
                // The arrow passes its tap to the type field, which opens the same dialog.
                typeView.performClick();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode != Activity.RESULT_OK) {
            return;
        }
        Bitmap bitmap=null;

        // Both request codes load the returned path through ImageCompressor.loadScaledBitmap. Any
        // other code leaves bitmap null, so nothing below runs.
        switch (requestCode){
            case 1:
                //压缩图片
                bitmap = ImageCompressor.loadScaledBitmap(data.getStringExtra("path"), this);
                break;
            case 2:
                bitmap = ImageCompressor.loadScaledBitmap(data.getStringExtra("path"), this);
                break;
        }

        if(bitmap != null) {
            attachImage.setImageBitmap(bitmap);
            //转为JPEG字节，提交时上传
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            // Compressed at JPEG quality 100. The new bytes replace any image picked earlier.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
            imageBytes = outputStream.toByteArray();
        }
    }

    /**
     * 初始化视图
     */
    private void initViews(){
        titleBar = findViewById(R.id.msg_add_title);
        titleBar.setText("编辑留言");
        attachImage = findViewById(R.id.msg_add_img);
        attachImage.setOnClickListener(this);
        typeView = findViewById(R.id.msg_add_type);
        typeView.setOnClickListener(this);
        contentText = findViewById(R.id.msg_add_sendtext);
        findViewById(R.id.msg_add_save).setOnClickListener(this);
        findViewById(R.id.msg_add_type_down).setOnClickListener(this);
        findViewById(R.id.msg_add_camera).setOnClickListener(this);
        findViewById(R.id.msg_add_photo).setOnClickListener(this);

        imagePopup = new BottomPopupWindow(this);
        // The panel is a view already in this layout; toggle and close show and hide it.
        imagePopup.setPanelView(findViewById(R.id.msg_img_popup));
    }

    /**
     * 提交消息
     */
    private void submitMessage(){
        final Loading loading = new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.show();

        new BackgroundTask() {
            @Override
            protected void onSuccess(Object data) {
                handleResult((String) data);
            }

            @Override
            public Object call() {
                return sendMessage();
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
             * 向服务器提交消息
             */
            public String sendMessage(){
                // Stays empty when imageBytes is null, which means the message has no attachment.
                String images="";
                try{
                    if(imageBytes != null) {
                        images = "msg-" + DateUtil.currentTimestamp() + ".jpg";
                        //上传图片到服务器
                        MultipartEntityBuilder meBuilder = MultipartEntityBuilder.create();
                        ContentType contentType = ContentType.create(ContentType.TEXT_PLAIN.getMimeType(), "UTF-8");
                        meBuilder.addTextBody("Authorization", "Bearer " + AppState.userSession[1][1], contentType);
                        meBuilder.addTextBody("upType", "flash", contentType);
                        meBuilder.addTextBody("fileName", images);
                        meBuilder.addTextBody("destPath", "/Answer", contentType);
                        meBuilder.addTextBody("fileSize", String.valueOf(imageBytes.length), contentType);
                        meBuilder.addTextBody("isSaveData", "1", contentType);
                        meBuilder.addBinaryBody("file", imageBytes, ContentType.APPLICATION_OCTET_STREAM, images);

                        HttpApi.postMultipart(false, meBuilder, HttpApi.uploadFileUrl);
                    }

                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                    DataBean.UserMsgInfo msgInfo = new DataBean.UserMsgInfo();
                    // SendImage is set only when a file name was built, as "/Answer/" plus that
                    // name, matching the destPath of the upload.
                    if(!images.equals("")) msgInfo.SendImage = "/Answer/" + images;
                    msgInfo.SendText = formValues[0];
                    // The tag text is parsed as an int. A non-numeric value throws
                    // NumberFormatException, which is rethrown out of call().
                    msgInfo.MessageType = Integer.parseInt(formValues[1]);
                    msgInfo.Flay = 0;
                    String result = HttpApi.postJson(true, gson.toJson(msgInfo), HttpApi.addUserMessageUrl);
                    // A null or empty reply is returned unchanged, and handleResult treats it as a
                    // failure.
                    if (result==null || result.equals("")) return result;
                    DataBean.Result rt = gson.fromJson(result, DataBean.Result.class);
                    // The result becomes "true" only for errCode 100. Otherwise the raw reply is
                    // returned and handleResult shows the failure toast.
                    if (rt.errCode == 100) {
                        result = "true";
                    }
                    return result;
                }
                catch(Exception ex) {
                    throw ex;
                }
            }

            protected void handleResult(String data){
                // Comparing from the literal also handles a null result without throwing, and null
                // is treated as a failure.
                if("true".equals(data)){
                    MsgAddActivity.this.setResult(100);
                    MsgAddActivity.this.finish();
                }
                else{
                    Toast.makeText(MsgAddActivity.this, "提交失败", Toast.LENGTH_SHORT).show();
                }
            }
        }.execute();
    }
}
