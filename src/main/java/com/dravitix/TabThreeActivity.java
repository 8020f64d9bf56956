/*
 * Fragment for a home tab with an auto-rotating three-image banner, up to four storage cards
 * showing used, free and total space, file-browsing shortcuts, and video, sound, screen-recording
 * and scan tools. When its activity is created it wires every view, starts the banner loop on a
 * Handler, and runs a permission chain: missing runtime permissions first, then overlay drawing.
 * Every click goes through onClick, which first checks the storage permission. Card clicks open
 * the file browser through ensureStorageAccess; its tree-picker result returns through
 * onActivityResult, which caches the grant in AppState.uriCache under the path of selectedCard.
 * Screen recording steps through handleActivityStep 1 to 4, and step 3 is entered only from
 * onActivityResult.
 */
package com.dravitix;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.projection.MediaProjection;
import android.media.projection.MediaProjectionManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dravitix.audio.AudioActivity;
import com.dravitix.brows.FileImgActivity;
import com.dravitix.brows.FileMainActivity;
import com.dravitix.brows.FileOps;
import com.dravitix.cloud.CloudOperations;
import com.dravitix.newmain.UsbReceive;
import com.app.share.AppState;
import com.app.share.CustomDialog;
import com.app.share.FileUtils2;
import com.app.share.HttpApi;
import com.app.share.ScanManager;
import com.app.share.StorageUtils;
import com.dravitix.video.VideoActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * 3-Tab
 */
public class TabThreeActivity extends Fragment implements View.OnClickListener
{
    /**
     * Inflated in onCreateView; initViews finds every view through it, so it must be set before
     * onActivityCreated.
     */
    private View rootView;

    private ViewPager bannerPager;
    /**
     * Three ImageViews built in initViews. A view's position in this list is its page, its dot
     * index and its sysParams Param1..Param3 slot.
     */
    private List<ImageView> bannerViews;//广告集合
    /**
     * Indicator dots, one per banner page and in the same order. The selected dot gets
     * point_scrollb and the rest get point_scrolla.
     */
    private List<TextView> dotViews;
    /**
     * Drives the auto-rotation by reposting message 10 to itself every 5000 ms until destroyed is
     * set.
     */
    private Handler bannerHandler;
    /**
     * Shared by onPageSelected (manual swipes) and the handler, so auto-rotation continues from
     * the page the user last chose. It wraps from 2 back to 0.
     */
    private int bannerIndex = 0;//图片轮换当前Index;

    /**
     * Set in onDestroy. The page listener and the handler check it so the 5000 ms loop stops
     * reposting and no dot is touched after teardown.
     */
    private boolean destroyed = false;

    /**
     * Created lazily in step 4 of handleActivityStep and released in onDestroy.
     */
    private com.dravitix.screen.ScreenToolsPanel screenRecorder = null;
    /**
     * Fetched lazily in step 2. Once mediaProjection is non-null, step 2 skips the system capture
     * prompt and goes straight to step 4.
     */
    private MediaProjectionManager projectionManager = null;//屏幕录制管理类
    private MediaProjection mediaProjection = null;//屏幕录制编码接口

    /**
     * Serves both as the step selector in requestStepPermission and as the request code for
     * requestPermissions, which onRequestPermissionsResult matches.
     */
    private final int STEP_PERMISSIONS = 1;//动态申请录制权限
    /**
     * Also passed as the request code when the overlay settings screen is started.
     */
    private final int STEP_OVERLAY = 2;//动态申请浮窗权限
    /**
     * Matched in onActivityResult; only a RESULT_OK reply moves on to step 3.
     */
    private final int SCREEN_REQUEST_CODE = 10;//录制权限申请Code;

    /**
     * Sizes all card arrays. refreshStorageUsage shows at most this many storage paths.
     */
    private int cardCount = 4;//卡片个数
    /**
     * Remembered at click time because the tree-picker result arrives later in onActivityResult
     * and must be stored under this card's path.
     */
    private int selectedCard = 0;//当前点击的存储卡片索引

    private RelativeLayout[] cardLayouts = new RelativeLayout[cardCount];
    private TextView[] cardTitles = new TextView[cardCount];
    /**
     * Three labels per card: card i uses slots i*3 (used), i*3+1 (remaining) and i*3+2 (total).
     * For example, card 2 uses slots 6 to 8.
     */
    private TextView[] cardMessages = new TextView[cardCount * 3];
    private ProgressBar[] cardProgressBars = new ProgressBar[cardCount];


