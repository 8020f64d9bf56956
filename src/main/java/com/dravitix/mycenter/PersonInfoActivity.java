/*
 * Shows and edits the signed-in user's profile: name, signature, sex, an age band and the head
 * image, all read from AppState.currentUser when the screen is built. The sex and age fields take
 * no typing; a touch toggles a bottom popup whose option text is copied into the field. Saving
 * asks for confirmation, then submitUserInfo posts the four values and, on success, writes them
 * back to AppState.currentUser and sets result 100 for the caller. Tapping the head image opens
 * HeaderMainActivity, and its result 100 refreshes the image and is passed on.
 */
package com.dravitix.mycenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.BottomPopupWindow;
import com.app.share.CustomDialog;
import com.app.share.DataBean;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.dravitix.newmain.LaunchChecker;
import com.makeramen.roundedimageview.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

public class PersonInfoActivity extends Activity implements View.OnClickListener, View.OnTouchListener {
    private ImageLoader imageLoader;
    private ViewTitle titleBar;
    private RoundedImageView headImage;
    private BottomPopupWindow sexPopup;
    private BottomPopupWindow agePopup;
    private EditText nameInput;
    private EditText signInput;
    private EditText sexInput;
    private EditText ageInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);//检查启动状态
        setContentView(R.layout.activity_personinfo);
        //设置状态栏颜色
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(this, true);//处理状态栏文字色彩问题
        // initViews looks up views in the layout, so it must come after setContentView.
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The head-image screen is started with AppState.requestCodeLogin, so its result arrives
        // under that code.
        if (requestCode == AppState.requestCodeLogin) {
            if (resultCode == 100) {//来自修改头像界面
                // Result 100 is passed on so the screen that opened this one also learns the head
                // image changed.
                setResult(100);
                refreshHeadImage();
            }
        }
    }

    @Override
    public void onClick(final View view) {
        switch (view.getId()) {
            case R.id.person_head:
                Intent intent = new Intent(this, HeaderMainActivity.class);
                startActivityForResult(intent, AppState.requestCodeLogin);
                break;
            case R.id.person_save:
                CustomDialog.messageBox(this, new String[]{"提示", "你确定要更新当前信息吗?", "确定", "取消"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        submitUserInfo();
                    }
                });
                break;
            case R.id.person_sex_man:
            case R.id.person_sex_wuman:
                // Option views are cast to TextView, so every id listed here must be a TextView;
                // its visible text becomes the field value.
                sexInput.setText(((TextView) view).getText());
                sexPopup.close();
                break;
            case R.id.person_age_00:
            case R.id.person_age_90:
            case R.id.person_age_80:
            case R.id.person_age_70:
            case R.id.person_age_qt:
                ageInput.setText(((TextView) view).getText());
                agePopup.close();
                break;
            default:
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Only ACTION_UP toggles, so one tap opens or closes the popup once; returning false
        // leaves the event to the EditText as well.
        if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
            switch (view.getId()) {
                case R.id.person_sex_value:
                    sexPopup.toggle();
                    break;
                case R.id.person_age_value:
                    agePopup.toggle();
                    break;
                default:
            }
        }
        return false;
    }

    //初始化相关View
    private void initViews() {
        imageLoader = AppState.getImageLoader();
        titleBar = findViewById(R.id.person_title);
        titleBar.setText("个人基本信息");
        headImage = findViewById(R.id.person_head);
        headImage.setOnClickListener(this);
        findViewById(R.id.person_save).setOnClickListener(this);
        nameInput = findViewById(R.id.person_myname_value);
        signInput = findViewById(R.id.person_mysign_value);
        sexInput = findViewById(R.id.person_sex_value);
        // With no key listener the field cannot be typed into, so the popups are the only way to
        // change sex and age.
        sexInput.setKeyListener(null);//不允许键盘输入
        sexInput.setOnTouchListener(this);
        ageInput = findViewById(R.id.person_age_value);
        ageInput.setKeyListener(null);//不允许键盘输入
        ageInput.setOnTouchListener(this);
        nameInput.setText(AppState.currentUser.MyName);
        if (!FileUtils2.isEmpty(AppState.currentUser.Sex)) {
            sexInput.setText(AppState.currentUser.Sex);
        }
        // The age field reads and writes currentUser.SysDepartmentId, both here and in
        // submitUserInfo.
        if (!FileUtils2.isEmpty(AppState.currentUser.SysDepartmentId)) {
            ageInput.setText(AppState.currentUser.SysDepartmentId);
        }
        if (!FileUtils2.isEmpty(AppState.currentUser.MySign)) {
            signInput.setText(AppState.currentUser.MySign);
        }
        // refreshHeadImage uses imageLoader, so it must run after the loader is fetched at the top
        // of this method.
        refreshHeadImage();
        //sex
        findViewById(R.id.person_sex_man).setOnClickListener(this);
        findViewById(R.id.person_sex_wuman).setOnClickListener(this);
        // onClick and onTouch use the popups, so they are null until this point of initViews has
        // run.
        sexPopup = new BottomPopupWindow(this);
        sexPopup.setPanelView(findViewById(R.id.person_sex_popup));
        //age
        findViewById(R.id.person_age_00).setOnClickListener(this);
        findViewById(R.id.person_age_90).setOnClickListener(this);
        findViewById(R.id.person_age_80).setOnClickListener(this);
        findViewById(R.id.person_age_70).setOnClickListener(this);
        findViewById(R.id.person_age_qt).setOnClickListener(this);
        agePopup = new BottomPopupWindow(this);
        agePopup.setPanelView(findViewById(R.id.person_age_popup));
    }

    //提交更新
    private void submitUserInfo() {
        final Loading loading = new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.show();
        // The field values are read before the task starts, so the request carries what was on
        // screen when the user confirmed.
        final DataBean.UpdateUserInfoParam param = new DataBean.UpdateUserInfoParam();
        param.MyName = nameInput.getText().toString();
        param.Sex = sexInput.getText().toString();
        param.SysDepartmentId = ageInput.getText().toString();
        param.MySign = signInput.getText().toString();
        new BackgroundTask() {
            @Override
            protected void onSuccess(Object result) {
                handleResult((String) result);
            }

            @Override
            public Object call() {
                return sendRequest();
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
            }

            public String sendRequest() {
                try {
                    String response;
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                    String requestData = gson.toJson(param);
                    response = HttpApi.postJson(true, requestData, HttpApi.updateUserInfoUrl);
                    // On error code 100 the new values are copied into AppState.currentUser and
                    // the response is replaced with the marker string that handleResult checks.
                    if (response != null && !response.equals("")) {
                        DataBean.Result result = gson.fromJson(response, DataBean.Result.class);
                        if (result.errCode == 100) {
                            AppState.currentUser.MyName = param.MyName;
                            AppState.currentUser.Sex = param.Sex;
                            AppState.currentUser.SysDepartmentId = param.SysDepartmentId;
                            AppState.currentUser.MySign = param.MySign;
                            response = "true";
                        }
                    }
                    return response;
                } catch (Exception err) {
                    throw err;
                }
            }

            protected void handleResult(String result) {
                String tips = "更新失败!";
                // Only the replaced response counts as success; null, empty or any raw server text
                // shows the failure toast.
                if ("true".equals(result)) {
                    // Result 100 tells the opening screen the profile changed, the same code used
                    // for a new head image.
                    PersonInfoActivity.this.setResult(100);
                    tips = "更新成功!";
                }
                Toast.makeText(PersonInfoActivity.this, tips, Toast.LENGTH_SHORT).show();
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }
        }.execute();
    }

    //刷新头像
    private void refreshHeadImage() {
        //下载用户头像
        if (!FileUtils2.isEmpty(AppState.userSession[1][1]) && !FileUtils2.isEmpty(AppState.currentUser.HDpic)) {
            // The avatar is downloaded only when both the session entry and currentUser.HDpic are
            // non-empty; otherwise the bundled default header is shown, which also replaces any
            // earlier image.
            String headUrl = HttpApi.getAvatarUrl();
            imageLoader.displayImage(headUrl, headImage);
        } else {
            headImage.setImageDrawable(getResources().getDrawable(R.mipmap.default_header));
        }
    }
}
