/*
 * Exercises WebBrowsActivity and the cloud media picker it starts. openPage logs in and opens a
 * page the way the app does, and web, sys and bridge reach from the page layout down to MyWebView,
 * the platform WebView under it, and the object registered for scripts as javaObj. Robolectric's
 * WebView loads nothing, so the tests fire the WebViewClient callbacks and call the bridge methods
 * by hand. They then hand activity results back with receiveResult and read the JavaScript the
 * page evaluated in reply. The media tests cover single choice, paging to the server's last page
 * and a retry after a failed first load.
 */
package com.dravitix.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.GridView;
import android.widget.RelativeLayout;

import com.app.share.AppState;
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.app.share.ViewTitle;
import com.dravitix.MainActivity;
import com.dravitix.R;
import com.dravitix.TestSupport;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The web page screen (WebBrowsActivity + MyWebView) and the cloud media picker it starts. */
@RunWith(RobolectricTestRunner.class)
public class CloudWebTest {

    /**
     * Same reset as the other cloud tests, so drive files created here are gone after each test.
     */
    @After
    public void removeFixtures() {
        CloudDriveTest.dropFixtures();
    }

    /** Opens a page as the program does (CloudOperations.openWebPage) from a logged-in MainActivity. */
    static WebBrowsActivity openPage(String url) throws Exception {
        // Logging in first gives the bridge a session token and user to report; the page activity
        // is then built from the intent openWebPage recorded.
        MainActivity main = TestSupport.start();
        assertEquals("true", TestSupport.login(main, TestSupport.USER, TestSupport.PASS));
        CloudOperations.openWebPage(main, url, false);
        return Robolectric.buildActivity(WebBrowsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    static MyWebView web(WebBrowsActivity a) {
        // MyWebView must be the first child of web_rootview; any other view there makes the cast
        // throw.
        return (MyWebView) ((RelativeLayout) a.findViewById(R.id.web_rootview)).getChildAt(0);
    }

    /** The system WebView the X5 WebView falls back to here. */
    static android.webkit.WebView sys(WebBrowsActivity a) {
        return (android.webkit.WebView) web(a).getView();
    }

    static MyWebView.JsBridge bridge(WebBrowsActivity a) {
        // Robolectric's ShadowWebView keeps each object added with addJavascriptInterface by name,
        // so this returns the instance page scripts would reach as javaObj.
        return (MyWebView.JsBridge) ((ShadowWebView) shadowOf(sys(a))).getJavascriptInterface("javaObj");
    }

    @Test
    public void pageLoadsWithItsTitleShowsTheErrorPanelAndAnswersTheBridge() throws Exception {
        String url = HttpApi.agreementUrl;
        WebBrowsActivity page = openPage(url);
        ShadowWebView sw = shadowOf(sys(page));
        // Setup already loaded the page URL; the load callbacks below are fired by hand because
        // nothing is fetched.
        assertEquals(url, sw.getLastLoadedUrl());
        sw.getWebViewClient().onPageStarted(sys(page), url, null);
        sw.getWebViewClient().onPageFinished(sys(page), url);
        // After onPageFinished the title bar shows the WebView's own title.
        assertEquals(sys(page).getTitle(), ((ViewTitle) page.findViewById(R.id.brows_title)).getText());

        View panel = page.findViewById(R.id.web_proroot);
        assertEquals(View.INVISIBLE, panel.getVisibility());
        // Only getUrl and isForMainFrame describe the failing request; the other methods just
        // complete the interface.
        android.webkit.WebResourceRequest main = new android.webkit.WebResourceRequest() {
            public android.net.Uri getUrl() { return android.net.Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return new java.util.HashMap<>(); }
        };
        // A main-frame error (code -2 with a name-resolution message) makes the error panel
        // visible; its refresh button reloads once, and the next onPageStarted hides the panel
        // again.
        sw.getWebViewClient().onReceivedError(sys(page), main, new android.webkit.WebResourceError() {
            public int getErrorCode() { return -2; }
            public CharSequence getDescription() { return "net::ERR_NAME_NOT_RESOLVED"; }
        });
        assertEquals(View.VISIBLE, panel.getVisibility());
        page.findViewById(R.id.web_proroot_refresh).performClick();
        assertEquals(1, sw.getReloadInvocations());
        sw.getWebViewClient().onPageStarted(sys(page), url, null);
        assertEquals(View.INVISIBLE, panel.getVisibility());

        MyWebView.JsBridge js = bridge(page);
        // The bridge reports the stored session token, the cloud host, and the current user as
        // JSON that parses into CurUserInfo with the same token; getParam is null for a page
        // opened this way.
        assertEquals(AppState.userSession[1][1], js.getToken());
        assertFalse(js.getToken().isEmpty());
        assertEquals(HttpApi.cloudHost, js.getFileServer());
        DataBean.CurUserInfo me = new com.google.gson.Gson().fromJson(js.getUserInfo(), DataBean.CurUserInfo.class);
        assertEquals("10001", me.Id);
        assertEquals(TestSupport.USER, me.Phone);
        assertEquals(js.getToken(), me.Token);
        assertNull(js.getParam());
    }

    @Test
    public void pagePicksACloudVideoThroughTheMediaPicker() throws Exception {
        // The file body is three bytes, which is the FileSize the page must be told below.
        CloudDriveTest.cloud("/媒/影.mp4", "vvv");
        WebBrowsActivity page = openPage(HttpApi.agreementUrl);
        // Type 2 asks for videos: the bridge starts CloudMediaActivity for a result with request
        // code 5, and the picker titles itself for choosing a video.
        bridge(page).selectCloudFile(2, "onPick");
        Intent pick = shadowOf(page).peekNextStartedActivityForResult().intent;
        assertEquals(CloudMediaActivity.class.getName(), pick.getComponent().getClassName());
        assertEquals(5, shadowOf(page).peekNextStartedActivityForResult().requestCode);

        CloudMediaActivity media = Robolectric.buildActivity(CloudMediaActivity.class, pick).setup().get();
        CloudDriveTest.settle();
        assertEquals("请选择视频", ((ViewTitle) media.findViewById(R.id.cloudmedia_title)).getText());
        GridView grid = media.findViewById(R.id.cloudmedia_grid);
        int i = 0;
        while (!((DataBean.CloudFileInfo) grid.getAdapter().getItem(i)).fileName.equals("影.mp4")) i++;
        // The confirm button stays invisible until a file is checked.
        assertEquals(View.INVISIBLE, media.findViewById(R.id.cloudmedia_yes).getVisibility());
        grid.getAdapter().getView(i, null, grid).findViewById(R.id.cloudmedia_item_check).performClick();
        media.findViewById(R.id.cloudmedia_yes).performClick();
        assertTrue(media.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(media).getResultCode());
        Intent result = shadowOf(media).getResultIntent();
        assertEquals("/媒/影.mp4", result.getStringExtra("path"));

        // Handing the picker's result back makes the page evaluate javascript:onPick with a JSON
        // object holding the picked file's path, name and size.
        shadowOf(page).receiveResult(pick, Activity.RESULT_OK, result);
        String js = shadowOf(sys(page)).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("javascript:onPick({") && js.contains("\"FilePath\":\"/媒/影.mp4\"")
                && js.contains("\"FileName\":\"影.mp4\"") && js.contains("\"FileSize\":3"));
    }
    @Test
    public void mediaPickerPagesOneTypeAndKeepsASingleChoice() throws Exception {
        // Files 00.mp3 to 20.mp3 make 21 entries; the first page holds 20, so reaching them all
        // needs at least one more page.
        for (int i = 0; i < 21; i++) CloudDriveTest.cloud(String.format("/声/%02d.mp3", i), "a");
        WebBrowsActivity page = openPage(HttpApi.agreementUrl);
        // Type 3 asks for audio, and every entry loaded must have PlayType 3.
        bridge(page).selectCloudFile(3, "onPick");
        CloudMediaActivity media = Robolectric.buildActivity(CloudMediaActivity.class,
                shadowOf(page).getNextStartedActivity()).setup().get();
        CloudDriveTest.settle();
        assertEquals("请选择音乐", ((ViewTitle) media.findViewById(R.id.cloudmedia_title)).getText());
        GridView grid = media.findViewById(R.id.cloudmedia_grid);
        assertEquals(20, grid.getAdapter().getCount());
        // what the grid does once it is scrolled to its end, until the server's last page
        int shown;
        // Asks for the next page until a call adds nothing, which marks the server's last page.
        do {
            shown = grid.getAdapter().getCount();
            media.loadNextPage();
            CloudDriveTest.settle();
        } while (grid.getAdapter().getCount() > shown);
        // Once the end is reached, another request opens no loading dialog, so the dialog count
        // does not change.
        int dialogs = ShadowDialog.getShownDialogs().size();
        media.loadNextPage();
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());
        java.util.List<String> mine = new java.util.ArrayList<>();
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            DataBean.CloudFileInfo f = (DataBean.CloudFileInfo) grid.getAdapter().getItem(i);
            assertEquals(3, f.PlayType);
            if (f.filePath.startsWith("/声/")) mine.add(f.fileName);
        }
        // Other audio from the server may also be listed, so only entries under /声/ are counted,
        // and all 21 must be there.
        assertEquals(21, mine.size());

