/*
 * Home tab fragment: a pull-to-refresh list of web info items, topped by a TabZeroAView header
 * whose panels open a template page or the user's works after login. RefreshList calls onRefresh
 * and onLoadMore, and both go to loadData, which fetches one page of HttpApi.webTxtImgPopListUrl
 * per request. The loading flag and the paging counters are shared between loadData and its
 * BackgroundTask. Results reach the adapter either as a replacement list or as an appended page.
 * initHeader must run before initList, because initList adds the header to the list.
 */
package com.dravitix;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.dravitix.cloud.WebBrowsActivity;
import com.app.share.AppState;
import com.app.share.BackgroundTask;
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.app.share.RefreshList;
import com.dravitix.newmain.WebInfoAdapter;
import com.dravitix.webhtml.MyWorksActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.LinkedList;
import java.util.List;

public class TabZeroActivity extends Fragment implements RefreshList.RefreshListener{
    private View rootView;
    private ImageLoader imageLoader;

    private RefreshList refreshList;
    private WebInfoAdapter adapter;
    private TabZeroAView headerView;
    private List<DataBean.WebInfo> items = new LinkedList<DataBean.WebInfo>(); //与 adapter 内部数据组匹配
    /**
     * Second list that swapItemList alternates with items as the starting list for a refresh.
     */
    private List<DataBean.WebInfo> pendingItems = new LinkedList<DataBean.WebInfo>();
    /**
     * Selects which list swapItemList hands out next: 0 gives pendingItems, 1 gives items.
     */
    private int listToggle = 0;
    private int[] paging = new int[3]; //0 - 当前请求页(已)， 1 - 请求页总数，2 - 所有项总数(目前未使用)
    /**
     * Dates in responses are parsed as yyyy-MM-dd.
     */
    Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd").create();
    /**
     * Set while a page request is in flight.
     */
    private boolean loading = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.activity_tab00, container,false);
        return rootView;
    }
    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initHeader();
        // initList adds headerView to the list, so the header must already exist.
        initList();
    }

    private void initHeader() {
        try {
            // Anonymous subclass supplies the panel actions the base class leaves empty; both
            // actions require AppState.ensureLogin to pass.
            headerView = new TabZeroAView(getContext()) {
                @Override
                protected void onPanelSelected(int nPanel) {
                    switch (nPanel) {
                        case 1:
                            if(AppState.ensureLogin(getActivity())) {
                                Intent templateIntent = new Intent(getActivity(), WebBrowsActivity.class);
                                templateIntent.putExtra("URL", HttpApi.templateUrl);
                                templateIntent.putExtra("ISSTATUS", true);
                                startActivity(templateIntent);
                            }
                            break;
                        case 2:
                            if(AppState.ensureLogin(getActivity())) {
                                Intent worksIntent = new Intent(getActivity(), MyWorksActivity.class);
                                startActivity(worksIntent);
                            }
                            break;
                    }
                }
            };
        }
        catch (Exception e) {
        }
    }

    private void initList() {

        refreshList = rootView.findViewById(R.id.tab00_listView);
        refreshList.setXListViewListener(this);
        imageLoader = AppState.getImageLoader();
        adapter = new WebInfoAdapter(items,imageLoader,getContext());
        refreshList.addHeaderView(headerView);

        refreshList.setVerticalScrollBarEnabled(true);
        refreshList.setAdapter(adapter);

    }

    /**
     * Alternates between the two lists on each call: first pendingItems, then items, then
     * pendingItems again.
     */
    private List<DataBean.WebInfo> swapItemList() {

        List<DataBean.WebInfo> result = items;
        if (listToggle == 0) {
            listToggle = 1;
            result = pendingItems;
        }
        else {
            listToggle = 0;
        }
        return result;
    }


    public void loadData(final boolean refresh) {

        // Allows only one load at a time. The flag is cleared by the early return below or in
        // onComplete.
        if (loading)
            return;

        loading = true;

        if (refresh) {
            paging[0] = 0;
            paging[1] = 0;
            paging[2] = 0;
        }

        // Stops once the last reported page is loaded: with MaxPage 3, paging[0] is 3 after page
        // 3, and a load-more ends here. A refresh always passes, since the counter was just reset
        // to 0.
        if (paging[0] > 0 && paging[0] >= paging[1]) {
            if (refresh)
                refreshList.stopRefresh();
            else
                refreshList.stopLoadMore();
            loading = false;
            return;
        }

        // Pages are 1-based. The counter advances before the request; a failed load-more gives
        // its page back in onComplete.
        paging[0] ++;

        new BackgroundTask() {

            List<DataBean.WebInfo> results = null;

            @Override
            protected void onSuccess(Object ret) {
                applyResult((String)ret);
            }

            @Override
            public Object call() {
                return fetchPage();
            }

            @Override
            protected void dispatchException(Exception e) {
                super.dispatchException(e);
            }

            public String fetchPage() {
                try {
                    String ret = null;
                    if (refresh) {
                        // On refresh, results starts as an emptied list, so a reply without
                        // errCode 100 leaves the adapter with no items rather than the old ones.
                        results = swapItemList();
                        results.clear();
                    }

                    DataBean.getCloudTypeFile getCloudTypeFile = new DataBean.getCloudTypeFile();
                    getCloudTypeFile.CurPage = paging[0];

                    String params = gson.toJson(getCloudTypeFile);

                    // The request carries only CurPage; the reply is JSON text.
                    ret = HttpApi.postJsonRefreshToken(true, params, HttpApi.webTxtImgPopListUrl);

                    if(ret!=null&&!ret.equals("")) {
                        DataBean.GetWebInfoResult jsonResult = gson.fromJson(ret, DataBean.GetWebInfoResult.class);
                        // Only errCode 100 counts as success; it replaces results and updates the
                        // page total and the item count.
                        if (jsonResult.errCode == 100) {
                            results = jsonResult.data;
                            paging[1] = jsonResult.MaxPage;
                            paging[2] = jsonResult.Count;
                        }
                    }
                    return ret;
                }
                catch (Exception e) {
                    throw e;
                }
            }

            // The ret string is not used; everything comes from results as fetchPage left it.
            protected void applyResult(final String ret) {
                try {
                    if (refresh)
                        refreshList.stopRefresh();
                    else
                        refreshList.stopLoadMore();

                    // For a load-more, results stays null unless the server answered with errCode
                    // 100, so nothing is appended.
                    if (results != null) {

                        //显示新内容
                        if (refresh) {
                            adapter.setItems(results);
                        }
                        else {
                            adapter.appendItems(results);
                        }
                    }
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            protected void onComplete() {
                // Releasing the flag here lets the next refresh or load-more start.
                loading = false;
                // A failed load-more gives its page back, so the next one asks for it again.
                if (results == null)
                    paging[0]--;
            }
        }.execute();

    }

    @Override
    public void onRefresh() {
        loadData(true);
    }

    //自动增量加载
    @Override
    public void onLoadMore() {
        loadData(false);
    }

    /**
     * Forwards to the header, where only type 2 changes anything.
     */
    public void setHeaderRedVisible(int type,boolean isShow){

        headerView.setWorksRedVisible(type,isShow);

    }

}
