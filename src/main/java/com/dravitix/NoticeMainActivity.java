/*
 * Shows system notices in a ListView. onCreate sets the title, binds an adapter created over
 * noticeList, and calls loadNotices. loadNotices shows a loading dialog and posts a request that
 * carries the receiver user id when a session token and a current user id are both present, and an
 * empty body otherwise. The list produced by the request is then handed to the adapter. Two lists
 * take turns as the buffer, chosen by pageFlag.
 */
package com.dravitix;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.newmain.LaunchChecker;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;

import java.util.LinkedList;
import java.util.List;

public class NoticeMainActivity extends Activity {

    //系统公告列表


    private ViewTitle titleView;//标题
    private NoticeAdapter adapter;//公告适配器
    private ListView listView;//公告展示列表

    /**
     * The adapter is built on this list; cachedNotices is the other buffer.
     */
    private List<DataBean.NoticeInfo> noticeList = new LinkedList<DataBean.NoticeInfo>();//公告集
    private List<DataBean.NoticeInfo> cachedNotices = new LinkedList<DataBean.NoticeInfo>();//缓存公告集

    /**
     * 0 means the next swap returns cachedNotices; every swap flips the flag.
     */
    private int pageFlag = 0;
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);
        setContentView(R.layout.activity_notice_main);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(this, true);

        initTitle();
    }

    private void initTitle() {
        titleView = findViewById(R.id.notice_main_title);
        titleView.setText("系统公告");

        initList();
        loadNotices();
    }

    private void initList() {
        listView = findViewById(R.id.noticemainlistView);
        adapter = new NoticeAdapter(noticeList, NoticeMainActivity.this);
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(adapter);
    }

    // 在两个列表之间交替，返回本次要填充的列表
    private List<DataBean.NoticeInfo> swapNoticeList() {
        List<DataBean.NoticeInfo> tmpList = null;
        // On the first load the flag goes from 0 to 1 and cachedNotices is returned. On the second
        // it goes back to 0 and noticeList is returned, which is the list the adapter was built
        // on.
        if (pageFlag == 0) {
            pageFlag = 1;
            tmpList = cachedNotices;
        } else {
            pageFlag = 0;
            tmpList = noticeList;
        }
        return tmpList;
    }

    public void loadNotices() {

        final Loading loading = new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();

        new BackgroundTask() {
            // Set by doRequest and read by onSuccess, so it carries the list from the request to
            // the adapter.
            List<DataBean.NoticeInfo> notices = null;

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
                // Any failure shows AppState's shared remote error message.
                Toast.makeText(NoticeMainActivity.this, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
            }

            public String doRequest() {
                String rs = null;
                try {
                    notices = swapNoticeList();
                    // The buffer is emptied before the request, so a reply without code 100 leaves
                    // this empty list to be shown.
                    notices.clear();

                    // The body stays "" unless both the token in session row 1 and the current
                    // user's Id are non-empty according to FileUtils2.isEmpty.
                    String param = "";
                    if (FileUtils2.isEmpty(AppState.userSession[1][1]) == false && FileUtils2.isEmpty(AppState.currentUser.Id) == false) {
                        DataBean.NoticeInfo noticeInfo = new DataBean.NoticeInfo();
                        noticeInfo.ReceiveUserId = AppState.currentUser.Id;

                        param = gson.toJson(noticeInfo);
                    }
                    rs = HttpApi.postJson(false, param, HttpApi.sysNoticeUrl);
                    if (rs != null && rs.equals("") == false) {
                        DataBean.GetSysNoticeResult noticeResult = gson.fromJson(rs, DataBean.GetSysNoticeResult.class);
                        if (noticeResult.errCode == 100) {
                            // On success the server's list replaces the swapped buffer for this
                            // load.
                            notices = noticeResult.data;
                        }
                    }
                    return rs;
                } catch (Exception e) {
                    throw e;
                }
            }

            // res is not examined; what the adapter shows depends only on the notices field set in
            // doRequest.
            protected void onSuccess(String res) {
                try {
                    adapter.setNotices(notices);
                } catch (Exception e) {
                    // A failure while updating the adapter is only printed, not shown to the user.
                    e.printStackTrace();
                }
            }

            @Override
            protected void onComplete() {
                loading.cancel();
            }
        }.execute();
    }
}
