/*
 * Drives the tools page of MainActivity under Robolectric. Each test starts the app through
 * TestSupport.start, finds the page as the second fragment of the support fragment manager, taps
 * its views, and checks which activity was started, with what extras, and which toasts or dialogs
 * appeared. The helpers tab, click and screen form the shared path from a tap to a comparable
 * class name. Tests change static AppState fields (sysParams, storagePaths, storageWritable,
 * uriCache) and the shadow package manager's requested permissions in place, so later steps in the
 * same test see those changes.
 */
package com.dravitix.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.app.share.AppState;
import com.app.share.FileUtils2;
import com.dravitix.MainActivity;
import com.dravitix.R;
import com.dravitix.TestSupport;
import com.dravitix.audio.AudioActivity;
import com.dravitix.brows.FileImgActivity;
import com.dravitix.brows.FileMainActivity;
import com.dravitix.cloud.WebBrowsActivity;
import com.dravitix.scan.MipcaActivityCapture;
import com.dravitix.video.VideoActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;

/** Issue 16: the tools tab (MainActivity's page 1): banners, tool panels, media folders, storage cards. */
@RunWith(RobolectricTestRunner.class)
public class ToolsTabTest {

    /**
     * Index 1 depends on the tools page being the second fragment in the manager's list; any other
     * order returns another page's view, and the findViewById calls on it would yield null.
     */
    static View tab(MainActivity main) {
        return main.getSupportFragmentManager().getFragments().get(1).getView();
    }

    /** Clicks a view of the tab and returns what it started (null when nothing). */
    static Intent click(MainActivity main, int id) {
        // Without clearing first, an intent left from startup or an earlier tap would be returned,
        // and a tap that starts nothing would not read back as null.
        shadowOf(main).clearNextStartedActivities();
        tab(main).findViewById(id).performClick();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Reduces an intent to its target class name so it can be compared with X.class.getName(); a
     * null intent stays null, so "nothing started" compares as null.
     */
    static String screen(Intent started) {
        return started == null ? null : started.getComponent().getClassName();
    }

    @Test
    public void bannersTurnIntoTheServersImagesAdvanceAndOpenTheirTargets() throws Exception {
        MainActivity main = TestSupport.start();
        ViewPager pager = tab(main).findViewById(R.id.tab03_gg_img);
        // The pager holds three pages from the start, before any server image has arrived.
        assertEquals(3, pager.getAdapter().getCount());
        // Images arrive asynchronously, so this polls instead of idling for a fixed time; the cast
        // chain requires every pager child to be an ImageView showing a BitmapDrawable.
        TestSupport.idleUntil(() -> {
            for (int i = 0; i < 3; i++) {
                Bitmap b = ((BitmapDrawable) ((ImageView) pager.getChildAt(i)).getDrawable()).getBitmap();
                if (b.getWidth() != 96) return false; // the bundled tab1-*.jpg are 640 wide, the server's banners 96
            }
            return true;
        });

        // Starting on page 0, each 5-second idle of the main looper must move the pager one page
        // forward and wrap from the last page, giving 1, 2, 0.
        for (int page : new int[] { 1, 2, 0 }) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            assertEquals(page, pager.getCurrentItem());
        }
        // The pager is back on page 0, yet tapping child 1 must open the web screen with Param2 of
        // the config's second entry, so a child's index maps to the same index in sysParams.data.
        pager.getChildAt(1).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebBrowsActivity.class.getName(), web.getComponent().getClassName());
        assertEquals(AppState.sysParams.data.get(1).Param2, web.getStringExtra("URL"));