        // Checking 01.mp3 unchecks 00.mp3, even in the row view made earlier, and the result path
        // is the later choice.
        View first = grid.getAdapter().getView(indexOf(grid, "00.mp3"), null, grid);
        ((android.widget.CheckBox) first.findViewById(R.id.cloudmedia_item_check)).performClick();
        ((android.widget.CheckBox) grid.getAdapter().getView(indexOf(grid, "01.mp3"), null, grid)
                .findViewById(R.id.cloudmedia_item_check)).performClick();
        assertFalse(((android.widget.CheckBox) first.findViewById(R.id.cloudmedia_item_check)).isChecked());
        media.findViewById(R.id.cloudmedia_yes).performClick();
        assertEquals("/声/01.mp3", shadowOf(media).getResultIntent().getStringExtra("path"));
    }

    @Test
    public void theBridgeStaysOnTheAppsOwnPagesAndWorksFromItsOwnThread() throws Exception {
        WebBrowsActivity page = openPage(HttpApi.agreementUrl);
        android.webkit.WebViewClient client = shadowOf(sys(page)).getWebViewClient();
        // Links to the app's own server stay inside the WebView (false), while an outside address
        // is handed to the system as an ACTION_VIEW intent (true).
        assertFalse(client.shouldOverrideUrlLoading(sys(page), HttpApi.linkListUrl));
        assertTrue(client.shouldOverrideUrlLoading(sys(page), "https://www.vendor.example/page"));
        Intent out = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, out.getAction());
        assertEquals("https://www.vendor.example/page", out.getDataString());

        // the page's calls arrive on the WebView's bridge thread, not the UI thread
        Throwable[] thrown = new Throwable[1];
        // Bridge calls are made from a separate thread, as the WebView's own would be; an
        // exception there would not reach join, so it is kept in thrown and asserted afterwards.
        Thread js = new Thread(() -> {
            try {
                bridge(page).webRefresh();
                bridge(page).shareLink("https://x.example/p", "", "标题", "", "10001");
            } catch (Throwable t) {
                thrown[0] = t;
            }
        });
        js.start();
        js.join();
        // Running the main looper lets the work the bridge queued there happen: one reload, and
        // the share panel dialog shown.
        TestSupport.idleUntil(() -> true);
        assertNull(thrown[0]);
        assertEquals(1, shadowOf(sys(page)).getReloadInvocations());
        assertNotNull(CloudDriveTest.dialog().findViewById(R.id.wxpanel_session));
    }

    @Test
    public void mediaPickerRetriesAFailedFirstPageReusesRowsAndOpensAnyImageName() throws Exception {
        // The file name mixes '+', a space and '#', all of which need escaping in a URL; real
        // image bytes are copied in so the loader at the end can decode the file.
        java.io.File jpg = CloudDriveTest.cloud("/图+/a+b #1.jpg", "x");
        java.nio.file.Files.copy(CloudDriveTest.at("/图片/海边.jpg").toPath(), jpg.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        WebBrowsActivity page = openPage(HttpApi.agreementUrl);
        String list = HttpApi.cloudTypeFileUrl;
        // The list URL is pointed at a page that does not exist, so the first load fails; the
        // finally block restores it even if building the picker throws, so later tests get the
        // real endpoint.
        HttpApi.cloudTypeFileUrl = HttpApi.fileBaseUrl + "none.aspx";
        CloudMediaActivity media;
        try {
            bridge(page).selectCloudFile(1, "onPick");
            media = Robolectric.buildActivity(CloudMediaActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
            CloudDriveTest.settle();
        } finally {
            HttpApi.cloudTypeFileUrl = list;
        }
        GridView grid = media.findViewById(R.id.cloudmedia_grid);
        // The failed first load leaves the grid empty, and loadNextPage then fetches that first
        // page again.
        assertEquals(0, grid.getAdapter().getCount());
        media.loadNextPage();
        CloudDriveTest.settle();
        int i = indexOf(grid, "a+b #1.jpg");
        assertTrue(i >= 0);

        View row = grid.getAdapter().getView(i, null, grid);
        // Passing the row back as convertView for another position must reuse the same View and
        // rebind its name.
        int other = i == 0 ? 1 : 0;
        assertSame(row, grid.getAdapter().getView(other, row, grid));
        assertEquals(((DataBean.CloudFileInfo) grid.getAdapter().getItem(other)).fileName,
                ((android.widget.TextView) row.findViewById(R.id.cloudmedia_item_name)).getText().toString());

        // Clicking an image row opens a viewer with FILELIST; the image loader must fetch the
        // first URL, which shows the file name came through URL building intact.
        grid.performItemClick(grid.getAdapter().getView(i, null, grid), i, i);
        String url = shadowOf(media).getNextStartedActivity().getStringArrayListExtra("FILELIST").get(0);
        assertNotNull(url, AppState.getImageLoader().loadImageSync(url));
    }

    /**
     * Linear search by file name, returning -1 when no loaded entry matches.
     */
    static int indexOf(GridView grid, String name) {
        for (int i = 0; i < grid.getAdapter().getCount(); i++)
            if (((DataBean.CloudFileInfo) grid.getAdapter().getItem(i)).fileName.equals(name)) return i;
        return -1;
    }
}
