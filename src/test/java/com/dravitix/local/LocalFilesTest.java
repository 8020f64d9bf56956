/*
 * Drives the app's local-file screens end to end under Robolectric: the storage browser, the
 * audio, recent and picture lists, file operations, a USB drive, uploads and the transfer queue.
 * Helpers write real files under AppState.storagePaths[0] and seed an in-memory media provider.
 * They open screens by clicking the tools tab of MainActivity, then read the visible rows back
 * from the list adapters. Background work is awaited by polling with TestSupport.idleUntil.
 * Transfers share the static maps of FileTransfer, which are read by reflection, and the @After
 * hook waits until both maps are empty and empties the cloud transfer folders, so no test leaks
 * work or files into the next.
 */
package com.dravitix.local;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import com.app.share.AppState;
import com.app.share.DataBean;
import com.app.share.FileUtils2;
import com.app.share.ViewTitle;
import com.dravitix.LoginActivity;
import com.dravitix.MainActivity;
import com.dravitix.R;
import com.dravitix.TabThreeActivity;
import com.dravitix.TestSupport;
import com.dravitix.brows.FileImgActivity;
import com.dravitix.brows.FileListAdapter;
import com.dravitix.brows.FileMainActivity;
import com.dravitix.brows.FileSelectView;
import com.dravitix.brows.ImageGridAdapter;
import com.dravitix.cloud.CloudMainActivity;
import com.dravitix.photoview.DisplayImageActivity;
import com.dravitix.updown.FileTransfer;
import com.dravitix.updown.UpDownActivity;
import com.github.mjdev.libaums.UsbMassStorageDevice;
import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Random;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Issue 9: local files, audio/recent/media lists, file actions, the USB drive, uploads and the transfer queue. */
@RunWith(RobolectricTestRunner.class)
public class LocalFilesTest {

    /** Stands in for the system MediaStore (authority "media"): a table per kind, queried with the app's SQL. */
    public static class Media extends ContentProvider {
        /**
         * The database is in memory and belongs to this provider instance, so every registration
         * starts with no rows; the tables only exist once onCreate has run.
         */
        SQLiteDatabase db = SQLiteDatabase.create(null);

        public boolean onCreate() {
            for (String t : new String[] { "audio", "images", "video" })
                db.execSQL("create table " + t + " (_id integer primary key, _data text, _display_name text, date_modified integer)");
            return true;
        }

        public Cursor query(Uri uri, String[] cols, String where, String[] args, String order) {
            // The selection, arguments and order from the app are passed through untouched, so the
            // app's own SQL runs against these four columns; a column outside them makes SQLite
            // reject the query.
            return db.query(uri.getPathSegments().get(1), cols, where, args, null, null, order);
        }

        public Uri insert(Uri uri, ContentValues v) {
            // The returned URI ends in the new rowid, which SQLite hands out from 1 upward in
            // insertion order.
            return ContentUris.withAppendedId(uri, db.insert(uri.getPathSegments().get(1), null, v));
        }

        public int delete(Uri uri, String where, String[] args) {
            // Deletes and updates report zero rows and leave the table as it was, so any media
            // cleanup by the app has no effect on later queries.
            return 0;
        }

        public int update(Uri uri, ContentValues v, String where, String[] args) {
            return 0;
        }

        public String getType(Uri uri) {
            return null;
        }
    }

