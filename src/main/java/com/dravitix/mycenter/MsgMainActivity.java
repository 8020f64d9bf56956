/*
 * Shows the user's message list fetched from HttpApi.userMessageUrl, lets the user add a message
 * through MsgAddActivity, and lets them check items and delete them after a confirmation dialog.
 * initViews wires the buttons, builds a MsgAdapter whose checked-count callback drives the title
 * text and the visibility of the check and clear buttons, and then calls loadMessages.
 * loadMessages shows a Loading dialog, runs the request and JSON parsing in a BackgroundTask, and
 * gives the parsed list to the adapter. A successful add (request 12, result 100) or a finished
 * deletion calls loadMessages again.
 */
package com.dravitix.mycenter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.dravitix.newmain.LaunchChecker;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.CustomDialog;
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.app.share.Loading;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

public class MsgMainActivity extends Activity implements View.OnClickListener, View.OnTouchListener
{
    private ViewTitle title;
    private TextView checkButton, clearButton;
    private ListView listView;
    private MsgAdapter adapter;
    private ImageLoader imageLoader;
    /**
     * msgs is the list the adapter is built on; each loadMessages call takes the next of msgs and
     * otherMsgs through toggleList and clears it.
     */
    private List<DataBean.UserMsgInfo> msgs = new LinkedList<>(), otherMsgs = new LinkedList<>();
    /**
     * Either 0 or 1; toggleList flips it on every call, and 0 means otherMsgs is handed out next.
     */
    private int listIndex = 0;
    /**
     * labels[0] is the normal title, and labels[2] is the String.format pattern for the
     * selected-count title.
     */
    private String[] labels = new String[4];
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();

