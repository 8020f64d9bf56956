/*
 * Lets the user change the account password. The submit button validates three trimmed inputs,
 * encrypts the old and new passwords and posts them through a BackgroundTask while a modal loading
 * dialog is shown. When the reply carries code 100, the returned access token, the new password
 * and the expiry are written into rows 1 to 3 of AppState.userSession and mirrored into
 * PreferenceStore. The String overload of onSuccess then shows a success or failure toast.
 */
package com.dravitix;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.CryptoUtil;
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.PreferenceStore;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.dravitix.newmain.LaunchChecker;

public class ChangePasswordActivity extends Activity implements View.OnClickListener {

    //修改密码

    private EditText oldPasswordInput;//输入原密码
    private EditText newPasswordInput;//输入新密码
    private EditText confirmPasswordInput;//再次输入新密码
    private Button submitButton;

    /**
     * One instance both serializes the request and parses the reply; Date fields are read and
     * written as year-month-day.
     */
    private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);
        setContentView(R.layout.activity_changepassword);
        StatusBarUtil.setStatusBarColor(this, getResources()
                .getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(this, true);
        initViews();
    }

    @Override
    public void onClick(View view) {
        // Only the submit button is registered with this listener, so any other id does nothing.
        switch (view.getId()) {
            case R.id.changepass_submit:
                submitChange();
                break;
            default:
                break;
        }
    }

    private void initViews() {
        ViewTitle title = findViewById(R.id.changepass_title);
        title.setText("修改密码");

        oldPasswordInput = findViewById(R.id.changepass_oldpass);
        newPasswordInput = findViewById(R.id.changepass_userpass1);
        confirmPasswordInput = findViewById(R.id.changepass_userpass2);
        submitButton = findViewById(R.id.changepass_submit);

        submitButton.setOnClickListener(this);
    }

    private void submitChange() {

        // Order is old, new, confirm, and the indexes below rely on it; trimming makes a
        // spaces-only entry count as empty.
        String[] params = new String[]{oldPasswordInput.getText().toString()
                .trim(), newPasswordInput.getText().toString().trim(),
                confirmPasswordInput.getText().toString().trim()};
        boolean isAllOK = true;
        for (String str : params) {
            if (str.equals("")) {
                isAllOK = false;
                break;
            }
        }
        if (isAllOK == false) {
            Toast.makeText(this, "密码不能为空!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Both values are compared after trimming and case-sensitively, so "abc " and "abc" match.
        if (!params[1].equals(params[2])) {
            Toast.makeText(this, "两次输入新密码不相等!", Toast.LENGTH_SHORT).show();
            return;
        }

        final DataBean.ChangePasswordParam param = new DataBean.ChangePasswordParam();
        // Each password is encrypted with the default key and then made URL-safe; the confirm copy
        // is never sent.
        param.oldPassword = CryptoUtil.transformUrlSafe(true,
                CryptoUtil.encryptWithDefaultKey(params[0]));
        param.newPassword = CryptoUtil.transformUrlSafe(true,
                CryptoUtil.encryptWithDefaultKey(params[1]));

        // Tapping outside cannot close the dialog; onComplete cancels it.
        final Loading loading = new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        // call() runs doRequest. Its result reaches onSuccess(Object), which casts it and hands it
        // to the String overload, and failures go to dispatchException.
        new BackgroundTask() {

            @Override
            protected void onSuccess(Object result) {
                onSuccess((String) result);
            }

            @Override
            public Object call() {
                return doRequest();
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
                Toast.makeText(ChangePasswordActivity.this, "修改失败!",
                        Toast.LENGTH_SHORT).show();
            }

            public String doRequest() {
                String rs = null;
                try {
                    rs = HttpApi.postJson(true,
                            gson.toJson(param),
                            HttpApi.changePasswordUrl);
                    // A null or empty reply is returned unchanged, so the String onSuccess shows
                    // the failure toast.
                    if (rs != null && rs.equals("") == false) {
                        DataBean.LoginResult loginResult = gson.fromJson(rs,
                                DataBean.LoginResult.class);
                        // 100 is the success code here. Any other code leaves rs holding the raw
                        // JSON, which is not "true", so the user sees the failure toast.
                        if (loginResult.errCode == 100) {
                            rs = "true";
                            // Column 1 of each session row holds the value and column 0 its
                            // preference key. Row 2 gets the new password as typed and trimmed,
                            // not the encrypted form.
                            AppState.userSession[1][1] = loginResult.data.accessToken;
                            AppState.userSession[2][1] = params[1];
                            AppState.userSession[3][1] = loginResult.data.expiresIn;
                            // Persists the same three key/value pairs so the stored session
                            // matches the in-memory one.
                            PreferenceStore ps = new PreferenceStore(
                                    ChangePasswordActivity.this);
                            ps.putString(AppState.userSession[1][0],
                                    AppState.userSession[1][1]);
                            ps.putString(AppState.userSession[2][0],
                                    AppState.userSession[2][1]);
                            ps.putString(AppState.userSession[3][0],
                                    AppState.userSession[3][1]);
                        }
                    }
                } catch (Exception e) {
                    // Passes the failure on to the task instead of returning a value.
                    throw e;
                }
                return rs;
            }

            // rs is "true" only after a code 100 reply; every other outcome shows the failure
            // toast.
            protected void onSuccess(String res) {
                if (res != null && res.equals("true")) {
                    Toast.makeText(ChangePasswordActivity.this, "密码修改成功",
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(ChangePasswordActivity.this, "修改失败!",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }
        }.execute();
    }

}
