/*
 * Shows a paged list of web items in a pull-to-refresh list, fetching it from the server one page
 * at a time. onActivityCreated builds the list view and adapter, then calls loadData(true); later
 * refresh and load-more gestures from RefreshList call back into loadData. Each call posts the
 * next page number as JSON on a BackgroundTask and parses the reply into GetWebInfoResult. On
 * success it either replaces or appends the adapter's items. The loading flag and pageState array
 * are shared between the UI thread and the task, and the flag lets only one request run at a time.
 */
package com.dravitix.newmain;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.R;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.app.share.RefreshList;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

public class PageHomeOneActivity extends Fragment implements RefreshList.RefreshListener {
    private View rootView;
    private WebInfoAdapter adapter;
    /**
     * Two lists are kept so that swapWebInfoList can give each refresh a list other than the one
     * it used last; the adapter starts out on this one.
     */
    private List<DataBean.WebInfo> webInfos = new LinkedList<>(); //自己数据源
    private List<DataBean.WebInfo> alternateWebInfos = new LinkedList<>(); //自己数据源  //切换
    private int listIndex = 0;
    private RefreshList listView;
    /**
     * pageState[0] is the last page requested (1-based once a request is made), pageState[1] is
     * the server's MaxPage and pageState[2] is its Count.
     */
    private int[] pageState = new int[3]; //[当前分页,总分页,总行数]
    private ImageLoader imageLoader;
    /**
     * Dates in the request and reply JSON use the yyyy-MM-dd pattern.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
    /**
     * Set before a request starts and cleared in onComplete; while it is true, further refresh or
     * load-more calls return at once without stopping the list's indicator.
     */
    private boolean loading = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_tab00, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // The list and adapter must exist before loadData runs, because its callbacks stop the
        // list's indicators and feed the adapter.
        initViews();
        initListView();
        loadData(true);
    }

    private void initListView() {
        listView = rootView.findViewById(R.id.tab00_listView);
        listView.setXListViewListener(this);

        imageLoader = AppState.getImageLoader();
        adapter = new WebInfoAdapter(webInfos, imageLoader, getContext());

        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(adapter);
    }

    private void initViews(){

    }

    //交换列表
    private List<DataBean.WebInfo> swapWebInfoList(){
        // Toggles listIndex and returns the list not returned last time: the first call gives
        // alternateWebInfos, the second gives webInfos, and so on.
        List<DataBean.WebInfo> list;
        if (listIndex == 0) {
            listIndex = 1;
            list = alternateWebInfos;
        } else {
            listIndex = 0;
            list = webInfos;
        }
        return list;
    }


    /**
     * 加载网络信息
     * @param refresh 是否刷新
     */
    public void loadData(boolean refresh) {
        if(loading)
            return;
        loading = true;

        if (refresh) { //刷新重置
            pageState[0] = 0;
            pageState[1] = 0;
            pageState[2] = 0;
        }
        // Stops once the last page is loaded: with MaxPage 3, pageState[0] is 3 after page 3, so
        // the next load-more ends here. A refresh has just zeroed pageState[0], so it always
        // passes.
        if (pageState[0] > 0 && pageState[0] >= pageState[1]) {
            if (refresh)
                listView.stopRefresh();
            else
                listView.stopLoadMore();
            loading = false;
            return;
        }
        pageState[0]++;

        new BackgroundTask() {
            // On refresh this starts as the cleared alternate list, so it is non-null even when
            // the reply is empty or errCode isn't 100, and setItems then receives that empty list.
            // On load-more it is set only by an errCode 100 reply.
            List<DataBean.WebInfo> results = null;
            @Override
            protected void onSuccess(Object args) {
                updateList((String) args);
            }

            @Override
            public Object call() {
                return loadWebInfos();
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
            }

            public String loadWebInfos() {
                try {
                    if (refresh) {
                        results = swapWebInfoList();
                        results.clear();
                    }

                    DataBean.getCloudTypeFile gtf = new DataBean.getCloudTypeFile();
                    // pageState[0] was already incremented on the UI thread, so this asks for the
                    // next page.
                    gtf.CurPage = pageState[0];
                    String json = gson.toJson(gtf);
                    String str = HttpApi.postJsonRefreshToken(true, json, HttpApi.webTxtImgPopListUrl);
                    if (str != null && !str.equals("")) {
                        DataBean.GetWebInfoResult result = gson.fromJson(str, DataBean.GetWebInfoResult.class);
                        if (result.errCode == 100) {
                            results = result.data;
                            pageState[1] = result.MaxPage;
                            pageState[2] = result.Count;
                        }
                    }
                    return str;
                } catch (Exception e) {
                    throw e;
                }
            }

            protected void updateList(String str) {
                try {
                    if (refresh) {
                        listView.stopRefresh();
                    } else {
                        listView.stopLoadMore();
                    }

                    if (results != null) {
                        if (refresh) {
                            adapter.setItems(results);
                        } else {
                            adapter.appendItems(results);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            //任务完成时执行
            @Override
            protected void onComplete() {
                loading = false;
                // A failed load-more gives its page back, so the next one asks for it again.
                if (results == null)
                    pageState[0]--;
            }
        }.execute();
    }

    @Override
    public void onRefresh() {
        loadData(true); //刷新
    }

    @Override
    public void onLoadMore() {
        loadData(false);
    }
}
