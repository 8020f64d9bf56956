/*
 * Robolectric tests that drive the friend screen through its own views. Each test logs in from the
 * main screen and opens the friend list, then creates, renames, moves into and deletes groups,
 * adds and removes a followed user, and checks the refusal toasts and red dots. Helpers read list
 * contents from adapter items and tick rows by name. Each UI step is followed by settle() or an
 * idle pass so requests and their callbacks finish before anything is asserted. Later steps in a
 * test depend on the data that earlier steps left behind. The last test runs FriendListAdapter
 * alone on a bare Activity.
 */
package com.dravitix.social;

import static com.dravitix.social.Social.*;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.app.share.DataBean;
import com.dravitix.MainActivity;
import com.dravitix.R;
import com.dravitix.TestSupport;
import com.dravitix.myresources.FriendAddActivity;
import com.dravitix.myresources.FriendListAdapter;
import com.dravitix.myresources.FriendMainActivity;
import com.dravitix.webhtml.ShareWorksActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FriendsTest {

    /**
     * login returns the string "true" on success. The main_zy click must start FriendMainActivity,
     * because open() asserts the class of the next started activity before building it.
     */
    static FriendMainActivity openFriends() throws Exception {
        MainActivity main = start();
        assertEquals("true", TestSupport.login(main, TestSupport.USER, TestSupport.PASS));
        main.findViewById(R.id.main_zy).performClick();
        return open(main, FriendMainActivity.class);
    }

    /**
     * Reads the adapter rather than child views, so rows not yet laid out are counted too. Group
     * and friend rows are both FriendInfo items, so group names appear in the result alongside
     * friend names.
     */
    static List<String> names(ListView l) {
        List<String> n = new ArrayList<>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) n.add(((DataBean.FriendInfo) l.getAdapter().getItem(i)).Name);
        return n;
    }

    static ListView list(FriendMainActivity a) {
        return (ListView) a.findViewById(R.id.friendlistView);
    }

    /** Ticks the row of the entry called name. */
    static void check(FriendMainActivity a, String name) {
        ((CheckBox) row(list(a), names(list(a)).indexOf(name)).findViewById(R.id.friend_item_check)).performClick();
    }

    /** Searches from the path bar, as the user does. */
    static void search(FriendMainActivity a, String text) {
        // Each tool() call idles once, so the value field is ready before the text is set and the
        // yes button is pressed.
        tool(a, R.id.file_top_find);
        ((EditText) a.findViewById(R.id.file_top_value)).setText(text);
        tool(a, R.id.file_top_yes);
        // Waits for the search request, so the list holds only the matching entries when the
        // caller asserts.
        settle();
    }

    /** Taps the first segment of the path bar. */
    static void backToRoot(FriendMainActivity a) {
        ((android.view.ViewGroup) a.findViewById(R.id.file_top_native)).getChildAt(0).performClick();
        // The tap reloads the root listing; settle() keeps the next step from acting on the search
        // result list.
        settle();
    }

    /**
     * Unlike settle(), this gives idleUntil a condition that already holds and watches no pool
     * tasks, so callers add settle() after any click that starts a request.
     */
    static void tool(FriendMainActivity a, int id) {
        a.findViewById(id).performClick();
        TestSupport.idleUntil(() -> true);
    }

    /** After layout the list has drawn rows and the view lies inside its window. */
    static void drawnInside(ListView l, View v) {
        // at receives the view's x and y inside its window.
        int[] at = new int[2];
        v.getLocationInWindow(at);
        assertTrue(l.getChildCount() > 0 && v.getHeight() > 0);
        // The bottom edge must not pass the root height. For example, a view at y=1200 that is 96
        // px tall reaches 1296, which fails in a 1280 px root.
        assertTrue(at[1] + v.getHeight() <= v.getRootView().getHeight());
    }

    /**
     * The fixed screen size makes the drawnInside checks depend on layout, not on the default
     * device.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp-xhdpi")
    public void groupsMoveRenameDeleteAndAddAFriend() throws Exception {
        FriendMainActivity friends = openFriends();
        // In every listing asserted here, groups come before friend entries.
        assertEquals(asList("同事", "李四"), names(list(friends)));
        drawnInside(list(friends), friends.findViewById(R.id.friend_tools_rename));
        search(friends, "李");
        assertEquals(asList("李四"), names(list(friends)));
        backToRoot(friends);

        tool(friends, R.id.friend_tools_group);
        answer("家人", R.id.mydlog_positiveButton);
        settle();
        assertEquals(asList("同事", "家人", "李四"), names(list(friends)));

        check(friends, "家人");
        tool(friends, R.id.friend_tools_rename);
        // The rename dialog opens prefilled with the name of the single ticked group.
        assertEquals("家人", ((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).getText().toString());
        answer("亲戚", R.id.mydlog_positiveButton);
        settle();
        assertEquals(asList("亲戚", "同事", "李四"), names(list(friends)));

        // 把李四移入"亲戚"：在选择框里点进该分组再确定
        check(friends, "李四");
        // The move dialog lists only groups, as asserted at 115.
        tool(friends, R.id.friend_tools_move);
        settle();
        ListView groups = (ListView) dialog().findViewById(R.id.selectfriendlistView);
        assertEquals(asList("亲戚", "同事"), names(groups));
        drawnInside(groups, dialog().findViewById(R.id.mydlog_positiveButton));
        // Clicking a group enters it, and ok() then confirms that group as the target.
        click(groups, 0);
        settle();
        ok();
        settle();
        // The moved friend no longer sits at the root.
        assertEquals(asList("亲戚", "同事"), names(list(friends)));

        click(list(friends), 0);
        settle();
        assertEquals(asList("李四"), names(list(friends)));
        // Clicking a friend row starts ShareWorksActivity with that friend's user id.
        click(list(friends), 0);
        ShareWorksActivity works = open(friends, ShareWorksActivity.class);
        assertEquals("10002", works.getIntent().getStringExtra("userId"));
        // Key code 4 is back. Inside a group the screen answers false and returns to the root
        // listing, as 131 shows.
        assertFalse(friends.onKeyDown(4, null));
        settle();
        assertEquals(asList("亲戚", "同事"), names(list(friends)));

        // 删除分组：其中的关注回到上一级
        check(friends, "亲戚");
        tool(friends, R.id.friend_tools_del);
        ok();
        settle();
        // The friend that was in the deleted group is listed at the root again.
        assertEquals(asList("同事", "李四"), names(list(friends)));

        tool(friends, R.id.friend_tools_add);
        // peek leaves the intent queued so open() can still consume it. toAdd is kept to deliver
        // the result later.
        Intent toAdd = shadowOf(friends).peekNextStartedActivity();
        FriendAddActivity add = open(friends, FriendAddActivity.class);
        ((EditText) add.findViewById(R.id.friend_add_value)).setText(WorksTest.USER3);
        add.findViewById(R.id.friend_add_yes).performClick();
        settle();
        ListView found = (ListView) add.findViewById(R.id.friendlistaddView);
        assertEquals(1, found.getAdapter().getCount());
        click(found, 0);
        ok();
        settle();
        assertTrue(add.isFinishing());
        // The add screen is built separately, so its result is never delivered on its own. This
        // feeds friends the request intent with result code 100, which reloads its list.
        shadowOf(friends).receiveResult(toAdd, 100, null);
        settle();
        assertEquals(asList("同事", "李四", "王五"), names(list(friends)));

        // Deleting the new friend leaves the root as the test found it.
        check(friends, "王五");
        tool(friends, R.id.friend_tools_del);
        ok();
        settle();
        assertEquals(asList("同事", "李四"), names(list(friends)));
    }

    @Test
    public void badNamesAndSelectionsAreRefusedAndRedDotsFollowTheSeenWorkCount() throws Exception {
        FriendMainActivity friends = openFriends();
        // 李四有已发布作品、从未看过：红点；分组没有作品：无红点；点开后记下数量，红点消失
        View red = row(list(friends), 1).findViewById(R.id.friend_item_red);
        assertEquals(View.VISIBLE, red.getVisibility());
        assertEquals(View.INVISIBLE, row(list(friends), 0).findViewById(R.id.friend_item_red).getVisibility());
        click(list(friends), 1);
        assertEquals(View.INVISIBLE, red.getVisibility());
        search(friends, "李");
        // The seen count recorded by the click keeps the dot hidden in the search results too.
        assertEquals(View.INVISIBLE, row(list(friends), 0).findViewById(R.id.friend_item_red).getVisibility());
        backToRoot(friends);

        for (String name : new String[] { " ", "同事" }) {
            // Reset on each pass so the assert sees this pass's toast, not one from the pass
            // before.
            ShadowToast.reset();
            tool(friends, R.id.friend_tools_group);
            answer(name, R.id.mydlog_positiveButton);
            settle();
            assertEquals("该名称不能为空或已经存在!", ShadowToast.getTextOfLatestToast());
        }
        tool(friends, R.id.friend_tools_rename);
        assertEquals("至少选择一个用户", ShadowToast.getTextOfLatestToast());
        check(friends, "李四");
        // With the friend already ticked, this toggle leaves more than one item ticked, as the
        // toast at 188 shows.
        tool(friends, R.id.friend_main_check);
        tool(friends, R.id.friend_tools_rename);
        assertEquals("只能选择一个用户", ShadowToast.getTextOfLatestToast());
        settle();
        // None of the refused actions changed the listing.
        assertEquals(asList("同事", "李四"), names(list(friends)));
    }

    @Test
    public void friendRowsFollowTheCheckBoxSettingAndANewList() {
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        ListView parent = new ListView(a);
        List<DataBean.FriendInfo> all = new ArrayList<>();
        for (String n : new String[] { "李四", "王五" }) {
            DataBean.FriendInfo f = new DataBean.FriendInfo();
            f.Id = f.Name = n;
            all.add(f);
        }
        // -9 is a start value that no count can equal, so a callback that never fires would show.
        final int[] reported = { -9 };
        FriendListAdapter adapter = new FriendListAdapter(all, null, a) {
            protected void onCheckedChanged(int count) {
                reported[0] = count;
            }
        };
        // The box is kept from the first row view, so the asserts below show setShowCheckBox
        // updating existing rows.
        CheckBox box = adapter.getView(0, null, parent).findViewById(R.id.friend_item_check);
        adapter.setShowCheckBox(false);
        assertEquals(View.INVISIBLE, box.getVisibility());
        adapter.setShowCheckBox(true);
        assertEquals(View.VISIBLE, box.getVisibility());
        box.performClick();
        assertEquals(1, reported[0]);
        // A new list drops the old ticks. getCheckedItems answers null, not an empty list.
        adapter.setFriends(new ArrayList<>(all.subList(1, 2)));
        assertEquals(0, adapter.getCheckedCount());
        assertNull(adapter.getCheckedItems());
        ((CheckBox) adapter.getView(0, null, parent).findViewById(R.id.friend_item_check)).performClick();
        // 1 again rather than 2, so the tick on the old list was not carried over.
        assertEquals(1, reported[0]);
    }
}