    /** The rows the media scanner made for these files (which need not exist), the last one newest. */
    static void media(Uri uri, File... files) {
        // Registers the provider under the authority "media", so the content resolver sends the
        // app's MediaStore queries for this test here.
        Robolectric.setupContentProvider(Media.class, "media");
        for (int i = 0; i < files.length; i++) {
            ContentValues v = new ContentValues();
            v.put("_data", files[i].getPath());
            v.put("_display_name", files[i].getName());
            // The position doubles as the modification time, so later arguments count as newer:
            // with old.mp3, gone.mp3, notes.txt, new.wav the values are 0, 1, 2, 3, and a
            // newest-first list puts new.wav ahead of old.mp3.
            v.put("date_modified", i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(uri, v);
        }
    }

    static File write(File f, String text) throws Exception {
        // Parent folders are created first, so nested paths such as Docs/sub/report.pdf can be
        // written in a single call.
        f.getParentFile().mkdirs();
        // The text is written as UTF-8 bytes, so the file length equals the byte count; the USB
        // test waits on this, with "usbnote" being 7 bytes and "fromphone" 9.
        return Files.write(f.toPath(), text.getBytes("UTF-8")).toFile();
    }

    static String text(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), "UTF-8");
    }

    /** Taps a view of the tools tab and opens the screen it starts. */
    static <T extends Activity> T openFromTab(MainActivity main, int id, Class<T> cls) {
        // Earlier intents are dropped so that the next started intent is the one caused by this
        // click.
        shadowOf(main).clearNextStartedActivities();
        // Fragment 1 of MainActivity is the tools tab; the USB test casts the same fragment to
        // TabThreeActivity.
        main.getSupportFragmentManager().getFragments().get(1).getView().findViewById(id).performClick();
        Intent in = shadowOf(main).getNextStartedActivity();
        // The started component must be the expected class; the activity is then built from that
        // same intent, so its extras reach the new screen.
        assertEquals(cls.getName(), in.getComponent().getClassName());
        return Robolectric.buildActivity(cls, in).setup().get();
    }

    static ListView list(Activity a) {
        return a.findViewById(R.id.filelistView);
    }

    static List<String> rows(Activity a) {
        // The list holds either a FileListAdapter or an ImageGridAdapter; any other adapter makes
        // the cast throw. A grid row can hold two cells, but getFiles still gives one entry per
        // file.
        ListAdapter ad = list(a).getAdapter();
        List<String> r = new ArrayList<>();
        for (DataBean.FileInfo f : ad instanceof FileListAdapter ? ((FileListAdapter) ad).getFiles() : ((ImageGridAdapter) ad).getFiles())
            r.add(f.filename + (f.isdir ? "/" : ""));
        // Folders carry a trailing slash, so "Docs/" and a file named "Docs" stay distinct in the
        // expectations.
        return r;
    }

    static void waitRows(Activity a, String... expected) {
        // Passes only when the order and the contents both match, so it checks sorting as well as
        // filtering once the background load has finished.
        TestSupport.idleUntil(() -> rows(a).equals(Arrays.asList(expected)));
    }

    static View row(Activity a, String name) {
        // Builds a fresh view for the named row from the adapter; a name that is not listed gives
        // index -1, and getView fails.
        return list(a).getAdapter().getView(rows(a).indexOf(name), null, list(a));
    }

    static void tap(Activity a, String name) {
        int i = rows(a).indexOf(name);
        // The row index is passed as both the position and the id of the click.
        list(a).performItemClick(row(a, name), i, i);
    }

    /**
     * The row keeps its CheckBox as the view tag, and performClick toggles it, so naming a checked
     * row a second time unchecks it; the copy test relies on this to narrow a two-item selection.
     */
    static void check(Activity a, String... names) {
        for (String n : names) ((CheckBox) row(a, n).getTag()).performClick();
    }

    static String title(Activity a, int id) {
        return ((ViewTitle) a.findViewById(id)).getText().toString();
    }

    static Dialog menu(Activity a, int panel) {
        // The latest dialog is whatever the click showed; a click that shows none leaves the
        // previous dialog, or null, as the result.
        a.findViewById(panel).performClick();
        return ShadowDialog.getLatestDialog();
    }

    static void ok(Dialog d, String input) {
        // The text goes into the first child of the dialog's content area; null keeps whatever the
        // dialog already holds, as in pure confirmations and pickers.
        if (input != null) ((EditText) ((ViewGroup) d.findViewById(R.id.mydlog_content)).getChildAt(0)).setText(input);
        d.findViewById(R.id.mydlog_positiveButton).performClick();
    }

    /** In a folder picker, enters the folder at position and waits until it lists count folders. */
    static void pick(Dialog d, int position, int count) {
        ListView folders = d.findViewById(R.id.selectfilelistView);
        // The click has no view, so the picker must act on the position alone.
        folders.performItemClick(null, position, position);
        TestSupport.idleUntil(() -> folders.getAdapter().getCount() == count);
    }

    @Test
    public void storageCardBrowsesFoldersFirstWalksBackOpensFilesAndSearchesBelow() throws Exception {
        MainActivity main = TestSupport.start();
        File root = new File(AppState.storagePaths[0]);
        // Each file holds its own relative path as text. The dot file is written on purpose,
        // because the expected listing below leaves it out.
        for (String f : new String[] { "b.txt", ".hidden", "pic.png", "Docs/a.txt", "Docs/sub/report.pdf" }) write(new File(root, f), f);
        FileMainActivity fm = openFromTab(main, R.id.tab03_card0, FileMainActivity.class);
        // Folders come before files, each group by name, the hidden file is missing, and the app's
        // own wlkjmedia folder shows up in the storage root.
        waitRows(fm, "Docs/", "wlkjmedia/", "b.txt", "pic.png");

        tap(fm, "Docs/");
        waitRows(fm, "sub/", "a.txt");
        ViewGroup crumbs = fm.findViewById(R.id.file_top_native);
        // Child 0 of the breadcrumb bar is the root, and each folder entered adds one label that
        // ends in ">".
        assertEquals("Docs>", ((TextView) crumbs.getChildAt(1)).getText().toString());
        // Back goes up one folder instead of closing the screen, and the breadcrumb drops back to
        // its single root entry.
        fm.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitRows(fm, "Docs/", "wlkjmedia/", "b.txt", "pic.png");
        assertEquals(1, crumbs.getChildCount());

        tap(fm, "pic.png");
        Intent image = shadowOf(fm).getNextStartedActivity();
        assertEquals(DisplayImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(Arrays.asList("file://" + root + "/pic.png"), image.getStringArrayListExtra("FILELIST"));
        tap(fm, "b.txt");
        Intent view = shadowOf(fm).getNextStartedActivity();
        // Other files open through the app's FileProvider with ACTION_VIEW, and the MIME type
        // follows the extension: .txt gives text/plain.
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("com.dravitix.fileprovider", view.getData().getAuthority());
        assertTrue(view.getData().getPath().endsWith("/b.txt"));
        assertEquals("text/plain", view.getType());

        // The search matches "REP" against report.pdf, which lies two levels down in Docs/sub, so
        // it ignores case and descends into subfolders.
        fm.findViewById(R.id.file_top_find).performClick();
        ((EditText) fm.findViewById(R.id.file_top_value)).setText("REP");
        fm.findViewById(R.id.file_top_yes).performClick();
        waitRows(fm, "report.pdf");
    }

    @Test
    public void audioListShowsExistingAudioNewestFirstAndHonoursTheSearch() throws Exception {
        MainActivity main = TestSupport.start();
        File music = new File(AppState.storagePaths[0], "Music");
        // Four rows: old.mp3 (time 0), gone.mp3 with no file behind it, notes.txt that is not
        // audio, and new.wav (time 3). Only the two existing audio files are expected, newest
        // first.
        media(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, write(new File(music, "old.mp3"), "1"), new File(music, "gone.mp3"),
                write(new File(music, "notes.txt"), "2"), write(new File(music, "new.wav"), "3"));
        FileMainActivity fm = openFromTab(main, R.id.tab03_file_panel_sound, FileMainActivity.class);
        waitRows(fm, "new.wav", "old.mp3");

        // A search term narrows the same audio list, and a term that matches nothing leaves it
        // empty.
        fm.loadFiles(AppState.folderPaths[1], "old");
        waitRows(fm, "old.mp3");
        fm.loadFiles(AppState.folderPaths[1], "none");
        waitRows(fm);
    }

    @Test
    public void recentFilesComeFromTheParamFoldersOfTheLastSevenDays() throws Exception {
        MainActivity main = TestSupport.start();
        // The recent list reads its folders from sysParams, so the screen is only opened once
        // these have loaded.
        TestSupport.idleUntil(() -> AppState.sysParams != null);
        File root = new File(AppState.storagePaths[0]);
        long now = System.currentTimeMillis(), hour = 3600000;
        String[] files = { "DCIM/Camera/x.jpg", "Download/new.pdf", "Download/z.ini", "Download/old.pdf" };
        long[] ages = { 1, 2, 3, 8 * 24 };
        // The ages are 1, 2 and 3 hours and 8 days. The expected list keeps the first three,
        // newest first, and drops old.pdf, which falls outside the seven days.
        for (int i = 0; i < files.length; i++) write(new File(root, files[i]), "f").setLastModified(now - ages[i] * hour);
        // These files get the current time and would be the newest, yet none is expected. Each
        // differs from the listed ones by an odd extension, a leading underscore, a subfolder, or
        // a folder outside the parameter folders.
        for (String f : new String[] { "Download/y.xyz", "Download/_tmp.pdf", "Download/deep/d.pdf", "Other/o.pdf" }) write(new File(root, f), f);
        FileMainActivity fm = openFromTab(main, R.id.tab03_file_panel_new, FileMainActivity.class);
        waitRows(fm, "x.jpg", "new.pdf", "z.ini");
    }

    @Test
    public void pictureGridListsMediaImagesAndOpensThem() throws Exception {
        MainActivity main = TestSupport.start();
        File pics = new File(AppState.storagePaths[0], "Pictures");
        // Rows a.png (0), c.webp (1), gone.jpg with no file (2) and b.jpg (3); only b.jpg and
        // a.png are expected, so the missing file and the .webp file are both left out.
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, write(new File(pics, "a.png"), "a"), write(new File(pics, "c.webp"), "c"),
                new File(pics, "gone.jpg"), write(new File(pics, "b.jpg"), "b"));
        FileImgActivity grid = openFromTab(main, R.id.tab03_file_panel_img, FileImgActivity.class);
        waitRows(grid, "b.jpg", "a.png");
        // The grid puts two images in each list row, so two images make a single adapter row.
        assertEquals(1, list(grid).getAdapter().getCount());

        View pair = list(grid).getAdapter().getView(0, null, list(grid));
        // Lifting a touch on the second cell of the row opens the viewer at index 1, the place of
        // a.png in the shown order.
        pair.findViewById(R.id.img_item_imgb).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        Intent image = shadowOf(grid).getNextStartedActivity();
        assertEquals(DisplayImageActivity.class.getName(), image.getComponent().getClassName());
        assertEquals(1, image.getIntExtra("CURINDEX", -1));
    }

    @Test
    public void selectedFilesAreCopiedMovedDetailedRenamedSharedAndDeleted() throws Exception {
        MainActivity main = TestSupport.start();
        File root = new File(AppState.storagePaths[0]);
        write(new File(root, "a.txt"), "aaaa");
        write(new File(root, "Docs/in.txt"), "123456");
        write(new File(root, "Docs/sub/deep.txt"), "1234567890");
        FileMainActivity fm = openFromTab(main, R.id.tab03_card0, FileMainActivity.class);
        waitRows(fm, "Docs/", "wlkjmedia/", "a.txt");

        // Copy with nothing selected only raises the toast.
        fm.findViewById(R.id.file_bottom_panel_copy).performClick();
        assertEquals(AppState.selectAtLeastOneFileMsg, ShadowToast.getTextOfLatestToast());
        check(fm, "a.txt", "Docs/");
        // With a file and a folder selected, rename and detail both require exactly one item.
        for (int panel : new int[] { R.id.file_bottom_panel_rename, R.id.file_bottom_panel_detail }) {
            ShadowToast.reset();
            fm.findViewById(panel).performClick();
            assertEquals(AppState.selectOnlyOneFileMsg, ShadowToast.getTextOfLatestToast());
        }
        Dialog to = menu(fm, R.id.file_bottom_panel_move);
        ok(to, null); // the picker still shows the storage roots
        // Confirming while only the roots are listed raises an error toast, and the dialog stays
        // open for another choice.
        assertEquals("请正确选择目录!", ShadowToast.getTextOfLatestToast());
        assertTrue(to.isShowing());
        to.findViewById(R.id.mydlog_negativeButton).performClick();

        // Unchecks Docs, leaving a.txt as the only selection, as the title confirms.
        check(fm, "Docs/");
        assertEquals("已选中 1 项", title(fm, R.id.file_main_title));
        to = menu(fm, R.id.file_bottom_panel_copy);
        // Entering root 0 lists its 2 folders (Docs and wlkjmedia); entering Docs then lists its 1
        // folder, sub, so Docs becomes the target.
        pick(to, 0, 2);
        pick(to, 0, 1);
        ok(to, null);
        // The title goes back to the root label once the copy has finished and the selection is
        // cleared.
        TestSupport.idleUntil(() -> title(fm, R.id.file_main_title).equals("内部存储"));
        assertEquals("aaaa", text(new File(root, "Docs/a.txt")));
        assertTrue(new File(root, "a.txt").exists());

        check(fm, "a.txt"); // moved where its name is taken already
        to = menu(fm, R.id.file_bottom_panel_move);
        pick(to, 0, 2);
        pick(to, 0, 1);
        ok(to, null);
        // After the move a.txt has left the root; Docs already held the copy, so the moved file
        // arrives there as "(1)a.txt", as the listing of Docs shows later.
        waitRows(fm, "Docs/", "wlkjmedia/");

        ok(menu(fm, R.id.file_bottom_panel_new), "New");
        waitRows(fm, "Docs/", "New/", "wlkjmedia/");
        check(fm, "Docs/");
        TextView detail = menu(fm, R.id.file_bottom_panel_detail).findViewById(R.id.mydlog_message);
        // 24B is in.txt (6) + sub/deep.txt (10) + a.txt (4) + (1)a.txt (4), and those same four
        // files give the count of 4; the size is computed in the background, hence the wait.
        TestSupport.idleUntil(() -> detail.getText().toString().contains("文件大小:24B"));
        assertTrue(detail.getText().toString().contains("包含数量:4个"));
        shadowOf(fm).clearNextStartedActivities();
        // Sharing a folder starts no activity.
        fm.findViewById(R.id.file_bottom_panel_share).performClick();
        assertNull(shadowOf(fm).getNextStartedActivity());

        // Unchecks Docs before entering it, so the later selections hold just one file.
        check(fm, "Docs/");
        tap(fm, "Docs/");
        // "(1)a.txt" sorts ahead of "a.txt" because "(" comes before letters in the name order.
        waitRows(fm, "sub/", "(1)a.txt", "a.txt", "in.txt");
        check(fm, "(1)a.txt");
        ok(menu(fm, R.id.file_bottom_panel_rename), "b.txt");
        waitRows(fm, "sub/", "a.txt", "b.txt", "in.txt");
        check(fm, "in.txt");
        fm.findViewById(R.id.file_bottom_panel_share).performClick();
        // The share sheet wraps the real ACTION_SEND intent, which is read from EXTRA_INTENT of
        // the started intent.
        Intent send = shadowOf(fm).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.dravitix.fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Docs/in.txt"));

        check(fm, "sub/");
        // Deleting a folder removes everything inside it, as the missing Docs/sub shows.
        ok(menu(fm, R.id.file_bottom_panel_del), null);
        waitRows(fm, "a.txt", "b.txt");
        assertFalse(new File(root, "Docs/sub").exists());
    }


    /** FileTransfer's running uploads and downloads. */
    static Map<String, DataBean.upFileParam> running(String which) {
        // Reads private static maps of FileTransfer by name, "uploads" or "downloads"; the upload
        // test also writes into the live map to fill it.
        return ReflectionHelpers.getStaticField(FileTransfer.class, which);
    }

    /** Rows in the upload queue: the task writes its row before it counts as running. */
    static long queued() {
        // Counts rows in the upfiles table of the app database, which grows by one per queued
        // upload.
        return DatabaseUtils.queryNumEntries(AppState.database, "upfiles");
    }

    static boolean idle() {
        return running("uploads").isEmpty() && running("downloads").isEmpty();
    }

    @After
    public void transfersDone() {
        // Waits until no upload or download is running, so no task writes files or rows after its
        // test has ended.
        TestSupport.idleUntil(LocalFilesTest::idle);
        // Removes both transfer folders, with their contents, from the cloud folder of the server.
        for (String f : new String[] { "/本机上传", "/本机下载" }) clean(cloud(f)); // the stand-in's cloud as the other tests expect it
        // Null detaches the folder, so the next test starts with no drive.
        UsbMassStorageDevice.attachFolder(null);
    }

    static void clean(File f) {
        // listFiles gives null for a plain file or a missing path, which ends the recursion;
        // children go before their parent, because File.delete cannot remove a folder that still
        // has entries.
        File[] in = f.listFiles();
        if (in != null) for (File c : in) clean(c);
        f.delete();
    }

    static File cloud(String path) {
        // startOnce gives the root folder of the test server; files/10001 holds the cloud files of
        // the test user.
        return new File(stubserver.StubServer.startOnce(), "files/10001" + path);
    }

    static void usb(String action, UsbDevice dev) {
        // The device travels in EXTRA_DEVICE, the way the platform's USB broadcasts carry it.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, dev));
        // The condition holds at once, so the call only lets pending work, such as the receivers
        // of this broadcast, run before the caller asserts.
        TestSupport.idleUntil(() -> true);
    }

    @Test
    public void usbDriveMountsAsACardBrowsesCopiesBothWaysCachesToOpenAndDetaches() throws Exception {
        MainActivity main = TestSupport.start();
        Context app = RuntimeEnvironment.getApplication();
        File root = new File(AppState.storagePaths[0]), drive = new File(app.getCacheDir(), "drive");
        write(new File(drive, "music/song.mp3"), "0123456789");
        write(new File(drive, "note.txt"), "usbnote");
        write(new File(drive, "memo.txt"), "usbmemo"); // same size and extension as note.txt
        write(new File(root, "local.txt"), "fromphone");
        UsbDevice dev = Shadow.newInstanceOf(UsbDevice.class);
        // The device name is written straight into the mName field of the instance.
        ReflectionHelpers.setField(dev, "mName", "/dev/bus/usb/001/002");
        // The true flag grants permission for the device, so the app can open it without asking.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev, true);
        // From here the drive's contents are read from this folder.
        UsbMassStorageDevice.attachFolder(drive);
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, dev);
        assertEquals("U盘已插入", ShadowToast.getTextOfLatestToast());

        TabThreeActivity tab = (TabThreeActivity) main.getSupportFragmentManager().getFragments().get(1);
        // The tab recomputes storage usage on request, so the second card appears only after this
        // call.
        tab.refreshStorageUsage();
        assertEquals(View.VISIBLE, tab.getView().findViewById(R.id.tab03_card1).getVisibility());
        // The drive card shows the total space of the backing folder, formatted the same way as
        // the app formats sizes.
        assertEquals("共" + FileUtils2.formatFileSize(drive.getTotalSpace()),
                ((TextView) tab.getView().findViewById(R.id.tab03_card1_ms3)).getText().toString());
        FileMainActivity usbList = openFromTab(main, R.id.tab03_card1, FileMainActivity.class);
        waitRows(usbList, "music/", "memo.txt", "note.txt");

        check(usbList, "note.txt"); // drive -> phone: the picker offers both roots
        Dialog to = menu(usbList, R.id.file_bottom_panel_copy);
        // A copy from the drive offers both roots, the phone at position 0 and the drive at
        // position 1.
        assertEquals(2, ((ListView) to.findViewById(R.id.selectfilelistView)).getAdapter().getCount());
        // Entering the phone root lists its single folder, wlkjmedia, and confirming copies into
        // that root.
        pick(to, 0, 1);
        ok(to, null);
        // The copy is complete once the file is 7 bytes, the length of "usbnote".
        TestSupport.idleUntil(() -> new File(root, "note.txt").length() == 7);
        assertEquals("usbnote", text(new File(root, "note.txt")));

        FileMainActivity phone = openFromTab(main, R.id.tab03_card0, FileMainActivity.class);
        waitRows(phone, "wlkjmedia/", "local.txt", "note.txt");
        check(phone, "local.txt"); // phone -> drive
        to = menu(phone, R.id.file_bottom_panel_copy);
        // Position 1 is the drive root, whose single folder is music; the wait for 9 bytes matches
        // "fromphone".
        pick(to, 1, 1);
        ok(to, null);
        TestSupport.idleUntil(() -> new File(drive, "local.txt").length() == 9);
        assertEquals("fromphone", text(new File(drive, "local.txt")));

        tap(usbList, "note.txt"); // a drive file is cached on the phone before it opens
        // Confirms the prompt that comes before the drive file is opened.
        ok(ShadowDialog.getLatestDialog(), null);
        // Peeking leaves the intent in place, so the next line still receives it.
        TestSupport.idleUntil(() -> shadowOf(usbList).peekNextStartedActivity() != null);
        Intent view = shadowOf(usbList).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertTrue(view.getData().getPath().contains("/wlkjmedia/cache/"));
        // folderPaths[3] is the cache folder the opened URI points into; the cached copy holds the
        // drive file's text.
        assertEquals("usbnote", text(new File(AppState.folderPaths[3], view.getData().getLastPathSegment())));
        tap(usbList, "memo.txt"); // same size and extension: cached apart from note.txt
        ok(ShadowDialog.getLatestDialog(), null);
        TestSupport.idleUntil(() -> shadowOf(usbList).peekNextStartedActivity() != null);
        view = shadowOf(usbList).getNextStartedActivity();
        // The two files differ only in content, so different text here shows that each got a cache
        // file of its own.
        assertEquals("usbmemo", text(new File(AppState.folderPaths[3], view.getData().getLastPathSegment())));

        usb(UsbManager.ACTION_USB_DEVICE_DETACHED, dev);
        assertEquals("U盘已拔出", ShadowToast.getTextOfLatestToast());
        // Detaching removes the drive from storagePaths, leaving only the phone.
        assertEquals(1, AppState.storagePaths.length);
        tab.refreshStorageUsage();
        assertEquals(View.GONE, tab.getView().findViewById(R.id.tab03_card1).getVisibility());
    }

    /** The cloud folder list of an upload's folder picker, waited for until it shows name. */
    static ListView cloudFolders(Dialog to, String name) {
        // The cloud listing loads in the background, so this waits until the named folder appears.
        ListView folders = to.findViewById(R.id.selectcloudlistView);
        TestSupport.idleUntil(() -> position(folders, name) >= 0);
        return folders;
    }

    /**
     * Matches fileName exactly and returns -1 when the name is absent.
     */
    static int position(ListView list, String name) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (name.equals(((DataBean.CloudFileInfo) list.getAdapter().getItem(i)).fileName)) return i;
        return -1;
    }

    @Test
    public void aLocalFileIsUploadedInChunksIntoTheCloudFolderPickedBehindLoginOneFileAndFiveAtATime() throws Exception {
        MainActivity main = TestSupport.start();
        cloud("/本机上传").mkdirs();
        // Two full chunks plus 1234 bytes make three chunks, 0, 1 and 2, so the finished row ends
        // on dataIndex 2; the fixed seed gives the same bytes on every run.
        byte[] data = new byte[AppState.chunkSize * 2 + 1234];
        new Random(9).nextBytes(data);
        Files.write(new File(AppState.storagePaths[0], "up-chunks.bin").toPath(), data);
        FileMainActivity fm = openFromTab(main, R.id.tab03_card0, FileMainActivity.class);
        waitRows(fm, "wlkjmedia/", "up-chunks.bin");
        check(fm, "up-chunks.bin");
        fm.findViewById(R.id.file_bottom_panel_up).performClick();
        // Without a login, upload sends the user to LoginActivity first.
        assertEquals(LoginActivity.class.getName(), shadowOf(fm).getNextStartedActivity().getComponent().getClassName());

        assertEquals("true", TestSupport.login(main, TestSupport.USER, TestSupport.PASS));
        // Checking wlkjmedia as well makes two items, which upload refuses; the next call unchecks
        // it again.
        check(fm, "wlkjmedia/");
        fm.findViewById(R.id.file_bottom_panel_up).performClick();
        assertEquals(AppState.selectOnlyOneFileMsg, ShadowToast.getTextOfLatestToast());
        check(fm, "wlkjmedia/");
        Dialog to = menu(fm, R.id.file_bottom_panel_up);
        cloudFolders(to, "本机上传");
        // Five fake entries fill the running map up to the upload limit; the finally block empties
        // it, even if ok throws, so the @After wait does not hang.
        for (int i = 0; i < 5; i++) running("uploads").put("busy" + i, new DataBean.upFileParam());
        try {
            ok(to, null);
        } finally {
            running("uploads").clear();
        }
        assertEquals("已超过上传数量限制!", ShadowToast.getTextOfLatestToast());
        // At the limit nothing is queued and no screen is opened.
        assertNull(shadowOf(fm).getNextStartedActivity());

        check(fm, "up-chunks.bin");
        to = menu(fm, R.id.file_bottom_panel_up);
        ListView folders = cloudFolders(to, "本机上传");
        int docs = position(folders, "本机上传");
        // Enters the folder; it has no subfolder of that name, so the name vanishes from the list
        // once its own contents are shown.
        folders.performItemClick(null, docs, docs);
        TestSupport.idleUntil(() -> position(folders, "本机上传") < 0);
        ok(to, null);
        // Confirming opens the transfer queue; the same intent is reused below to build that
        // screen.
        Intent queue = shadowOf(fm).getNextStartedActivity();
        // Waits for the whole file on the server and for the running maps to empty, so the queue
        // row holds its final state.
        TestSupport.idleUntil(() -> cloud("/本机上传/up-chunks.bin").length() == data.length && idle());
        assertArrayEquals(data, Files.readAllBytes(cloud("/本机上传/up-chunks.bin").toPath()));
        ListView rows = Robolectric.buildActivity(UpDownActivity.class, queue).setup().get().findViewById(R.id.updown_tab01_listview);
        TestSupport.idleUntil(() -> rows.getAdapter().getCount() == 1);
        DataBean.upFileParam row = (DataBean.upFileParam) rows.getAdapter().getItem(0);
        // The row keeps the cloud folder, the last chunk index (2 of 0 to 2) and 1 for finished.
        assertEquals("/本机上传|2|1", row.destPath + "|" + row.dataIndex + "|" + row.sucess);
    }

    /** A queue row as the app keeps it: stopped (as after a restart) or finished (done = 1). */
    static void row(String table, String id, String name, long size, String dest, String path, int index, int done) {
        // The values are positional, so they must follow the column order of the table. Progress
        // is the full size for a finished row and one chunk otherwise, with a fixed 0 before the
        // path.
        AppState.database.execSQL("insert into " + table + " values(?,'2024-05-01 10:00:00',?,?,?,?,?,?,?,0,?)",
                new Object[] { id, name, size, dest, index, AppState.chunkSize, done == 1 ? size : AppState.chunkSize, done, path });
    }

    /**
     * Matches the id of each queue item and returns -1 when none matches.
     */
    static int at(ListView list, String id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (id.equals(((DataBean.upFileParam) list.getAdapter().getItem(i)).id)) return i;
        return -1;
    }

    /**
     * An absent id gives -1 and getItem fails; the tests call this only while the row is listed.
     */
    static DataBean.upFileParam item(ListView list, String id) {
        return (DataBean.upFileParam) list.getAdapter().getItem(at(list, id));
    }

    static void tick(ListView list, String id) {
        // The two queue tabs use different checkbox ids, chosen here by the id of the list.
        int box = list.getId() == R.id.updown_tab01_listview ? R.id.updown_item01_check : R.id.updown_item02_check;
        list.getAdapter().getView(at(list, id), null, list).findViewById(box).performClick();
    }

    static void open(ListView list, String id) {
        int i = at(list, id);
        // Clicks with a freshly built row view, so the item click handler sees a real row.
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
    }

    @Test
    public void uploadQueueStartsCheckedRowsOpensFinishedOnesDeletesAndStillUpdatesAfterLeaving() throws Exception {
        MainActivity main = TestSupport.start();
        assertEquals("true", TestSupport.login(main, TestSupport.USER, TestSupport.PASS));
        File a = write(new File(AppState.storagePaths[0], "qa.txt"), "queue-a"), b = write(new File(AppState.storagePaths[0], "qb.txt"), "queue-bb");
        // up-1 and up-2 are stopped with index -1, so nothing has been sent yet; up-3 is finished
        // and points at a path that does not exist.
        row("upfiles", "up-1", "qa.txt", 7, "/本机上传", a.getPath(), -1, 0);
        row("upfiles", "up-2", "qb.txt", 8, "/本机上传", b.getPath(), -1, 0);
        row("upfiles", "up-3", "done.txt", 5, "/图片", "/gone/done.txt", 0, 1);
        ActivityController<UpDownActivity> c = Robolectric.buildActivity(UpDownActivity.class, new Intent().putExtra("page", 0)).setup();
        UpDownActivity q = c.get();
        ListView list = q.findViewById(R.id.updown_tab01_listview);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 3);

        open(list, "up-1");
        // An unfinished upload refuses to open and only raises a toast.
        assertEquals("文件还未上传完成!", ShadowToast.getTextOfLatestToast());
        open(list, "up-3");
        // A finished upload opens the cloud browser at its destination folder rather than the
        // local file.
        Intent cloud = shadowOf(q).getNextStartedActivity();
        assertEquals(CloudMainActivity.class.getName(), cloud.getComponent().getClassName());
        assertEquals("/图片", cloud.getStringExtra("path"));

        // Only checked rows start, so up-2 stays idle during this upload.
        tick(list, "up-1");
        q.findViewById(R.id.updown_start).performClick();
        TestSupport.idleUntil(() -> item(list, "up-1").sucess == 1 && idle());
        assertEquals("queue-a", text(cloud("/本机上传/qa.txt")));

        DataBean.upFileParam shown = item(list, "up-1");
        c.pause().stop().restart().start().resume(); // away and back: rows reload and keep updating
        // A new item object for up-1 shows that the list was rebuilt after the restart, not merely
        // kept.
        TestSupport.idleUntil(() -> item(list, "up-1") != shown && item(list, "up-1").sucess == 1);
        int[] changes = { 0 };
        // Counts change notifications, to show that the adapter rebuilt after the restart still
        // receives progress.
        list.getAdapter().registerDataSetObserver(new DataSetObserver() {
            public void onChanged() {
                changes[0]++;
            }
        });
        tick(list, "up-2");
        q.findViewById(R.id.updown_start).performClick();
        int before = changes[0];
        TestSupport.idleUntil(() -> item(list, "up-2").sucess == 1 && idle());
        // At least one change arrived during the second upload, which the screen sent after coming
        // back.
        assertTrue(changes[0] > before);
        assertEquals("queue-bb", text(cloud("/本机上传/qb.txt")));

        tick(list, "up-3");
        // Deleting a finished row needs only the confirmation; the list then shrinks from 3 rows
        // to 2.
        ok(menu(q, R.id.updown_delete), null);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);
        assertEquals(-1, at(list, "up-3"));
    }

    @Test
    public void downloadQueueResumesOpensTheLocalFolderOrSaysLostAndSwitchingTabsClearsTheSelection() throws Exception {
        MainActivity main = TestSupport.start();
        assertEquals("true", TestSupport.login(main, TestSupport.USER, TestSupport.PASS));
        write(cloud("/本机下载/dl.txt"), "download-me");
        String dest = AppState.storagePaths[0] + "/Download";
        new File(dest).mkdirs();
        // down-1 is at chunk 0 and not done; down-2 is done, but no lost.txt exists in the
        // destination folder.
        row("downfiles", "down-1", "dl.txt", 11, dest, "/本机下载/dl.txt", 0, 0);
        row("downfiles", "down-2", "lost.txt", 4, dest, "/x/lost.txt", 4, 1);
        UpDownActivity q = Robolectric.buildActivity(UpDownActivity.class, new Intent().putExtra("page", 1)).setup().get();
        ListView list = q.findViewById(R.id.updown_tab02_listview);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 2);

        tick(list, "down-1");
        assertEquals("已选中 1 项", title(q, R.id.updown_title));
        // Switching tabs resets the title and clears the checks, so on return down-1 is no longer
        // checked.
        q.findViewById(R.id.updown_tab_title1).performClick();
        assertEquals("文件传输", title(q, R.id.updown_title));
        q.findViewById(R.id.updown_tab_title2).performClick();
        assertFalse(item(list, "down-1").check);

        tick(list, "down-1");
        q.findViewById(R.id.updown_start).performClick();
        // The download resumes from the stored row and writes the cloud file into dest.
        TestSupport.idleUntil(() -> item(list, "down-1").sucess == 1 && idle());
        assertEquals("download-me", text(new File(dest, "dl.txt")));

        open(list, "down-1");
        Intent local = shadowOf(q).getNextStartedActivity();
        assertEquals(FileMainActivity.class.getName(), local.getComponent().getClassName());
        // A finished download opens the local browser at its folder, of type "card".
        assertEquals(dest, local.getStringExtra("path"));
        assertEquals("card", local.getStringExtra("type"));
        open(list, "down-2");
        // A finished row whose file is missing only raises the toast.
        assertEquals("文件已丢失!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aMoveKeepsWhatCouldNotBeCopiedAndANewListingDropsTheSelection() throws Exception {
        MainActivity main = TestSupport.start();
        File root = new File(AppState.storagePaths[0]);
        write(new File(root, "a.txt"), "keep");
        write(new File(root, "D/x.txt"), "inner");
        write(new File(root, "T/a.txt"), "there");
        // in T the renamed targets "(1)a.txt" and "(1)D/(1)x.txt" are folders, so those files can't be written there
        for (String d : new String[] { "T/(1)a.txt", "T/D", "T/(1)D/x.txt", "T/(1)D/(1)x.txt" }) new File(root, d).mkdirs();
        FileMainActivity fm = openFromTab(main, R.id.tab03_card0, FileMainActivity.class);
        waitRows(fm, "D/", "T/", "wlkjmedia/", "a.txt");
        check(fm, "a.txt", "D/");
        Dialog to = menu(fm, R.id.file_bottom_panel_move);
        // The root lists D, T and wlkjmedia; inside T the folders are (1)a.txt, D and (1)D, three
        // again, so the move goes into T.
        pick(to, 0, 3);
        pick(to, 1, 3);
        ok(to, null);
        TestSupport.idleUntil(() -> title(fm, R.id.file_main_title).equals("内部存储"));
        // Both sources stay in the root with their content, so a move keeps each source whose copy
        // was not written.
        waitRows(fm, "D/", "T/", "wlkjmedia/", "a.txt");
        assertEquals("keep", text(new File(root, "a.txt")));
        assertEquals("inner", text(new File(root, "D/x.txt")));

        check(fm, "a.txt");
        // Creating a folder relists the root, which also clears the selection: the title is the
        // root label, and copy then says nothing is selected.
        ok(menu(fm, R.id.file_bottom_panel_new), "N");
        waitRows(fm, "D/", "N/", "T/", "wlkjmedia/", "a.txt");
        assertEquals("内部存储", title(fm, R.id.file_main_title));
        ShadowToast.reset();
        fm.findViewById(R.id.file_bottom_panel_copy).performClick();
        assertEquals(AppState.selectAtLeastOneFileMsg, ShadowToast.getTextOfLatestToast());
    }

    /**
     * Same naming as rows, but applied to a list kept from earlier.
     */
    static List<String> names(List<DataBean.FileInfo> files) {
        List<String> r = new ArrayList<>();
        for (DataBean.FileInfo f : files) r.add(f.filename + (f.isdir ? "/" : ""));
        return r;
    }

    /**
     * Returns the adapter's current file list object, so callers can compare it later with what is
     * shown then.
     */
    static List<DataBean.FileInfo> shown(ListView l) {
        return ((FileListAdapter) l.getAdapter()).getFiles();
    }

    /** Lists a drive folder that isn't there and waits for the error the scan shows. */
    static void failedScan(Runnable scan) {
        // The earlier toast is cleared so it cannot meet the wait by itself.
        ShadowToast.reset();
        scan.run();
        // The scan is over once remoteErrorMsg appears as the latest toast.
        TestSupport.idleUntil(() -> AppState.remoteErrorMsg.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void searchesSortEqualNamesFromManyFoldersAndAFailedScanLeavesTheShownRowsAlone() throws Exception {
        MainActivity main = TestSupport.start();
        Context app = RuntimeEnvironment.getApplication();
        File root = new File(AppState.storagePaths[0]), drive = new File(app.getCacheDir(), "drive");
        // The string has 32 digits, so each copy of S is 32 folder levels deep, and digits repeat,
        // giving files of equal name in different folders.
        char[] found = "52531280844304407372064847748155".toCharArray(); // one file per folder level, found in this order
        for (File top : new File[] { new File(root, "S"), new File(drive, "S") }) {
            File dir = top;
            for (char c : found) {
                write(new File(dir, "qz" + c + ".txt"), "" + c);
                dir = new File(dir, "d");
            }
        }
        // The expected search result is the file names sorted by their single digit, with
        // duplicates kept side by side.
        Arrays.sort(found);
        List<String> sorted = new ArrayList<>();
        for (char c : found) sorted.add("qz" + c + ".txt");

        FileMainActivity fm = openFromTab(main, R.id.tab03_card0, FileMainActivity.class);
        waitRows(fm, "S/", "wlkjmedia/");
        fm.loadFiles(root + "/S", "qz");
        TestSupport.idleUntil(() -> rows(fm).equals(sorted));
        // The list object shown after the search is kept to check that the failed scan does not
        // change it.
        List<DataBean.FileInfo> before = shown(list(fm));
        // No drive is attached yet, so a path under /USB0 cannot be listed.
        failedScan(() -> fm.loadFiles("/USB0/none", null));
        fm.loadFiles(root + "/S", null);
        // A plain listing of S shows only its folder d and its first file, qz5.txt.
        waitRows(fm, "d/", "qz5.txt");
        // The list kept from before the failed scan still holds the search result.
        assertEquals(sorted, names(before));

        // The folder picker gets the same checks: a search, a failed scan, then a plain listing.
        FileSelectView picker = new FileSelectView(fm);
        ListView folders = picker.findViewById(R.id.selectfilelistView);
        picker.showPath(root + "/S", "qz");
        TestSupport.idleUntil(() -> names(shown(folders)).equals(sorted));
        List<DataBean.FileInfo> searched = shown(folders);
        failedScan(() -> picker.showPath("/USB0/none", null));
        picker.navigate(root + "/S");
        TestSupport.idleUntil(() -> names(shown(folders)).equals(Arrays.asList("d/", "qz5.txt")));
        assertEquals(sorted, names(searched));

        UsbDevice dev = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(dev, "mName", "/dev/bus/usb/001/002");
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev, true);
        // Once the drive is attached, /USB0/S maps to the copy of S in the drive folder, and
        // searching it gives the same sorted names.
        UsbMassStorageDevice.attachFolder(drive);
        usb(UsbManager.ACTION_USB_DEVICE_ATTACHED, dev);
        picker.showPath("/USB0/S", "qz");
        TestSupport.idleUntil(() -> names(shown(folders)).equals(sorted));
    }

    @Test
    public void pictureGridCellsWorkInRecycledRowsAndReloadsShowWhatIsThere() throws Exception {
        MainActivity main = TestSupport.start();
        File pics = new File(AppState.storagePaths[0], "Pictures");
        // a.png (0), raw (1) and c.gif (2) are listed newest first; raw has no extension and is
        // still shown.
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, write(new File(pics, "a.png"), "a"), write(new File(pics, "raw"), "r"),
                write(new File(pics, "c.gif"), "c"));
        // A folder named taken.png, so a rename to that name collides with a folder.
        new File(pics, "taken.png/in").mkdirs();
        FileImgActivity grid = openFromTab(main, R.id.tab03_file_panel_img, FileImgActivity.class);
        waitRows(grid, "c.gif", "raw", "a.png");
        ListView l = list(grid);
        View pair = l.getAdapter().getView(0, l.getAdapter().getView(1, null, l), l); // the one-cell row's view reused for the pair
        assertEquals(View.INVISIBLE, pair.findViewById(R.id.img_item_playb).getVisibility()); // "raw" is no video
        // Checking the second cell selects raw, and the title counts 1.
        pair.findViewById(R.id.img_item_checkb).performClick();
        assertEquals("已选中 1 项", title(grid, R.id.file_main_title));

        List<DataBean.FileInfo> old = rowsOf(grid);
        // Reloading gives a new list object and sets the folder title, which also drops the
        // selection made earlier.
        grid.loadDirectory(AppState.folderPaths[2]);
        TestSupport.idleUntil(() -> rowsOf(grid) != old);
        assertEquals("我的图像", title(grid, R.id.file_main_title));
        shadowOf(grid).clearNextStartedActivities();
        // Lifting a touch on the first cell opens the viewer.
        l.getAdapter().getView(0, null, l).findViewById(R.id.img_item_imga).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        assertEquals(DisplayImageActivity.class.getName(), shadowOf(grid).getNextStartedActivity().getComponent().getClassName());

        // Selects c.gif, the first cell of the freshly built row.
        l.getAdapter().getView(0, null, l).findViewById(R.id.img_item_checka).performClick();
        List<DataBean.FileInfo> named = rowsOf(grid);
        ok(menu(grid, R.id.file_bottom_panel_rename), "taken.png"); // a folder has that name
        TestSupport.idleUntil(() -> rowsOf(grid) != named);
        // c.gif is still a file under its own name, so the clash with the folder stopped the
        // rename.
        assertTrue(new File(pics, "c.gif").isFile());
        // The media scanner was never told about the blocked path.
        assertFalse(ShadowMediaScannerConnection.getSavedPaths().contains(new File(pics, "taken.png").getPath()));

        // A search with no match empties the grid, and null lists the folder again in full.
        grid.loadFiles(AppState.folderPaths[2], "nothing");
        waitRows(grid);
        grid.loadFiles(AppState.folderPaths[2], null);
        waitRows(grid, "c.gif", "raw", "a.png");
    }

    static List<DataBean.FileInfo> rowsOf(FileImgActivity grid) {
        return ((ImageGridAdapter) list(grid).getAdapter()).getFiles();
    }

    @Test
    public void filesOverTwoGigabytesKeepTheirSizeWhenQueuedForUpload() throws Exception {
        MainActivity main = TestSupport.start();
        assertEquals("true", TestSupport.login(main, TestSupport.USER, TestSupport.PASS));
        // 3 GiB is 3221225472 bytes, more than an int can hold (2147483647), so a size kept as an
        // int would come out wrong.
        long size = 3L << 30;
        File big = new File(AppState.storagePaths[0], "big.mp4");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(size); // sparse: takes no room
        }
        try {
            // The file is listed as video, so the video grid below can show it.
            media(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, big);
            FileMainActivity fm = openFromTab(main, R.id.tab03_card0, FileMainActivity.class);
            waitRows(fm, "wlkjmedia/", "big.mp4");
            check(fm, "big.mp4");
            Dialog to = menu(fm, R.id.file_bottom_panel_up);
            // Waits for the cloud folders to load, then confirms in the folder the picker starts
            // in.
            cloudFolders(to, "图片");
            ok(to, null);
            // One queued row and no running transfer: the first upload has ended.
            TestSupport.idleUntil(() -> queued() == 1 && idle());

            // The same file queued a second time, this time from the video grid.
            FileImgActivity grid = openFromTab(main, R.id.tab03_file_panel_video, FileImgActivity.class);
            waitRows(grid, "big.mp4");
            list(grid).getAdapter().getView(0, null, list(grid)).findViewById(R.id.img_item_checka).performClick();
            to = menu(grid, R.id.file_bottom_panel_up);
            cloudFolders(to, "图片");
            ok(to, null);
            TestSupport.idleUntil(() -> queued() == 2 && idle());

            // Both rows, one from the file list and one from the grid, keep the full long size in
            // the table.
            Cursor c = AppState.database.rawQuery("select fileSize from upfiles", null);
            assertEquals(2, c.getCount());
            while (c.moveToNext()) assertEquals(size, c.getLong(0));
            c.close();
            ListView queue = Robolectric.buildActivity(UpDownActivity.class, new Intent().putExtra("page", 0)).setup().get().findViewById(R.id.updown_tab01_listview);
            TestSupport.idleUntil(() -> queue.getAdapter().getCount() == 2);
            // The queue screen reads the same full size back into its first item.
            assertEquals(size, ((DataBean.upFileParam) queue.getAdapter().getItem(0)).fileSize);
        } finally {
            // The large file is removed whether or not the assertions pass.
            big.delete();
        }
    }
}
