package com.dravitix.social;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.app.share.BackgroundTask;
import com.app.share.Loading;
import com.dravitix.MainActivity;
import com.dravitix.R;
import com.dravitix.TestSupport;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ThreadPoolExecutor;

/** Shared by the friends, works and home-list tests. */
class Social {

    static final ThreadPoolExecutor pool = (ThreadPoolExecutor) BackgroundTask.threadPool;
    /** Pool threads that earlier tests left waiting for a callback the reset main looper dropped; they never end. */
    static int stuck;

    /** TestSupport.start(), counting first what earlier tests left stuck (tasks of theirs still running are waited for). */
    static MainActivity start() throws Exception {
        Set<Thread> waiting = waiting();
        // 一个还在进行的任务最多等三次回调：几轮之后仍在等的，就是再也等不到的
        for (int i = 0; i < 5; i++) {
            TestSupport.idleUntil(() -> true);
            Thread.sleep(20);
            waiting.retainAll(waiting());
        }
        stuck = waiting.size();
        return TestSupport.start();
    }

    /** Pool threads of this sandbox now waiting for a callback on the main looper. */
    static Set<Thread> waiting() {
        Set<Thread> s = new HashSet<>();
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet())
            if (e.getKey().getContextClassLoader() == BackgroundTask.class.getClassLoader())
                for (StackTraceElement f : e.getValue())
                    if (f.getMethodName().equals("runOnUiThread") && f.getClassName().endsWith("BackgroundTask$TaskRunner")) s.add(e.getKey());
        return s;
    }

    /** Waits until every background task this test started has ended and no loading dialog is showing. */
    static void settle() {
        final int[] quiet = { 0 };
        TestSupport.idleUntil(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof Loading && d.isShowing()) return false;
            quiet[0] = pool.getActiveCount() <= stuck && pool.getQueue().isEmpty() ? quiet[0] + 1 : 0;
            return quiet[0] >= 3;
        });
    }

    /** A finger down and up on a view that reacts in its OnTouchListener. */
    static void tap(View v) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
        TestSupport.idleUntil(() -> true);
    }

    /** The row views of a list, one per adapter item, as the list would show them. */
    static View row(ListView list, int position) {
        return list.getAdapter().getView(position, null, list);
    }

    /** A finger drags the list up by a few screens and lets go. */
    static void drag(ListView l) {
        long t = SystemClock.uptimeMillis();
        l.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 160, 300, 0));
        for (int y = 290; y > -2000; y -= 10) l.dispatchTouchEvent(MotionEvent.obtain(t += 10, t, MotionEvent.ACTION_MOVE, 160, y, 0));
        l.dispatchTouchEvent(MotionEvent.obtain(t += 10, t, MotionEvent.ACTION_UP, 160, -2000, 0));
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(3));
    }

    /** The works list's own adapter (the home list wraps it with its header and footer). */
    static ListAdapter works(ListView l) {
        ListAdapter a = l.getAdapter();
        return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
    }

    /** Titles of the works a WebInfoAdapter list shows, two to a row. */
    static List<String> titles(ListView l) {
        List<String> t = new ArrayList<>();
        for (int i = 0; i < works(l).getCount(); i++) {
            View r = works(l).getView(i, null, l);
            t.add(((TextView) r.findViewById(R.id.tab00_header_titlea)).getText().toString());
            if (r.findViewById(R.id.tab00_panel_rootb).getVisibility() == View.VISIBLE)
                t.add(((TextView) r.findViewById(R.id.tab00_header_titleb)).getText().toString());
        }
        return t;
    }

    /** The view with id a (first of a row) or b (second) belonging to work number i of the list. */
    static View part(ListView l, int i, int a, int b) {
        return works(l).getView(i / 2, null, l).findViewById(i % 2 == 0 ? a : b);
    }

    static void click(ListView list, int position) {
        list.performItemClick(row(list, position), position, position);
        TestSupport.idleUntil(() -> true);
    }

    /** Types into the EditText of the dialog now showing (if text is given) and presses one of its buttons. */
    static void answer(String text, int button) {
        Dialog d = dialog();
        if (text != null) ((EditText) find(d.getWindow().getDecorView(), EditText.class)).setText(text);
        d.findViewById(button).performClick();
        TestSupport.idleUntil(() -> true);
    }

    /** The last message box shown that is still open (loading dialogs come and go on top of it). */
    static Dialog dialog() {
        Dialog d = null;
        for (Dialog x : ShadowDialog.getShownDialogs()) if (x.isShowing() && x.findViewById(R.id.mydlog_positiveButton) != null) d = x;
        return d;
    }

    static void ok() {
        answer(null, R.id.mydlog_positiveButton);
    }

    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup)
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        return null;
    }

    /** Opens the screen that from started, as the program does. */
    static <T extends Activity> T open(Activity from, Class<T> type) {
        android.content.Intent i = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), i.getComponent().getClassName());
        T a = Robolectric.buildActivity(type, i).setup().get();
        settle();
        return a;
    }
}