    /**
     * Inflates without attaching to the container. Listeners and data are wired later in
     * onActivityCreated, once getActivity() is available.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        rootView = inflater.inflate(R.layout.activity_tab03, container, false);
        return rootView;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState)
    {
        // initViews must run first, because the permission chain and later clicks rely on the
        // arrays and views it fills.
        super.onActivityCreated(savedInstanceState);

        //初始化控件
        initViews();

        //申请权限
        requestStepPermission(STEP_PERMISSIONS);
    }

    /**
     * Request code for the document-tree picker started from ensureStorageAccess.
     */
    private final int STORAGE_REQUEST_CODE = 42;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // A cancelled capture prompt leaves mediaProjection null, so the next screen-recording tap
        // shows the prompt again.
        if(requestCode == SCREEN_REQUEST_CODE && Activity.RESULT_OK == resultCode)
        {
            handleActivityStep(3, resultCode, data);//录屏权限申请成功回来,发送第三步操作
        }
        //文件浏览，选择目录授权后回调处理
        if (requestCode == STORAGE_REQUEST_CODE && data != null && data.getData() != null)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
            {
                // Tree URIs come from ACTION_OPEN_DOCUMENT_TREE, which requires KitKat or later.
                Uri treeUri = data.getData();

                String url = treeUri.getPath();//获取文件路径
                // A tree path for a volume root ends right after the colon that follows the volume
                // id, while a subfolder has text after it. "primary" marks the internal volume, so
                // only a removable volume's root passes the check below.
                String last = url.substring(url.length()-1);

                //只有选择外置存储卡的根路径才进行授权验证
                if(":".equals(last) && !url.contains("primary"))//判断当前授权目录是否是外置存储卡
                {
                    // Makes the grant persistable, so it survives process restarts instead of
                    // lasting only for this result.
                    getContext().getContentResolver().takePersistableUriPermission(treeUri, Intent.FLAG_GRANT_READ_URI_PERMISSION| Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                    //更新权限集合
                    AppState.uriCache.put(AppState.storagePaths[selectedCard], treeUri);

                    Toast.makeText(getContext(), "授权成功，您现可以读写当前存储卡了!", Toast.LENGTH_SHORT).show();
                }
                else//否则弹框提示授权外置SD卡
                {
                    Toast.makeText(getContext(), "请选择外置存储卡,进行授权!", Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults)
    {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty result array means the request was interrupted, so the chain stops. Otherwise
        // STEP_PERMISSIONS moves on to the overlay step whether or not anything
        // was granted.
        if( grantResults.length > 0 )
        {
            if( requestCode == STEP_PERMISSIONS )
            {
                requestStepPermission(STEP_OVERLAY);
            }
        }
    }

    @Override
    public void onDestroy()
    {
        // Set before the recorder is released, so queued banner messages and page callbacks that
        // arrive during teardown do nothing.
        destroyed = true;

        if(screenRecorder != null)
        {
            screenRecorder.release();
        }
        super.onDestroy();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        //刷新当前存储卡列表
        refreshStorageUsage();
    }

    @Override
    public void onClick(View v)
    {
        // All panel and card clicks require the storage permission; on denial
        // checkStoragePermission has already shown the toast and nothing opens.
        if(checkStoragePermission())
        {
            // Storage state is initialised through MainActivity before AppState.storagePaths is
            // read below.
            MainActivity.instance.initStorage();

            //获取点击的存储卡Id 和  Index,判断是否是存储卡卡片点击事件
            Object[] objs = findCardForId(v.getId());
            // -1 when the clicked view is not one of the four cards; objs[1] then stays "".
            int cardIndex = (int) objs[0];

            //存储文件浏览参数
            String[] paths = new String[3];//path:路径; name:标题; type:类型
            if(cardIndex >= 0)//判断是否是存储卡点击事件
            {
                selectedCard = cardIndex;//更新当前点击的存储卡索引
                Intent intent = new Intent(getActivity(), FileMainActivity.class);
                paths[0] = AppState.storagePaths[cardIndex];
                paths[1] = (String) objs[1];
                paths[2] = "card";

                intent.putExtra("path", paths[0]);
                intent.putExtra("name", paths[1]);
                intent.putExtra("type", paths[2]);

                //验证是否有读写权限,有则跳转文件浏览，没有则弹框提示先授权
                ensureStorageAccess(cardIndex, new OnReadyCallback() {
                    @Override
                    public void onReady() {
                        // Runs at once when the card is writable, or after the user cancels the
                        // grant dialog, so the browser opens in either case.
                        startActivity(intent);
                    }
                });
            }
            else
            {
                // Both default to true so that below Marshmallow, where no runtime check runs,
                // video and sound recording open directly.
                boolean[] checks = new boolean[]{true,true};//检查权限结果，默认true和true
                //以下是文件浏览及功能面板点击事件
                switch (v.getId())
                {
                    case R.id.tab03_file_panel_video:
                        // Videos and images open in FileImgActivity, while sound and new files use
                        // FileMainActivity. folderPaths indices 0, 1 and 2 are video, sound and
                        // image.
                        Intent videoIntent = new Intent(getActivity(), FileImgActivity.class);
                        paths[0] = AppState.folderPaths[0];
                        paths[1] = "我的视频";
                        paths[2] = "video";

                        videoIntent.putExtra("path", paths[0]);
                        videoIntent.putExtra("name", paths[1]);
                        videoIntent.putExtra("type", paths[2]);

                        startActivity(videoIntent);
                        break;
                    case R.id.tab03_file_panel_sound:
                        Intent soundIntent = new Intent(getActivity(), FileMainActivity.class);
                        paths[0] = AppState.folderPaths[1];
                        paths[1] = "我的语音";
                        paths[2] = "sound";

                        soundIntent.putExtra("path", paths[0]);
                        soundIntent.putExtra("name", paths[1]);
                        soundIntent.putExtra("type", paths[2]);

                        startActivity(soundIntent);
                        break;
                    case R.id.tab03_file_panel_img:
                        Intent imgIntent = new Intent(getActivity(), FileImgActivity.class);
                        paths[0] = AppState.folderPaths[2];
                        paths[1] = "我的图像";
                        paths[2] = "picture";

                        imgIntent.putExtra("path", paths[0]);
                        imgIntent.putExtra("name", paths[1]);
                        imgIntent.putExtra("type", paths[2]);

                        startActivity(imgIntent);
                        break;
                    case R.id.tab03_file_panel_new:
                        Intent newIntent = new Intent(getActivity(), FileMainActivity.class);
                        // The new-file entry passes an empty parent path rather than a folder from
                        // AppState.
                        paths[0] = "";//上级路径
                        paths[1] = "新创建文件";//标题
                        paths[2] = "newfile";//类型

                        newIntent.putExtra("path", paths[0]);
                        newIntent.putExtra("name", paths[1]);
                        newIntent.putExtra("type", paths[2]);

                        startActivity(newIntent);
                        break;

                    case R.id.tab03_panel_video://视频录制
                        // Video recording needs requiredPermissions[0] and [1]; sound recording
                        // below needs only requiredPermissions[1].
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            checks[0] = FileUtils2.hasPermission(getActivity(), AppState.requiredPermissions[0]);
                            checks[1] = FileUtils2.hasPermission(getActivity(), AppState.requiredPermissions[1]);
                        }
                        if(checks[0] && checks[1])
                        {
                            startActivity(new Intent(getActivity(), VideoActivity.class));
                        }
                        else Toast.makeText(getContext(), AppState.permissionDeniedMsg, Toast.LENGTH_LONG).show();
                        break;
                    case R.id.tab03_panel_sound://语音录制
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                        {
                            // Sound recording reuses checks[0] for requiredPermissions[1] only,
                            // and checks[1] is ignored.
                            checks[0] = FileUtils2.hasPermission(getActivity(), AppState.requiredPermissions[1]);
                        }
                        if(checks[0])
                        {
                            startActivity(new Intent(getActivity(), AudioActivity.class));
                        }
                        else Toast.makeText(getContext(), AppState.permissionDeniedMsg, Toast.LENGTH_LONG).show();
                        break;
                    case R.id.tab03_panel_screen:
                        // MediaProjection exists only from Lollipop on, so older devices get a
                        // toast instead of starting step 1.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                        {
                            startStep(1);
                        }
                        else
                        {
                            Toast.makeText(getActivity(), "很遗憾,录屏功能仅支持Android5.0及以上版本!", Toast.LENGTH_SHORT).show();
                        }
                        break;
                    case R.id.tab03_panel_scan:
                        ScanManager.startScan(getActivity(), ScanManager.MODE_SCAN);
                        break;
                }
            }
        }
    }

    /**
     * 初始化控件
     */
    private void initViews()
    {
        // Any exception ends setup at the point it occurs, and views after that point stay
        // unwired.
        try
        {
            bannerPager = rootView.findViewById(R.id.tab03_gg_img);
            // Keeps pages around the current one alive, so the three banner ImageViews are not
            // removed and re-added while swiping.
            bannerPager.setOffscreenPageLimit(3);//设置预加载页数
            // Container for the indicator dots created in the loop below.
            LinearLayout pointLayout = rootView.findViewById(R.id.tab03_gg_point);

            //Function Panel
            rootView.findViewById(R.id.tab03_panel_video).setOnClickListener(this);
            rootView.findViewById(R.id.tab03_panel_sound).setOnClickListener(this);
            rootView.findViewById(R.id.tab03_panel_screen).setOnClickListener(this);
            rootView.findViewById(R.id.tab03_panel_scan).setOnClickListener(this);

            //文件浏览
            rootView.findViewById(R.id.tab03_file_panel_video).setOnClickListener(this);
            rootView.findViewById(R.id.tab03_file_panel_sound).setOnClickListener(this);
            rootView.findViewById(R.id.tab03_file_panel_img).setOnClickListener(this);
            rootView.findViewById(R.id.tab03_file_panel_new).setOnClickListener(this);

            //存储卡文字显示
            cardTitles[0] = rootView.findViewById(R.id.tab03_card0_title);
            cardTitles[1] = rootView.findViewById(R.id.tab03_card1_title);
            cardTitles[2] = rootView.findViewById(R.id.tab03_card2_title);
            cardTitles[3] = rootView.findViewById(R.id.tab03_card3_title);
            // Titles are offset by one: card i shows storageLabels[i+1], while its path is
            // storagePaths[i].
            cardTitles[0].setText(AppState.storageLabels[1]);
            cardTitles[1].setText(AppState.storageLabels[2]);
            cardTitles[2].setText(AppState.storageLabels[3]);
            cardTitles[3].setText(AppState.storageLabels[4]);

            //存储卡板块点击
            cardLayouts[0] = rootView.findViewById(R.id.tab03_card0);
            cardLayouts[1] = rootView.findViewById(R.id.tab03_card1);
            cardLayouts[2] = rootView.findViewById(R.id.tab03_card2);
            cardLayouts[3] = rootView.findViewById(R.id.tab03_card3);
            cardLayouts[0].setOnClickListener(this);
            cardLayouts[1].setOnClickListener(this);
            cardLayouts[2].setOnClickListener(this);
            cardLayouts[3].setOnClickListener(this);

            //当前卡已用空间文字显示
            cardMessages[0] = rootView.findViewById(R.id.tab03_card0_ms1);
            cardMessages[1] = rootView.findViewById(R.id.tab03_card0_ms2);
            cardMessages[2] = rootView.findViewById(R.id.tab03_card0_ms3);
            cardMessages[3] = rootView.findViewById(R.id.tab03_card1_ms1);
            cardMessages[4] = rootView.findViewById(R.id.tab03_card1_ms2);
            cardMessages[5] = rootView.findViewById(R.id.tab03_card1_ms3);
            cardMessages[6] = rootView.findViewById(R.id.tab03_card2_ms1);
            cardMessages[7] = rootView.findViewById(R.id.tab03_card2_ms2);
            cardMessages[8] = rootView.findViewById(R.id.tab03_card2_ms3);
            cardMessages[9] = rootView.findViewById(R.id.tab03_card3_ms1);
            cardMessages[10] = rootView.findViewById(R.id.tab03_card3_ms2);
            cardMessages[11] = rootView.findViewById(R.id.tab03_card3_ms3);

            //存储卡当前容量百分比显示
            cardProgressBars[0] = rootView.findViewById(R.id.tab03_card0_bar);
            cardProgressBars[1] = rootView.findViewById(R.id.tab03_card1_bar);
            cardProgressBars[2] = rootView.findViewById(R.id.tab03_card2_bar);
            cardProgressBars[3] = rootView.findViewById(R.id.tab03_card3_bar);

            bannerViews = new ArrayList<>();
            dotViews = new ArrayList<>();

            ImageView gg_imgView;
            // Exactly three pages, matching the bundled assets tab1-0.jpg to tab1-2.jpg and the
            // three Param fields.
            for(int i = 0; i < 3; i++)
            {
                gg_imgView = new ImageView(getContext());
                gg_imgView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                gg_imgView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Shows the bundled asset until loadBanners, if sysParams is loaded, replaces it
                // with a remote image.
                gg_imgView.setImageBitmap(BitmapFactory.decodeStream(getActivity().getAssets().open("tab1-"+i+".jpg")));
                gg_imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The page index is recovered from the clicked view's position in
                        // bannerViews. It picks which Param of sysParams entry 1 holds the link;
                        // an empty or null Param leaves the click without effect.
                        int index = bannerViews.indexOf(v);
                        if(AppState.sysParams == null) return;//广告配置未加载

                        // Banner clicks read their targets from sysParams entry 1, while
                        // loadBanners takes the images from entry 0.
                        if(index == 0 && AppState.sysParams.data.get(1).Param1 != null && !AppState.sysParams.data.get(1).Param1.equals(""))
                        {
                            CloudOperations.openWebPage(getActivity(), AppState.sysParams.data.get(1).Param1, false);
                        }
                        else if(index == 1 && AppState.sysParams.data.get(1).Param2 != null && !AppState.sysParams.data.get(1).Param2.equals(""))
                        {
                            CloudOperations.openWebPage(getActivity(), AppState.sysParams.data.get(1).Param2, false);
                        }
                        else if(index == 2 && AppState.sysParams.data.get(1).Param3 != null && !AppState.sysParams.data.get(1).Param3.equals(""))
                        {
                            CloudOperations.openWebPage(getActivity(), AppState.sysParams.data.get(1).Param3, false);
                        }
                    }
                });
                bannerViews.add(gg_imgView);

                TextView pointView = new TextView(getContext());
                // Dot size and left margin are given in raw pixels, not dp.
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(20, 20);
                params.leftMargin = 10;
                pointView.setLayoutParams(params);
                // Only the first dot starts as selected, matching the pager's initial page 0.
                if(i > 0){
                    pointView.setBackgroundResource(R.drawable.point_scrolla);
                }else{
                    pointView.setBackgroundResource(R.drawable.point_scrollb);
                }
                dotViews.add(pointView);
                pointLayout.addView(pointView);
            }

