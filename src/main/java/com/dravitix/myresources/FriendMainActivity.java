/*
 * Shows the followed users and user groups of one folder, navigable through a path bar, and lets
 * the user check entries to delete, move to another group or rename, or create groups and follow
 * new users. Every view change goes through loadFolder, which records the folder key and search
 * text in currentKeys, posts them on a BackgroundTask and swaps the result into FriendListAdapter;
 * FriendActions refresh callbacks, path bar callbacks and the return from FriendAddActivity all
 * reload from currentKeys. Check state lives in the adapter, whose onCheckedChanged drives the
 * title and the select-all and clear buttons, while selectedFriends holds the checked entries
 * between a toolbar tap and its dialog's confirmation.
 */
package com.dravitix.myresources;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.dravitix.brows.FileTopView;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.CustomDialog;
import com.app.share.DataBean;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.PreferenceStore;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.dravitix.newmain.LaunchChecker;
import com.dravitix.webhtml.ShareWorksActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

public class FriendMainActivity extends Activity implements View.OnClickListener, View.OnTouchListener {

    private FileTopView topView;
    private ViewTitle titleView;
    private TextView checkButton,clearButton;
    private List<DataBean.FriendInfo> friendList = new LinkedList<DataBean.FriendInfo>();
    private List<DataBean.FriendInfo> tempList = new LinkedList<DataBean.FriendInfo>();
    private int swapFlag = 0;
    private FriendListAdapter friendAdapter;
    private ListView listView;
    private ImageLoader imageLoader;
    /**
     * Index 0 is the folder key and index 1 the search text of the last loadFolder call; refresh
     * callbacks and onActivityResult reuse them to reload the same view.
     */
    private String [] currentKeys = new String[2];
    /**
     * Index 0 is the root title, index 1 the root folder key (empty) and index 2 the format for
     * the checked-entry count.
     */
    private String [] labels = new String[4];
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
    /**
     * Size of the toolbar tables below; buttonIds, buttonDrawables and indexOfButton all rely on
     * it.
     */
    private int buttonCount = 5;
    /**
     * Indexed as [button][state], state 0 normal and 1 pressed, in the same button order as
     * buttonIds.
     */
    private Drawable[][] buttonDrawables = new Drawable[buttonCount][2];
    /**
     * Toolbar text colors for the same two states, normal then pressed.
     */
    private int [] buttonColors =  new int[2];
    private int [] buttonIds = new int[buttonCount];
    /**
     * Checked entries captured when delete, move or rename is tapped and read later by that
     * dialog's confirm handler; clearSelection empties and drops it.
     */
    List<DataBean.FriendInfo> selectedFriends = null;
    /**
     * Records each tapped entry's WebNum in preferences under keyPrefix plus the entry's Id.
     */
    private PreferenceStore statsRecorder = null;
    private String keyPrefix = "friend_";
    /**
     * Group picker shown inside the move dialog; kept in a field so the confirm handler can read
     * the path it points at.
     */
    private FriendSelectView selectView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);
        setContentView(R.layout.activity_resources_friend);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(this, true);
        initViews();
    }

    public boolean onKeyDown(int keyCode, KeyEvent keyevent)
    {
        // While the path bar can step up a level, the back key skips super, so the activity stays
        // open.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if (topView.goUp()) {
                return false;
            }
        }
        return super.onKeyDown(keyCode,keyevent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 10 is the one used to start FriendAddActivity, and 100 is the result it
        // sets after a follow succeeds; any other combination, such as backing out of that screen,
        // leaves the list as it is.
        if(requestCode == 10 && resultCode == 100){
            loadFolder(currentKeys[0],currentKeys[1]);
        }
    }

    @Override
    public void onClick(View view) {
        // Index 0 is shown for an empty selection, index 1 when rename is tapped with more than
        // one entry checked.
        String[] prompt = new String[]{AppState.selectAtLeastOneUserMsg, AppState.selectOnlyOneUserMsg};
        switch (view.getId()){
            case R.id.friend_main_check:
                setEditMode(true);
                break;
            case R.id.friend_main_clear:
                setEditMode(false);
                break;
            case R.id.friend_tools_add:
            {
                Intent intent = new Intent(this, FriendAddActivity.class);
                // The add screen follows users into the folder currently shown.
                intent.putExtra("parentid",currentKeys[0]);
                startActivityForResult(intent, 10);
            }
            break;
            case R.id.friend_tools_group: {
                final EditText input = new EditText(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                input.setLayoutParams(lp);
                input.setTextColor(getResources().getColor(R.color.main_tab_font_ms));
                input.setTextSize(16f);
                CustomDialog.messageBox(this,
                        new String[]{"请输入用户组名",null,"确定","取消"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String txt = FileUtils2.sanitizeFileName(input.getText().toString());
                                // The sanitized name must be non-empty and not already used by an
                                // entry in the current list; otherwise a toast is shown and no
                                // request is sent.
                                if(txt.equals("") || friendAdapter.hasFriendNamed(txt)) {
                                    Toast.makeText(FriendMainActivity.this, "该名称不能为空或已经存在!", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                //add group
                                FriendActions friendActions = new FriendActions() {
                                    @Override
                                    protected void refresh() {
                                        loadFolder(currentKeys[0],currentKeys[1]);
                                    }
                                };
                                friendActions.addGroup(FriendMainActivity.this,currentKeys[0],txt);
                            }
                        },null,null,input);
            }
            break;
            case R.id.friend_tools_del: {
                // A null result from getCheckedItems is treated as nothing selected.
                selectedFriends = friendAdapter.getCheckedItems();
                if(selectedFriends == null){
                    Toast.makeText(FriendMainActivity.this,prompt[0], Toast.LENGTH_SHORT).show();
                    return;
                }
                CustomDialog.messageBox(this,
                        new String[]{"提示","删除后不能恢复,确定吗?","确定","取消"},
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //delete them
                        FriendActions friendActions = new FriendActions() {
                            @Override
                            protected void refresh() {
                                //refresh the data
                                loadFolder(currentKeys[0],currentKeys[1]);
                                // When FriendActions calls refresh, the list is reloaded, edit
                                // mode is left and the captured selection is dropped.
                                setEditMode(false);
                                clearSelection();
                            }
                        };
                        friendActions.deleteFriends(FriendMainActivity.this,selectedFriends);
                    }
                });
            }
            break;
            case R.id.friend_tools_move: {
                selectedFriends = friendAdapter.getCheckedItems();
                if(selectedFriends == null){
                    Toast.makeText(FriendMainActivity.this,prompt[0], Toast.LENGTH_SHORT).show();
                    return;
                }
                // A new picker is built for each move, so the path it reports belongs to this
                // dialog alone.
                selectView = new FriendSelectView(this,true);
                CustomDialog.messageBox(this,
                        new String[]{"请选择用户组",null,"确定","取消"},
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The target path is read before the dialog that hosts the picker is
                        // dismissed.
                        String currentpath = selectView.getCurPath();
                        dialog.dismiss();
                        //move them
                        FriendActions friendActions = new FriendActions() {
                            @Override
                            protected void refresh() {
                                //refresh the data
                                loadFolder(currentKeys[0],currentKeys[1]);
                                setEditMode(false);
                                clearSelection();
                            }
                        };
                        friendActions.moveFriends(FriendMainActivity.this,selectedFriends,currentpath);
                    }
                },new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        // Cancelling discards the captured selection without leaving edit mode.
                        clearSelection();
                    }
                },
                        null,selectView);
            }
            break;
            case R.id.friend_tools_rename: {
                selectedFriends = friendAdapter.getCheckedItems();
                if (selectedFriends == null) {
                    Toast.makeText(FriendMainActivity.this, prompt[0], Toast.LENGTH_SHORT).show();
                    return;
                }
                // Rename needs exactly one checked entry; the input is then prefilled with that
                // entry's current Name.
                if (selectedFriends.size() > 1) {
                    Toast.makeText(FriendMainActivity.this, prompt[1], Toast.LENGTH_SHORT).show();
                    return;
                }
                final EditText input = new EditText(this);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                input.setLayoutParams(lp);
                input.setTextColor(getResources().getColor(R.color.main_tab_font_ms));
                input.setTextSize(16f);
                input.setText(selectedFriends.get(0).Name);
                CustomDialog.messageBox(this,
                        new String[]{"请输入新名称", null, "确定", "取消"},
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                                String txt = FileUtils2.sanitizeFileName(input.getText().toString());
                                // Same naming rules as for a new group: empty or already-present
                                // names are refused with a toast.
                                if (txt.equals("") || friendAdapter.hasFriendNamed(txt)) {
                                    Toast.makeText(FriendMainActivity.this, "该名称不能为空或已经存在!", Toast.LENGTH_SHORT).show();
                                    return;
                                }
                                //rename
                                FriendActions friendActions = new FriendActions() {
                                    @Override
                                    protected void refresh() {
                                        //refresh the data
                                        loadFolder(currentKeys[0],currentKeys[1]);
                                        setEditMode(false);
                                        clearSelection();
                                    }
                                };
                                friendActions.renameFriend(FriendMainActivity.this, selectedFriends.get(0), txt);
                            }
                        }, null, null, input);
            }
            break;
        }
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // state indexes buttonDrawables and buttonColors: 0 for ACTION_UP, 1 for ACTION_DOWN;
        // every other action returns early and repaints nothing.
        int state = 0;
        if(motionEvent.getAction() == MotionEvent.ACTION_UP) {
            state = 0;//normal
        }else{
            if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                state = 1;//pressed
            }else{
                return false;
            }
        }
        // Views that are not toolbar buttons yield -1 and stay unchanged.
        int index = indexOfButton(view.getId());
        if(index >= 0) {
            // Each ImageView child of the button layout gets the icon for this state and each
            // TextView child the text color for it.
            RelativeLayout layout = findViewById(buttonIds[index]);
            for (int i = 0; i < layout.getChildCount(); i++) {
                if(layout.getChildAt(i) instanceof ImageView){
                    ((ImageView)layout.getChildAt(i)).setImageDrawable(buttonDrawables[index][state]);
                }
                if(layout.getChildAt(i) instanceof TextView){
                    ((TextView)layout.getChildAt(i)).setTextColor(buttonColors[state]);
                }
            }
        }
        // Returning false leaves the event unconsumed, so the click listener on the same view
        // still fires.
        return false;
    }

    /**
     * Linear search over buttonIds; for example friend_tools_move gives index 3.
     */
    private int indexOfButton(int btnId){
        for(int i = 0; i < buttonCount; i++){
            if(btnId == buttonIds[i]){
                return i;
            }
        }
        return -1;
    }

    /**
     * The list is emptied before the reference is dropped.
     */
    private void clearSelection(){
        if(selectedFriends!= null){
            selectedFriends.clear();
            selectedFriends = null;
        }
    }

    private void setEditMode(boolean on){
        if(on){
            // checkAll returns how many entries it checked; with 7 entries listed the title
            // becomes labels[2] formatted with 7.
            int n = friendAdapter.checkAll(true);
            titleView.setText(String.format(labels[2],n));
            return;
        }
        // Leaving edit mode acts only while the title differs from the root title, which happens
        // while a checked count is shown; it then unchecks everything, hides both buttons and
        // restores the root title.
        if(!on && !titleView.getText().equals(labels[0])){
            //取消全选
            friendAdapter.checkAll(false);
            checkButton.setVisibility(View.INVISIBLE);
            clearButton.setVisibility(View.INVISIBLE);
            titleView.setText(labels[0]);
        }
    }

    private void initViews(){
        statsRecorder = new PreferenceStore(this);
        titleView = findViewById(R.id.friend_main_title);

        // Hidden until the first entry is checked; onCheckedChanged reveals it.
        checkButton = findViewById(R.id.friend_main_check);checkButton.setOnClickListener(this);
        checkButton.setVisibility(View.INVISIBLE);

        clearButton = findViewById(R.id.friend_main_clear);clearButton.setOnClickListener(this);
        clearButton.setVisibility(View.INVISIBLE);
        // This order fixes each button's index into buttonDrawables and the order indexOfButton
        // searches.
        buttonIds[0] = R.id.friend_tools_add;buttonIds[1] = R.id.friend_tools_group;
        buttonIds[2] = R.id.friend_tools_del;buttonIds[3] = R.id.friend_tools_move;
        buttonIds[4] = R.id.friend_tools_rename;

        buttonDrawables[0][0] = getResources().getDrawable(R.mipmap.friend_t_add1);
        buttonDrawables[0][1] = getResources().getDrawable(R.mipmap.friend_t_add2);
        buttonDrawables[1][0] = getResources().getDrawable(R.mipmap.friend_t_group1);
        buttonDrawables[1][1] = getResources().getDrawable(R.mipmap.friend_t_group2);
        buttonDrawables[2][0] = getResources().getDrawable(R.mipmap.friend_t_del1);
        buttonDrawables[2][1] = getResources().getDrawable(R.mipmap.friend_t_del2);
        buttonDrawables[3][0] = getResources().getDrawable(R.mipmap.friend_t_move1);
        buttonDrawables[3][1] = getResources().getDrawable(R.mipmap.friend_t_move2);
        buttonDrawables[4][0] = getResources().getDrawable(R.mipmap.friend_t_rename1);
        buttonDrawables[4][1] = getResources().getDrawable(R.mipmap.friend_t_rename2);

        buttonColors[0] = getResources().getColor(R.color.main_tab_font);
        buttonColors[1] = getResources().getColor(R.color.main_base);
        // Each toolbar button gets both listeners: onTouch repaints it and onClick runs its
        // action.
        for(int i = 0; i < buttonCount; i++){
            findViewById(buttonIds[i]).setOnClickListener(this);
            findViewById(buttonIds[i]).setOnTouchListener(this);
        }
        topView = findViewById(R.id.friend_include_top);
        // Both path bar callbacks leave edit mode first so no checked entries survive the reload.
        topView.setCallBack(new FileTopView.PathCallback() {
            @Override
            public void onNavigate(String[] keys) {
                setEditMode(false);
                // Navigation uses keys[1] as the folder key with no search text, whereas a search
                // passes keys[0] as the folder and keys[1] as the search text.
                loadFolder(keys[1]);
            }

            @Override
            public void onSearch(String[] keys) {
                setEditMode(false);
                loadFolder(keys[0],keys[1]);
            }
        });
        labels[0] = "我的关注";labels[1] = "";labels[2] = "已选中 %d 项";
        // The root segment pairs the root title with the empty root key, and the first load
        // requests that same empty key.
        topView.addPathSegment(labels[0], labels[1]);
        titleView.setText(labels[0]);
        initFriendList();
        loadFolder(labels[1]);
    }

    private void initFriendList(){
        listView = findViewById(R.id.friendlistView);
        imageLoader = AppState.getImageLoader();
        // Subclassed so that checkbox changes in the list update this screen's title and buttons.
        friendAdapter = new FriendListAdapter(friendList,imageLoader,this){
            @Override
            protected void onCheckedChanged(int count) {
                // Going from 0 to 1 checked reveals the select-all and clear buttons; dropping
                // back to 0 hides them and restores the root title; any other count only updates
                // the number, e.g. checking a third entry shows the format with 3.
                if(count == 1){
                    checkButton.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.VISIBLE);
                    titleView.setText(String.format(labels[2],count));
                }else if(count == 0){
                    checkButton.setVisibility(View.INVISIBLE);
                    clearButton.setVisibility(View.INVISIBLE);
                    titleView.setText(labels[0]);
                }else{
                    titleView.setText(String.format(labels[2],count));
                }
            }
        };
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(friendAdapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
                // While anything is checked, tapping a row toggles that row's checkbox instead of
                // opening it.
                if(friendAdapter.getCheckedCount() > 0){
                    DataBean.ListObject holder = (DataBean.ListObject) view.getTag();
                    holder.checkBox1.performClick();
                    return;
                }
                DataBean.FriendInfo item = (DataBean.FriendInfo)listView.getItemAtPosition(position);
                DataBean.ListObject holder = (DataBean.ListObject) view.getTag();
                // Hides the row's red hint and stores the entry's current WebNum in preferences
                // under keyPrefix plus its Id.
                holder.redHint1.setVisibility(View.INVISIBLE);
                statsRecorder.putInt(keyPrefix + item.Id, item.WebNum);
                // Groups open in place and push a path segment that the path bar and back key can
                // step up from; plain users open ShareWorksActivity with their UserID and Name.
                if(item.GroupFlag){
                    //navigate to the next folder
                    loadFolder(item.Id);
                    topView.addPathSegment(item.Name,item.Id);
                }else {
                    Intent intent = new Intent(FriendMainActivity.this, ShareWorksActivity.class);
                    intent.putExtra("userId", item.UserID);
                    intent.putExtra("userName", item.Name);
                    startActivity(intent);
                }
            }
        });
    }

    // Alternates between the two lists so the adapter's current list is not cleared while in use
    private List<DataBean.FriendInfo> swapBuffer(){
        List<DataBean.FriendInfo> userList;
        // Consecutive loads receive tempList, friendList, tempList and so on, toggling swapFlag
        // each time.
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
     * Loads a folder with an empty search text.
     */
    public void loadFolder(String folderKey){
        loadFolder(folderKey,"");
    }

    public void loadFolder(String folderKey, String search) {
        // Stored before the request is sent, so a later refresh reloads this folder and search
        // even if this request fails.
        currentKeys[0] = folderKey;
        currentKeys[1] = search;
        final DataBean.GetFolderUsersParam userParam = new DataBean.GetFolderUsersParam();
        userParam.followUserGroupID = currentKeys[0];
        userParam.search = currentKeys[1];
        // Every request uses the same fixed order values, ascending, with groupFlag 0.
        userParam.order = 0;
        userParam.orderType = "ASC";
        userParam.groupFlag = 0;
        // Blocking loading dialog that outside touches cannot dismiss; only onComplete cancels it.
        final Loading dialog = new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        new BackgroundTask() {
            List<DataBean.FriendInfo> users = null;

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
                // A failed request shows the shared remote error message after the base handling.
                Toast.makeText(FriendMainActivity.this, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
            }

            public String runRequest() {
                try {
                    users = swapBuffer();
                    // The buffer is cleared first, so a null or empty reply, or an errCode other
                    // than 100, ends with an empty list on screen.
                    users.clear();
                    String req = gson.toJson(userParam);
                    String ret = HttpApi.postJson(true, req, HttpApi.folderUsersUrl);
                    if (ret != null && !ret.equals("")) {
                        DataBean.GetFolderUsersResult folderResult = gson.fromJson(ret, DataBean.GetFolderUsersResult.class);
                        if(folderResult.errCode == 100){
                            users = folderResult.data;
                        }
                    }
                    return ret;
                } catch (Exception e) {
                    throw e;
                }
            }

            protected void applyResult(String result) {
                try {
                    // Replaces the adapter contents with the loaded entries; a failure here is
                    // only logged.
                    friendAdapter.setFriends(users);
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
