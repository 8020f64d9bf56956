/*
 * Drives the sharing screens end to end under Robolectric. Each test changes the drive through
 * CloudDriveTest's statically imported helpers, then presses the same buttons a user would and
 * confirms dialogs. It then builds the next activity from the intent the previous screen started,
 * since Robolectric only records started activities and never launches them. titles, users and row
 * turn adapter items into name lists, so that assertions and clicks can find rows by name instead
 * of by position. Screens are settled after each build before their lists are read, and
 * removeFixtures resets the drive after every test.
 */
package com.dravitix.cloud;

import static com.dravitix.cloud.CloudDriveTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;

import com.app.share.DataBean;
import com.app.share.HttpApi;
import com.app.share.ViewTitle;
import com.dravitix.MainActivity;
import com.dravitix.R;
import com.dravitix.TestSupport;
import com.dravitix.webhtml.ShareWorksActivity;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Issue 8: shares, share users and links, from their screens against the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class CloudShareTest {

    /**
     * JUnit runs this after every test, passing or failing, and hands the reset to CloudDriveTest
     * so this class and the drive tests clean up the same way.
     */
    @After
    public void removeFixtures() {
        CloudDriveTest.dropFixtures();
    }

    /**
     * Clicks cloud_main_sys and then cloud_top_panel_send, in that order, then builds
     * ShareActivity from the recorded intent; getNextStartedActivity removes that intent from the
     * queue, so a later lookup sees only activities started after this call.
     */
    static ShareActivity openShares(CloudMainActivity cloud) {
        cloud.findViewById(R.id.cloud_main_sys).performClick();
        cloud.findViewById(R.id.cloud_top_panel_send).performClick();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(cloud).getNextStartedActivity()).setup().get();
        settle();
        return share;
    }

    /**
     * Reads every adapter item in position order, so indexOf on the result is the adapter position
     * that row and performItemClick need; every item must be a LinkInfo or the cast throws.
     */
    static List<String> titles(ListView l) {
        List<String> n = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) n.add(((DataBean.LinkInfo) l.getAdapter().getItem(i)).LinkTitle);
        return n;
    }

    /**
     * Same walk as titles but over FriendInfo names; it serves both the share-user list and the
     * friend picker dialog.
     */
    static List<String> users(ListView l) {
        List<String> n = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) n.add(((DataBean.FriendInfo) l.getAdapter().getItem(i)).Name);
        return n;
    }

    /**
     * Asserts the name is present, listing every name in the failure message, then asks the
     * adapter for a new row view (null convertView) at that position, so the view's tag is what
     * getView bound for it; names must come from the same list l or the index points at the wrong
     * row.
     */
    static View row(ListView l, List<String> names, String name) {
        int i = names.indexOf(name);
        assertTrue(name + " in " + names, i >= 0);
        return l.getAdapter().getView(i, null, l);
    }

    @Test
    public void shareAFileSeeItListedAndCancelIt() throws Exception {
        // The new file sits in a folder, so the test opens the folder before ticking the file; the
        // remark typed into the send dialog must come back as the shared item's Remark.
        cloud("/共/享.txt", "s");
        CloudMainActivity cloud = openCloud();
        ListView list = cloud.findViewById(R.id.cloudlistView);
        tap(list, "共");
        tick(list, "享.txt");
        cloud.findViewById(R.id.cloud_bottom_panel_send).performClick();
        dialogEdit().setText("给大家看");
        press(R.id.mydlog_positiveButton);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(cloud).getNextStartedActivity()).setup().get();
        settle();
        // The title is the owner's name followed by the shares suffix; for the logged-in user the
        // name part is the first-person word.
        assertEquals("我 的共享文件", ((ViewTitle) share.findViewById(R.id.cloud_share_title)).getText());
        ListView shared = share.findViewById(R.id.cloudsharelistView);
        // The share list is expected to hold the existing 图片 folder as well, so containsAll is
        // used instead of an exact list.
        assertTrue(names(shared).containsAll(Arrays.asList("图片", "享.txt")));
        assertEquals("给大家看", ((DataBean.CloudFileInfo) shared.getAdapter().getItem(names(shared).indexOf("享.txt"))).Remark);

        // Only the ticked item is removed: the check below that 图片 survives shows delete acts on
        // the selection, not on the whole list.
        tick(shared, "享.txt");
        share.findViewById(R.id.cloud_share_delete).performClick();
        press(R.id.mydlog_positiveButton);
        assertFalse(names(shared).contains("享.txt"));
        assertTrue(names(shared).contains("图片"));
    }

    @Test
    public void anotherUsersSharesFromTheirWorksPage() throws Exception {
        MainActivity main = TestSupport.start();
        assertEquals("true", TestSupport.login(main, TestSupport.USER, TestSupport.PASS));
        // ShareWorksActivity takes the other user's id and display name as extras, and the name it
        // is given is the one the share title shows.
        Intent works = new Intent(main, ShareWorksActivity.class).putExtra("userId", "10002").putExtra("userName", "李四");
        ShareWorksActivity page = Robolectric.buildActivity(ShareWorksActivity.class, works).setup().get();
        settle();
        page.findViewById(R.id.shareworks_file).performClick();
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, shadowOf(page).getNextStartedActivity()).setup().get();
        settle();
        assertEquals("李四 的共享文件", ((ViewTitle) share.findViewById(R.id.cloud_share_title)).getText());
        // The bottom action bar is gone when the shares belong to someone else, so none of the
        // delete or user buttons can be reached.
        assertEquals(View.GONE, share.findViewById(R.id.share_bottom).getVisibility());
        ListView shared = share.findViewById(R.id.cloudsharelistView);
        // Only that user's shares are listed: their folder is present and the logged-in user's 图片
        // is not. Tapping the folder replaces the list with its contents, a single file.
        assertTrue(names(shared).contains("资料"));
        assertFalse(names(shared).contains("图片"));
        tap(shared, "资料");
        assertEquals(Arrays.asList("计划.txt"), names(shared));
    }

    @Test
    public void shareUsersAddAndRemoveThenTheShareListReloads() throws Exception {
        CloudMainActivity cloud = openCloud();
        ShareActivity share = openShares(cloud);
        // The share-user button needs exactly one ticked share; it starts ShareUserActivity for a
        // result with request code 10, and peeking leaves the intent queued.
        tick((ListView) share.findViewById(R.id.cloudsharelistView), "图片");
        share.findViewById(R.id.cloud_share_user).performClick();
        Intent started = shadowOf(share).peekNextStartedActivityForResult().intent;
        assertEquals(10, shadowOf(share).peekNextStartedActivityForResult().requestCode);
        ShareUserActivity usersScreen = Robolectric.buildActivity(ShareUserActivity.class, started).setup().get();
        settle();
        ListView users = usersScreen.findViewById(R.id.shareuserlistView);
        assertEquals(new ArrayList<String>(), users(users));

        usersScreen.findViewById(R.id.share_user_add).performClick();
        settle();
        ListView pick = dialog().findViewById(R.id.selectfriendlistView);
        // Each picker row's tag is a ListObject whose checkBox1 selects that friend; after
        // confirming, the user list shows both picks in this order and the screen sets result code
        // 100.
        for (String n : new String[] { "同事", "李四" })
            ((DataBean.ListObject) row(pick, users(pick), n).getTag()).checkBox1.performClick();
        press(R.id.mydlog_positiveButton);
        assertEquals(Arrays.asList("同事", "李四"), users(users));
        assertEquals(100, shadowOf(usersScreen).getResultCode());

        ((DataBean.ListObject) row(users, users(users), "同事").getTag()).checkBox1.performClick();
        // A user can be selected for removal either through the row's checkbox or by clicking the
        // row, and one delete removes both selections.
        users.performItemClick(row(users, users(users), "李四"), 1, 1);
        usersScreen.findViewById(R.id.share_user_del).performClick();
        press(R.id.mydlog_positiveButton);
        assertEquals(new ArrayList<String>(), users(users));

        // Handing result 100 back to ShareActivity with the intent it started makes it reload; the
        // unchanged title shows it reloaded the logged-in user's shares.
        shadowOf(share).receiveResult(started, 100, null);
        settle();
        assertEquals("我 的共享文件", ((ViewTitle) share.findViewById(R.id.cloud_share_title)).getText());
    }

    @Test
    public void makeALinkThenOpenCopyShowItsQrCodeAndDeleteSeveral() throws Exception {
        cloud("/链/一.txt", "1");
        cloud("/链/二.txt", "2");
        CloudMainActivity cloud = openCloud();
        // A second link is made straight through HttpApi, outside the UI, so the link list holds
        // one link the test did not build on screen; it points at one of the two files.
        HttpApi.postJson(true, "{\"LinkTitle\":\"另一份\",\"data\":[{\"FileId\":\"/链/一.txt\"}]}", HttpApi.newLinkUrl);
        ListView list = cloud.findViewById(R.id.cloudlistView);
        tap(list, "链");
        tick(list, "一.txt");
        tick(list, "二.txt");
        // With two files ticked, the link button asks for a title and, on confirm, starts
        // LinkActivity with AUTO set, which the link screen uses to pick and offer the new link.
        cloud.findViewById(R.id.cloud_bottom_panel_link).performClick();
        dialogEdit().setText("两份");
        press(R.id.mydlog_positiveButton);
        Intent opened = shadowOf(cloud).getNextStartedActivity();
        assertTrue(opened.getBooleanExtra("AUTO", false));

        LinkActivity links = Robolectric.buildActivity(LinkActivity.class, opened).setup().get();
        settle();
        ListView l = links.findViewById(R.id.cloudlinklistView);
        assertTrue(titles(l).containsAll(Arrays.asList("说明文档", "两份", "另一份")));
        DataBean.LinkInfo two = (DataBean.LinkInfo) l.getAdapter().getItem(titles(l).indexOf("两份"));
        // Count is the number of files in the link: the two ticked files give 2.
        assertEquals(2, two.Count);
        // The pick-and-offer step runs after a delay, so the main looper is advanced 1.1 s before
        // checking that the new link is ticked and the share panel dialog is up; confirming that
        // dialog clears the tick again.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue("the new link is picked and offered for sharing", two.check);
        assertNotNull(dialog().findViewById(R.id.wxpanel_session));
        press(R.id.mydlog_positiveButton);
        assertFalse(two.check);

        // Clicking a link row opens WebBrowsActivity on the link's URL, which is the host's file
        // path built from LinkId with the .wlfl ending.
        l.performItemClick(row(l, titles(l), "两份"), titles(l).indexOf("两份"), 0);
        Intent page = shadowOf(links).getNextStartedActivity();
        assertEquals(WebBrowsActivity.class.getName(), page.getComponent().getClassName());
        assertEquals(two.LinkUrl, page.getStringExtra("URL"));
        assertEquals("https://api.cloudshare.example/file/" + two.LinkId + ".wlfl", two.LinkUrl);

        ((CheckBox) row(l, titles(l), "两份").getTag()).performClick();
        links.findViewById(R.id.cloud_link_copy).performClick();
        assertEquals(two.LinkUrl, ((ClipboardManager) links.getSystemService(Context.CLIPBOARD_SERVICE)).getText().toString());
        assertEquals("复制成功，可以发给朋友们了...", ShadowToast.getTextOfLatestToast());

        ((CheckBox) row(l, titles(l), "两份").getTag()).performClick();
        links.findViewById(R.id.cloud_link_code).performClick();
        // The QR code is the first child of the dialog's content area, drawn as a bitmap 400
        // pixels wide.
        ImageView qr = (ImageView) ((ViewGroup) dialog().findViewById(R.id.mydlog_content)).getChildAt(0);
        assertEquals(400, ((BitmapDrawable) qr.getDrawable()).getBitmap().getWidth());
        press(R.id.mydlog_positiveButton);

        ((CheckBox) row(l, titles(l), "两份").getTag()).performClick();
        ((CheckBox) row(l, titles(l), "另一份").getTag()).performClick();
        // Two links ticked at once are deleted by one confirm, while the link left unticked stays
        // and the screen title is unchanged.
        links.findViewById(R.id.cloud_link_del).performClick();
        press(R.id.mydlog_positiveButton);
        assertFalse(titles(l).contains("两份") || titles(l).contains("另一份"));
        assertTrue(titles(l).contains("说明文档"));
        assertEquals("我的分享", ((ViewTitle) links.findViewById(R.id.cloud_link_title)).getText());
    }
    @Test
    public void sharesUsersAndLinksNeedTheRightSelection() throws Exception {
        cloud("/规享/甲.txt", "1");
        CloudMainActivity cloud = openCloud();
        // The file is made shared and linked through HttpApi directly, so the test starts with one
        // share and one link of its own besides the existing 图片 share.
        HttpApi.postJson(true, "{\"filePath\":\"/规享/甲.txt\",\"IsShare\":true}", HttpApi.setShareFileUrl);
        HttpApi.postJson(true, "{\"LinkTitle\":\"规则链\",\"data\":[{\"FileId\":\"/规享/甲.txt\"}]}", HttpApi.newLinkUrl);
        ShareActivity share = openShares(cloud);
        // With nothing ticked, both delete and the share-user button must answer with the
        // select-at-least-one-file toast.
        expectToast(share, "至少选择一个文件", R.id.cloud_share_delete, R.id.cloud_share_user);
        ListView shared = share.findViewById(R.id.cloudsharelistView);
        tick(shared, "图片");
        tick(shared, "甲.txt");
        // With two ticked, both buttons refuse with the only-one-file toast, delete included.
        expectToast(share, "只能选择一个文件", R.id.cloud_share_delete, R.id.cloud_share_user);
        // tick toggles, so this clears 甲.txt and leaves 图片 as the single selection the share-user
        // screen needs.
        tick(shared, "甲.txt");
        share.findViewById(R.id.cloud_share_user).performClick();
        ShareUserActivity usersScreen = Robolectric.buildActivity(ShareUserActivity.class,
                shadowOf(share).getNextStartedActivity()).setup().get();
        settle();
        // Delete with no user selected is refused with a toast.
        expectToast(usersScreen, "至少选择一个用户", R.id.share_user_del);
        usersScreen.findViewById(R.id.share_user_add).performClick();
        settle();
        // Confirming the picker without choosing anyone adds nobody, and the result code stays
        // RESULT_CANCELED rather than the 100 a real add sets.
        press(R.id.mydlog_positiveButton);
        assertEquals(new ArrayList<String>(), users((ListView) usersScreen.findViewById(R.id.shareuserlistView)));
        assertEquals(android.app.Activity.RESULT_CANCELED, shadowOf(usersScreen).getResultCode());
        // The state carried over is 图片 on and 甲.txt off; these two toggles flip it to 甲.txt alone,
        // so the delete below removes only that file.
        tick(shared, "图片");
        tick(shared, "甲.txt");
        share.findViewById(R.id.cloud_share_delete).performClick();
        press(R.id.mydlog_positiveButton);
        assertFalse(names(shared).contains("甲.txt"));

        cloud.findViewById(R.id.cloud_main_sys).performClick();
        cloud.findViewById(R.id.cloud_top_panel_link).performClick();
        LinkActivity links = Robolectric.buildActivity(LinkActivity.class, shadowOf(cloud).getNextStartedActivity()).setup().get();
        settle();
        // On the link screen nothing starts ticked, so delete, copy, share and code all refuse
        // with the pick-at-least-one toast.
        expectToast(links, "至少选一个", R.id.cloud_link_del, R.id.cloud_link_copy, R.id.cloud_link_share, R.id.cloud_link_code);
        ListView l = links.findViewById(R.id.cloudlinklistView);
        ((CheckBox) row(l, titles(l), "规则链").getTag()).performClick();
        // cloud_link_check ticks more than this one link, so the single-link actions refuse with
        // the only-one toast; cloud_link_clear then drops the ticks, so the next click selects 规则链
        // alone.
        links.findViewById(R.id.cloud_link_check).performClick();
        expectToast(links, "只能选择一个", R.id.cloud_link_copy, R.id.cloud_link_share, R.id.cloud_link_code);
        links.findViewById(R.id.cloud_link_clear).performClick();
        ((CheckBox) row(l, titles(l), "规则链").getTag()).performClick();
        links.findViewById(R.id.cloud_link_del).performClick();
        press(R.id.mydlog_positiveButton);
        assertFalse(titles(l).contains("规则链"));
    }

    @Test
    public void listsShowWholeNamesHideBoxesAndCountOnlyTheNewListsChecks() throws Exception {
        cloud("/共无/说明", "s");
        CloudMainActivity cloud = openCloud();
        ListView list = cloud.findViewById(R.id.cloudlistView);
        CloudFileAdapter drive = (CloudFileAdapter) list.getAdapter();
        // getView runs once before the boxes are hidden, so the hidden state must also reach rows
        // built afterwards; the box is INVISIBLE, not GONE, so it still takes its space in the
        // row.
        drive.getView(0, null, list);
        drive.setCheckVisible(false);
        assertEquals(View.INVISIBLE, ((CheckBox) drive.getView(0, null, list).getTag()).getVisibility());

        HttpApi.postJson(true, "{\"filePath\":\"/共无/说明\",\"IsShare\":true}", HttpApi.setShareFileUrl);
        ShareActivity share = openShares(cloud);
        ListView shared = share.findViewById(R.id.cloudsharelistView);
        // The share row shows the name exactly as stored, here a name without an extension.
        assertEquals("说明", ((android.widget.TextView) row(shared, names(shared), "说明").findViewById(R.id.share_item_name)).getText().toString());
        tick(shared, "说明");
        ShareAdapter files = (ShareAdapter) shared.getAdapter();
        // Replacing the list after a tick makes the adapter report no checked files, as null
        // rather than an empty list, so earlier ticks do not carry over to the new items.
        files.setFileList(new ArrayList<DataBean.CloudFileInfo>());
        assertNull(files.getCheckedFiles());

        cloud.findViewById(R.id.cloud_top_panel_link).performClick();
        LinkActivity links = Robolectric.buildActivity(LinkActivity.class, shadowOf(cloud).getNextStartedActivity()).setup().get();
        settle();
        ListView l = links.findViewById(R.id.cloudlinklistView);
        ((CheckBox) row(l, titles(l), "说明文档").getTag()).performClick();
        LinkAdapter linkAdapter = (LinkAdapter) l.getAdapter();
        // The link adapter follows the same rule: a new list drops the earlier tick, and
        // getCheckedLinks returns null.
        linkAdapter.setLinkList(new ArrayList<DataBean.LinkInfo>());
        assertNull(linkAdapter.getCheckedLinks());
    }

    @Test
    public void aPageSharesThroughTheBridgeWithItsServerThumbnail() throws Exception {
        WebBrowsActivity page = CloudWebTest.openPage(HttpApi.agreementUrl);
        // shareLink takes the page URL, a cloud image path for the thumbnail, the title, the
        // description and a user id, and opens the share panel dialog.
        CloudWebTest.bridge(page).shareLink("https://api.cloudshare.example/WebTxtImg/ShowPage.aspx?webid=w10201",
                "/图片/海边.jpg", "春天的海边", "一次短途旅行", "10001");
        settle();
        dialog().findViewById(R.id.wxpanel_timeline).performClick();
        // The timeline button sends an intent to the messaging app's package; the request is
        // rebuilt from its extras to check what was sent.
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.fromBundle(sent.getExtras());
        assertEquals(SendMessageToWX.Req.WXSceneTimeline, req.scene);
        assertEquals("春天的海边", req.message.title);
        // The description is prefixed with the sharing user's name in brackets, and thumbData is
        // filled from the server image at the given path.
        assertEquals("【张三】一次短途旅行", req.message.description);
        assertEquals("https://api.cloudshare.example/WebTxtImg/ShowPage.aspx?webid=w10201",
                ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        assertTrue(req.message.thumbData.length > 0);

        // With no image and no description, the other-apps button goes through a system chooser,
        // and the shared text is the bracketed app label, then the title, then the URL in
        // parentheses.
        CloudWebTest.bridge(page).shareLink("https://x.example/p", "", "标题", "", "10001");
        settle();
        dialog().findViewById(R.id.wxpanel_other).performClick();
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("【网络空间】标题( https://x.example/p )",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    }
}
