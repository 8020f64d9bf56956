/*
 * Lists the recording bitrates available for this screen through ParamListAdapter. loadParams
 * builds one entry per quality name, spacing the bitrates evenly between the resolution's minimum
 * and maximum. It checks the entry that matches the stored value, or the middle entry when nothing
 * is stored. Each entry carries the key screen_bitsize with its value. Tapping a row clicks that
 * row's checkbox.
 */
package com.dravitix.screen;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.app.share.AppState;
import com.app.share.DataBean;
import com.app.share.PreferenceStore;
import com.app.share.ResolutionTable;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;
import com.dravitix.R;
import com.dravitix.newmain.LaunchChecker;
import com.dravitix.video.ParamListAdapter;

import java.util.LinkedList;
import java.util.List;

/**
 * 录屏参数设置页面：选择录屏码率(kbps)，保存为整数参数 screen_bitsize。
 * 选项按本机屏幕分辨率在ResolutionTable中的码率范围等分为ScreenToolsPanel.QUALITY_NAMES五档；
 * 未设置时ScreenToolsPanel取范围中间值，即第三档。
 */
public class ScreenParamActivity extends Activity {

    private List<DataBean.ParamInfo> params = new LinkedList<DataBean.ParamInfo>();
    private ParamListAdapter paramAdapter;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);
        setContentView(R.layout.activity_screen_param);
        StatusBarUtil.setStatusBarColor(ScreenParamActivity.this, getResources()
                .getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(ScreenParamActivity.this, true);

        ((ViewTitle) findViewById(R.id.screen_param_title)).setText("录屏参数设置");
        ((TextView) findViewById(R.id.screen_param_detail)).setText("录屏码率大小；设置越高录制的视频越清晰，同时视频文件越大!");
        // params must be filled before the adapter is built from the list.
        loadParams();

        ListView listView = findViewById(R.id.screen_param_listView);
        paramAdapter = new ParamListAdapter(params, ScreenParamActivity.this);
        paramAdapter.setListView(listView);
        listView.setVerticalScrollBarEnabled(true);
        listView.setAdapter(paramAdapter);
        // Tapping a row that is already checked does nothing, so a selection cannot be cleared by
        // tapping.
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // 行的tag是该行的CheckBox，点击行等于勾选
                if (!((CheckBox) view.getTag()).isChecked()) {
                    ((CheckBox) view.getTag()).performClick();
                }
            }
        });
    }

    private void loadParams() {
        // 与ScreenToolsPanel相同：先传高再传宽
        ResolutionTable.Resolution res = ResolutionTable.getInstance()
                .findResolution(AppState.screenMetrics[1], AppState.screenMetrics[0]);
        // A stored value of 0 or below is treated below as not set.
        int saved = new PreferenceStore(this).getInt("screen_bitsize");
        int count = ScreenToolsPanel.QUALITY_NAMES.length;
        for (int i = 0; i < count; i++) {
            DataBean.ParamInfo item = new DataBean.ParamInfo();
            // Integer interpolation: with 5 names, min 1000 and max 5000, index 1 gives 1000 +
            // 4000*1/4 = 2000. Multiplying before dividing keeps the steps exact when the range
            // divides evenly.
            item.param1 = res.minBitrate + (res.maxBitrate - res.minBitrate) * i / (count - 1);
            // The label is HTML: the quality name, then the bitrate in grey on a second line.
            item.paramname = ScreenToolsPanel.QUALITY_NAMES[i] + "<br /><font color='#a1a1a1'>" + item.param1 + "kbps</font>";
            item.name1 = "screen_bitsize";
            // A stored value checks only the entry exactly equal to it, so a value that is not on
            // this grid leaves no entry checked. With nothing stored, index count/2 is checked,
            // which is index 2 of 5.
            item.check = saved > 0 ? saved == item.param1 : i == count / 2;
            params.add(item);
        }
    }
}