            // Serves the same three ImageView instances each time. isViewFromObject compares
            // identity because instantiateItem returns the view itself as the key.
            PagerAdapter adapter = new PagerAdapter() {
                @Override
                public int getCount() {
                    return bannerViews.size();
                }

                @Override
                public boolean isViewFromObject(View view, Object object) {
                    return view == object;
                }

                @Override
                public Object instantiateItem(ViewGroup container, int position) {
                    View view = bannerViews.get(position);
                    container.addView(view);
                    return view;
                }

                @Override
                public void destroyItem(ViewGroup container, int position, Object object) {
                    // Removes the view so a later instantiateItem can add the same instance again
                    // without it having a parent.
                    container.removeView((View)object);
                }
            };
            bannerPager.setAdapter(adapter);

            bannerPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    if(!destroyed)
                    {
                        int size = dotViews.size();
                        // Syncs the shared index, so the handler's next tick advances from the
                        // page the user swiped to.
                        bannerIndex = position;
                        //当前被选中的page改变对应图标
                        for(int i = 0; i < size; i++)
                        {
                            if(i == position){
                                dotViews.get(i).setBackgroundResource(R.drawable.point_scrollb);
                            }else{
                                dotViews.get(i).setBackgroundResource(R.drawable.point_scrolla);
                            }
                        }
                    }
                }

                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });

            // The no-argument Handler binds to the looper of the creating thread. Built here in
            // onActivityCreated, handleMessage runs on the UI thread and may touch the pager.
            bannerHandler = new Handler(){
                @Override
                public void handleMessage(Message msg) {
                    switch (msg.what)
                    {
                        case 10:
                            if(!destroyed){
                                // Worked case: on page 2 the index becomes 3 and wraps to 0, so
                                // the banner cycles 0, 1, 2, 0 and so on.
                                bannerIndex++;
                                if(bannerIndex > 2) bannerIndex = 0;
                                bannerPager.setCurrentItem(bannerIndex);
                                // Reposts only while not destroyed, which is the only way the loop
                                // ends.
                                bannerHandler.sendEmptyMessageDelayed(10, 5000);
                            }
                            break;
                    }
                }
            };
            // Starts the loop. The first automatic page change comes 5000 ms after setup.
            bannerHandler.sendEmptyMessageDelayed(10, 5000);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * 加载广告图片
     */
    public void loadBanners()
    {
        try
        {
            // Nothing is loaded until the banner config exists, so the bundled assets stay.
            if(AppState.sysParams != null)
            {
                // urls[3] is the shared request prefix ending in "&param="; only the first three
                // entries are banner paths.
                String[] urls = {AppState.sysParams.data.get(0).Param1, AppState.sysParams.data.get(0).Param2, AppState.sysParams.data.get(0).Param3, HttpApi.appFileUrl + "&param="};
                ImageLoader loader = AppState.getImageLoader();

                for(int i = 0; i < 3; i++)
                {
                    if(urls[i] != null && !urls[i].equals(""))
                    {
                        // Wraps the path as a small JSON object. For example, a path img/a.jpg
                        // becomes {"FilePath":"img/a.jpg"}, appended raw after "&param=" without
                        // URL encoding.
                        urls[i] = "{\"FilePath\":\""+urls[i]+"\"}";
                        // Requires initViews to have filled bannerViews; slot i of the config goes
                        // to page i.
                        loader.displayImage(urls[3]+urls[i] ,bannerViews.get(i));
                    }
                }
            }
        }
        catch (Exception e)
        {
        }
    }

    /**
     * 申请权限
     */
    private void requestStepPermission(int step)
    {
        //6.0动态权限
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
            if(step == STEP_PERMISSIONS)//request Record/read permission
            {
                // Missing permissions are joined with commas and split back into an array below.
                String permissions = "";
                for(int i = 0; i < AppState.requiredPermissions.length; i++)
                {
                    if(!FileUtils2.hasPermission(getActivity(), AppState.requiredPermissions[i]))
                    {
                        // For example, two missing permissions A and B give "A,B,". The substring
                        // drops the last comma, and split yields {A, B}.
                        permissions += AppState.requiredPermissions[i]+",";
                    }
                }
                // With nothing missing there is no result callback to continue the chain, so the
                // overlay step is called directly.
                if(!permissions.equals(""))
                    requestPermissions(permissions.substring(0, permissions.length()-1).split(","), STEP_PERMISSIONS);
                else
                    requestStepPermission(STEP_OVERLAY);
            }
            else if(step == STEP_OVERLAY)//request Overlays permission
            {
                //6.0浮窗权限
                boolean canDraw = Settings.canDrawOverlays(getActivity());
                if(!canDraw){
                    // requiredPermissions[4] is used as the intent action, with a package URI that points
                    // the settings screen at this app.
                    Intent intent = new Intent(AppState.requiredPermissions[4], Uri.parse("package:" + getActivity().getPackageName()));
                    // Opens the system overlay settings for this package. The user returns without
                    // any branch in onActivityResult reacting to it.
                    startActivityForResult(intent, STEP_OVERLAY);
                }
            }
        }
    }

    /**
     * 开始步骤
     */
    private void startStep(int step)
    {
        // Steps entered from code carry no activity result, so resultCode 0 and null data are
        // passed.
        handleActivityStep(step, 0, null);
    }

    /**
     * 启动分步骤
     * 1 - check Overlays and record permission - 检查权限
     * 2 - request create screen record intent************************* 申请录屏
     * 3 - handle onActivityResult step*******************************- 处理录屏返回状态
     * 4 - do screen record****************************************- 正式开始录屏
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void handleActivityStep(int step, int resultCode, Intent data)
    {
        // Default true so that below Marshmallow, with no overlay or runtime checks, step 1 goes
        // straight to step 2.
        boolean[] checks = {true,true};
        if(step == 1)//检查浮窗,录音权限
        {
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                // Overlay drawing and requiredPermissions[1] must both be held before the capture request
                // is made.
                checks[0] = Settings.canDrawOverlays(getActivity());
                checks[1] = FileUtils2.hasPermission(getActivity(), AppState.requiredPermissions[1]);
            }
            if(checks[0] && checks[1])
                startStep(2);
            else
                Toast.makeText(getContext(), AppState.permissionDeniedMsg, Toast.LENGTH_LONG).show();
        }
        else if(step == 2)//请求录屏
        {
            if (projectionManager == null)
            {
                // Obtained once and kept, since step 3 needs the same manager to turn the result
                // into a MediaProjection.
                projectionManager = (MediaProjectionManager)getActivity().getSystemService(Context.MEDIA_PROJECTION_SERVICE);
            }
            if (mediaProjection == null)
            {
                // Shows the system capture consent screen. Its reply reaches onActivityResult with
                // SCREEN_REQUEST_CODE, which starts step 3 on RESULT_OK.
                startActivityForResult(projectionManager.createScreenCaptureIntent(), SCREEN_REQUEST_CODE);
            }
            else startStep(4);
        }
        else if(step == 3)//-------------处理录屏返回状态
        {
            // Reached only with RESULT_OK, so resultCode and data here are the consent reply from
            // step 2.
            mediaProjection = projectionManager.getMediaProjection(resultCode, data);
            startStep(4);
        }
        else if(step == 4)//---------------------------正式开始录屏
        {
            if (screenRecorder == null)
            {
                // setMediaProjection is called only here, when the recorder is first created.
                screenRecorder = com.dravitix.screen.ScreenToolsPanel.getInstance(getActivity());
                screenRecorder.setMediaProjection(mediaProjection);//把申请的录屏交给screen控制类执行
            }
            // Recording starts only when the user closes this notice, not when step 4 is entered.
            CustomDialog.messageBox(getContext(),
                    new String[]{"提示", "录制屏幕视频时，摇一摇手机可终止录制!", "知道了"},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            screenRecorder.showPanel(true);
                            screenRecorder.setRecording(true);
                            // Sends the app's task to the background, so what gets recorded is
                            // whatever the user opens next while the panel stays shown.
                            getActivity().moveTaskToBack(true);

                        }
                    });
        }
    }

    /**
     * 验证读写权限
     * @return 是否有读写权限
     */
    private boolean checkStoragePermission()
    {
        // Default true below Marshmallow, where the permission is granted at install time.
        boolean checks = true;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            checks = FileUtils2.hasPermission(getActivity(), AppState.requiredPermissions[2]);
        }

        if(!checks) Toast.makeText(getContext(), AppState.permissionDeniedMsg, Toast.LENGTH_LONG).show();

        return checks;
    }

    /**
     * 查找点击的存储卡Id
     * @param id 点击控件的Id
     * @return 索引和名称，未找到时索引为-1
     */
    private Object[] findCardForId(int id)
    {
        // Returned unchanged when no card matches, giving index -1 and an empty name.
        Object[] objs = new Object[]{-1,""};

        for(int i = 0; i < cardCount; i++)
        {
            // Relies on initViews having filled cardLayouts. If it did not, this throws on the
            // first click.
            if(id == cardLayouts[i].getId())
            {
                objs[0] = i;//Id对应索引
                // The card name is taken from the displayed title, not from AppState.
                objs[1] = cardTitles[i].getText();//名称

                break;
            }
        }
        return objs;
    }

    /**
     * 获取存储卡使用空间
     */
    public void refreshStorageUsage()
    {
        try
        {
            if(AppState.storagePaths != null)//如果存在存储卡
            {
                // Clamped to the card count. For example, six paths show only four cards, while
                // two paths show cards 0 and 1 and hide cards 2 and 3.
                int count = AppState.storagePaths.length;
                if(count > cardCount) count = cardCount;

                // Index 0 is used, 1 is available and 2 is total. The USB branch replaces the
                // array with the one from UsbReceive, which later cards then write into.
                long[] sizes = new long[3];
                for( int i = 0; i < cardCount; i++ )
                {
                    if(i < count)//设置存储卡信息
                    {
                        if(FileOps.isUsbPath(AppState.storagePaths[i]))//U盘空间由设备读取
                        {
                            // The space of a USB drive comes from UsbReceive in the same used,
                            // free, total order rather than from a filesystem path.
                            sizes = UsbReceive.getSpaceInfo();
                        }
                        else
                        {
                        sizes[2] = StorageUtils.getTotalSize(AppState.storagePaths[i]);//存储卡总量
                        sizes[1] = StorageUtils.getAvailableSize(AppState.storagePaths[i]);//存储卡可用量
                        // Derived rather than queried. For example, a total of 64 GB with 16 GB
                        // available gives 48 GB used.
                        sizes[0] = sizes[2] - sizes[1];//存储卡已用量
                        }

                        cardMessages[i*3+0].setText("已用"+ FileUtils2.formatFileSize(sizes[0]));
                        cardMessages[i*3+1].setText("还剩"+ FileUtils2.formatFileSize(sizes[1]));
                        cardMessages[i*3+2].setText("共"+ FileUtils2.formatFileSize(sizes[2]));

                        //设置已用百分比(设置百分比为最大值)
                        cardProgressBars[i].setMax(100);
                        // Percent used. For example, 48 GB of 64 GB gives 0.75 * 100 = 75. A total
                        // of 0 gives NaN, which a Java int cast turns into 0.
                        cardProgressBars[i].setProgress((int)((double)sizes[0] / sizes[2] * 100));
                        // Made visible again each time, since an earlier refresh may have hidden
                        // this card.
                        cardLayouts[i].setVisibility(View.VISIBLE);//U盘插入后重新显示
                    }
                    else//隐藏不存在的存储卡控件
                    {
                        // Hidden rather than removed, so the card can come back when more storage
                        // paths appear.
                        cardLayouts[i].setVisibility(View.GONE);
                    }
                }
            }
        }
        catch (Exception ex)
        {
            // One exception stops the loop, and cards after the failing one keep their previous
            // text.
            ex.printStackTrace();
        }
    }

    /**
     * 验证存储卡写权限,有则直接回调,没有则弹框提示授权
     * @return 是否有写权限
     */
    private boolean ensureStorageAccess(int checkIndex, OnReadyCallback callBack)
    {
        // storageWritable and storagePaths share the card index. On KitKat and later, a tree URI
        // granted earlier also counts as write access.
        boolean checks = AppState.storageWritable[checkIndex];
        // A cached tree URI for this path, stored by onActivityResult, counts as write access.
        if( !checks && Build.VERSION.SDK_INT  >= Build.VERSION_CODES.KITKAT)//验证该路径，我们是否有关联的授权路径
        {
            String path = AppState.storagePaths[checkIndex];
            if(AppState.uriCache.get(path) != null) checks = true;//判断是否有授权，如果有授权过则为true
        }
        // The dialog is shown only from Lollipop on; below that, with no grant, the callback runs
        // directly and the card opens read-only.
        if(!checks && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)//5.0以下没有目录授权界面，只读打开
        {
            StringBuilder builder = new StringBuilder();
            builder.append("当前存储卡，只能读取，需要您按以下步骤授权写的权限：");
            builder.append("1、点击确定后，在打开文件窗口中选择当前存储卡(如果未发现存储卡,请点击弹窗中的设置/显示高级设备)  2、全选当前存储卡下所有文件");
            CustomDialog.messageBox(getContext(),
                    new String[]{"提示", builder.toString(), "确定", "取消"},
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            // Opens the system folder picker. The chosen tree comes back through
                            // onActivityResult with STORAGE_REQUEST_CODE, and the browser is not
                            // opened from this button.
                            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                            intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                            startActivityForResult(intent, STORAGE_REQUEST_CODE);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();

                            // Cancelling still opens the browser, so the card can be browsed
                            // without write access.
                            callBack.onReady();//直接切换
                        }
                    });
        }
        else
        {
            callBack.onReady();//直接切换
        }
        // Reflects access as it stood before any dialog, not the result of a later grant.
        return checks;
    }

    /**
     * 封装回调接口
     */
    private interface OnReadyCallback
    {
        /**
         * Called exactly once per ensureStorageAccess call, on whichever path lets the browser
         * open.
         */
        void onReady();
    }
}
