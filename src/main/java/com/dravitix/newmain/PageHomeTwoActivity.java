/*
 * Shows the user's followed web items as a paged pull-to-refresh list, and fetches them only when
 * a user session value is stored. Without one, updateLoginView shows the followRoot overlay, whose
 * login button opens LoginActivity for a result; a result code of 100 rechecks the session and
 * reloads. Paging works as in the home list: loadData posts the next page number as JSON on a
 * BackgroundTask, parses GetWebInfoResult and replaces or appends adapter items. The loading flag
 * and pageState are shared between threads. The overlay is checked again each time the fragment
 * becomes visible.
 */
package com.dravitix.newmain;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.LoginActivity;
import com.dravitix.R;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.app.share.RefreshList;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

/**
 * 关注
 */
public class PageHomeTwoActivity extends Fragment implements View.OnClickListener, RefreshList.RefreshListener {
    private View rootView;
    private WebInfoAdapter adapter;
    private RefreshList listView;

    /**
     * Paired with alternateWebInfos so that each refresh gets the list not used by the previous
     * refresh; the adapter is built on this one.
     */
    private List<DataBean.WebInfo> webInfos = new LinkedList<>(); //自己数据源
    private List<DataBean.WebInfo> alternateWebInfos = new LinkedList<>(); //自己数据源  //切换
    private int listIndex = 0;
    /**
     * Index 0 is the last requested page, index 1 the server's MaxPage and index 2 its Count; all
     * three are zeroed on refresh.
     */
    private int[] pageState = new int[3]; //[当前分页,总分页,总行数]
    private ImageLoader imageLoader;
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
    private boolean loading = false;

    /**
     * Overlay holding the login button; it is visible exactly when no session value is stored.
     */
    private RelativeLayout followRoot; //关注

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.main_follow, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initListView runs first because initViews may call loadData, which needs listView and
        // adapter.
        initListView();
        initViews();
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        //当前Fragment是可见的
        if (visible) {
            // Only the overlay is updated here; becoming visible does not start a load.
            updateLoginView();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == AppState.requestCodeLogin) {
            // The login screen reports success with result code 100; the list is reloaded only if
            // a session value is now stored.
            if (resultCode == 100) {
                boolean has = updateLoginView();
                if(has)
                    loadData(true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.follow_proroot_login: //登陆
                Intent intent = new Intent(getActivity(), LoginActivity.class);
                startActivityForResult(intent, AppState.requestCodeLogin);
                break;
        }
    }


    private void initViews() {
        followRoot = rootView.findViewById(R.id.follow_proroot);
        rootView.findViewById(R.id.follow_proroot_login).setOnClickListener(this);

        // Any exception from the login check or the first load is caught and ignored here.
        try {
            boolean has = updateLoginView();
            if(has)
                loadData(true);
        } catch (Exception e) {
        }

    }

    private void initListView() {
        listView = rootView.findViewById(R.id.follow_listView);
        listView.setXListViewListener(this);

        imageLoader = AppState.getImageLoader();
        adapter = new WebInfoAdapter(webInfos, imageLoader, getContext());
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(adapter);
    }


    //交换列表
    private List<DataBean.WebInfo> swapWebInfoList(){
        // Alternates listIndex between 0 and 1 and returns alternateWebInfos and webInfos in turn,
        // starting with alternateWebInfos.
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
     * 加载 关注 信息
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
        // After the last page, for example MaxPage 2 with page 2 loaded, a load-more only stops
        // the indicator. A refresh has zeroed pageState[0], so it always fetches page 1.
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
            // A refresh sets this to the cleared alternate list before the request, so onComplete
            // keeps the page count and updateList passes that list, which stays empty unless an
            // errCode 100 reply replaces it. A load-more leaves it null on any other reply.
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
                    // Sends the page number already incremented on the UI thread.
                    gtf.CurPage = pageState[0];
                    String json = gson.toJson(gtf);
                    // Uses the same request body and reply shape as the home list, only against
                    // followWebListUrl.
                    String str = HttpApi.postJsonRefreshToken(true, json, HttpApi.followWebListUrl); //关注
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

    /**
     * 更新登陆视图
     */
    private boolean updateLoginView() {
        // Reads userSession[1][1], which StartActivity loads from preferences; a value
        // FileUtils2.isEmpty accepts counts as logged out, and the method then returns false.
        boolean has = true;
        if (FileUtils2.isEmpty(AppState.userSession[1][1])) {
            has = false;
            followRoot.setVisibility(View.VISIBLE);
        } else {
            followRoot.setVisibility(View.INVISIBLE);
        }

        return has;
    }
}
