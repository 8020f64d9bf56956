/*
 * Smoke-tests the screens. Every layout resource must inflate in a FragmentActivity, and every
 * activity in the manifest must start and put a view in its content area. The second test logs in
 * first. It then gives each activity an Intent with one shared set of extras, using a real PNG and
 * two CloudFileInfo records as the file arguments.
 */
package com.dravitix;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.app.share.AppState;
import com.app.share.DataBean;
import com.app.share.HttpApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {

    @Test
    public void everyLayoutInflates() throws Exception {
        Activity host = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        LayoutInflater inflater = LayoutInflater.from(host);
        // The layout ids are read by reflection over the R.layout fields, and a failure is
        // reported under the field's name. attachToRoot is false, so the parent only supplies
        // layout params.
        for (Field f : R.layout.class.getFields()) {
            assertNotNull(f.getName(), inflater.inflate(f.getInt(null), new FrameLayout(host), false));
        }
    }

    @Test
    public void everyManifestActivityOpensAndShowsItsLayout() throws Exception {
        MainActivity main = TestSupport.start();
        TestSupport.login(main, TestSupport.USER, TestSupport.PASS);
        String image = AppState.folderPaths[2] + "/shot.png";
        try (FileOutputStream out = new FileOutputStream(image)) {
            // A small real PNG, so screens that open the image get a file that decodes.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        DataBean.CloudFileInfo shared = new DataBean.CloudFileInfo();
        shared.fileName = "图片";
        shared.filePath = "/图片";
        shared.isFolder = true;
        DataBean.CloudFileInfo text = new DataBean.CloudFileInfo();
        text.fileName = "说明.txt";
        text.extenName = ".txt";
        text.filePath = "/文档/说明.txt";

        ActivityInfo[] activities = main.getPackageManager()
                .getPackageInfo(main.getPackageName(), PackageManager.GET_ACTIVITIES).activities;
        // More than 30 entries are expected, which guards against a manifest read that returns too
        // few activities.
        assertTrue(activities.length > 30);
        for (ActivityInfo info : activities) {
            Intent intent = new Intent().setClassName(main, info.name)
                    .putStringArrayListExtra("FILELIST", new ArrayList<String>(Arrays.asList(image)))
                    .putExtra("CURINDEX", 0).putExtra("FILEPATH", image).putExtra("path", image)
                    .putExtra("type", info.name.endsWith("FileImgActivity") ? "picture"
                            : info.name.endsWith("ClippingPageActivity") ? "takePicture" : "card")
                    .putExtra("name", "内部存储").putExtra("FileType", 1).putExtra("ActionType", 1)
                    .putExtra("DEFAULT", 0).putExtra("page", 0).putExtra("parentid", "")
                    .putExtra("userId", "10002").putExtra("userName", "李四")
                    .putExtra("FileInfo", shared).putExtra("PARAM", text).putExtra("URL", HttpApi.agreementUrl);
            // FileMainActivity gets a storage root as path instead of the image file.
            if (info.name.endsWith("FileMainActivity")) intent.putExtra("path", AppState.storagePaths[0]);
            Activity screen = Robolectric.buildActivity(Class.forName(info.name).asSubclass(Activity.class), intent)
                    .setup().get();
            ViewGroup content = (ViewGroup) screen.findViewById(android.R.id.content);
            // The activity name is the failure message, so a screen that sets no content is
            // identified.
            assertTrue(info.name, content.getChildCount() > 0);
        }
        TestSupport.idleUntil(() -> true);
    }
}
