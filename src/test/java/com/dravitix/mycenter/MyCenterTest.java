/*
 * Robolectric tests that drive the profile centre fragment inside MainActivity and the screens it
 * opens: login and the header, the count badges and red dots, links that need a login, profile
 * editing, a new avatar through camera or picker and crop, feedback messages, the about screen,
 * and cache clearing and logout. They also check the local media picker and the list adapters on
 * their own. The helpers copy how Android routes screens: a screen is opened from the intent its
 * caller started, and answer() hands its result back, since nothing delivers results by itself
 * here. Media serves rows from a static map that media() fills with real files on external
 * storage, so the picker's queries reach real paths. Most tests log in through TestSupport against
 * its server, and newUser gives the tests that change data an account of their own.
 */
package com.dravitix.mycenter;

import static com.dravitix.accounts.AccountsTest.centre;
import static com.dravitix.accounts.AccountsTest.click;
import static com.dravitix.accounts.AccountsTest.clickAndSee;
import static com.dravitix.accounts.AccountsTest.newUser;
import static com.dravitix.accounts.AccountsTest.open;
import static com.dravitix.accounts.AccountsTest.prefs;
import static com.dravitix.accounts.AccountsTest.started;
import static com.dravitix.accounts.AccountsTest.tasksDone;
import static com.dravitix.accounts.AccountsTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.app.share.AppState;
import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.dravitix.ChangePasswordActivity;
import com.dravitix.LoginActivity;
import com.dravitix.MainActivity;
import com.dravitix.NoticeMainActivity;
import com.dravitix.R;
import com.dravitix.TestSupport;
import com.dravitix.accounts.AccountsTest;
import com.dravitix.cloud.WebBrowsActivity;
import com.dravitix.mycenter.header.ClippingPageActivity;
import com.dravitix.mycenter.header.ConstantSet;
import com.dravitix.mycenter.header.FilePath;
import com.dravitix.mycenter.header.ImageAdapter;
import com.dravitix.mycenter.header.ImageCompressor;
import com.dravitix.mycenter.header.SelectImagesFromLocalActivity;
import com.dravitix.myresources.FriendMainActivity;
import com.dravitix.signalr.InstantService;
import com.dravitix.video.SelectVideoActivity;
import com.dravitix.webhtml.MyWorksActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Issue 10: the profile centre, its screens and the local media picker. */
@RunWith(RobolectricTestRunner.class)
public class MyCenterTest {

    /**
     * Runs after every test and calls AccountsTest's tasksDone, the same helper the tests call
     * partway through before they read results.
     */
    @After
    public void idle() {
        tasksDone();
    }

    /** Stands in for the system media provider (MediaStore): a DATA path and an _ID per row. */
    public static class Media extends ContentProvider {
        /**
         * Holds file paths for each content URI. The map is static, so one provider instance and
         * every test share it. A later media() call for the same URI replaces the list, and a URI
         * that was never put simply has no rows.
         */
        static final Map<Uri, List<String>> rows = new HashMap<>();

        /**
         * Has nothing to set up; returning true reports that the provider loaded.
         */
        public boolean onCreate() {
            return true;
        }

        /**
         * Ignores selection, args and order, and gives a cursor with exactly the columns asked
         * for. Each row holds the path and then a 1-based id, so the caller's projection must list
         * the path column first and the id column second. MatrixCursor.addRow needs one value per
         * column, so a query that finds rows must ask for exactly two columns. An unknown URI
         * gives an empty cursor, not null.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(projection);
            List<String> l = rows.get(uri);
            // The id is the count before the row is added, plus one: two paths give (p0, 1) and
            // (p1, 2).
            if (l != null) for (String p : l) c.addRow(new Object[] { p, c.getCount() + 1 });
            return c;
        }

        /**
         * Nothing here writes: there is no MIME type, insert gives no URI, and delete and update
         * report zero rows changed.
         */
        public String getType(Uri uri) {
            return null;
        }

        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    /** Files on the phone's storage, listed by the media provider under uri. */
    static List<String> media(Uri uri, String... names) throws Exception {
        List<String> paths = new ArrayList<>();
        for (String n : names) {
            // Each name is a path under the external storage root. Parent folders are made first,
            // so nested names such as Pictures/Trip/b.png can be written.
            File f = new File(Environment.getExternalStorageDirectory(), n);
            f.getParentFile().mkdirs();
            // Only names ending in .png get an image that can be decoded: a 64 by 64 RGB PNG
            // written by ImageIO, so code that decodes or compresses has real pixels to read.
            if (n.endsWith(".png")) {
                java.awt.image.BufferedImage im = new java.awt.image.BufferedImage(64, 64, java.awt.image.BufferedImage.TYPE_INT_RGB);
                javax.imageio.ImageIO.write(im, "png", f);
            } else {
                // Any other name gets its own name as UTF-8 bytes, so a file like notes.txt is not
                // empty but is not an image either.
                java.nio.file.Files.write(f.toPath(), n.getBytes("UTF-8"));
            }
            paths.add(f.getPath());
        }
        // Registers the provider under the authority "media", which the MediaStore URIs use, so
        // the app's resolver queries reach Media and its new rows.
        Media.rows.put(uri, paths);
        Robolectric.setupContentProvider(Media.class, "media");
        // The absolute paths come back in the order given, which is also row order, so index k has
        // id k+1.
        return paths;
    }

