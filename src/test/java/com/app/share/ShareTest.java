package com.app.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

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
        String folder = RuntimeEnvironment.getApplication().getFilesDir() + "/data";
        new java.io.File(folder).mkdirs();
        SQLiteDatabase db = new DBOpenHelper(new DatabaseContext(RuntimeEnvironment.getApplication(), folder))
                .getWritableDatabase();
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
        String sent = CryptoUtil.transformUrlSafe(true, CryptoUtil.encryptWithDefaultKey("pa ss+/word 密码"));
        assertTrue(sent.matches("[A-Za-z0-9@#_]+"));
        Cipher aes = Cipher.getInstance("AES/ECB/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(CryptoUtil.defaultKey.getBytes("utf-8"), "AES"));
        byte[] plain = aes.doFinal(java.util.Base64.getDecoder().decode(CryptoUtil.transformUrlSafe(false, sent)));
        assertEquals("pa ss+/word 密码", new String(plain, "utf-8"));
    }
}
