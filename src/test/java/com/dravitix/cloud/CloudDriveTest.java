/*
 * Tests the cloud-drive screens end to end under Robolectric. Each test seeds files straight into
 * the server's directory for user 10001 with cloud(), then opens the cloud activity through a real
 * login with openCloud(). It then clicks rows, check boxes, panel buttons and dialog buttons, and
 * checks both the list shown and the files on disk. Steps that send a request are followed by
 * settle(), so assertions see finished results. Seeded top-level folders are collected in the
 * static list made and deleted after each test, and the dialog helpers act on the newest open
 * non-loading dialog.
 */
package com.dravitix.cloud;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.app.share.AppState;
import com.app.share.DataBean;
import com.app.share.Loading;
import com.app.share.ViewTitle;
import com.dravitix.MainActivity;
import com.dravitix.R;
import com.dravitix.TestSupport;
import com.dravitix.updown.UpDownActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CloudDriveTest {

    /** Where a cloud path of user 10001 lives on the stand-in server. */
    public static File at(String path) {
        // The cloud path is appended to "files/10001" with no separator, so it must begin with
        // '/'.
        return new File(stubserver.StubServer.startOnce(), "files/10001" + path);
    }

    /**
     * Top-level folders created by cloud(), shared by all tests through static state and emptied
     * by dropFixtures(); a folder may appear twice when two seeded paths share it.
     */
    static final List<File> made = new ArrayList<>();

    /** A file (text) or folder (null) put in user 10001's tree; top folders other than the bin go again after the test. */
    public static File cloud(String path, String text) throws Exception {
        // top is the first path segment: for "/浏览/子/乙.txt" indexOf('/', 1) is 3, so substring(0,
        // 3) gives "/浏览"; a path with no second slash such as "/a" keeps the whole path.
        File f = at(path), top = at(path.substring(0, path.indexOf('/', 1) < 0 ? path.length() : path.indexOf('/', 1)));
        // When the computed top folder equals the recycle folder it is not recorded, so files
        // seeded into the bin stay after the test.
        if (!top.equals(at(AppState.recycleFolderPath))) made.add(top);
        // mkdirs also creates any missing parents, and a folder that already exists is left as is.
        if (text == null) f.mkdirs();
        else {
            // Parents must exist before FileOutputStream can open the file; existing content is
            // overwritten.
            f.getParentFile().mkdirs();
            try (FileOutputStream o = new FileOutputStream(f)) { o.write(text.getBytes(StandardCharsets.UTF_8)); }
        }
        return f;
    }

    /**
     * Depth-first: children go before their folder, because File.delete fails on a non-empty
     * directory; listFiles gives null for plain files and missing paths, which ends the recursion.
     */
    static void delete(File f) {
        File[] kids = f.listFiles();
        if (kids != null) for (File k : kids) delete(k);
        f.delete();
    }

    /**
     * A top folder recorded twice is harmless, because the second pass finds nothing to list or
     * delete.
     */
    public static void dropFixtures() {
        for (File f : made) delete(f);
        made.clear();
    }

    @After
    public void removeFixtures() {
        dropFixtures();
    }

    /** Waits until no loading dialog is showing (each request closes its own when it ends). */
    public static void settle() {
        // Requests finish asynchronously, so the looper is idled until the predicate holds,
        // meaning no Loading dialog is still showing.
        TestSupport.idleUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof Loading && d.isShowing()) return false;
            return true;
        });
    }

    public static CloudMainActivity openCloud() throws Exception {
        // Logs in with the shared test account and fails at once unless the login result is
        // "true".
        MainActivity main = TestSupport.start();
        assertEquals("true", TestSupport.login(main, TestSupport.USER, TestSupport.PASS));
        main.findViewById(R.id.main_cloud).performClick();
        // Robolectric only records the intent from the click, so the activity is built from it and
        // setup() runs create, start and resume; settle() then waits for the first listing.
        CloudMainActivity cloud = Robolectric.buildActivity(CloudMainActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        settle();
        return cloud;
    }

    public static List<String> names(ListView l) {
        List<String> n = new ArrayList<>();
        // Rows are read from the adapter rather than from views, so rows off screen count too;
        // every item must be a CloudFileInfo.
        for (int i = 0; i < l.getAdapter().getCount(); i++) n.add(((DataBean.CloudFileInfo) l.getAdapter().getItem(i)).fileName);
        return n;
    }

    public static List<String> names(CloudMainActivity a) {
        return names((ListView) a.findViewById(R.id.cloudlistView));
    }

    /** Taps the row named name (enters a folder, or toggles while something is checked). */
    public static void tap(ListView l, String name) {
        int i = names(l).indexOf(name);
        assertTrue(name + " in " + names(l), i >= 0);
        // A fresh row view is built for position i, and the same value is passed as the id.
        l.performItemClick(l.getAdapter().getView(i, null, l), i, i);
        settle();
    }

    /** Ticks the row's check box. */
    public static void tick(ListView l, String name) {
        // The row view keeps its check box as its tag; clicking it only changes the selection, so
        // no settle() is needed.
        int i = names(l).indexOf(name);
        assertTrue(name + " in " + names(l), i >= 0);
        ((CheckBox) l.getAdapter().getView(i, null, l).getTag()).performClick();
    }

    /** The newest message box still open (loading dialogs aside). */
    public static Dialog dialog() {
        List<Dialog> all = ShadowDialog.getShownDialogs();
        // Scanning from the end finds the newest dialog; dismissed dialogs stay in the shown list,
        // so isShowing() filters them out. Returns null when none is open, and press() and
        // dialogEdit() would then throw.
        for (int i = all.size() - 1; i >= 0; i--) if (!(all.get(i) instanceof Loading) && all.get(i).isShowing()) return all.get(i);
        return null;
    }

    public static void press(int button) {
        dialog().findViewById(button).performClick();
        settle();
    }

    public static EditText dialogEdit() {
        // The input box is the first child of the dialog's content container.
        return (EditText) ((ViewGroup) dialog().findViewById(R.id.mydlog_content)).getChildAt(0);
    }

    static String title(CloudMainActivity a) {
        return ((ViewTitle) a.findViewById(R.id.cloud_main_title)).getText();
    }

    @Test
    public void browseEnterSearchGoUpAndSelectAll() throws Exception {
        cloud("/浏览/甲.txt", "1");
        cloud("/浏览/子/乙.txt", "2");
        CloudMainActivity cloud = openCloud();
        ListView list = cloud.findViewById(R.id.cloudlistView);
        // 图片 and 文档 are not seeded here, so they come from the user's tree on the server.
        assertTrue(names(cloud).containsAll(java.util.Arrays.asList("浏览", "图片", "文档")));
        // The root listing hides the recycle folder.
        assertFalse(names(cloud).contains(new File(AppState.recycleFolderPath).getName()));

        tap(list, "浏览");
        // Folders are listed before files.
        assertEquals(java.util.Arrays.asList("子", "甲.txt"), names(cloud));
        // Opens the search bar, types 乙 and confirms; the hit comes from subfolder 子, so the
        // search reaches into nested folders.
        cloud.findViewById(R.id.file_top_find).performClick();
        ((EditText) cloud.findViewById(R.id.file_top_value)).setText("乙");
        cloud.findViewById(R.id.file_top_yes).performClick();
        settle();
        assertEquals(java.util.Arrays.asList("乙.txt"), names(cloud));

        // Back from a search result returns false but the activity keeps running and shows the
        // root listing again.
        assertFalse(cloud.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        settle();
        assertTrue(names(cloud).contains("浏览"));
        assertFalse(cloud.isFinishing());

        // Ticking a row shows the count in the title, check-all counts every row, and clear
        // restores the plain title and hides the check-all button.
        tick(list, "浏览");
        assertEquals("已选中 1 项", title(cloud));
        cloud.findViewById(R.id.cloud_main_check).performClick();
        assertEquals("已选中 " + names(cloud).size() + " 项", title(cloud));
        cloud.findViewById(R.id.cloud_main_clear).performClick();
        assertEquals("我的云空间", title(cloud));
        assertEquals(View.INVISIBLE, cloud.findViewById(R.id.cloud_main_check).getVisibility());
    }

    @Test
    public void newFolderRenameDetailsAndUsage() throws Exception {
        cloud("/整理/旧.txt", "hello");
        cloud("/整理/夹/内.txt", "12345");
        CloudMainActivity cloud = openCloud();
        ListView list = cloud.findViewById(R.id.cloudlistView);
        tap(list, "整理");

        // The new-folder dialog takes its name from the dialog's input box.
        cloud.findViewById(R.id.cloud_bottom_panel_new).performClick();
        dialogEdit().setText("新夹");
        press(R.id.mydlog_positiveButton);
        assertTrue(names(cloud).contains("新夹"));
        assertTrue(at("/整理/新夹").isDirectory());

        tick(list, "旧.txt");
        cloud.findViewById(R.id.cloud_bottom_panel_rename).performClick();
        // The rename dialog opens prefilled with the current name.
        assertEquals("旧.txt", dialogEdit().getText().toString());
        dialogEdit().setText("新.txt");
        press(R.id.mydlog_positiveButton);
        // After a rename, the list reloads with folders first and the selection is cleared, which
        // the plain title confirms.
        assertEquals(java.util.Arrays.asList("夹", "新夹", "新.txt"), names(cloud));
        assertEquals("我的云空间", title(cloud));

        tick(list, "夹");
        cloud.findViewById(R.id.cloud_bottom_panel_detail).performClick();
        final TextView msg = dialog().findViewById(R.id.mydlog_message);
        // Folder details are computed asynchronously, and the message reads 计算中 until the total is
        // ready; 5B is the five bytes of "12345" inside 夹.
        TestSupport.idleUntil(() -> !msg.getText().toString().contains("计算中"));
        assertTrue(msg.getText().toString(), msg.getText().toString().contains("文件大小:5B"));
        assertTrue(msg.getText().toString(), msg.getText().toString().contains("文件路径:/整理/"));
        press(R.id.mydlog_positiveButton);

        cloud.findViewById(R.id.cloud_main_size).performClick();
        settle();
        assertEquals("当前空间使用情况", ((TextView) dialog().findViewById(R.id.mydlog_title)).getText().toString());
        String usage = ((TextView) dialog().findViewById(R.id.progress_title)).getText().toString();
        // The usage text runs remaining, then used, then a total of 1.00G on its own line.
        assertTrue(usage, usage.startsWith("剩余:") && usage.contains(";已用:") && usage.endsWith("\n共:1.00G"));
    }
    @Test
    public void moveToAFolderPickedInTheCloudPicker() throws Exception {
        cloud("/搬/件.txt", "m");
        cloud("/搬/到", null);
        CloudMainActivity cloud = openCloud();
        ListView list = cloud.findViewById(R.id.cloudlistView);
        tap(list, "搬");
        tick(list, "件.txt");
        cloud.findViewById(R.id.cloud_bottom_panel_move).performClick();
        settle();
        // The folder picker hides the bin, and the destination is reached by tapping 搬 and then 到.
        ListView pick = dialog().findViewById(R.id.selectcloudlistView);
        assertFalse(names(pick).contains(new File(AppState.recycleFolderPath).getName()));
        tap(pick, "搬");
        tap(pick, "到");
        press(R.id.mydlog_positiveButton);
        // After the move only the target folder is left in the listing.
        assertEquals(java.util.Arrays.asList("到"), names(cloud));
        assertTrue(at("/搬/到/件.txt").isFile());
    }

    @Test
    public void deleteDirectlyOrToTheBinThenRestoreOrDeleteForGood() throws Exception {
        cloud("/删/直.txt", "1");
        cloud("/删/收.txt", "2");
        cloud(AppState.recycleFolderPath + "/旧废.txt", "3");
        CloudMainActivity cloud = openCloud();
        ListView list = cloud.findViewById(R.id.cloudlistView);
        tap(list, "删");
        tick(list, "直.txt");
        // The positive button deletes for good, while the neutral button sends the file to the
        // bin, as the file checks below show.
        cloud.findViewById(R.id.cloud_bottom_panel_del).performClick();
        press(R.id.mydlog_positiveButton);
        tick(list, "收.txt");
        cloud.findViewById(R.id.cloud_bottom_panel_del).performClick();
        press(R.id.mydlog_neutralButton);
        assertEquals(new ArrayList<String>(), names(cloud));
        File bin = at(AppState.recycleFolderPath);
        assertFalse(new File(bin, "直.txt").exists());
        assertTrue(new File(bin, "收.txt").exists());

        // The recycle screen is reached through the system panel and started from the recorded
        // intent.
        cloud.findViewById(R.id.cloud_main_sys).performClick();
        cloud.findViewById(R.id.cloud_top_panel_recycle).performClick();
        CloudRecycleActivity recycle = Robolectric.buildActivity(CloudRecycleActivity.class,
                shadowOf(cloud).getNextStartedActivity()).setup().get();
        settle();
        ListView rl = recycle.findViewById(R.id.cloudrecyclelistView);
        assertTrue(names(rl).containsAll(java.util.Arrays.asList("收.txt", "旧废.txt")));
        tick(rl, "收.txt");
        // Restoring asks for a target folder in a cloud picker; the file then leaves the bin
        // listing.
        recycle.findViewById(R.id.cloud_recycle_restore).performClick();
        settle();
        tap((ListView) dialog().findViewById(R.id.selectcloudlistView), "删");
        press(R.id.mydlog_positiveButton);
        assertTrue(at("/删/收.txt").isFile());
        assertFalse(names(rl).contains("收.txt"));

        tick(rl, "旧废.txt");
        // Deleting from the bin asks for confirmation and removes the file from disk.
        recycle.findViewById(R.id.cloud_recycle_delete).performClick();
        press(R.id.mydlog_positiveButton);
        assertFalse(names(rl).contains("旧废.txt"));
        assertFalse(new File(bin, "旧废.txt").exists());
    }

    @Test
    public void downloadOneFileIntoAPickedLocalFolder() throws Exception {
        cloud("/下/载.txt", "下载的内容");
        CloudMainActivity cloud = openCloud();
        ListView list = cloud.findViewById(R.id.cloudlistView);
        tap(list, "下");
        tick(list, "载.txt");
        cloud.findViewById(R.id.cloud_bottom_panel_down).performClick();
        // Row 0 of the local folder picker is the folder expected later as
        // AppState.storagePaths[0].
        ListView local = dialog().findViewById(R.id.selectfilelistView);
        int i = 0;
        local.performItemClick(local.getAdapter().getView(i, null, local), i, i);
        settle();
        press(R.id.mydlog_positiveButton);
        // Confirming starts the transfer screen on page 1.
        Intent next = shadowOf(cloud).getNextStartedActivity();
        assertEquals(UpDownActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("page", 0));
        final File got = new File(AppState.storagePaths[0], "载.txt");
        // The private static map FileTransfer.downloads is read by reflection; the test waits
        // until it is empty and the file exists.
        final java.lang.reflect.Field running = com.dravitix.updown.FileTransfer.class.getDeclaredField("downloads");
        running.setAccessible(true);
        TestSupport.idleUntil(() -> ((java.util.Map<?, ?>) running.get(null)).isEmpty() && got.isFile());
        assertEquals("下载的内容", new String(Files.readAllBytes(got.toPath()), StandardCharsets.UTF_8));
        // The finished download is also recorded in the downfiles table with its name and
        // destination.
        android.database.Cursor c = AppState.database.rawQuery("select fileName,destPath,sucess from downfiles", null);
        assertTrue(c.moveToFirst());
        assertEquals("载.txt", c.getString(0));
        assertEquals(AppState.storagePaths[0], c.getString(1));
        c.close();
        UpDownActivity trans = Robolectric.buildActivity(UpDownActivity.class, next).setup().get();
        assertEquals(1, ((android.support.v4.view.ViewPager) trans.findViewById(R.id.updown_viewpager)).getCurrentItem());
    }
    @Test
    public void openImagesVideoAndOtherFiles() throws Exception {
        cloud("/开/片.mp4", "v");
        cloud("/开/文.txt", "t");
        CloudMainActivity cloud = openCloud();
        ListView list = cloud.findViewById(R.id.cloudlistView);
        // 海边.jpg is not seeded here, so it comes from the user's tree on the server.
        tap(list, "图片");
        tap(list, "海边.jpg");
        Intent img = shadowOf(cloud).getNextStartedActivity();
        assertEquals(com.dravitix.photoview.DisplayImageActivity.class.getName(), img.getComponent().getClassName());
        // The viewer receives every image URL of the folder (two here), and CURINDEX points at the
        // tapped one.
        ArrayList<String> urls = img.getStringArrayListExtra("FILELIST");
        assertEquals(2, urls.size());
        String url = urls.get(img.getIntExtra("CURINDEX", -1));
        assertTrue(url, url.startsWith(com.app.share.HttpApi.shareFileUrl) && android.net.Uri.decode(url).contains("海边.jpg"));
        // Loading the image synchronously proves that the URL serves real image data.
        assertNotNull(AppState.getImageLoader().loadImageSync(url));

        cloud.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
        tap(list, "开");
        tap(list, "片.mp4");
        // A video opens in the web page with showVideoUrl and the file's CloudFileInfo as JSON in
        // PARAM.
        Intent video = shadowOf(cloud).getNextStartedActivity();
        assertEquals(WebBrowsActivity.class.getName(), video.getComponent().getClassName());
        assertEquals(com.app.share.HttpApi.showVideoUrl, video.getStringExtra("URL"));
        assertEquals("/开/片.mp4", new com.google.gson.Gson().fromJson(video.getStringExtra("PARAM"), DataBean.CloudFileInfo.class).filePath);
        // the show page streams the file from its PARAM (javaObj.getParam()), the user's token inside
        try (java.io.InputStream in = new java.net.URL(com.app.share.HttpApi.shareFileUrl + "&param="
                + java.net.URLEncoder.encode(video.getStringExtra("PARAM"), "UTF-8")).openStream()) {
            // The first byte streamed is the seeded content "v".
            assertEquals('v', in.read());
        }

        tap(list, "文.txt");
        // A text file opens OpenFileActivity, which toasts that the format is unsupported and
        // still titles itself with the file name.
        Intent doc = shadowOf(cloud).getNextStartedActivity();
        assertEquals(OpenFileActivity.class.getName(), doc.getComponent().getClassName());
        OpenFileActivity open = Robolectric.buildActivity(OpenFileActivity.class, doc).setup().get();
        settle();
        assertEquals("不支持该格式文件!", ShadowToast.getTextOfLatestToast());
        assertEquals("文.txt", ((ViewTitle) open.findViewById(R.id.open_title)).getText());
    }

    /** Each button only toasts text: no dialog opens. */
    public static void expectToast(Activity a, String text, int... ids) {
        // The dialog open before the clicks must be the same instance afterwards, which shows that
        // no button opened a new one.
        Dialog before = dialog();
        for (int id : ids) {
            // Resetting before each click means an earlier toast cannot satisfy the next check.
            ShadowToast.reset();
            a.findViewById(id).performClick();
            assertEquals(text, ShadowToast.getTextOfLatestToast());
        }
        assertSame(before, dialog());
    }

    @Test
    public void actionsNeedTheRightSelectionAndFailuresChangeNothing() throws Exception {
        cloud("/规则/一.txt", "1");
        cloud("/规则/二.txt", "2");
        cloud("/规则/夹/一.txt", "x");
        CloudMainActivity cloud = openCloud();
        ListView list = cloud.findViewById(R.id.cloudlistView);
        tap(list, "规则");
        // With nothing selected, all seven actions refuse with the same toast.
        expectToast(cloud, "至少选择一个文件", R.id.cloud_bottom_panel_down, R.id.cloud_bottom_panel_del, R.id.cloud_bottom_panel_send,
                R.id.cloud_bottom_panel_move, R.id.cloud_bottom_panel_rename, R.id.cloud_bottom_panel_detail, R.id.cloud_bottom_panel_link);
        tick(list, "一.txt");
        tick(list, "二.txt");
        // With two files selected, only the single-item actions refuse.
        expectToast(cloud, "只能选择一个文件", R.id.cloud_bottom_panel_down, R.id.cloud_bottom_panel_send,
                R.id.cloud_bottom_panel_rename, R.id.cloud_bottom_panel_detail);
        cloud.findViewById(R.id.cloud_main_clear).performClick();
        tick(list, "夹");
        // Download also refuses a folder, with the same single-file toast.
        expectToast(cloud, "只能选择一个文件", R.id.cloud_bottom_panel_down);
        cloud.findViewById(R.id.cloud_main_clear).performClick();

        // An empty name in the new-folder or rename dialog changes neither the listing nor the
        // file on disk.
        List<String> before = names(cloud);
        cloud.findViewById(R.id.cloud_bottom_panel_new).performClick();
        dialogEdit().setText("");
        press(R.id.mydlog_positiveButton);
        tick(list, "一.txt");
        cloud.findViewById(R.id.cloud_bottom_panel_rename).performClick();
        dialogEdit().setText("");
        press(R.id.mydlog_positiveButton);
        assertEquals(before, names(cloud));
        assertTrue(at("/规则/一.txt").isFile());

        // the picked folder already holds 一.txt: the server refuses and nothing moves
        cloud.findViewById(R.id.cloud_bottom_panel_move).performClick();
        settle();
        tap((ListView) dialog().findViewById(R.id.selectcloudlistView), "规则");
        tap((ListView) dialog().findViewById(R.id.selectcloudlistView), "夹");
        press(R.id.mydlog_positiveButton);
        assertEquals(before, names(cloud));
        // The file already in 夹 keeps its content "x", so it was not overwritten.
        assertEquals("x", new String(Files.readAllBytes(at("/规则/夹/一.txt").toPath()), StandardCharsets.UTF_8));

        cloud.findViewById(R.id.cloud_main_sys).performClick();
        cloud.findViewById(R.id.cloud_top_panel_recycle).performClick();
        CloudRecycleActivity recycle = Robolectric.buildActivity(CloudRecycleActivity.class,
                shadowOf(cloud).getNextStartedActivity()).setup().get();
        settle();
        // The recycle screen also refuses restore and delete until something is selected.
        expectToast(recycle, "至少选择一个文件", R.id.cloud_recycle_restore, R.id.cloud_recycle_delete);
    }
}