    /**
     * Passes no view to recycle, so every call builds a new row view. The tests read the row's
     * CheckBox from its tag.
     */
    static View row(ListAdapter adapter, int i, ListView parent) {
        return adapter.getView(i, null, parent);
    }

    /**
     * Takes the picker that `from` started last and waits until its grid holds at least one item,
     * because the list loads after the screen opens. With nothing to list the wait can't succeed,
     * so that case opens the picker directly instead.
     */
    static SelectImagesFromLocalActivity picker(Activity from) {
        final SelectImagesFromLocalActivity p = open(from, SelectImagesFromLocalActivity.class);
        TestSupport.idleUntil(() -> ((GridView) p.findViewById(R.id.imagesGridView)).getAdapter().getCount() > 0);
        return p;
    }

    /** Ticks item i of the picker's grid and confirms; the picker's result intent. */
    static Intent pick(SelectImagesFromLocalActivity p, int i) {
        GridView grid = p.findViewById(R.id.imagesGridView);
        ((CheckBox) grid.getAdapter().getView(i, null, grid).findViewById(R.id.selectimage_item_check)).performClick();
        // The confirm button only shows once something is ticked; it is INVISIBLE while the
        // selection is empty.
        assertEquals(View.VISIBLE, p.findViewById(R.id.images_yes).getVisibility());
        // Confirming must finish the picker with RESULT_OK. The result intent carries the chosen
        // file in its "path" and "name" extras.
        p.findViewById(R.id.images_yes).performClick();
        assertTrue(p.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(p).getResultCode());
        return shadowOf(p).getResultIntent();
    }

    /**
     * Sends callee's result to caller's onActivityResult, with the callee's own starting intent to
     * match the request. Call it only after the callee has set its result, or the caller gets
     * whatever was there before.
     */
    static void answer(Activity caller, Activity callee) {
        shadowOf(caller).receiveResult(callee.getIntent(), shadowOf(callee).getResultCode(), shadowOf(callee).getResultIntent());
    }

    /**
     * Gives the newest popup the app has shown, so call it straight after the action that opens
     * one, or an older popup comes back.
     */
    static PopupWindow popup() {
        return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
    }

