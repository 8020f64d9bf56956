/*
 * Robolectric tests for the home tab's works list and for two home pages that are added as
 * fragments. Lists show two works per row, so the Social helpers reach work i through row i/2 and
 * its a or b view. The tests compare a guest with a logged-in user, load a page once with a
 * failing request and then a working one, pull to refresh back to the first page, and check follow
 * buttons, red dots, panel targets and tick state after a refresh. Order matters: login, logout
 * and refreshes change what the rows show.
 */
package com.dravitix.social;

import static com.dravitix.social.Social.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import com.app.share.AppState;
import com.app.share.HttpApi;
import com.app.share.RefreshList;
import com.dravitix.LoginActivity;
import com.dravitix.MainActivity;
import com.dravitix.R;
import com.dravitix.TabZeroActivity;
import com.dravitix.TestSupport;
import com.dravitix.cloud.WebBrowsActivity;
import com.dravitix.newmain.PageHomeOneActivity;
import com.dravitix.newmain.PageHomeTwoActivity;
import com.dravitix.newmain.WebInfoAdapter;
import com.dravitix.webhtml.MyWorksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    static View home(MainActivity main) {
        // The home tab is the first fragment, and its list is found under its view.
        return ((TabZeroActivity) main.getSupportFragmentManager().getFragments().get(0)).getView();
    }

    static RefreshList list(MainActivity main) {
        return (RefreshList) home(main).findViewById(R.id.tab00_listView);
    }

    /** The list's "加载更多" footer. */
    static TextView footer(RefreshList l) {
        // The footer is the last adapter position. Building a new view each time reads the
        // footer's current text.
        return (TextView) l.getAdapter().getView(l.getCount() - 1, null, l);
    }

    /** Pulls the list down from its top and lets go. */
    static void pull(RefreshList l) {
        // All events share one timestamp. The finger goes down at y=10 and moves in 20 px steps to
        // 400, a 390 px pull, fed straight to onTouchEvent.
        long t = SystemClock.uptimeMillis();
        l.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 20; y <= 400; y += 20) l.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
        l.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, 400, 0));
        settle();
    }

    static String opened(MainActivity main) {
        // Consumes the intent, so each call sees the next started activity.
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void popularWorksPageByPageAndTheirButtons() throws Exception {
        MainActivity main = start();
        RefreshList l = list(main);
        settle();
        // 未登录：游客令牌取到第一页，没有"+关注"；新建和我的作品要先登录
        assertEquals(Arrays.asList("花开时节", "春天的海边"), titles(l).subList(0, 2));
        assertEquals(View.INVISIBLE, part(l, 1, R.id.tab00_user_adda, R.id.tab00_user_addb).getVisibility());
        tap(home(main).findViewById(R.id.tab00_new_panel));
        assertEquals(LoginActivity.class.getName(), opened(main));
        tap(home(main).findViewById(R.id.tab00_works_panel));
        assertEquals(LoginActivity.class.getName(), opened(main));

        // After one failing and one working load-more there are 12 titles, not 10, so the failed
        // page was asked for again.
        loadMoreFailingOnce(l);
        assertEquals(12, titles(l).size());
        // Past the last page, a click leaves the footer text as shown and adds nothing.
        footer(l).performClick();
        assertEquals("加载更多", footer(l).getText().toString());
        settle();
        assertEquals(12, titles(l).size());
        // The refresh drops the later pages and keeps the first 10.
        pull(l);
        assertEquals(10, titles(l).size());

        assertEquals("true", TestSupport.login(main, WorksTest.USER3, TestSupport.PASS));
        // A refresh after login is needed before rows show follow buttons.
        pull(l);
        View add = part(l, 1, R.id.tab00_user_adda, R.id.tab00_user_addb);
        assertEquals(View.VISIBLE, add.getVisibility());
        tap(add);
        settle();
        assertEquals(View.INVISIBLE, add.getVisibility());
        // A freshly built row also hides the button, so the follow is held in the adapter's data,
        // not only in the tapped view.
        assertEquals(View.INVISIBLE, part(l, 1, R.id.tab00_user_adda, R.id.tab00_user_addb).getVisibility());

        View red = part(l, 1, R.id.tab00_header_reda, R.id.tab00_header_redb);
        assertEquals(View.VISIBLE, red.getVisibility());
        tap(part(l, 1, R.id.tab00_panel_roota, R.id.tab00_panel_rootb));
        Intent page = shadowOf(main).getNextStartedActivity();
        assertEquals(WebBrowsActivity.class.getName(), page.getComponent().getClassName());
        // The page URL is showPageUrl followed by the work id.
        assertEquals(HttpApi.showPageUrl + "w10201", page.getStringExtra("URL"));
        // Opening the work clears its red dot in newly built rows.
        assertEquals(View.INVISIBLE, part(l, 1, R.id.tab00_header_reda, R.id.tab00_header_redb).getVisibility());

        // Once logged in, the panels that led to login now open the template page and the works
        // screen.
        tap(home(main).findViewById(R.id.tab00_new_panel));
        assertEquals(HttpApi.templateUrl, shadowOf(main).getNextStartedActivity().getStringExtra("URL"));
        tap(home(main).findViewById(R.id.tab00_works_panel));
        assertEquals(MyWorksActivity.class.getName(), opened(main));

        // 列表显示后退出登录，再点"+关注"
        View other = part(l, 0, R.id.tab00_user_adda, R.id.tab00_user_addb);
        // other was taken from a row built before logout, so the tap goes through that row's
        // listener after the session has ended.
        main.findViewById(R.id.main_grzx).performClick();
        TestSupport.idleUntil(() -> true);
        main.getSupportFragmentManager().findFragmentById(R.id.main_fragment).getView().findViewById(R.id.grzx_quit).performClick();
        ok();
        tap(other);
        assertEquals("当前用户未登录!", ShadowToast.getTextOfLatestToast());
        settle();
    }

    /** One of the pages with no place in the running program, shown over the main screen: its list. */
    static RefreshList page(MainActivity main, android.support.v4.app.Fragment page, int list) {
        // commitNow adds the page at once over the main content, and settle() waits for its first
        // load.
        main.getSupportFragmentManager().beginTransaction().add(android.R.id.content, page).commitNow();
        settle();
        return (RefreshList) page.getView().findViewById(list);
    }

    /** A load-more the server answers with an error code (it no longer knows the token), then one that works. */
    static void loadMoreFailingOnce(RefreshList l) {
        // The token is swapped only for the first click and restored before the second, so the
        // retry uses a valid session.
        String token = AppState.userSession[1][1];
        AppState.userSession[1][1] = "expired";
        footer(l).performClick();
        settle();
        AppState.userSession[1][1] = token;
        footer(l).performClick();
        settle();
    }

    @Test
    public void homePagesAskAgainForAFailedPageAndTickTheirRows() throws Exception {
        MainActivity main = start();
        RefreshList popular = page(main, new PageHomeOneActivity(), R.id.tab00_listView);
        assertEquals(10, titles(popular).size());
        loadMoreFailingOnce(popular);
        assertEquals(12, titles(popular).size());

        assertEquals("true", TestSupport.login(main, TestSupport.USER, TestSupport.PASS));
        PageHomeTwoActivity two = new PageHomeTwoActivity();
        RefreshList followed = page(main, two, R.id.follow_listView);
        assertEquals(10, titles(followed).size());
        loadMoreFailingOnce(followed);
        // 11, not 10 plus a whole page: the retried page holds one work.
        assertEquals(11, titles(followed).size());

        // 末行只有一项：它的视图复用来显示整行时，第二个勾选框也记下勾选
        WebInfoAdapter works = (WebInfoAdapter) works(followed);
        // 11 works make rows 0 to 5, and row 5 holds only work 10.
        works.setSelectMode(true);
        View partial = works.getView(5, null, followed);
        ((CheckBox) works.getView(0, partial, followed).findViewById(R.id.tab00_header_checkb)).performClick();
        assertNotNull(works.getCheckedItems());
        assertEquals(1, works.getCheckedItems().size());
        // 刷新换了新列表：没有勾选项，点一项就打开它
        two.onRefresh();
        settle();
        assertNull(works.getCheckedItems());
        while (shadowOf(main).getNextStartedActivity() != null) ;
        tap(part(followed, 0, R.id.tab00_panel_roota, R.id.tab00_panel_rootb));
        assertEquals(WebBrowsActivity.class.getName(), opened(main));
    }
}
