/*
 * Settings screen where the user picks a video bitrate, a video size or a picture size from the
 * values CameraController offers. Each of three tab buttons highlights itself and then refills the
 * one list through loadParams, which builds rows from the controller's values, checks the row
 * matching the value saved in PreferenceStore, and hands the rows to ParamListAdapter. Each row
 * carries the preference keys it maps to in name1 and name2. Two lists take turns, so rows for the
 * new tab are built in the list the adapter was not last given.
 */
package com.dravitix.video;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.dravitix.R;
import com.dravitix.newmain.LaunchChecker;
import com.app.share.DataBean;
import com.app.share.PreferenceStore;
import com.app.share.StatusBarUtil;
import com.app.share.ViewTitle;

import java.util.LinkedList;
import java.util.List;

/**
 * 视频拍摄参数设置页面
 */
public class VideoParamActivity extends Activity implements OnClickListener {
    // 参数选择按钮数组
    private Button[] tabButtons;
    // 参数描述文本数组
    private String[] tabDescriptions;
    // 参数名称文本
    private TextView nameText;
    // 参数详细说明文本
    private TextView detailText;
    // 参数列表视图
    private ListView paramListView;
    // 参数列表数据（两套列表交替使用）
    private List<DataBean.ParamInfo> primaryParams = new LinkedList<DataBean.ParamInfo>();
    /**
     * Second list; toggleParamList switches between it and primaryParams.
     */
    private List<DataBean.ParamInfo> alternateParams = new LinkedList<DataBean.ParamInfo>();
    // 当前激活的参数列表索引（0=主列表，1=备用列表）
    private int activeIndex = 0;
    // 列表适配器
    private ParamListAdapter paramAdapter;
    // 参数存储助手
    private PreferenceStore paramHelper;
    /**
     * Sets the length of both tab arrays, and highlightTab loops up to it; initViews fills exactly
     * three entries.
     */
    private int tabCount = 3;

    /**
     * Field initializers run before this body, so tabCount is already 3 here.
     */
    public VideoParamActivity() {
        tabButtons = new Button[tabCount];
        tabDescriptions = new String[tabCount];
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LaunchChecker.getInstance().checkLaunch(this);
        setContentView(R.layout.activity_video_param);
        StatusBarUtil.setStatusBarColor(VideoParamActivity.this, getResources()
                .getColor(R.color.main_title_font));
        StatusBarUtil.setStatusBarDarkMode(VideoParamActivity.this, true);

        initViews();
    }

    public void onClick(View v) {
        int id = v.getId();
        // Each tab highlights itself first and then loads its rows under the preference key it
        // edits.
        if (id == R.id.video_param_vbyte) {
            highlightTab(0);
            loadParams("byte_size");
        } else if (id == R.id.video_param_vsize) {
            highlightTab(1);
            loadParams("video_size");
        } else if (id == R.id.video_param_psize) {
            highlightTab(2);
            loadParams("picture_size");
        }
    }

    /**
     * The chosen tab gets the param_btb background and all others param_bta; the name and detail
     * texts take that tab's label and description, so index must lie between 0 and tabCount - 1.
     */
    private void highlightTab(int index) {
        for (int i = 0; i < tabCount; i++) {
            if (i == index) {
                tabButtons[i].setBackgroundResource(R.drawable.param_btb);
            } else {
                tabButtons[i].setBackgroundResource(R.drawable.param_bta);
            }
        }
        nameText.setText(tabButtons[index].getText());
        detailText.setText(tabDescriptions[index]);
    }

    private void initViews() {
        paramHelper = new PreferenceStore(this);
        ((ViewTitle) findViewById(R.id.video_param_title)).setText("视频参数设置");

        tabButtons[0] = findViewById(R.id.video_param_vbyte);
        tabButtons[1] = findViewById(R.id.video_param_vsize);
        tabButtons[2] = findViewById(R.id.video_param_psize);

        tabDescriptions[0] = "视频码率大小；在视频尺寸确定的情况下设置越高视频越清晰，同时视频文件越大!";
        tabDescriptions[1] = "视频尺寸大小(分辨率)；在视频码率确定的情况下设置越大视频越模糊!";
        tabDescriptions[2] = "拍照图片尺寸大小(分辨率)；分辨率越高图片文件越大!";

        for (int i = 0; i < tabCount; i++) {
            tabButtons[i].setOnClickListener(this);
        }

        nameText = findViewById(R.id.video_param_name);
        detailText = findViewById(R.id.video_param_detail);
        // highlightTab needs nameText and detailText found above, and setupListView must run
        // before loadParams because it creates the adapter.
        highlightTab(0);
        setupListView();
        loadParams("byte_size");
    }

