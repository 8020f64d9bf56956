/*
 * Robolectric tests for the user's own works screen and for another user's published works.
 * openWorks logs in, taps the home header's works panel and keeps the MainActivity in main, which
 * later steps use to reach the personal center. Actions work on ticked works: tick finds a work by
 * title and clicks its a or b checkbox. The tests cover publishing and unpublishing, recommending,
 * viewing data, saving a code image, sharing, deleting and removing a favourite, the
 * single-selection rules, and retrying a failed page. Publishing and unpublishing each start a
 * service, which serviceStart checks.
 */
package com.dravitix.social;

import static com.dravitix.social.Social.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;

import com.app.share.AppState;
import com.app.share.HttpApi;
import com.dravitix.MainActivity;
import com.dravitix.R;
import com.dravitix.TabZeroActivity;
import com.dravitix.TestSupport;
import com.dravitix.cloud.ShareActivity;
import com.dravitix.myresources.FriendMainActivity;
import com.dravitix.webhtml.MyWorksActivity;
import com.dravitix.webhtml.ShareWorksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class WorksTest {
    /**
     * The test account used here and as the added friend in FriendsTest and the login in HomeTest.
     */
    static final String USER3 = "13800000003";

    /** Logged in as user, "我的作品" in the home list header. */
    static MainActivity main;

    /**
     * This sets the static main as a side effect, so call it before any step that uses main.
     */
    static MyWorksActivity openWorks(String user) throws Exception {
        main = start();
        assertEquals("true", TestSupport.login(main, user, TestSupport.PASS));
        TabZeroActivity home = (TabZeroActivity) main.getSupportFragmentManager().getFragments().get(0);
        tap(home.getView().findViewById(R.id.tab00_works_panel));
        return open(main, MyWorksActivity.class);
    }

    /**
     * The title must be listed. For -1, -1/2 is 0 and -1%2 is -1, so the second checkbox of row 0
     * would be clicked.
     */
    static void tick(MyWorksActivity w, String title) {
        ListView l = list(w);
        ((CheckBox) part(l, titles(l).indexOf(title), R.id.tab00_header_checka, R.id.tab00_header_checkb)).performClick();
    }

    static ListView list(MyWorksActivity w) {
        return (ListView) w.findViewById(R.id.myworks_listview);
    }

    static void press(android.app.Activity w, int id) {
        w.findViewById(id).performClick();
        TestSupport.idleUntil(() -> true);
    }

    /** The next service start, once the work list for the hub has come back. */
    static Intent serviceStart() {
        // Waits until a service start is queued. peek leaves it in place for the get that follows.
        TestSupport.idleUntil(() -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    }

    @Test
    public void publishRecommendViewCodeShareUnpublishDeleteAndUnfavourite() throws Exception {
        MyWorksActivity works = openWorks(USER3);
        // The first tab shows nothing for this user. The send_no tab lists the two works.
        assertEquals(Arrays.asList(), titles(list(works)));
        press(works, R.id.myworks_send_no);
        settle();
        assertEquals(Arrays.asList("旅行计划", "旧草稿"), titles(list(works)));

        // myworks_check ticks the listed works, so the send_panel action below acts on both.
        press(works, R.id.myworks_check);
        press(works, R.id.myworks_send_panel);
        ok();
        settle();
        assertEquals(Arrays.asList(), titles(list(works)));
        // Publishing starts a service with conn_restart set.
        assertTrue(serviceStart().getBooleanExtra("conn_restart", false));

        press(works, R.id.myworks_send_yes);
        settle();
        assertEquals(2, titles(list(works)).size());
        // 推荐到首页：只有有封面图的作品
        tick(works, "旧草稿");
        press(works, R.id.myworks_more_panel);
        press(works, R.id.myworks_menuhome_panel);
        // The ticked work has no cover image, so the action is refused.
        assertEquals("至少选择一个有封面图的作品", ShadowToast.getTextOfLatestToast());
        // With the selection widened, at least one ticked work has a cover, and the action goes
        // ahead.
        press(works, R.id.myworks_check);
        press(works, R.id.myworks_more_panel);
        press(works, R.id.myworks_menuhome_panel);
        ok();
        settle();
        // Exactly two titles are listed, so old is the other index: plan 0 gives old 1.
        int plan = titles(list(works)).indexOf("旅行计划"), old = 1 - plan;
        assertEquals(View.VISIBLE, part(list(works), plan, R.id.tab00_header_popa, R.id.tab00_header_popb).getVisibility());
        assertEquals(View.INVISIBLE, part(list(works), old, R.id.tab00_header_popa, R.id.tab00_header_popb).getVisibility());
        tick(works, "旅行计划");
        press(works, R.id.myworks_more_panel);
        press(works, R.id.myworks_menunohome_panel);
        ok();
        settle();
        plan = titles(list(works)).indexOf("旅行计划");
        assertEquals(View.INVISIBLE, part(list(works), plan, R.id.tab00_header_popa, R.id.tab00_header_popb).getVisibility());

        tick(works, "旅行计划");
        press(works, R.id.myworks_total_panel);
        String url = shadowOf(works).getNextStartedActivity().getStringExtra("URL");
        // The URL carries a JSON param with the work id and the session token prefixed with
        // Bearer_.
        assertTrue(url, url.startsWith(HttpApi.pageDataUrl + "&param={") && url.contains("\"Id\":\"w10221\"")
                && url.contains("Bearer_" + AppState.userSession[1][1]));

        tick(works, "旅行计划");
        press(works, R.id.myworks_more_panel);
        press(works, R.id.myworks_menucode_panel);
        answer(null, R.id.mydlog_positiveButton);
        assertEquals("已保存，请在图像文件目录中查看!", ShadowToast.getTextOfLatestToast());
        // Exactly one jpg is saved in image folder folderPaths[2].
        assertEquals(1, new File(AppState.folderPaths[2]).list((d, n) -> n.endsWith(".jpg")).length);

        tick(works, "旅行计划");
        press(works, R.id.myworks_share_panel);
        answer(null, R.id.wxpanel_other);
        Intent chooser = shadowOf(works).getNextStartedActivity();
        // The chooser wraps the share intent, whose text is the title plus the work's page URL.
        assertEquals("【网络空间】旅行计划( " + HttpApi.showPageUrl + "w10221 )",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));

        tick(works, "旧草稿");
        press(works, R.id.myworks_nosend_panel);
        ok();
        settle();
        assertEquals(Arrays.asList("旅行计划"), titles(list(works)));
        // Unpublishing also starts a service with conn_restart set.
        assertTrue(serviceStart().getBooleanExtra("conn_restart", false));

        press(works, R.id.myworks_send_no);
        settle();
        tick(works, "旧草稿");
        press(works, R.id.myworks_del_panel);
        ok();
        settle();
        assertEquals(Arrays.asList(), titles(list(works)));

        // 个人中心的"收藏"（DEFAULT 2）打开收藏页
        main.findViewById(R.id.main_grzx).performClick();
        TestSupport.idleUntil(() -> true);
        main.getSupportFragmentManager().findFragmentById(R.id.main_fragment).getView().findViewById(R.id.grzx_favorite_panel).performClick();
        works = open(main, MyWorksActivity.class);
        // The favourites screen opens with one work, and removing it empties the list.
        assertEquals(Arrays.asList("花开时节"), titles(list(works)));
        tick(works, "花开时节");
        press(works, R.id.myworks_favorite_panel);
        ok();
        settle();
        assertEquals(Arrays.asList(), titles(list(works)));
    }

    @Test
    public void actionsOnOneWorkTakeExactlyOne() throws Exception {
        MyWorksActivity works = openWorks("13800000002");
        press(works, R.id.myworks_total_panel);
        // With nothing ticked, the action is refused.
        assertEquals("至少选一个", ShadowToast.getTextOfLatestToast());
        // After this toggle more than one work is ticked, so each single-work action below answers
        // with the one-only toast.
        press(works, R.id.myworks_check);
        for (int id : new int[] { R.id.myworks_total_panel, R.id.myworks_share_panel, R.id.myworks_menucode_panel }) {
            ShadowToast.reset();
            press(works, id);
            assertEquals("只能选择一个", ShadowToast.getTextOfLatestToast());
        }
        settle();
    }

    @Test
    public void aFailedWorksPageIsAskedAgain() throws Exception {
        MainActivity m = start();
        assertEquals("true", TestSupport.login(m, "13800000002", TestSupport.PASS));
        String url = HttpApi.webTxtImgListUrl;
        // The list URL is pointed at a page that does not exist while the screen is built. finally
        // restores it even if building throws.
        HttpApi.webTxtImgListUrl = HttpApi.userBaseUrl + "none.aspx";
        ShareWorksActivity theirs;
        try {
            theirs = org.robolectric.Robolectric.buildActivity(ShareWorksActivity.class, new Intent(m, ShareWorksActivity.class)
                    .putExtra("userId", "10002").putExtra("userName", "李四")).setup().get();
            settle();
        } finally {
            HttpApi.webTxtImgListUrl = url;
        }
        ListView l = (ListView) theirs.findViewById(R.id.shareworks_listview);
        // The first page failed, so nothing is shown yet.
        assertEquals(0, titles(l).size());
        // The next load asks for the failed page again and gets its 10 works.
        theirs.loadNextPage();
        settle();
        assertEquals(10, titles(l).size());

        // 我的作品：第二页请求失败，下次加载时再请求这一页
        MyWorksActivity mine = org.robolectric.Robolectric.buildActivity(MyWorksActivity.class, new Intent(m, MyWorksActivity.class)).setup().get();
        settle();
        press(mine, R.id.myworks_send_yes);
        settle();
        assertEquals(10, titles(list(mine)).size());
        HttpApi.webTxtImgListUrl = HttpApi.userBaseUrl + "none.aspx";
        try {
            mine.loadData(false);
            settle();
        } finally {
            HttpApi.webTxtImgListUrl = url;
        }
        mine.loadData(false);
        settle();
        // 11 means the failed second page was asked for again, not skipped.
        assertEquals(11, titles(list(mine)).size());
    }

    @Test
    public void aFriendsPublishedWorksPageByPageAndTheirSharedFiles() throws Exception {
        FriendMainActivity friends = FriendsTest.openFriends();
        // Row 1 is the friend entry, and opening it starts that friend's works screen.
        click(FriendsTest.list(friends), 1);
        ShareWorksActivity theirs = open(friends, ShareWorksActivity.class);
        ListView l = (ListView) theirs.findViewById(R.id.shareworks_listview);
        assertEquals(10, titles(l).size());
        assertEquals("花开时节", titles(l).get(0));
        // Dragging past the end loads the next page, which adds one work.
        drag(l);
        settle();
        assertEquals(11, titles(l).size());
        android.app.Dialog last = ShadowDialog.getLatestDialog();
        drag(l);
        // A second drag shows no new dialog, so no request is made past the last page.
        assertSame("no request past the last page", last, ShadowDialog.getLatestDialog());
        press(theirs, R.id.shareworks_file);
        Intent files = shadowOf(theirs).getNextStartedActivity();
        assertEquals(ShareActivity.class.getName(), files.getComponent().getClassName());
        // The shared files screen receives the same user id and name.
        assertEquals("10002", files.getStringExtra("userId"));
        assertEquals("李四", files.getStringExtra("userName"));
        settle();
    }
}
