/*
 * Hosts the home screen: a two-page ViewPager with a sliding underline under two title tabs, plus
 * four tab buttons with pressed-state icons and red badge dots. onCreate first fills shared
 * AppState (screen size, storage roots, database, stored session values, app version), then builds
 * the views and then starts background work through AppState, QbSdk and CoreService. onResume logs
 * in again when the stored session has expired, and one shared callback compares change counts
 * from AppState with counts saved in preferences to show badges. setRedDot hides a badge and
 * records its count as seen, so the badge returns only when the count grows again.
 */
package com.dravitix;

import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageInfo;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dravitix.cloud.CloudMainActivity;
import com.dravitix.httpserver.CoreService;
import com.dravitix.httpserver.HttpActivity;
import com.dravitix.mycenter.MyCenterActivity;
import com.dravitix.myresources.FriendMainActivity;
import com.dravitix.newmain.LaunchChecker;
import com.app.share.AppState;
import com.app.share.DBOpenHelper;
import com.app.share.DatabaseContext;
import com.app.share.DateUtil;
import com.app.share.FileUtils2;
import com.app.share.PreferenceStore;
import com.dravitix.updown.ProgressView;
import com.dravitix.updown.FileTransfer;
import com.dravitix.wxapi.WxShare;
import com.tencent.smtt.sdk.QbSdk;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class MainActivity extends FragmentActivity implements View.OnClickListener, View.OnTouchListener {

    /**
     * Set at the end of onCreate, so it is null until an activity has finished onCreate and then
     * refers to the most recently created one; onDestroy does not clear it.
     */
    public static MainActivity instance = null;
    private int[] tabViewIds;
    /**
     * tabCount is the number of pager pages and title tabs, tabItemCount the number of tab
     * buttons, and tabLineWidth is the screen width divided by tabCount.
     */
    private int tabCount = 2, tabItemCount = 4, tabLineWidth;
    private TextView tabTitles[] = new TextView[tabCount], tabLine;
    private int[] tabColors;
    /**
     * Indexed like tabViewIds; column 0 is the normal icon and column 1 the pressed icon, matching
     * the state value onTouch computes.
     */
    private Drawable tabIcons[][] = new Drawable[tabItemCount][2];
    private ViewPager viewPager;
    private FragmentPagerAdapter pagerAdapter;
    private List<Fragment> fragments;

    private Handler messageHandler = null;
    private ProgressView progressView = null;
    /**
     * Stays true until initStorage finds storage root 0 writable, so a later call to initStorage
     * repeats the probe.
     */
    private boolean needsStorageInit = true;
    /**
     * Per title tab, element 0 is shown when the tab is not selected and element 1, the bracketed
     * form, when it is.
     */
    private String[][] tabTitleNames = new String[][]{{" 网页 ", "【网页】"}, {" 影音 ", "【影音】"}};
    private PreferenceStore prefs = null;
    private AppState.ResultCallback dataListener = null;
    /**
     * Guards fetchDataChangeAsync so onResume registers dataListener at most once per activity
     * instance.
     */
    private boolean listenerRegistered = false;
    /**
     * Uses its own order, filled in initViews: index 2 holds main_xtgg_red and index 3 holds
     * main_zy_red, and setRedDot positions index this array.
     */
    private RelativeLayout[] redDotViews = new RelativeLayout[tabItemCount];
    /**
     * Preference keys for the last seen MsgData, FriendData and WebData counts, in that order.
     */
    private String[] msgKeys = new String[]{"MAIN_MSGDATA", "MAIN_FRIENDDATA", "MAIN_WEBDATA"};

    /**
     * The order of the init calls matters. initScreenMetrics creates prefs, which initAppState
     * reads. It also fills AppState.screenMetrics[0], which initViews divides for the tab line. initViews
     * creates messageHandler and dataListener, which initServices and onResume use.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        LaunchChecker.getInstance().setState(1);
        initScreenMetrics();
        AppState.initMimeTypes();
        AppState.initImageLoader(getApplicationContext());
        initAppState();
        initViews();
        initServices();

        instance = this;
    }

    /**
     * Leaves outState empty and does not call super, so nothing is saved for re-creation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Entries 0 and 2 of userSession are what gets sent to login. Entry 3 is parsed as a date,
        // and reaching or passing it forces a new login. If 0 and 2 are set but 1 is empty, a new
        // login is also forced.
        boolean expired = false;

        if (!AppState.userSession[0][1].equals("") && !AppState.userSession[2][1].equals("") && !AppState.userSession[3][1].equals("")) {
            Date today = new Date();
            Date expireDate = DateUtil.parseDate(AppState.userSession[3][1]);

            if (today.getTime() >= expireDate.getTime()) {
                expired = true;
            }
        } else if (!AppState.userSession[0][1].equals("") && !AppState.userSession[2][1].equals("") && AppState.userSession[1][1].equals("")) {
            expired = true;
        }

        if (expired) {
            AppState.login(this, new String[]{AppState.userSession[0][1], AppState.userSession[2][1]}, dataListener);
        } else if (AppState.currentUser.Id == null) {
            AppState.refreshUserInfoAsync();
        }

        // Skipped while a login is started; listenerRegistered then stays false, so a later
        // onResume can still register the listener.
        if (!expired && !listenerRegistered) {
            listenerRegistered = true;
            AppState.fetchDataChangeAsync(dataListener);
        }
    }

    @Override
    protected void onDestroy() {
        FileTransfer.stopAll();
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // The main_cloud and main_zy screens open only when AppState.ensureLogin returns true. The
        // main_xtgg and main_zy buttons clear their badge first, which also saves the current
        // count as seen.
        switch (v.getId()) {
            case R.id.main_cloud:
                if (AppState.ensureLogin(this)) {
                    startActivity(new Intent(this, CloudMainActivity.class));
                }
                break;
            case R.id.main_grzx:
                // Replaces the contents of main_fragment and adds the transaction to the back
                // stack, so Back undoes the replacement.
                getSupportFragmentManager().beginTransaction().replace(R.id.main_fragment, new MyCenterActivity())
                        .addToBackStack(null).commit();
                break;
            case R.id.main_tab_title0:
                selectTab(0);
                break;
            case R.id.main_tab_title1:
                selectTab(1);
                break;
            case R.id.main_xtgg:
                setRedDot(2, false);
                startActivity(new Intent(this, NoticeMainActivity.class));
                break;
            case R.id.main_zy:
                setRedDot(3, false);
                if (AppState.ensureLogin(this)) {
                    startActivity(new Intent(this, FriendMainActivity.class));
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // ACTION_UP maps to state 0 (normal) and ACTION_DOWN to state 1 (pressed); any other
        // action, such as MOVE or CANCEL, leaves the look unchanged.
        int state = 0;

        if (event.getAction() == MotionEvent.ACTION_UP) {
            state = 0;
        } else if (event.getAction() == MotionEvent.ACTION_DOWN) {
            state = 1;
        } else {
            return false;
        }

        // Only the four tab buttons react; the index also picks the icon pair in tabIcons.
        int index = indexOfViewId(v.getId());

        if (index < 0) {
            return false;
        }

        RelativeLayout rl = findViewById(tabViewIds[index]);

        // Every ImageView child gets the icon for the state and every TextView child the text
        // color for the state.
        for (int i = 0; i < rl.getChildCount(); i++) {
            if (rl.getChildAt(i) instanceof ImageView) {
                ((ImageView) rl.getChildAt(i)).setImageDrawable(tabIcons[index][state]);
            }

            if (rl.getChildAt(i) instanceof TextView) {
                ((TextView) rl.getChildAt(i)).setTextColor(tabColors[state]);
            }
        }

        // Returning false leaves the event unconsumed, so the click listener still fires.
        return false;
    }

    /**
     * Linear search over tabViewIds; returns -1 for an id that is not a tab button.
     */
    private int indexOfViewId(int id) {
        int result = -1;

        for (int i = 0; i < tabItemCount; i++) {
            if (id == tabViewIds[i]) {
                result = i;
                break;
            }
        }

        return result;
    }

    /**
     * Probes every storage root for write access, places and creates the app folders under root 0,
     * then opens the database. Any exception is printed and leaves needsStorageInit true.
     */
    public void initStorage() {
        if (needsStorageInit) {
            try {
                AppState.storageWritable = new boolean[AppState.storagePaths.length];

                String fileName = "";
                File file = null;

                // probe each storage root for write access
                for (int i = 0; i < AppState.storagePaths.length; i++) {
                    AppState.storageWritable[i] = false;
                    fileName = AppState.storagePaths[i] + "/" + "abcdefg1234567";
                    file = new File(fileName);
                    file.mkdirs();

                    // A root counts as writable only if its probe directory can be created and
                    // then deleted; if mkdirs fails or the delete leaves it in place, the flag
                    // stays false.
                    if (file.exists()) {
                        file.delete();

                        if (!file.exists()) {
                            AppState.storageWritable[i] = true;
                        }
                    }
                }

                // folderPaths are placed under storage root 0. A directory that already contains that
                // root is left unchanged, so repeated calls do not prefix it twice.
                String appDir = AppState.storagePaths[0];
                for (int i = 0; i < AppState.folderPaths.length; i++) {
                    if (AppState.folderPaths[i].indexOf(appDir) < 0) {
                        // For example, root /storage/sdcard0 and folder path app/db give
                        // /storage/sdcard0/app/db.
                        AppState.folderPaths[i] = appDir + "/" + AppState.folderPaths[i];
                    }

                    file = new File(AppState.folderPaths[i]);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                }

                // The database file lives in folderPaths[4].
                DatabaseContext dbCtx = new DatabaseContext(this, AppState.folderPaths[4]);
                AppState.database = new DBOpenHelper(dbCtx).getWritableDatabase();
                // Each time this block runs, the status column of every row in upfiles and
                // downfiles is reset to 0.
                AppState.database.execSQL("update upfiles set status=0");
                AppState.database.execSQL("update downfiles set status=0");

                // Only a writable root 0 ends the retries; the other roots do not affect the flag.
                if (AppState.storageWritable[0]) {
                    needsStorageInit = false;
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Runs as one try block, so an exception in any step, for example getPackageInfo, skips every
     * step after it.
     */
    private void initAppState() {
        try {
            AppState.storagePaths = FileUtils2.getStoragePaths(this);
            // initStorage reads storagePaths, so it must follow the line above.
            initStorage();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                final List<UriPermission> permissions = this.getContentResolver().getPersistedUriPermissions();

                if (permissions != null && permissions.size() > 0) {
                    // Matches persisted URI grants to storage roots by the last path segment: for
                    // /storage/sdcard1 the text sdcard1 is searched for in each granted URI
                    // string, and the first match is cached under the full root path.
                    for (int i = 0; i < AppState.storagePaths.length; i++) {
                        String str = AppState.storagePaths[i];
                        int last = str.lastIndexOf("/");

                        // A path without any slash is skipped.
                        if (last >= 0) {
                            str = str.substring(last + 1);

                            for (int j = 0; j < permissions.size(); j++) {
                                if (permissions.get(j).getUri().toString().contains(str)) {
                                    AppState.uriCache.put(AppState.storagePaths[i], permissions.get(j).getUri());
                                    break;
                                }
                            }
                        }
                    }
                }
            }

            // In userSession, column 0 holds the prefs key and column 1 holds the stored value.
            AppState.userSession[0][1] = prefs.getString(AppState.userSession[0][0]);
            AppState.userSession[1][1] = prefs.getString(AppState.userSession[1][0]);
            AppState.userSession[2][1] = prefs.getString(AppState.userSession[2][0]);
            AppState.userSession[3][1] = prefs.getString(AppState.userSession[3][0]);

            PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
            // appVersion holds the version name at 0 and the version code as text at 1.
            AppState.appVersion[0] = pi.versionName;
            AppState.appVersion[1] = String.valueOf(pi.versionCode);

            WxShare.AppRegister(this);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void initViews() {
        viewPager = findViewById(R.id.id_viewpager);
        // With a limit equal to the page count, both fragments stay attached while the other page
        // is shown.
        viewPager.setOffscreenPageLimit(tabCount);

        tabLine = findViewById(R.id.main_tab_line);
        // Each title tab gets an equal share of the width; for example, 1080 px over 2 tabs gives
        // a 540 px underline.
        tabLineWidth = AppState.screenMetrics[0] / tabCount;
        tabLine.getLayoutParams().width = tabLineWidth;

        // This order sets the index used by indexOfViewId, tabIcons and onTouch: 0 main_grzx, 1
        // main_xtgg, 2 main_cloud, 3 main_zy.
        tabViewIds = new int[tabItemCount];
        tabViewIds[0] = R.id.main_grzx;
        tabViewIds[1] = R.id.main_xtgg;
        tabViewIds[2] = R.id.main_cloud;
        tabViewIds[3] = R.id.main_zy;

        redDotViews[0] = findViewById(R.id.main_grzx_red);
        redDotViews[1] = findViewById(R.id.main_cloud_red);
        redDotViews[2] = findViewById(R.id.main_xtgg_red);
        redDotViews[3] = findViewById(R.id.main_zy_red);

        for (int i = 0; i < tabItemCount; i++) {
            findViewById(tabViewIds[i]).setOnClickListener(this);
            findViewById(tabViewIds[i]).setOnTouchListener(this);
            // All dots start hidden until dataListener reports counts above the stored ones.
            redDotViews[i].setVisibility(View.INVISIBLE);
        }

        tabIcons[0][0] = getResources().getDrawable(R.mipmap.main_grzx1);
        tabIcons[0][1] = getResources().getDrawable(R.mipmap.main_grzx2);

        tabIcons[1][0] = getResources().getDrawable(R.mipmap.main_xtgg1);
        tabIcons[1][1] = getResources().getDrawable(R.mipmap.main_xtgg2);

        tabIcons[2][0] = getResources().getDrawable(R.mipmap.main_cloud1);
        tabIcons[2][1] = getResources().getDrawable(R.mipmap.main_cloud2);

        tabIcons[3][0] = getResources().getDrawable(R.mipmap.main_zy1);
        tabIcons[3][1] = getResources().getDrawable(R.mipmap.main_zy2);

        // Color 0 is for the normal state and color 1 for pressed, the same indexing as the icon
        // pairs.
        tabColors = new int[2];
        tabColors[0] = getResources().getColor(R.color.main_tab_font);
        tabColors[1] = getResources().getColor(R.color.main_base);

        tabTitles[0] = findViewById(R.id.main_tab_title0);
        tabTitles[0].setOnClickListener(this);

        tabTitles[1] = findViewById(R.id.main_tab_title1);
        tabTitles[1].setOnClickListener(this);

        fragments = new ArrayList<Fragment>();

        TabZeroActivity tabZeroActivity = new TabZeroActivity();
        TabThreeActivity tabThreeActivity = new TabThreeActivity();

        // Page 0 and page 1; initServices and setRedDot cast fragments by these indices.
        fragments.add(tabZeroActivity);
        fragments.add(tabThreeActivity);

        pagerAdapter = new FragmentPagerAdapter(getSupportFragmentManager()) {

            @Override
            public Fragment getItem(int i) {
                return fragments.get(i);
            }

            @Override
            public int getCount() {
                return fragments.size();
            }
        };

        viewPager.setAdapter(pagerAdapter);

        viewPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            float translationX = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // The underline follows the drag: position 0 with offset 0.25 and a 540 px width
                // moves it 135 px.
                translationX = tabLineWidth * position + tabLineWidth * positionOffset;

                if (positionOffset == 0) {
                    translationX = tabLineWidth * position;
                }

                tabLine.setTranslationX(translationX);
            }

            @Override
            public void onPageSelected(int position) {
                // Swipes update the title texts through the same path as title clicks.
                selectTab(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        // Created on the UI thread, so the messages it receives run there; a message with what 200
        // carries a long[] whose two values go to ProgressView.updateProgress.
        messageHandler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 200) {
                    long[] data = (long[]) msg.obj;
                    progressView.updateProgress(data[0], data[1]);
                }
            }
        };

        // Shows a dot only when the count in AppState.dataChangeResult is larger than the last
        // seen count in prefs. For example, stored 5 and MsgData 7 shows dot 2, while equal counts
        // change nothing. It never hides a dot.
        dataListener = new AppState.ResultCallback() {

            int unread = 0;

            @Override
            public void onResult(String value) {
                unread = prefs.getInt(msgKeys[0]);
                if (AppState.dataChangeResult.MsgData > unread) {
                    setRedDot(2, true);
                }

                unread = prefs.getInt(msgKeys[1]);
                if (AppState.dataChangeResult.FriendData > unread) {
                    setRedDot(3, true);
                }

                unread = prefs.getInt(msgKeys[2]);
                if (AppState.dataChangeResult.WebData > unread) {
                    // 20 is not below tabItemCount, so setRedDot shows header dot 2 of fragment 0
                    // instead of a tab dot.
                    setRedDot(20, true);
                }
            }
        };
    }

    /**
     * Showing: a position below tabItemCount shows that tab dot, and any larger position shows
     * header dot 2 of fragment 0. Hiding handles positions 2 and 3 as tab dots, and any other
     * position clears the header dot. Hiding also saves the current count under the matching
     * msgKeys entry, so the next dataListener result shows the dot again only if the count has
     * grown.
     */
    public void setRedDot(int position, boolean visible) {
        if (position < tabItemCount && visible) {
            redDotViews[position].setVisibility(View.VISIBLE);
        } else if (position >= tabItemCount && visible) {
            ((TabZeroActivity) fragments.get(0)).setHeaderRedVisible(2, true);
        }

        if (!visible) {
            switch (position) {
                case 2:
                    redDotViews[position].setVisibility(View.INVISIBLE);
                    prefs.putInt(msgKeys[0], AppState.dataChangeResult.MsgData);
                    break;
                case 3:
                    redDotViews[position].setVisibility(View.INVISIBLE);
                    prefs.putInt(msgKeys[1], AppState.dataChangeResult.FriendData);
                    break;
                default:
                    ((TabZeroActivity) fragments.get(0)).setHeaderRedVisible(2, false);
                    prefs.putInt(msgKeys[2], AppState.dataChangeResult.WebData);
                    break;
            }
        }
    }

    /**
     * Shows the bracketed name on the selected title and the plain name on the other, then moves
     * the pager to that page.
     */
    private void selectTab(int position) {
        for (int i = 0; i < tabCount; i++) {
            if (i == position) {
                tabTitles[i].setText(tabTitleNames[i][1]);
            } else {
                tabTitles[i].setText(tabTitleNames[i][0]);
            }
        }

        viewPager.setCurrentItem(position);
    }

    private void initScreenMetrics() {
        prefs = new PreferenceStore(this);

        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);

        // screenMetrics holds width, height and dpi; scale is the density factor, for example 3.0
        // at 480 dpi.
        AppState.screenMetrics[0] = dm.widthPixels;
        AppState.screenMetrics[1] = dm.heightPixels;
        AppState.screenMetrics[2] = dm.densityDpi;
        AppState.scale = dm.density;

        // prefer the real display size including system decorations
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                // getRawWidth and getRawHeight are called by reflection; if either fails, the
                // values from DisplayMetrics remain.
                AppState.screenMetrics[0] = (Integer) Display.class.getMethod("getRawWidth").invoke(display);
                AppState.screenMetrics[1] = (Integer) Display.class.getMethod("getRawHeight").invoke(display);
            } catch (Exception ignored) {
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
                Point realSize = new Point();
                // getRealSize fills realSize through reflection; on failure, the width and height
                // from DisplayMetrics remain.
                Display.class.getMethod("getRealSize", Point.class).invoke(display, realSize);
                AppState.screenMetrics[0] = realSize.x;
                AppState.screenMetrics[1] = realSize.y;
            } catch (Exception ignored) {
            }
        }
    }

    private void initServices() {
        AppState.checkAppVersion(this, false, messageHandler, new AppState.ProgressViewCallback() {

            @Override
            public void onProgressViewReady(ProgressView pv) {
                // progressView stays null until this callback runs; messageHandler uses it for
                // what 200.
                progressView = pv;
            }
        });

        // When system parameters arrive, banners reload on page 1 and data reloads on page 0; the
        // casts rely on the page order set in initViews.
        AppState.fetchSysParams(new AppState.ResultCallback() {

            @Override
            public void onResult(String value) {
                ((TabThreeActivity) fragments.get(1)).loadBanners();
                ((TabZeroActivity) fragments.get(0)).loadData(true);
            }
        });

        // Both X5 callbacks are empty, so the results of initialisation are not acted on here.
        QbSdk.initX5Environment(this, new QbSdk.PreInitCallback() {

            @Override
            public void onViewInitFinished(boolean b) {
            }

            @Override
            public void onCoreInitFinished() {
            }
        });

        // Index 0 is whether CoreService is running, and index 1 is the stored HTTP_AUTORUN flag.
        boolean[] serverStatus = new boolean[]{CoreService.getStatus(), prefs.getBoolean(HttpActivity.HTTP_AUTORUN)};

        // The server is started only when it is not running and the HTTP_AUTORUN preference is
        // true.
        if (!serverStatus[0] && serverStatus[1]) {
            CoreService.startServer(this, CoreService.START_ANDSERVER);
        }
    }

}