    private void setupListView() {
        paramListView = findViewById(R.id.video_param_listView);
        // The adapter starts on primaryParams, so the first loadParams toggles to and fills
        // alternateParams.
        paramAdapter = new ParamListAdapter(primaryParams, VideoParamActivity.this);
        paramAdapter.setListView(paramListView);
        paramListView.setVerticalScrollBarEnabled(true);
        paramListView.setAdapter(paramAdapter);
        paramListView.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position,
                                    long id) {
                // The row's tag holds its CheckBox; tapping an unchecked row clicks it, and
                // tapping a row that is already checked does nothing.
                if (!((CheckBox) view.getTag()).isChecked()) {
                    ((CheckBox) view.getTag()).performClick();
                }
            }
        });
    }

    /**
     * 切换备用列表
     */
    private List<DataBean.ParamInfo> toggleParamList() {
        // Each call flips activeIndex and returns the other list; every toggle below is followed
        // by updateItems, so the list about to be cleared is never the one the adapter was last
        // given.
        List<DataBean.ParamInfo> targetList;
        if (activeIndex == 0) {
            activeIndex = 1;
            targetList = alternateParams;
        } else {
            activeIndex = 0;
            targetList = primaryParams;
        }
        return targetList;
    }

    public void loadParams(String paramName) {
        try {
            List<DataBean.ParamInfo> sizeList = null;
            // Bitrate rows come from bitrates and bitrateLabels, which are read at the same index.
            if (paramName.equals("byte_size")) {
                sizeList = toggleParamList();
                sizeList.clear();
                int count = CameraController.bitrates.length;
                int savedBitrate = paramHelper.getInt("byte_size");
                for (int i = 0; i < count; i++) {
                    DataBean.ParamInfo item = new DataBean.ParamInfo();
                    // The label becomes HTML: "A(B)" turns into "A<br /><font
                    // color='#a1a1a1'>适用于:B</font>", putting the bracketed part on its own grey
                    // line.
                    item.paramname = CameraController.bitrateLabels[i].replace("(", "<br /><font color='#a1a1a1'>适用于:").replace(")", "</font>");
                    item.param1 = CameraController.bitrates[i];
                    item.name1 = "byte_size";
                    // Only the row whose value equals the saved bitrate is marked checked.
                    if (savedBitrate == item.param1) {
                        item.check = true;
                    }
                    sizeList.add(item);
                }

            } else if (paramName.equals("video_size")) {
                // When videoSizes is null no list is toggled, sizeList stays null and the adapter
                // keeps the previous rows, although the tab highlight has already moved.
                if (CameraController.videoSizes != null) {
                    sizeList = toggleParamList();
                    sizeList.clear();
                    int count = CameraController.videoSizes.size();
                    int savedWidth = paramHelper.getInt("video_size_width");
                    int savedHeight = paramHelper.getInt("video_size_height");
                    int width = 0;
                    int height = 0;
                    for (int i = 0; i < count; i++) {
                        DataBean.ParamInfo item = new DataBean.ParamInfo();
                        width = CameraController.videoSizes.get(i).width;
                        height = CameraController.videoSizes.get(i).height;
                        // A 1280 by 720 entry reads "1280 X 720", and it is checked only when both
                        // saved dimensions match.
                        item.paramname = String.format("%d X %d", width, height);
                        item.param1 = width;
                        item.param2 = height;
                        item.name1 = "video_size_width";
                        item.name2 = "video_size_height";
                        if (savedWidth == item.param1 && savedHeight == item.param2) {
                            item.check = true;
                        }
                        sizeList.add(item);
                    }

                }
            } else if (paramName.equals("picture_size")) {
                // Same as the video-size branch, using pictureSizes and the picture preference
                // keys.
                if (CameraController.pictureSizes != null) {
                    sizeList = toggleParamList();
                    sizeList.clear();
                    int count = CameraController.pictureSizes.size();
                    int savedWidth = paramHelper.getInt("picture_size_width");
                    int savedHeight = paramHelper.getInt("picture_size_height");
                    int width = 0;
                    int height = 0;
                    for (int i = 0; i < count; i++) {
                        DataBean.ParamInfo item = new DataBean.ParamInfo();
                        width = CameraController.pictureSizes.get(i).width;
                        height = CameraController.pictureSizes.get(i).height;
                        item.paramname = String.format("%d X %d", width, height);
                        item.param1 = width;
                        item.param2 = height;
                        item.name1 = "picture_size_width";
                        item.name2 = "picture_size_height";
                        if (savedWidth == item.param1 && savedHeight == item.param2) {
                            item.check = true;
                        }
                        sizeList.add(item);
                    }

                }
            }

            // The adapter is updated only when a list was built.
            if (sizeList != null) {
                paramAdapter.updateItems(sizeList);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
