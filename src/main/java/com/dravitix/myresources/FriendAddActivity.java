/*
 * Searches users by a typed name and lets the user follow one of the results into the group whose
 * id arrives in the "parentid" extra. Tapping the confirm icon posts the trimmed name to the
 * user-search endpoint on a BackgroundTask, and the users that come back replace the list
 * adapter's contents; tapping the clear icon only empties the input. Tapping a result asks for
 * confirmation, then FriendActions.followFriend runs, and its refresh callback sets result code
 * 100 and finishes the activity so the calling screen can reload its folder.
 */
package com.dravitix.myresources;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.CustomDialog;
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.dravitix.newmain.LaunchChecker;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

public class FriendAddActivity extends Activity implements View.OnClickListener {

    /**
     * One of the two buffers that successive searches alternate between through swapBuffer; the
     * adapter is first built on this one.
     */
    private List<DataBean.UserInfo> friendList = new LinkedList<DataBean.UserInfo>();
    private List<DataBean.UserInfo> tempList = new LinkedList<DataBean.UserInfo>();
    /**
     * 0 means the next swapBuffer call hands out tempList, 1 means it hands out friendList.
     */
    private int swapFlag = 0;
    private UserListAdapter adapter;
    private ViewTitle titleView;
    private ListView listView;
    private ImageLoader imageLoader;
    private EditText inputView;
    /**
     * Group id passed on to followFriend; initViews overwrites the default with the intent extra.
     */
    private String parentId = "";
    /**
     * Used both to serialize the search request and to parse its response in addFriend.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);
        setContentView(R.layout.activity_resources_friend_add);

        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(this, true);

        initViews();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.friend_add_yes:
                // Trimmed so that input made only of spaces counts as empty and sends no request.
                String userName = inputView.getText().toString().trim();
                if(!userName.equals("")){
                    addFriend(userName);
                }
                break;
            case R.id.friend_add_no:
                inputView.setText("");
                break;
        }
    }

    private void initViews(){
        // FriendMainActivity supplies its current folder key under this extra when it starts this
        // screen.
        parentId = getIntent().getStringExtra("parentid");

        titleView = findViewById(R.id.friend_add_title);
        titleView.setText("添加好友");

        inputView = findViewById(R.id.friend_add_value);

        ImageView imageView = findViewById(R.id.friend_add_yes);
        imageView.setOnClickListener(this);

        imageView = findViewById(R.id.friend_add_no);
        imageView.setOnClickListener(this);

        initList();
    }

    private void initList(){
        listView = findViewById(R.id.friendlistaddView);

        imageLoader = AppState.getImageLoader();
        adapter = new UserListAdapter(friendList,imageLoader,this);

        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The tapped row's user is read from the list and its Id captured before the
                // confirmation dialog opens.
                final DataBean.UserInfo item = (DataBean.UserInfo) listView.getItemAtPosition(position);
                final String userId = item.Id;
                CustomDialog.messageBox(FriendAddActivity.this, new String[]{"提示", "确定要添加吗?", "确定", "取消"}, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        FriendActions friendActions = new FriendActions() {
                            @Override
                            protected void refresh() {
                                // Result code 100 is the value FriendMainActivity.onActivityResult
                                // checks, together with request code 10, before it reloads its
                                // folder.
                                FriendAddActivity.this.setResult(100);
                                FriendAddActivity.this.finish();
                            }
                        };
                        friendActions.followFriend(FriendAddActivity.this, parentId, userId);
                    }
                });
            }
        });
    }

    // Alternates between the two lists so the adapter's current list is not cleared while in use
    private List<DataBean.UserInfo> swapBuffer(){
        List<DataBean.UserInfo> userList;
        // Example: the first search gets tempList and sets the flag to 1, the second gets
        // friendList and sets it back to 0, the third gets tempList again.
        if(swapFlag == 0){
            userList = tempList;
            swapFlag = 1;
        }else{
            userList = friendList;
            swapFlag = 0;
        }
        return userList;
    }

    /**
     * Runs a user search by name: shows a blocking loading dialog, posts the name as FriendParam
     * JSON, and on success hands the resulting users to the adapter.
     */
    public void addFriend(String userName) {
        final DataBean.FriendParam friendParam = new DataBean.FriendParam();
        friendParam.userName = userName;
        // Touches outside cannot dismiss the loading dialog; only onComplete cancels it.
        final Loading dialog = new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        new BackgroundTask() {
            List<DataBean.UserInfo> users = null;

            @Override
            protected void onSuccess(Object result) {
                applyResult((String) result);
            }

            public Object call() {
                return runRequest();
            }

            @Override
            protected void dispatchException(Exception exception) {
                super.dispatchException(exception);
                // After the base handling, the shared remote error message is shown as a long
                // toast.
                Toast.makeText(FriendAddActivity.this, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
            }

            public String runRequest() {
                try {
                    users = swapBuffer();
                    // The buffer is emptied up front, so a null or empty reply, or an errCode
                    // other than 100, leaves users pointing at an empty list and the screen shows
                    // no results.
                    users.clear();
                    String req = gson.toJson(friendParam);
                    String ret = HttpApi.postJson(true, req, HttpApi.searchUsersUrl);
                    if (ret != null && !ret.equals("")) {
                        DataBean.SearchUsersResult searchResult = gson.fromJson(ret, DataBean.SearchUsersResult.class);
                        // errCode 100 is the only case in which the parsed data replaces the
                        // buffer.
                        if(searchResult.errCode == 100) {
                            users = searchResult.data;
                        }
                    }
                    return ret;
                } catch (Exception e) {
                    throw e;
                }
            }

            protected void applyResult(String result) {
                try {
                    // Runs from onSuccess with whichever list runRequest left in users; a failure
                    // here is only logged.
                    adapter.setUsers(users);
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

            protected void onComplete() {
                dialog.cancel();
            }
        }.execute();
    }

}