    static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /**
     * Presses the positive button of the newest dialog, so that dialog must use the layout that
     * holds mydlog_positiveButton.
     */
    static void confirm() {
        dialog().findViewById(R.id.mydlog_positiveButton).performClick();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * While logged out the header shows the not-logged-in label and a placeholder head. Logging in
     * fills the name, the signature and a downloaded avatar. The next start reads counts from the
     * server and shows a dot beside each count.
     */
    @Test
    public void headerShowsTheUserAfterLoginWithCountsAndDots() throws Exception {
        MainActivity main = TestSupport.start();
        MyCenterActivity centre = centre(main);
        View v = centre.getView();
        assertEquals("未登录", text(v, R.id.grzx_login));
        // Kept so the avatar's arrival can be spotted by object identity, since any new drawable
        // is a different object.
        Drawable plain = ((ImageView) v.findViewById(R.id.grzx_head)).getDrawable();
        v.findViewById(R.id.grzx_login).performClick();
        LoginActivity login = open(main, LoginActivity.class);
        type(login, R.id.login_user, TestSupport.USER);
        type(login, R.id.login_pass, TestSupport.PASS);
        login.findViewById(R.id.login_login).performClick();
        // Login runs in the background, so wait for the screen to finish before its result is
        // passed back.
        TestSupport.idleUntil(login::isFinishing);
        // Only when the result reaches MainActivity does the centre refresh its header.
        answer(main, login);
        assertEquals("张三", text(v, R.id.grzx_login));
        assertEquals("热爱分享", text(v, R.id.grzx_ms));
        final ImageView head = v.findViewById(R.id.grzx_head);
        TestSupport.idleUntil(() -> head.getDrawable() != plain);
        tasksDone();

        // next start: counts from the server, dots where a count passed the stored one
        main = TestSupport.start();
        // Lets the start-up fetch of counts finish before the badges are read.
        tasksDone();
        v = centre(main).getView();
        assertEquals("1", text(v, R.id.grzx_data_follow));
        assertEquals("2", text(v, R.id.grzx_data_web));
        assertEquals("1", text(v, R.id.grzx_data_favorite));
        // All three dots show because the stored counts start lower than the server's.
        assertEquals(View.VISIBLE, v.findViewById(R.id.grzx_red_follow).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.grzx_red_web).getVisibility());
        assertEquals(View.VISIBLE, v.findViewById(R.id.grzx_red_sysgg).getVisibility());
        v.findViewById(R.id.grzx_sysgg).performClick();
        open(main, NoticeMainActivity.class);
        // Opening the notices hides their dot and stores the current MsgData count under
        // REDKEY_MYCENTER_SYSGG, the value later counts are compared with.
        assertEquals(View.INVISIBLE, v.findViewById(R.id.grzx_red_sysgg).getVisibility());
        assertEquals(AppState.dataChangeResult.MsgData, prefs().getInt("REDKEY_MYCENTER_SYSGG", -1));
    }

    /**
     * Logged out, six entries send the user to LoginActivity and only the notices open freely.
     * Logged in, each entry opens its own screen.
     */
    @Test
    public void centreLinksOpenTheirScreensOrAskForLogin() throws Exception {
        MainActivity main = TestSupport.start();
        View v = centre(main).getView();
        for (int id : new int[] { R.id.grzx_back, R.id.grzx_changepass, R.id.grzx_follow_panel, R.id.grzx_web_panel,
                R.id.grzx_favorite_panel, R.id.grzx_head }) {
            v.findViewById(id).performClick();
            // getNextStartedActivity removes the intent it returns, so each pass of the loop sees
            // only the start caused by its own click.
            assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
        }
        v.findViewById(R.id.grzx_sysgg).performClick();
        open(main, NoticeMainActivity.class);
        tasksDone();

        // TestSupport.login returns the string "true" when it succeeds.
        assertEquals("true", TestSupport.login(main, TestSupport.USER, TestSupport.PASS));
        v.findViewById(R.id.grzx_changepass).performClick();
        open(main, ChangePasswordActivity.class);
        v.findViewById(R.id.grzx_follow_panel).performClick();
        open(main, FriendMainActivity.class);
        v.findViewById(R.id.grzx_web_panel).performClick();
        // Web works and favourites both open MyWorksActivity. Works pass no DEFAULT extra, so it
        // reads as -1, while favourites pass 2.
        assertEquals(-1, open(main, MyWorksActivity.class).getIntent().getIntExtra("DEFAULT", -1));
        v.findViewById(R.id.grzx_favorite_panel).performClick();
        assertEquals(2, open(main, MyWorksActivity.class).getIntent().getIntExtra("DEFAULT", -1));
        v.findViewById(R.id.grzx_back).performClick();
        // grzx_back leads to the feedback list, MsgMainActivity.
        open(main, MsgMainActivity.class);
    }