    /**
     * Row i of iconDrawables belongs to buttonIds[i] (0 is delete, 1 is add); in iconDrawables and
     * colors, index 0 is the released look and index 1 the pressed look, as onTouch picks them.
     */
    private int buttonCount = 2;
    private Drawable[][] iconDrawables = new Drawable[buttonCount][2];
    private int[] colors = new int[2], buttonIds = new int[buttonCount];

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);
        setContentView(R.layout.activity_msg_main);
        StatusBarUtil.setStatusBarColor(this, getResources().getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(this, true);
        initViews();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 12 is the one used when opening MsgAddActivity, and only result code 100
        // from it reloads the list.
        if (requestCode == 12 && resultCode == 100)
        {
            loadMessages();
        }
    }

    @Override
    public void onClick(View view)
    {
        switch (view.getId())
        {
            case R.id.msg_main_add:
                Intent in = new Intent(MsgMainActivity.this, MsgAddActivity.class);
                startActivityForResult(in, 12);
                break;
            case R.id.msg_main_check:
                updateSelectionMode(true);
                break;
            case R.id.msg_main_clear:
                updateSelectionMode(false);
                break;
            case R.id.msg_main_del:
                // The checked list is kept in a field because the dialog listener reads it later;
                // a null result means nothing is checked and gets the messages[0] toast.
                selectedItems = adapter.getCheckedMessages();
                if (selectedItems == null)
                {
                    Toast.makeText(this, messages[0], Toast.LENGTH_SHORT).show();
                    return;
                }
                CustomDialog.messageBox(this, new String[]{"提示", "你确定要删除当前选择项吗?", "确定", "取消"}, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i)
                    {
                        dialogInterface.dismiss();
                        // Nothing is submitted until the dialog is confirmed; after submission the
                        // list is reloaded, selection mode is left, and selectedItems is emptied
                        // and set back to null.
                        MsgSubmitter submitter = new MsgSubmitter()
                        {
                            @Override
                            protected void onSubmitted()
                            {
                                loadMessages();
                                updateSelectionMode(false);
                                clearSelection();
                            }
                        };
                        submitter.submitMessages(MsgMainActivity.this, selectedItems);
                    }
                });
                break;
        }
    }

    private void clearSelection()
    {
        if (selectedItems != null)
        {
            selectedItems.clear();
            selectedItems = null;
        }
    }

    /**
     * With true, every row is checked and the title shows the count, e.g. checkAll returning 5
     * gives "已选中 5 项". With false, it acts only while the title differs from labels[0], that is,
     * while something is selected: it unchecks all rows, hides both buttons and restores the
     * title.
     */
    private void updateSelectionMode(boolean select)
    {
        if (select)
        {
            int count = adapter.checkAll(true);
            title.setText(String.format(labels[2], count));
        }
        else if (!select && !title.getText().equals(labels[0]))
        {
            adapter.checkAll(false);
            checkButton.setVisibility(View.INVISIBLE);
            clearButton.setVisibility(View.INVISIBLE);
            title.setText(labels[0]);
        }
    }

    private void initViews()
    {
        title = findViewById(R.id.msg_main_title);

        checkButton = findViewById(R.id.msg_main_check);
        checkButton.setOnClickListener(this);
        checkButton.setVisibility(View.INVISIBLE);

        clearButton = findViewById(R.id.msg_main_clear);
        clearButton.setOnClickListener(this);
        clearButton.setVisibility(View.INVISIBLE);

        buttonIds[0] = R.id.msg_main_del;
        buttonIds[1] = R.id.msg_main_add;
        // Both buttons get the click handler and the touch handler; onTouch only swaps their look,
        // so the click still fires.
        for (int i = 0; i < buttonCount; i++)
        {
            findViewById(buttonIds[i]).setOnClickListener(this);
            findViewById(buttonIds[i]).setOnTouchListener(this);
        }

        iconDrawables[0][0] = getResources().getDrawable(R.mipmap.file_t_del1);
        iconDrawables[0][1] = getResources().getDrawable(R.mipmap.file_t_del2);

        iconDrawables[1][0] = getResources().getDrawable(R.mipmap.friend_t_rename1);
        iconDrawables[1][1] = getResources().getDrawable(R.mipmap.friend_t_rename2);

        colors[0] = getResources().getColor(R.color.main_tab_font);
        colors[1] = getResources().getColor(R.color.main_base);

        labels[0] = "意见反馈";
        labels[1] = "";
        labels[2] = "已选中 %d 项";
        title.setText(labels[0]);

        initListView();
        loadMessages();
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent)
    {
        // ACTION_DOWN keeps drawableIndex 1 (pressed) and ACTION_UP switches to 0 (released); any
        // other action returns early and leaves the look unchanged.
        int index, drawableIndex = 1;
        if (motionEvent.getAction() == MotionEvent.ACTION_UP)
        {
            drawableIndex = 0;
        }
        else if (motionEvent.getAction() != MotionEvent.ACTION_DOWN)
        {
            return false;
        }
        index = indexOfButton(view.getId());
        if (index >= 0)
        {
            // Every ImageView child of the touched button's layout gets the icon for this state,
            // and every TextView child gets the matching colour.
            final RelativeLayout layout = findViewById(buttonIds[index]);
            for (int i = 0; i < layout.getChildCount(); i++)
            {
                if (layout.getChildAt(i) instanceof ImageView)
                {
                    ((ImageView) layout.getChildAt(i)).setImageDrawable(iconDrawables[index][drawableIndex]);
                }
                if (layout.getChildAt(i) instanceof TextView)
                {
                    ((TextView) layout.getChildAt(i)).setTextColor(colors[drawableIndex]);
                }
            }
        }
        // Returning false leaves the event unconsumed, so the view's own touch handling runs and
        // onClick is still delivered.
        return false;
    }

    /**
     * Maps a view id to its index in buttonIds, or returns -1 for ids not in the array, which
     * onTouch then ignores.
     */
    private int indexOfButton(int id)
    {
        for (int i = 0; i < buttonCount; i++)
        {
            if (id == buttonIds[i])
            {
                return i;
            }
        }
        return -1;
    }

    private void initListView()
    {
        listView = findViewById(R.id.msgmainlistView);
        imageLoader = AppState.getImageLoader();
        adapter = new MsgAdapter(msgs, imageLoader, this)
        {
            @Override
            protected void onCheckedCountChanged(int count)
            {
                // Count 1 is treated as entering selection mode, so the check and clear buttons
                // appear. Count 0 hides them and restores the normal title. Any other count only
                // updates the title, e.g. 3 gives "已选中 3 项".
                if (count == 1)
                {
                    checkButton.setVisibility(View.VISIBLE);
                    clearButton.setVisibility(View.VISIBLE);
                    title.setText(String.format(labels[2], count));
                }
                else if (count == 0)
                {
                    checkButton.setVisibility(View.INVISIBLE);
                    clearButton.setVisibility(View.INVISIBLE);
                    title.setText(labels[0]);
                }
                else
                {
                    title.setText(String.format(labels[2], count));
                }
            }
        };
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(adapter);
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                // Row clicks toggle a checkbox only while at least one item is checked. The row's
                // tag is expected to hold its CheckBox, and performClick runs that box's own click
                // handling.
                if (adapter.getCheckedCount() > 0)
                {
                    ((CheckBox) view.getTag()).performClick();
                }
            }
        };
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Flips listIndex and returns the list it now points at, so successive calls alternate
     * otherMsgs, msgs, otherMsgs and so on.
     */
    private List<DataBean.UserMsgInfo> toggleList()
    {
        List<DataBean.UserMsgInfo> list;
        if (listIndex == 0)
        {
            listIndex = 1;
            list = otherMsgs;
        }
        else
        {
            listIndex = 0;
            list = msgs;
        }
        return list;
    }

    /**
     * Set by the delete button and read inside the confirmation listener; clearSelection empties
     * it and sets it back to null.
     */
    List<DataBean.UserMsgInfo> selectedItems = null;
    /**
     * messages[0] is the toast text shown when delete is pressed with nothing checked.
     */
    String[] messages = new String[]{"至少选一个", "只能选择一个"};

    public void loadMessages()
    {
        // The loading dialog can't be dismissed by touching outside it; onComplete cancels it when
        // the task ends.
        final Loading loading = new Loading(this, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        new BackgroundTask()
        {
            // fetchMessages sets this list and applyResult passes it to the adapter.
            List<DataBean.UserMsgInfo> list = null;

            @Override
            protected void onSuccess(Object result)
            {
                applyResult((String) result);
            }

            @Override
            public Object call()
            {
                return fetchMessages();
            }

            @Override
            protected void dispatchException(Exception ex)
            {
                super.dispatchException(ex);
                Toast.makeText(MsgMainActivity.this, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
            }

            public String fetchMessages()
            {
                try
                {
                    // The alternate list is cleared before the request. If the body is empty or
                    // null, or errCode is not 100, the adapter gets this empty list. With errCode
                    // 100, the local reference is replaced by the parsed data instead.
                    list = toggleList();
                    list.clear();
                    String msg = HttpApi.postJson(true, "", HttpApi.userMessageUrl);
                    if (msg != null && !msg.equals(""))
                    {
                        DataBean.GetUserMsgResult result = gson.fromJson(msg, DataBean.GetUserMsgResult.class);
                        if (result.errCode == 100)
                        {
                            list = result.data;
                        }
                    }
                    // The raw response is returned whatever its content; applyResult ignores it
                    // and uses list.
                    return msg;
                }
                catch (Exception ex)
                {
                    // Exceptions are not handled here but rethrown; the dispatchException override
                    // shows AppState.remoteErrorMsg as a long toast.
                    throw ex;
                }
            }

            protected void applyResult(String msg)
            {
                try
                {
                    // A failure while updating the adapter is only printed, so the list may keep
                    // showing the previous data.
                    adapter.setMessages(list);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onComplete()
            {
                loading.cancel();
            }
        }.execute();
    }
}
