/*
 * Exercises helpers of this package under Robolectric: the message dialog, the database helper and
 * its seeded row, password encryption with the URL-safe mapping, date padding, and thumbnails and
 * EXIF rotation on files that do not decode. It also covers scan-result handling, the USB and
 * plain file streams, and file download. Each test builds its files under the test application's
 * files folder, and the download test needs the server that TestSupport.server starts.
 */
package com.app.share;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

import com.dravitix.TestSupport;
import com.github.mjdev.libaums.fs.FileSystem;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {

    @Test
    public void messageBoxShowsItsTextsAndAClickReachesTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicks = new ArrayList<Integer>();
        // Array index 0 becomes the title, 1 the message and 3 the negative button text. Clicking
        // the positive view must record exactly one value, BUTTON_POSITIVE, or the singletonList
        // comparison fails.
        CustomDialog.messageBox(activity, new String[] { "提示", "确定删除?", "删除", "取消" },
                (dialog, which) -> clicks.add(which));
        Dialog shown = ShadowDialog.getLatestDialog();
        assertTrue(shown.isShowing());
        assertEquals("提示", ((TextView) shown.findViewById(com.dravitix.R.id.mydlog_title)).getText().toString());
        assertEquals("确定删除?", ((TextView) shown.findViewById(com.dravitix.R.id.mydlog_message)).getText().toString());
        assertEquals("取消", ((TextView) shown.findViewById(com.dravitix.R.id.mydlog_negativeButton)).getText().toString());
        shown.findViewById(com.dravitix.R.id.mydlog_positiveButton).performClick();
        assertEquals(Collections.singletonList(DialogInterface.BUTTON_POSITIVE), clicks);
    }

    @Test
    public void databaseHasTheTransferTablesAndTheSeededWebinfoRow() {
        // The folder is created first because opening a database in a folder that does not exist
        // throws, as the last test shows.
        String folder = RuntimeEnvironment.getApplication().getFilesDir() + "/data";
        new java.io.File(folder).mkdirs();
        SQLiteDatabase db = new DBOpenHelper(new DatabaseContext(RuntimeEnvironment.getApplication(), folder))
                .getWritableDatabase();
        // These updates throw if the upfiles or downfiles table was not created, so they check the
        // schema without needing any rows.
        db.execSQL("update upfiles set status=0");
        db.execSQL("update downfiles set status=0");
        Cursor c = db.rawQuery("select isnotifi, msgcount from webinfo where id=?", new String[] { "001" });
        assertTrue(c.moveToFirst());
        assertEquals(1, c.getInt(0));
        assertEquals(0, c.getInt(1));
        c.close();
        db.close();
    }

    @Test
    public void encryptedPasswordDecryptsBackAfterTheUrlSafeRoundTrip() throws Exception {
        // Base64 output can hold +, / and =. The regex proves that the sent form keeps none of
        // them, using only letters, digits, @, # and _.
        String sent = CryptoUtil.transformUrlSafe(true, CryptoUtil.encryptWithDefaultKey("pa ss+/word 密码"));
        assertTrue(sent.matches("[A-Za-z0-9@#_]+"));
        // Decrypts without CryptoUtil's own code, using AES/ECB/PKCS5Padding keyed by the UTF-8
        // bytes of defaultKey. The URL-safe mapping is reversed, the text is Base64-decoded and
        // then decrypted, which pins the cipher, the key and the encoding.
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CryptoUtil.defaultKey.getBytes("utf-8"), "AES"));
        byte[] plain = aes.doFinal(java.util.Base64.getDecoder().decode(CryptoUtil.transformUrlSafe(false, sent)));
        assertEquals("pa ss+/word 密码", new String(plain, "utf-8"));
    }

    @Test
    public void unparsableTextsAndImagesAreLeftAsTheyAre() throws Exception {
        // A one-digit month is padded, so "2017-1-05" becomes "2017-01-05", and an empty string
        // comes back empty instead of throwing.
        assertEquals("2017-01-05", DateUtil.normalizeDate("2017-1-05"));
        assertEquals("", DateUtil.normalizeDate(""));

        ShadowBitmapFactory.setAllowInvalidImageData(false); // data with no picture decodes to null, as on a phone
        File dir = RuntimeEnvironment.getApplication().getFilesDir();
        File notImage = new File(dir, "notes.jpg");
        Files.write(notImage.toPath(), "not a picture".getBytes("utf-8"));
        // A file that does not decode must keep its bytes unchanged after createThumbnail.
        ImageUtils.createThumbnail(notImage.getPath(), null, 100, 100);
        assertEquals("not a picture", new String(Files.readAllBytes(notImage.toPath()), "utf-8"));
        // a WebP with only its EXIF chunk (orientation 6, rotate 90) and no picture data
        byte[] exifOnly = { 'R', 'I', 'F', 'F', 38, 0, 0, 0, 'W', 'E', 'B', 'P', 'E', 'X', 'I', 'F', 26, 0, 0, 0,
                'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 1, 0x12, 0, 3, 0, 0, 0, 1, 0, 6, 0, 0, 0, 0, 0, 0 };
        File rotated = new File(dir, "rotated.webp");
        Files.write(rotated.toPath(), exifOnly);
        // The rotation comes from the EXIF chunk alone, while decodeThumbnail gives null because
        // there is no picture to decode.
        assertEquals(90, ImageUtils.getExifRotation(rotated.getPath()));
        assertNull(ImageUtils.decodeThumbnail(rotated.getPath(), 100, 100));

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(AppState.requiredPermissions[0]);
        // With the first required permission granted, the scan starts. A result text passed to
        // handleScanResult must then appear unchanged as the message of the latest dialog.
        ScanManager.startScan(activity, ScanManager.MODE_SCAN);
        ScanManager.handleScanResult("id: 7, cmdType: 1");
        Dialog shown = ShadowDialog.getLatestDialog();
        assertEquals("id: 7, cmdType: 1", ((TextView) shown.findViewById(com.dravitix.R.id.mydlog_message)).getText().toString());
    }

    @Test
    public void filesReadWriteSkipAndDownloadAsAsked() throws Exception {
        File dir = new File(RuntimeEnvironment.getApplication().getFilesDir(), "drive");
        dir.mkdirs();
        Files.write(new File(dir, "digits.txt").toPath(), "0123456789".getBytes("utf-8"));
        UsbFileStream usb = new UsbFileStream(new FileSystem(dir).getRootDirectory().search("digits.txt"));
        byte[] two = new byte[2];
        // Reading two bytes takes 0 and 1, skip(3) passes 2 to 4 and reports 3, so the next read
        // of two bytes gives 5 and 6.
        usb.read(two);
        assertEquals(3, usb.skip(3));
        usb.read(two);
        assertArrayEquals("56".getBytes("utf-8"), two);

        // read from a folder, write to a file opened read-only: the caller hears of it
        assertThrows(IOException.class, () -> new BrowseFile(dir.getPath()).read(two));
        BrowseFile readOnly = new BrowseFile(new File(dir, "digits.txt").getPath());
        assertThrows(IOException.class, () -> readOnly.write(two, 0, 2));
        readOnly.close();

        TestSupport.server();
        File saved = new File(dir, "notices.json");
        // The target is first filled with 100000 zero bytes. The equality check below then proves
        // that the download replaces the old content instead of writing over its start.
        // downloadFile answers with the text 100.
        Files.write(saved.toPath(), new byte[100000]);
        assertEquals("100", HttpApi.downloadFile(false, "", HttpApi.sysNoticeUrl, saved.getPath(), null));
        assertEquals(HttpApi.postJson(false, "", HttpApi.sysNoticeUrl), new String(Files.readAllBytes(saved.toPath()), "utf-8"));

        // a database folder that cannot hold the file, and no folder with no card
        DatabaseContext missing = new DatabaseContext(RuntimeEnvironment.getApplication(), dir + "/no/such/folder");
        assertThrows(SQLiteException.class, () -> new DBOpenHelper(missing).getWritableDatabase());
        // With external storage unmounted and an empty folder, the helper must still open a
        // database that has the upfiles table.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        SQLiteDatabase db = new DBOpenHelper(new DatabaseContext(RuntimeEnvironment.getApplication(), "")).getWritableDatabase();
        db.execSQL("update upfiles set status=0");
        db.close();
    }
}
