/*
 * Login screen that sends the trimmed username and password to AppState.login with a callback.
 * When the callback receives "true", it sets result code 100 and finishes the activity so a caller
 * that started it for a result is notified. The screen also opens registration for a result with
 * request code 10, opens password recovery, and opens a browser at the address shown in the
 * login_url text.
 */
package com.dravitix;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitix.newmain.LaunchChecker;
import com.app.share.AppState;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;

public class LoginActivity extends Activity implements View.OnClickListener {
    //登录


    private EditText userInput;//输入用户名
    private EditText passwordInput;//输入密码

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);
        setContentView(R.layout.activity_login);
        StatusBarUtil.setStatusBarColor(this, getResources()
                .getColor(R.color.main_title_line));
        StatusBarUtil.setStatusBarDarkMode(this, true);
        initViews();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.login_reguser:
                // Request code 10 identifies the registration result when it is returned.
                startActivityForResult(new Intent(this, RegistActivity.class),
                        10);
                break;
            case R.id.login_newpass:
                startActivity(new Intent(this, NewPasswordActivity.class));
                break;
            case R.id.login_login:
                login();
                break;
            case R.id.login_url:
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                Uri content_url = Uri
                        .parse("http://" + ((TextView) findViewById(R.id.login_url)).getText().toString());
                intent.setData(content_url);
                startActivity(intent);
                break;
            default:
                break;
        }
    }

    private void initViews() {
        ViewTitle title = findViewById(R.id.login_title);
        title.setText("用户登录");
        title.setTitleBack(getResources().getColor(R.color.main_title_line));
        findViewById(R.id.login_reguser).setOnClickListener(this);
        findViewById(R.id.login_newpass).setOnClickListener(this);
        findViewById(R.id.login_login).setOnClickListener(this);
        findViewById(R.id.login_url).setOnClickListener(this);

        userInput = findViewById(R.id.login_user);
        passwordInput = findViewById(R.id.login_pass);
    }

    private void login() {
        String[] params = new String[]{userInput.getText().toString().trim(),
                passwordInput.getText().toString().trim()};
        // Fields are trimmed, so an entry made only of spaces also stops the login here.
        if (params[0].equals("") || params[1].equals("")) {
            Toast.makeText(this, "登录信息不能为空!", Toast.LENGTH_SHORT).show();
            return;
        }

        // The callback decides the outcome: "true" closes the screen, and anything else, including
        // null, shows the failure toast.
        AppState.ResultCallback resultCallback = new AppState.ResultCallback() {
            @Override
            public void onResult(String res) {
                if (res != null && res.equals("true")) {
                    // Result code 100 tells the calling activity that login succeeded.
                    LoginActivity.this.setResult(100);
                    LoginActivity.this.finish();
                } else {
                    Toast.makeText(LoginActivity.this, "登录失败!",
                            Toast.LENGTH_SHORT).show();
                }
            }
        };

        // An exception thrown by the login call itself shows the same toast as a non-"true"
        // result.
        try {
            AppState.login(this, params, resultCallback);
        } catch (Exception e) {
            Toast.makeText(this, "登录失败!", Toast.LENGTH_SHORT).show();
        }
    }

}