    /**
     * Edits name, signature, sex and age, saves after a confirm, and checks the header and then
     * the server's copy of the user.
     */
    @Test
    public void editTheProfile() throws Exception {
        // A fresh account keeps these edits off the shared TestSupport.USER.
        String phone = newUser("13900000101", "pw1234");
        MainActivity main = TestSupport.start();
        assertEquals("true", TestSupport.login(main, phone, "pw1234"));
        View v = centre(main).getView();
        v.findViewById(R.id.grzx_ms).performClick();
        PersonInfoActivity person = open(main, PersonInfoActivity.class);
        type(person, R.id.person_myname_value, "赵六");
        type(person, R.id.person_mysign_value, "天天向上");
        // The sex and age fields react to ACTION_UP touches, not clicks, so one event is built
        // here and sent to both.
        MotionEvent up = MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0);
        person.findViewById(R.id.person_sex_value).dispatchTouchEvent(up);
        PopupWindow sex = popup();
        assertTrue(sex.isShowing());
        sex.getContentView().findViewById(R.id.person_sex_wuman).performClick();
        // Choosing an option closes the popup and writes the choice into its field.
        assertFalse(sex.isShowing());
        person.findViewById(R.id.person_age_value).dispatchTouchEvent(up);
        popup().getContentView().findViewById(R.id.person_age_90).performClick();
        assertEquals("女", text(person.getWindow().getDecorView(), R.id.person_sex_value));
        assertEquals("90后", text(person.getWindow().getDecorView(), R.id.person_age_value));
        click(person.findViewById(R.id.person_save));
        confirm();
        TestSupport.idleUntil(() -> "更新成功!".equals(ShadowToast.getTextOfLatestToast()));
        // Result code 100 tells the caller the profile changed; the centre reacts once answer()
        // delivers it.
        assertEquals(100, shadowOf(person).getResultCode());
        answer(main, person);
        assertEquals("赵六", text(v, R.id.grzx_login));
        assertEquals("天天向上", text(v, R.id.grzx_ms));

        // what the server keeps
        AppState.currentUser = new com.app.share.DataBean.UserInfo();
        assertTrue(AppState.fetchUserInfo());
        assertEquals("赵六", AppState.currentUser.MyName);
        assertEquals("女", AppState.currentUser.Sex);
        // The age range is stored in the SysDepartmentId field.
        assertEquals("90后", AppState.currentUser.SysDepartmentId);
        assertEquals("天天向上", AppState.currentUser.MySign);
    }

    /**
     * Sets an avatar: the camera route is checked only as far as the crop request, then a picked
     * photo is cropped, uploaded and shown in the header.
     */
    @Test
    public void setANewAvatarFromThePhone() throws Exception {
        String phone = newUser("13900000102", "pw1234");
        // One PNG in the camera folder gives the picker exactly one item at index 0.
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/me.png");
        MainActivity main = TestSupport.start();
        assertEquals("true", TestSupport.login(main, phone, "pw1234"));
        String before = AppState.currentUser.HDpic;
        View v = centre(main).getView();
        v.findViewById(R.id.grzx_head).performClick();
        PersonInfoActivity person = open(main, PersonInfoActivity.class);
        person.findViewById(R.id.person_head).performClick();
        HeaderMainActivity header = open(person, HeaderMainActivity.class);

        // the camera path hands SelectVideoActivity's picture to the crop
        header.findViewById(R.id.header_camera).performClick();
        // started() finds the intent the header launched for SelectVideoActivity.
        Intent camera = started(header, i -> i.getComponent() != null
                && SelectVideoActivity.class.getName().equals(i.getComponent().getClassName()));
        // Acts as the camera screen returning a photo, with path and name extras.
        shadowOf(header).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("path", "/sdcard/shot.jpg").putExtra("name", "shot.jpg"));
        Intent crop = started(header, i -> i.getComponent() != null
                && ClippingPageActivity.class.getName().equals(i.getComponent().getClassName()));
        // The crop screen is told where the picture came from through "type" and gets the photo
        // path.
        assertEquals("takePicture", crop.getStringExtra("type"));
        assertEquals("/sdcard/shot.jpg", crop.getStringExtra("path"));

        header.findViewById(R.id.header_save).performClick(); // nothing cropped yet: no upload
        header.findViewById(R.id.header_photo).performClick();
        SelectImagesFromLocalActivity p = picker(header);
        pick(p, 0);
        answer(header, p);
        // A photo from the picker reaches the crop screen with type selectPicture.
        ClippingPageActivity clip = open(header, ClippingPageActivity.class);
        assertEquals("selectPicture", clip.getIntent().getStringExtra("type"));
        // Accepting the crop writes user.jpg under ConstantSet.savePath and returns the cropped
        // bytes in the "result" extra.
        clip.findViewById(R.id.clipping_yes).performClick();
        assertTrue(clip.isFinishing());
        assertTrue(new File(ConstantSet.savePath, "user.jpg").length() > 0);
        byte[] cropped = shadowOf(clip).getResultIntent().getByteArrayExtra("result");
        answer(header, clip);

