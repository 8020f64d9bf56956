/*
 * Covers the launch path and its guards. A normal start reaches MainActivity with two pages, and
 * its item buttons change their targets after login. A screen opened in a fresh process sends the
 * app back to StartActivity in a cleared task. A USB drive that cannot be read leaves the storage
 * list as it was.
 */
package com.dravitix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.dravitix.cloud.CloudMainActivity;
import com.dravitix.mycenter.MyCenterActivity;
import com.dravitix.myresources.FriendMainActivity;
import com.dravitix.newmain.StartActivity;
import com.app.share.AppState;
import com.github.mjdev.libaums.UsbMassStorageDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Clicks the item and returns the class name of the activity it started. Taking that Intent
     * off the list means the next call sees only what its own click starts.
     */
    private static String opened(MainActivity main, int item) {
        main.findViewById(item).performClick();
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void launcherReachesMainWhoseItemsOpenTheirScreens() throws Exception {
        MainActivity main = TestSupport.start();
        FragmentPagerAdapter pages = (FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.id_viewpager)).getAdapter();
        assertEquals(2, pages.getCount());
        assertTrue(pages.getItem(0) instanceof TabZeroActivity);
        assertTrue(pages.getItem(1) instanceof TabThreeActivity);

        assertEquals(NoticeMainActivity.class.getName(), opened(main, R.id.main_xtgg));
        // Before login, both the cloud and resources items lead to LoginActivity. The profile item
        // instead swaps a fragment into main_fragment, which needs the looper idled.
        assertEquals(LoginActivity.class.getName(), opened(main, R.id.main_cloud));
        assertEquals(LoginActivity.class.getName(), opened(main, R.id.main_zy));
        main.findViewById(R.id.main_grzx).performClick();
        TestSupport.idleUntil(() -> true);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.main_fragment) instanceof MyCenterActivity);

        // login answers "true" on success, after which the same two items open their own screens.
        assertEquals("true", TestSupport.login(main, TestSupport.USER, TestSupport.PASS));
        assertEquals(CloudMainActivity.class.getName(), opened(main, R.id.main_cloud));
        assertEquals(FriendMainActivity.class.getName(), opened(main, R.id.main_zy));
    }

    @Test
    public void aFreshProcessSendsAnyScreenBackToStartClearingTheTask() throws Exception {
        TestSupport.freshProcess();
        NoticeMainActivity screen = Robolectric.buildActivity(NoticeMainActivity.class).setup().get();
        Intent restart = shadowOf(screen).getNextStartedActivity();
        assertEquals(StartActivity.class.getName(), restart.getComponent().getClassName());
        // Masking keeps only these two flags, so other flags on the Intent do not affect the
        // check.
        int flags = Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK;
        assertEquals(flags, restart.getFlags() & flags);
    }

    @Test
    public void aDriveThatCannotBeReadLeavesTheStorageList() throws Exception {
        TestSupport.start();
        // The list is copied before the device arrives, so the comparison sees any change made by
        // the attach broadcast.
        String[] storage = AppState.storagePaths.clone();
        Context app = RuntimeEnvironment.getApplication();
        UsbDevice dev = Shadow.newInstanceOf(UsbDevice.class);
        ReflectionHelpers.setField(dev, "mName", "/dev/bus/usb/001/002");
        // The device is added with permission granted, so only the failed read can keep it off the
        // storage list.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(dev, true);
        UsbMassStorageDevice.attachFolder(new File(app.getCacheDir(), "pulled")); // 挂载时已拔出：读不出
        app.sendBroadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED).putExtra(UsbManager.EXTRA_DEVICE, dev));
        TestSupport.idleUntil(() -> true);
        // Clearing the folder afterwards keeps later tests from seeing the same drive.
        UsbMassStorageDevice.attachFolder(null);
        assertEquals(Arrays.asList(storage), Arrays.asList(AppState.storagePaths));
    }
}
