/*
 * Password reset reached from the login screen. The user first requests an SMS check code for a
 * phone number, then submits the phone, the new password twice and the code. Requesting a code
 * starts a 60-second countdown on the button, driven by a Handler that posts message 10 once a
 * second. sendingState gates the countdown: index 0 means a countdown is running, and index 1
 * stays true until onDestroy. Both requests go through BackgroundTask. The phone is encrypted for
 * the code request, while the reset request encrypts only the new password and sends the phone and
 * code as typed.
 */
package com.dravitix;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.app.share.BackgroundTask;
import com.app.share.CryptoUtil;
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;

public class NewPasswordActivity extends Activity implements View.OnClickListener {

    /**
     * 获取新密码
     * 登录界面 --> 获取新密码
     */

    private EditText phoneInput;//输入电话
    private EditText newPasswordInput;//输入新密码
    private EditText confirmPasswordInput;//再次输入新密码
    private EditText checkCodeInput;//输入短信验证码
    private TextView getCodeButton;//获取验证码
    private Button submitButton;

    private Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

    /**
     * Created in initViews and used both to start and to reschedule each countdown tick.
     */
    private Handler countdownHandler;

    /**
     * Seconds left on the button. It is reset to 60 when a countdown starts and again when it
     * ends.
     */
    private int countdown = 60;
    /**
     * Index 0 blocks a second code request while counting; index 1 lets the handler stop ticking
     * once the screen is destroyed.
     */
    private boolean[] sendingState = new boolean[]{false, true};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        com.dravitix.newmain.LaunchChecker.getInstance().checkLaunch(this);
        setContentView(R.layout.activity_newpassword);
        StatusBarUtil.setStatusBarColor(this, getResources()
                .getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(this, true);
        initViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.newpass_getcode:
                sendCheckCode();
                break;
            case R.id.newpass_submit:
                submitNewPassword();
                break;
            default:
                break;
        }
    }

    @Override
    public void onDestroy() {
        // With index 1 cleared, the next tick takes the else branch and stops rescheduling itself.
        this.sendingState[1] = false;
        super.onDestroy();
    }

    private void initViews() {
        ViewTitle title = findViewById(R.id.newpass_title);
        title.setText("获取新密码");

        phoneInput = findViewById(R.id.newpass_userid);
        newPasswordInput = findViewById(R.id.newpass_userpass1);
        confirmPasswordInput = findViewById(R.id.newpass_userpass2);
        checkCodeInput = findViewById(R.id.newpass_check);
        submitButton = findViewById(R.id.newpass_submit);

        submitButton.setOnClickListener(this);

        getCodeButton = findViewById(R.id.newpass_getcode);
        getCodeButton.setOnClickListener(this);
        // A Handler built without a Looper binds to the current thread's looper, which here is the
        // main thread because initViews runs from onCreate.
        countdownHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Each tick lowers the count, shows it and schedules the next tick one second
                // later. Starting from 60, tick 1 shows "59s…" and tick 60 shows "0s…". Tick 61
                // finds the count at 0, so it resets the label to "获取验证码" and clears index 0,
                // which allows a new request after about 61 seconds.
                if (msg.what == 10) {
                    if (NewPasswordActivity.this.sendingState[0]
                            && NewPasswordActivity.this.sendingState[1]
                            && NewPasswordActivity.this.countdown > 0) {
                        NewPasswordActivity.this.countdown--;
                        NewPasswordActivity.this.getCodeButton
                                .setText(String.format("%ds后重新获取",
                                        NewPasswordActivity.this.countdown));
                        NewPasswordActivity.this.countdownHandler
                                .sendEmptyMessageDelayed(10, 1000);
                    } else {
                        NewPasswordActivity.this.sendingState[0] = false;
                        NewPasswordActivity.this.countdown = 60;
                        NewPasswordActivity.this.getCodeButton.setText("获取验证码");
                    }
                }
            }
        };
    }

    private void sendCheckCode() {
        // Taps are ignored while a countdown is running.
        if (this.sendingState[0]) return;
        final DataBean.RegistParam param = new DataBean.RegistParam();
        param.phone = phoneInput.getText().toString().trim();
        param.type = 1;
        // Only the length is checked: any entry of 11 or more characters passes, and a 10-digit
        // one is rejected.
        if (param.phone.equals("") || param.phone.length() < 11) {
            Toast.makeText(this, "请输入正确的手机号码!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Encryption happens after validation, so the length check sees the plain number.
        param.phone = CryptoUtil.transformUrlSafe(true,
                CryptoUtil.encryptWithDefaultKey(param.phone));
        // The countdown starts before the request is sent. If the request fails, dispatchException
        // clears index 0 and the next tick resets the button.
        this.sendingState[0] = true;
        this.countdown = 60;
        countdownHandler.sendEmptyMessageDelayed(10, 1000);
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
                NewPasswordActivity.this.sendingState[0] = false;
                Toast.makeText(NewPasswordActivity.this, "获取验证码失败!",
                        Toast.LENGTH_SHORT).show();
            }

            public String doRequest() {
                String rs = null;
                try {
                    rs = HttpApi.postJson(false,
                            gson.toJson(param),
                            HttpApi.smsUrl);
                } catch (Exception e) {
                    throw e;
                }
                return rs;
            }

            protected void onSuccess(String res) {
                // A null or empty reply shows no toast at all, and the countdown keeps running in
                // every case.
                if (res != null && res.equals("") == false) {
                    DataBean.Result rs = gson.fromJson(res,
                            DataBean.Result.class);
                    // 100 is the success code; any other code shows the failure toast.
                    if (rs.errCode == 100) {
                        Toast.makeText(NewPasswordActivity.this, "验证码已发送",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NewPasswordActivity.this, "获取验证码失败!",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

        }.execute();
    }

    private void submitNewPassword() {
        // Order is phone, new password, confirm, check code, and the indexes below depend on it.
        String[] params = new String[]{phoneInput.getText().toString().trim(),
                newPasswordInput.getText().toString().trim(),
                confirmPasswordInput.getText().toString().trim(),
                checkCodeInput.getText().toString().trim()};
        boolean isAllOK = true;
        for (String str : params) {
            if (str.equals("")) {
                isAllOK = false;
                break;
            }
        }
        if (isAllOK == false) {
            Toast.makeText(this, "所有信息不能为空!", Toast.LENGTH_SHORT).show();
            return;
        }

        // Uses the same 11-character rule as the code request.
        if (params[0].length() < 11) {
            Toast.makeText(this, "请输入正确的手机号码!", Toast.LENGTH_SHORT).show();
            return;
        }

        if (!params[1].equals(params[2])) {
            Toast.makeText(this, "两次输入新密码不相等!", Toast.LENGTH_SHORT).show();
            return;
        }

        final DataBean.NewPasswordParam param = new DataBean.NewPasswordParam();
        // Only the password is encrypted here; the phone and check code are sent as typed and
        // trimmed.
        param.name = params[0];
        param.newPassword = CryptoUtil.transformUrlSafe(true,
                CryptoUtil.encryptWithDefaultKey(params[1]));
        param.checkNumber = params[3];
        param.TerminalType = 0;

        final Loading loading = new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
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
                Toast.makeText(NewPasswordActivity.this, "新密码设置失败!",
                        Toast.LENGTH_SHORT).show();
            }

            public String doRequest() {
                String rs = null;
                try {
                    rs = HttpApi.postJson(false,
                            gson.toJson(param),
                            HttpApi.newPasswordUrl);
                } catch (Exception e) {
                    throw e;
                }
                return rs;
            }

            // As with the code request, a null or empty reply closes the dialog without any toast.
            protected void onSuccess(String res) {
                if (res != null && res.equals("") == false) {
                    DataBean.Result rs = gson.fromJson(res,
                            DataBean.Result.class);
                    if (rs.errCode == 100) {
                        Toast.makeText(NewPasswordActivity.this, "新密码设置成功",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(NewPasswordActivity.this, "新密码设置失败!",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            // Tapping outside cannot close the dialog, so this cancel is what dismisses it.
            @Override
            protected void onComplete() {
                loading.cancel();
            }
        }.execute();
    }
}