        // With a crop now held, saving asks for a confirm and then uploads.
        header.findViewById(R.id.header_save).performClick();
        confirm();
        TestSupport.idleUntil(header::isFinishing);
        assertEquals(100, shadowOf(header).getResultCode());
        assertNotEquals(before, AppState.currentUser.HDpic);
        // The new avatar path is stored under /System/header-, which differs from the old one.
        assertTrue(AppState.currentUser.HDpic.startsWith("/System/header-"));
        // Downloads the avatar and reads it one byte at a time until read() returns -1. Matching
        // bytes show the crop was uploaded unchanged.
        try (InputStream in = new URL(HttpApi.getAvatarUrl()).openStream()) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            for (int n; (n = in.read()) >= 0; ) b.write(n);
            assertArrayEquals(cropped, b.toByteArray());
        }
        // The header's result of 100 passes on through PersonInfoActivity, which sets 100 too, so
        // the centre reloads the head image.
        answer(person, header);
        assertEquals(100, shadowOf(person).getResultCode());
        final ImageView head = v.findViewById(R.id.grzx_head);
        final Drawable old = head.getDrawable();
        answer(main, person);
        TestSupport.idleUntil(() -> head.getDrawable() != old);
    }

    /**
     * The picker lists only images, groups them by folder in a popup, and returns either the
     * original file or a smaller copy. With FileType 2 or 3 it lists videos or audio instead.
     */
    @Test
    public void theMediaPickerGroupsByFolderAndReturnsOne() throws Exception {
        // Three PNGs in two folders, plus a text file that the picker leaves out: the grid shows 3
        // of the 4 rows.
        List<String> images = media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/a.png", "Pictures/Trip/b.png",
                "Pictures/Trip/c.png", "Pictures/Trip/notes.txt");
        TestSupport.start();
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        // The picker has to be started for a result so that shadowOf(p) records the result code
        // and intent.
        caller.startActivityForResult(new Intent(caller, SelectImagesFromLocalActivity.class), 2);
        SelectImagesFromLocalActivity p = picker(caller);
        GridView grid = p.findViewById(R.id.imagesGridView);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals(View.INVISIBLE, p.findViewById(R.id.images_yes).getVisibility());
        p.findViewById(R.id.selectImagesFromFolder).performClick();
        // the folder list: all images first, then one entry per folder
        final PopupWindow popup = popup();
        final ListView folders = popup.getContentView().findViewById(R.id.imagesFolders);
        // Three entries: all images, Camera and Trip. Trip is found by name, so its position in
        // the list doesn't matter.
        assertEquals(3, folders.getAdapter().getCount());
        int trip = -1;
        for (int i = 0; i < 3; i++) if (((com.dravitix.mycenter.header.FolderItem) folders.getAdapter().getItem(i)).getName().equals("Trip")) trip = i;
        folders.performItemClick(null, trip, trip);
        TestSupport.idleUntil(() -> !popup.isShowing());
        assertEquals("Trip", text(p.getWindow().getDecorView(), R.id.imagesFolderName));
        // Only b.png and c.png are in Trip, so position 1 is c.png, which is images.get(2).
        assertEquals(2, grid.getAdapter().getCount());

        // the original when 原图 is ticked
        ((CheckBox) p.findViewById(R.id.images_compress)).setChecked(true);
        Intent r = pick(p, 1);
        assertEquals(images.get(2), r.getStringExtra("path"));
        assertEquals("c.png", r.getStringExtra("name"));

        // otherwise a smaller copy in the cache folder
        caller.startActivityForResult(new Intent(caller, SelectImagesFromLocalActivity.class), 2);
        r = pick(picker(caller), 0);
        // Unticked, index 0 of the full list is a.png, and the result is a copy of the same name,
        // not empty, in AppState.folderPaths[3].
        assertEquals(new File(AppState.folderPaths[3], "a.png").getPath(), r.getStringExtra("path"));
        assertTrue(new File(r.getStringExtra("path")).length() > 0);

        // videos and audio: a tap ticks the item
        for (int type = 2; type <= 3; type++) {
            Uri uri = type == 2 ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            List<String> files = media(uri, type == 2 ? "Movies/m.mp4" : "Music/s.mp3", type == 2 ? "Movies/x.mkv" : "Music/x.flac");
            caller.startActivityForResult(new Intent(caller, SelectImagesFromLocalActivity.class).putExtra("FileType", type), 2);
            p = picker(caller);
            grid = p.findViewById(R.id.imagesGridView);
            assertEquals(1, grid.getAdapter().getCount());
            View cell = grid.getAdapter().getView(0, null, grid);
            // For these types tapping the cell ticks the item, so confirm can be pressed straight
            // away.
            grid.performItemClick(cell, 0, 0);
            p.findViewById(R.id.images_yes).performClick();
            assertEquals(files.get(0), shadowOf(p).getResultIntent().getStringExtra("path"));
        }
    }

    /**
     * Checks that the feedback form refuses empty text and a missing type, then sends a message
     * with an attached photo, and that it can then be ticked and deleted from the list.
     */
    @Test
    public void feedbackMessagesAddAndDelete() throws Exception {
        String phone = newUser("13900000103", "pw1234");
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "DCIM/Camera/bug.png");
        MainActivity main = TestSupport.start();
        assertEquals("true", TestSupport.login(main, phone, "pw1234"));
        centre(main).getView().findViewById(R.id.grzx_back).performClick();
        MsgMainActivity msgs = open(main, MsgMainActivity.class);
        final ListView list = msgs.findViewById(R.id.msgmainlistView);
        // A new account has no messages, so the list is empty once loading ends.
        tasksDone();
        assertEquals(0, list.getAdapter().getCount());
        click(msgs.findViewById(R.id.msg_main_del));
        // Deleting with nothing ticked only shows a toast.
        assertEquals("至少选一个", ShadowToast.getTextOfLatestToast());

        msgs.findViewById(R.id.msg_main_add).performClick();
        MsgAddActivity add = open(msgs, MsgAddActivity.class);
        click(add.findViewById(R.id.msg_add_save));
        // Text is checked before the type, so an empty form reports the text first.
        assertEquals("留言信息不能为空!", ShadowToast.getTextOfLatestToast());
        type(add, R.id.msg_add_sendtext, "上传后找不到文件");
        click(add.findViewById(R.id.msg_add_save));
        assertEquals("请选择反馈类型!", ShadowToast.getTextOfLatestToast());

        add.findViewById(R.id.msg_add_type_down).performClick();
        Dialog types = dialog();
        final ListView typeList = types.findViewById(R.id.selectmsglistView);
        // The feedback types load in the background; wait until all three rows are there.
        TestSupport.idleUntil(() -> typeList.getAdapter().getCount() == 3);
        ((CheckBox) row(typeList.getAdapter(), 1, typeList).getTag()).performClick();
        confirm();
        assertEquals("问题反馈", text(add.getWindow().getDecorView(), R.id.msg_add_type));

        add.findViewById(R.id.msg_add_img).performClick();
        popup().getContentView().findViewById(R.id.msg_add_photo).performClick();
        SelectImagesFromLocalActivity p = picker(add);
        ((CheckBox) p.findViewById(R.id.images_compress)).setChecked(true);
        pick(p, 0);
        answer(add, p);
        add.findViewById(R.id.msg_add_save).performClick();
        confirm();
        TestSupport.idleUntil(add::isFinishing);
        assertEquals(100, shadowOf(add).getResultCode());
        answer(msgs, add);
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 1);
        com.app.share.DataBean.UserMsgInfo sent = (com.app.share.DataBean.UserMsgInfo) list.getAdapter().getItem(0);
        assertEquals("上传后找不到文件", sent.SendText);
        // The row ticked at position 1 ends up as MessageType 2 on the server.
        assertEquals(2, sent.MessageType);
        // The attached image is stored under /Answer/msg-.
        assertTrue(sent.SendImage.startsWith("/Answer/msg-"));

        ((CheckBox) row(list.getAdapter(), 0, list).getTag()).performClick();
        // Ticking a row puts the count of ticked rows in the title; once deletion empties the
        // list, the title returns to the list's name.
        assertEquals("已选中 1 项", ((com.app.share.ViewTitle) msgs.findViewById(R.id.msg_main_title)).getText().toString());
        msgs.findViewById(R.id.msg_main_del).performClick();
        confirm();
        TestSupport.idleUntil(() -> list.getAdapter().getCount() == 0);
        assertEquals("意见反馈", ((com.app.share.ViewTitle) msgs.findViewById(R.id.msg_main_title)).getText().toString());
    }

    /**
     * The about screen shows version name and code, opens the agreement in WebBrowsActivity, opens
     * the site in a browser, and shares it through the system chooser.
     */
    @Test
    public void aboutShowsTheVersionAgreementSiteAndShare() throws Exception {
        MainActivity main = TestSupport.start();
        centre(main).getView().findViewById(R.id.grzx_about).performClick();
        AboutActivity about = open(main, AboutActivity.class);
        assertEquals("Ver:1.0.0;Code:1", text(about.getWindow().getDecorView(), R.id.about_ver));
        about.findViewById(R.id.about_fwxy).performClick();
        assertEquals(HttpApi.agreementUrl, open(about, WebBrowsActivity.class).getIntent().getStringExtra("URL"));
        about.findViewById(R.id.about_url).performClick();
        String site = "http://" + text(about.getWindow().getDecorView(), R.id.about_url);
        assertEquals(site, started(about, i -> Intent.ACTION_VIEW.equals(i.getAction())).getDataString());
        about.findViewById(R.id.about_share).performClick();
        Dialog share = dialog();
        share.findViewById(R.id.wxpanel_other).performClick();
        assertFalse(share.isShowing());
        // The share panel's "other" option closes the dialog and starts a chooser around a send
        // intent whose text holds the site link.
        Intent chooser = started(about, i -> Intent.ACTION_CHOOSER.equals(i.getAction()));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains(site));
    }

    /**
     * Clearing the cache deletes files from the cache folder and the stored username. Quitting
     * then empties the session, token and user id, stops InstantService and resets the centre.
     */
    @Test
    public void clearTheCacheThenLogOut() throws Exception {
        MainActivity main = TestSupport.start();
        assertEquals("true", TestSupport.login(main, TestSupport.USER, TestSupport.PASS));
        // Fetches the counts first, so there is something for logout to clear.
        assertTrue(AppState.fetchDataChange());
        View v = centre(main).getView();
        assertEquals("张三", text(v, R.id.grzx_login));
        assertEquals("1", text(v, R.id.grzx_data_follow));
        // folderPaths[3] is the folder the picker writes smaller copies to, and the clear empties
        // it.
        File cache = new File(AppState.folderPaths[3], "old.tmp");
        cache.createNewFile();
        click(v.findViewById(R.id.grzx_clear));
        confirm();
        TestSupport.idleUntil(() -> "缓存清除成功!".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(cache.exists());
        assertEquals("", prefs().getString("username", ""));

        v.findViewById(R.id.grzx_quit).performClick();
        confirm();
        // Each userSession entry keeps its value at index 1, and logout sets every one of them to
        // "".
        for (String[] s : AppState.userSession) assertEquals("", s[1]);
        assertNull(AppState.currentUser.Id);
        assertEquals("", prefs().getString("usertoken", null));
        assertEquals("未登录", text(v, R.id.grzx_login));
        // Logout stops the instant-messaging service.
        assertEquals(InstantService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStoppedService().getComponent().getClassName());
        // the centre opened again shows none of the old user's counts or dots
        v = centre(main).getView();
        // Every badge shows 0 and the dots are hidden, so nothing is carried over from the old
        // user's data.
        for (int id : new int[] { R.id.grzx_data_follow, R.id.grzx_data_web, R.id.grzx_data_favorite }) assertEquals("0", text(v, id));
        assertEquals(View.INVISIBLE, v.findViewById(R.id.grzx_red_follow).getVisibility());
        assertEquals(View.INVISIBLE, v.findViewById(R.id.grzx_red_web).getVisibility());
    }

    /**
     * Checks KeyValueAdapter in single-select mode and MsgAdapter without a screen around them.
     */
    @Test
    public void checkListsCountWhatTheyHoldAfterANewList() throws Exception {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ListView parent = new ListView(a);
        // message types: one comes ticked already
        List<DataBean.KeyValue> kinds = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            DataBean.KeyValue k = new DataBean.KeyValue();
            k.Id = "" + i;
            k.KeyName = "类型" + i;
            // Only the first type starts ticked.
            k.check = i == 0;
            kinds.add(k);
        }
        // -9 is never a valid count, so a changed value shows the callback ran.
        final int[] reported = { -9 };
        KeyValueAdapter types = new KeyValueAdapter(kinds, parent, a) {
            protected void onCheckedCountChanged(int count) {
                reported[0] = count;
            }
        };
        types.setSingleSelect(true);
        // A ticked item comes back at once from getCheckedItems.
        assertEquals(kinds.subList(0, 1), types.getCheckedItems());
        ((CheckBox) row(types, 0, parent).getTag()).performClick();
        assertEquals(0, reported[0]);
        // With nothing ticked the adapter gives null, not an empty list.
        assertNull(types.getCheckedItems());
        // a shorter list after the third was ticked: ticking its only item
        ((CheckBox) row(types, 2, parent).getTag()).performClick();
        // Row 2 is ticked before a one-item list replaces the items; ticking that item reports 1,
        // so the count covers only the new list.
        types.setItems(new ArrayList<>(kinds.subList(0, 1)));
        ((CheckBox) row(types, 0, parent).getTag()).performClick();
        assertEquals(1, reported[0]);
        assertEquals(kinds.subList(0, 1), types.getCheckedItems());

        // feedback messages: a reload drops the ticks of the old list
        List<DataBean.UserMsgInfo> msgs = new ArrayList<>();
        for (int i = 0; i < 2; i++) {
            DataBean.UserMsgInfo m = new DataBean.UserMsgInfo();
            m.SendText = "留言" + i;
            msgs.add(m);
        }
        // A null second argument is accepted; ticking still works.
        MsgAdapter list = new MsgAdapter(msgs, null, a);
        ((CheckBox) row(list, 0, parent).getTag()).performClick();
        assertEquals(1, list.getCheckedCount());
        list.setMessages(new ArrayList<>(msgs.subList(1, 2)));
        // setMessages clears the old ticks: the count drops to 0 and getCheckedMessages gives
        // null.
        assertEquals(0, list.getCheckedCount());
        assertNull(list.getCheckedMessages());
    }

    /**
     * Covers the picker with no images, the reuse of one grid cell across file kinds, and
     * shrinking a square bitmap.
     */
    @Test
    public void pickerGridWithNothingToShowAndReusedCellsAndSmallerSquares() throws Exception {
        // Only a text file is listed, so the grid stays empty.
        media(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "Pictures/notes.txt");
        TestSupport.start();
        // the loading task runs where it is started, so a failure in it fails here
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        caller.startActivityForResult(new Intent(caller, SelectImagesFromLocalActivity.class), 2);
        // Opened directly because picker() would wait for a grid that never fills.
        SelectImagesFromLocalActivity p = open(caller, SelectImagesFromLocalActivity.class);
        // A condition that is true at once makes idleUntil run pending work only once.
        TestSupport.idleUntil(() -> true);
        GridView grid = p.findViewById(R.id.imagesGridView);
        assertEquals(0, grid.getAdapter().getCount());
        assertEquals(View.INVISIBLE, p.findViewById(R.id.images_yes).getVisibility());

        // a cell made for a video, then reused for a document and for an image
        ImageAdapter cells = new ImageAdapter(p);
        ArrayList<FilePath> files = new ArrayList<>();
        for (String n : new String[] { "m.mp4", "a.doc", "b.png" }) files.add(new FilePath("/sdcard/" + n));
        cells.setItems(files);
        View cell = cells.getView(0, null, grid);
        assertEquals(View.VISIBLE, cell.findViewById(R.id.selectimage_item_play).getVisibility());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.selectimage_item_name).getVisibility());
        // Passing a cell back in as convertView returns that same view, with its play icon and
        // name label reset for the new file: a video shows only the play icon, a document only its
        // name, and an image neither.
        assertEquals(cell, cells.getView(1, cell, grid));
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.selectimage_item_play).getVisibility());
        assertEquals(View.VISIBLE, cell.findViewById(R.id.selectimage_item_name).getVisibility());
        cells.getView(2, cell, grid);
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.selectimage_item_play).getVisibility());
        assertEquals(View.INVISIBLE, cell.findViewById(R.id.selectimage_item_name).getVisibility());

        // the avatar crop is square: it is brought down toward 200 px like any other
        Bitmap small = ImageCompressor.compressBitmap(Bitmap.createBitmap(800, 800, Bitmap.Config.ARGB_8888));
        assertTrue(small.getWidth() <= 400 && small.getHeight() <= 400);
    }
}