        // Clearing the static config affects every later reader in this process; the tap on child
        // 0 must then start nothing.
        AppState.sysParams = null; // a tap before the ad config has loaded does nothing
        shadowOf(main).clearNextStartedActivities();
        pager.getChildAt(0).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    /**
     * The user turns a permission off in the system settings. The app asks its PackageManager, which under
     * Robolectric grants whatever the app's own package requests, so the permission is taken off that list.
     */
    static void deny(String permission) {
        // Edits the shadow's package info in place. Renaming the entry keeps the array length
        // unchanged while the name no longer matches the permission.
        String[] asked = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName()).requestedPermissions;
        // An absent permission leaves the array as it is; a second call for the same permission
        // finds no match, because the entry was already renamed.
        for (int i = 0; i < asked.length; i++)
            if (asked[i].equals(permission)) asked[i] = "denied:" + permission;
    }

    @Test
    public void toolPanelsOpenTheirScreensOnlyWithThePermissionsTheyNeed() throws Exception {
        MainActivity main = TestSupport.start();
        // While every permission is still granted, each tool panel starts its own screen.
        assertEquals(VideoActivity.class.getName(), screen(click(main, R.id.tab03_panel_video)));
        assertEquals(AudioActivity.class.getName(), screen(click(main, R.id.tab03_panel_sound)));
        assertEquals(MipcaActivityCapture.class.getName(), screen(click(main, R.id.tab03_panel_scan)));
        // The screen panel instead starts an intent whose component is in the system UI package.
        Intent consent = click(main, R.id.tab03_panel_screen);
        assertEquals("com.android.systemui", consent.getComponent().getPackageName());

        // Denying only RECORD_AUDIO must block the video, sound and screen panels: each starts
        // nothing and shows the shared denial message.
        deny(Manifest.permission.RECORD_AUDIO);
        for (int panel : new int[] { R.id.tab03_panel_video, R.id.tab03_panel_sound, R.id.tab03_panel_screen }) {
            // Reset on every pass so the toast read back belongs to this click and not to the
            // previous panel.
            ShadowToast.reset();
            assertNull(click(main, panel));
            assertEquals(AppState.permissionDeniedMsg, ShadowToast.getTextOfLatestToast());
        }
        // Denying the camera then blocks the scan panel in the same way.
        deny(Manifest.permission.CAMERA);
        ShadowToast.reset();
        assertNull(click(main, R.id.tab03_panel_scan));
        assertEquals(AppState.permissionDeniedMsg, ShadowToast.getTextOfLatestToast());
        // With storage write denied, even the picture shortcut of the media row starts nothing and
        // shows the denial toast.
        deny(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowToast.reset();
        assertNull(click(main, R.id.tab03_file_panel_img));
        assertEquals(AppState.permissionDeniedMsg, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void mediaShortcutsOpenTheAppsOwnFolders() throws Exception {
        MainActivity main = TestSupport.start();
        // Each row pairs the expected screen with the type extra; the same word is also the folder
        // name under wlkjmedia in the expected path.
        String[][] expected = { { FileImgActivity.class.getName(), "video" }, { FileMainActivity.class.getName(), "sound" },
                { FileImgActivity.class.getName(), "picture" } };
        int[] panels = { R.id.tab03_file_panel_video, R.id.tab03_file_panel_sound, R.id.tab03_file_panel_img };
        for (int i = 0; i < 3; i++) {
            Intent opened = click(main, panels[i]);
            assertEquals(expected[i][0], screen(opened));
            assertEquals(expected[i][1], opened.getStringExtra("type"));
            assertEquals(AppState.storagePaths[0] + "/wlkjmedia/" + expected[i][1], opened.getStringExtra("path"));
            // The folder must already exist on disk when it is opened, so the tap leaves it as a
            // real directory under the first storage path.
            assertTrue(new File(opened.getStringExtra("path")).isDirectory());
        }
    }

    @Test
    public void storageCardShowsUsedAndFreeSpaceAndOpensTheBrowserThere() throws Exception {
        String root = android.os.Environment.getExternalStorageDirectory().getAbsolutePath();
        // registerStats takes total, free and available block counts: 1000 total and 250 free give
        // 750 used. The card must therefore show 750 and 250 blocks formatted, and the bar must
        // show 750 / 1000 = 75.
        ShadowStatFs.registerStats(root, 1000, 250, 250);
        MainActivity main = TestSupport.start();
        // Confirms that the first storage path is the external root, so the card reads the stats
        // registered for it.
        assertEquals(root, AppState.storagePaths[0]);
        View tab = tab(main);
        assertEquals("已用" + FileUtils2.formatFileSize(750L * ShadowStatFs.BLOCK_SIZE), ((TextView) tab.findViewById(R.id.tab03_card0_ms1)).getText().toString());
        assertEquals("还剩" + FileUtils2.formatFileSize(250L * ShadowStatFs.BLOCK_SIZE), ((TextView) tab.findViewById(R.id.tab03_card0_ms2)).getText().toString());
        assertEquals(75, ((ProgressBar) tab.findViewById(R.id.tab03_card0_bar)).getProgress());
        // With one storage path, the second card stays hidden.
        assertEquals(View.GONE, tab.findViewById(R.id.tab03_card1).getVisibility());

        // Tapping the first card opens the file browser rooted at that path, with a display name
        // and the type "card".
        Intent browse = click(main, R.id.tab03_card0);
        assertEquals(FileMainActivity.class.getName(), screen(browse));
        assertEquals(root, browse.getStringExtra("path"));
        assertEquals("内部存储", browse.getStringExtra("name"));
        assertEquals("card", browse.getStringExtra("type"));
    }

    /** A tap on the card without write access: the notice, then (on 确定) the system folder picker. */
    static Intent askForGrant(MainActivity main) {
        // A card without write access starts nothing on the first tap; it shows a dialog, and its
        // positive button is what starts the tree picker.
        assertNull(click(main, R.id.tab03_card1));
        ShadowDialog.getLatestDialog().findViewById(R.id.mydlog_positiveButton).performClick();
        // The picker intent is returned so the caller can feed a result back to the activity for
        // exactly this request with receiveResult.
        Intent picker = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.getAction());
        return picker;
    }

    @Test
    public void aCardWithoutWriteAccessAsksForTheTreeGrantAndKeepsIt() throws Exception {
        MainActivity main = TestSupport.start();
        // A directory under the app's files dir serves as a second volume; mkdirs makes it exist
        // on disk.
        File sd = new File(RuntimeEnvironment.getApplication().getFilesDir(), "sdcard");
        sd.mkdirs();
        // Keeps the startup path as the first entry and adds the new folder as a second,
        // non-writable one.
        AppState.storagePaths = new String[] { AppState.storagePaths[0], sd.getPath() };
        AppState.storageWritable = new boolean[] { true, false };
        ((com.dravitix.TabThreeActivity) main.getSupportFragmentManager().getFragments().get(1)).refreshStorageUsage();
        // refreshStorageUsage, called on the fragment on the line above, makes the page reread the
        // changed static arrays; the second card must now be visible.
        assertEquals(View.VISIBLE, tab(main).findViewById(R.id.tab03_card1).getVisibility());

        // A tree URI for the primary volume is refused: a toast asks for the external card, and
        // uriCache gets no entry for the card path.
        Uri internal = Uri.parse("content://com.android.externalstorage.documents/tree/primary%3A");
        shadowOf(main).receiveResult(askForGrant(main), Activity.RESULT_OK, new Intent().setData(internal));
        assertEquals("请选择外置存储卡,进行授权!", ShadowToast.getTextOfLatestToast());
        assertNull(AppState.uriCache.get(sd.getPath()));
        // A tree URI for a non-primary volume is accepted and stored in uriCache under the card's
        // path, so the grant is kept.
        Uri card = Uri.parse("content://com.android.externalstorage.documents/tree/1A2B-3C4D%3A");
        shadowOf(main).receiveResult(askForGrant(main), Activity.RESULT_OK, new Intent().setData(card));
        assertEquals("授权成功，您现可以读写当前存储卡了!", ShadowToast.getTextOfLatestToast());
        assertEquals(card, AppState.uriCache.get(sd.getPath()));

        // With the grant cached, the same card now opens the browser at its path directly, with no
        // dialog.
        Intent browse = click(main, R.id.tab03_card1);
        assertEquals(FileMainActivity.class.getName(), screen(browse));
        assertEquals(sd.getPath(), browse.getStringExtra("path"));
    }
}
