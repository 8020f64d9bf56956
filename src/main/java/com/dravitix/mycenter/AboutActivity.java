/*
 * Shows the app's about screen. onCreate runs the launch check, inflates the layout, tints the
 * status bar, wires the buttons in initViews and builds the share panel in initShareTools. onClick
 * sends each tap to sharing, an update check, the agreement web page, or a browser opened at the
 * displayed address. During an update, the handler created in initViews pushes download progress
 * into the ProgressView that the update check returns through its callback.
 */
package com.dravitix.mycenter;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.dravitix.R;
import com.dravitix.cloud.CloudOperations;
import com.dravitix.newmain.LaunchChecker;
import com.app.share.AppState;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.dravitix.updown.ProgressView;
import com.dravitix.wxapi.WxShare;
import com.dravitix.wxapi.WxToolsView;

/**
 * 关于
 */
public class AboutActivity extends Activity implements View.OnClickListener{
    /**
     * Created in initViews during onCreate, so it already exists when a click starts the update
     * check that posts progress messages to it.
     */
    private Handler updateHandler = null;
    /**
     * Set only by the ProgressViewCallback of an update check; the handler below reads it when
     * progress messages arrive.
     */
    private ProgressView progressView = null;
    private TextView versionText;
    private WxToolsView shareTools = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);
        setContentView(R.layout.activity_about);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(this, true);
        initViews();
        initShareTools();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.about_share: //分享给好友
                shareTools.showTools();
                break;
            case R.id.about_check: //检查更新
                // The handler and the callback go in together so the check can post progress to
                // updateHandler and also return the view those messages update.
                AppState.checkAppVersion(this, true, updateHandler, new AppState.ProgressViewCallback() {
                    @Override
                    public void onProgressViewReady(ProgressView progressView) {
                        AboutActivity.this.progressView = progressView;
                    }
                });
                break;
            case R.id.about_fwxy: //服务协议
                CloudOperations.openWebPage(this, HttpApi.agreementUrl, false);
                break;
            case R.id.about_url: //网址链接
                Intent intent=new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.setData(Uri.parse("http://"+((TextView)findViewById(R.id.about_url)).getText().toString()));
                startActivity(intent);
                break;
        }
    }

    /**
     * 初始化视图
     */
    private void initViews(){
        ((ViewTitle)findViewById(R.id.about_title)).setText("关于");
        findViewById(R.id.about_share).setOnClickListener(this);
        findViewById(R.id.about_check).setOnClickListener(this);
        versionText = findViewById(R.id.about_ver);
        // The first element follows "Ver:" and the second follows "Code:". For example, {"1.2",
        // "12"} gives "Ver:1.2;Code:12".
        versionText.setText(String.format("Ver:%s;Code:%s", AppState.appVersion[0], AppState.appVersion[1]));
        findViewById(R.id.about_fwxy).setOnClickListener(this);
        findViewById(R.id.about_url).setOnClickListener(this);

        //更新进度值处理
        updateHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 200) { //更新下载进度
                    // msg.obj must be a two-element long array; both values go straight to
                    // updateProgress in the same order.
                    long[] process = (long[])msg.obj;
                    progressView.updateProgress(process[0], process[1]);
                }
            }
        };
    }

    private void initShareTools(){
        //分享工具
        shareTools = new WxToolsView(this) {
            @Override
            protected void onMenuSelected(int id) {
                // The share text is rebuilt on every menu pick from the app name and the displayed
                // address. The three Wx menu entries send the same link, title and message and
                // differ only in share type. MENU_OTHER passes just the message to
                // FileUtils2.shareText.
                String appName = AboutActivity.this.getString(R.string.app_name); //应用名称
                String appUrl = "http://"+((TextView)AboutActivity.this.findViewById(R.id.about_url)).getText().toString(); //应用地址
                String shareMsg = String.format("【%s】给你一个点，创造一个视界(%s)", appName, appUrl); //分享内容
                switch (id) {
                    case WxToolsView.MENU_SESSION: //微信好友
                        WxShare.sendLinkUrl(AboutActivity.this, appUrl, appName, shareMsg, WxShare.SHARETYPE_SESSION);
                        break;
                    case WxToolsView.MENU_TIMELINE: //微信朋友圈
                        WxShare.sendLinkUrl(AboutActivity.this, appUrl, appName, shareMsg, WxShare.SHARETYPE_TIMELINE);
                        break;
                    case WxToolsView.MENU_FAVORITE: //微信收藏
                        WxShare.sendLinkUrl(AboutActivity.this, appUrl, appName, shareMsg, WxShare.SHARETYPE_FAVORITE);
                        break;
                    case WxToolsView.MENU_OTHER: //系统分享
                        FileUtils2.shareText(AboutActivity.this, shareMsg);
                        break;
                }
            }
        };
    }
}
