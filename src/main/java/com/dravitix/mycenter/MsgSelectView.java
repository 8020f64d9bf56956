/*
 * A LinearLayout that shows a checkable list of key/value items fetched from
 * HttpApi.userMessageTypeUrl, so that a caller can read the checked entries through getSelectItem.
 * The constructor inflates the layout, builds a KeyValueAdapter over items, and starts getListData
 * at once. getListData shows a Loading dialog, fetches and parses the JSON in a BackgroundTask,
 * and gives the list to the adapter. setOnlyCheck passes single-selection mode on to the adapter.
 */
package com.dravitix.mycenter;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.app.share.Loading;

import java.util.LinkedList;
import java.util.List;

public class MsgSelectView extends LinearLayout
{
    private ListView listView;
    private KeyValueAdapter adapter;
    private List<DataBean.KeyValue> items = new LinkedList<>(), altItems = new LinkedList<>();
    private int listIndex = 0;
    /**
     * Kept for building the loading dialog and the error toasts after construction.
     */
    private Context context;

    public MsgSelectView(Context context)
    {
        super(context);
        this.context = context;
        LayoutInflater.from(context).inflate(R.layout.view_msg_select, this);
        init();
    }

    private void init()
    {
        initViews();
        getListData();
    }

    private void initViews()
    {
        listView = findViewById(R.id.selectmsglistView);
        // The list height is half of AppState.screenMetrics[1]; a value of 1920 gives 960.
        listView.getLayoutParams().height = (int) (AppState.screenMetrics[1] * 0.5);
        adapter = new KeyValueAdapter(items, listView, context);
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(adapter);
        AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l)
            {
                ((CheckBox) view.getTag()).performClick();
            }
        };
        listView.setOnItemClickListener(itemClickListener);
    }

    /**
     * Flips listIndex and returns the list it now points at, so successive loads alternate
     * altItems, items, altItems and so on.
     */
    private List<DataBean.KeyValue> getList()
    {
        List<DataBean.KeyValue> list;
        if (listIndex == 0)
        {
            listIndex = 1;
            list = altItems;
        }
        else
        {
            listIndex = 0;
            list = items;
        }
        return list;
    }

    /**
     * Returns whatever the adapter reports as checked at the moment of the call.
     */
    public List<DataBean.KeyValue> getSelectItem()
    {
        return adapter.getCheckedItems();
    }

    public void setOnlyCheck(boolean onlyCheck)
    {
        adapter.setSingleSelect(onlyCheck);
    }

    public void getListData()
    {
        final Loading loading = new Loading(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
        loading.setCanceledOnTouchOutside(false);
        loading.show();
        new BackgroundTask()
        {
            List<DataBean.KeyValue> list = null;

            @Override
            protected void onSuccess(Object result)
            {
                applyResult((String) result);
            }

            @Override
            public Object call()
            {
                return fetchItems();
            }

            @Override
            protected void dispatchException(Exception ex)
            {
                super.dispatchException(ex);
                Toast.makeText(context, AppState.remoteErrorMsg, Toast.LENGTH_LONG).show();
            }

            public String fetchItems()
            {
                try
                {
                    // The alternate list is cleared before the request. If the body is empty or
                    // null, or errCode is not 100, the adapter gets no items. With errCode 100,
                    // the parsed data replaces the local reference instead.
                    list = getList();
                    list.clear();
                    // Dates in the response are parsed with the yyyy-MM-dd pattern.
                    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
                    String msg = HttpApi.postJson(true, "", HttpApi.userMessageTypeUrl);
                    if (msg != null && !msg.equals(""))
                    {
                        DataBean.KeyValueResult result = gson.fromJson(msg, DataBean.KeyValueResult.class);
                        if (result.errCode == 100)
                        {
                            list = result.data;
                        }
                    }
                    // The raw response is returned but applyResult ignores it and uses list.
                    return msg;
                }
                catch (Exception ex)
                {
                    // Rethrown rather than handled here; the dispatchException override shows
                    // AppState.remoteErrorMsg as a long toast.
                    throw ex;
                }
            }

            protected void applyResult(String msg)
            {
                try
                {
                    // A failure while updating the adapter is only printed, so the old items stay
                    // on screen.
                    adapter.setItems(list);
                }
                catch (Exception ex)
                {
                    ex.printStackTrace();
                }
            }

            @Override
            protected void onComplete()
            {
                // The loading dialog is cancelled when the task ends.
                loading.cancel();
            }
        }.execute();
    }
}
