/*
 * Tests outgoing sharing through the WeChat SDK under Robolectric without WeChat installed. Share
 * buttons in the links screen and the about screen open a share dialog. The chosen option either
 * sends an intent to the WeChat package or starts a system chooser with plain text. The SDK's own
 * classes read back what was sent (SendMessageToWX.Req.fromBundle) and build a reply
 * (MMessageActV2.send) that drives WXEntryActivity. openCloud, dialog and settle come from
 * CloudDriveTest through a static import, so these tests rely on that class's setup and data.
 */
package com.dravitix.wxapi;

import static com.dravitix.cloud.CloudDriveTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import com.app.share.DataBean;
import com.dravitix.MainActivity;
import com.dravitix.R;
import com.dravitix.TestSupport;
import com.dravitix.cloud.CloudMainActivity;
import com.dravitix.cloud.LinkActivity;
import com.dravitix.mycenter.AboutActivity;
import com.tencent.mm.opensdk.channel.MMessageActV2;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Issue 8 job 4: sharing out through the WeChat SDK (WeChat not installed) and as plain text. */
@RunWith(RobolectricTestRunner.class)
public class WxShareTest {

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** What the real SDK handed to WeChat: the started intent, read back with the SDK's own parser. */
    static SendMessageToWX.Req sentToWeChat() {
        // Reads the next activity started on the application; the package check confirms the SDK
        // targeted WeChat's package even though WeChat is not installed.
        Intent sent = shadowOf(app()).getNextStartedActivity();
        assertEquals("com.tencent.mm", sent.getComponent().getPackageName());
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // fromBundle reverses the SDK's serialization, so scene, title, description and media
        // object can be compared as plain fields.
        req.fromBundle(sent.getExtras());
        return req;
    }

    static void pick(int option) {
        // Taps one option, given by view id, in the most recent share dialog.
        dialog().findViewById(option).performClick();
    }

    @Test
    public void linksAndAboutShareThroughTheWeChatSdkOrAsPlainText() throws Exception {
        CloudMainActivity cloud = openCloud();
        // Scans every broadcast the app has sent for the SDK's app-register action, which
        // MainActivity sends during openCloud.
        boolean registered = false;
        for (Intent i : shadowOf(app()).getBroadcastIntents())
            registered |= "com.tencent.mm.plugin.openapi.Intent.ACTION_HANDLE_APP_REGISTER".equals(i.getAction());
        assertTrue("MainActivity ran WxShare.AppRegister", registered);
        cloud.findViewById(R.id.cloud_main_sys).performClick();
        cloud.findViewById(R.id.cloud_top_panel_link).performClick();
        // Robolectric records started activities without launching them, so the links screen is
        // built here from the intent the cloud screen started.
        LinkActivity links = Robolectric.buildActivity(LinkActivity.class, shadowOf(cloud).getNextStartedActivity()).setup().get();
        settle();
        ListView l = links.findViewById(R.id.cloudlinklistView);
        // Walks the adapter until it finds the row titled 说明文档; if no such row exists, getItem
        // eventually throws past the end.
        int i = 0;
        while (!((DataBean.LinkInfo) l.getAdapter().getItem(i)).LinkTitle.equals("说明文档")) i++;
        // The link URL the app must put in the shared message and in the plain text for that row.
        String url = "https://api.cloudshare.example/file/5d1c0a7e93b2.wlfl";

        ((CheckBox) l.getAdapter().getView(i, null, l).getTag()).performClick();
        // The row is selected by clicking the CheckBox kept as the tag of a freshly built row
        // view, before Share is pressed.
        links.findViewById(R.id.cloud_link_share).performClick();
        pick(R.id.wxpanel_session);
        SendMessageToWX.Req req = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneSession, req.scene);
        assertEquals("说明文档", req.message.title);
        assertEquals("【张三】 给你分享的私货", req.message.description);
        assertEquals(url, ((WXWebpageObject) req.message.mediaObject).webpageUrl);
        // Only the presence of a thumbnail is checked, not its content.
        assertTrue(req.message.thumbData.length > 0);

        ((CheckBox) l.getAdapter().getView(i, null, l).getTag()).performClick();
        links.findViewById(R.id.cloud_link_share).performClick();
        // The "other" option bypasses the SDK: it starts ACTION_CHOOSER wrapping an ACTION_SEND
        // whose text is a bracketed prefix, the title and the URL in parentheses.
        pick(R.id.wxpanel_other);
        Intent chooser = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("【网络空间】说明文档( " + url + " )", send.getStringExtra(Intent.EXTRA_TEXT));

        // The about screen is built directly from an explicit intent; its share uses the same
        // dialog, and the favorite option sends to WXSceneFavorite with a different title.
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, new Intent(cloud, AboutActivity.class)).setup().get();
        about.findViewById(R.id.about_share).performClick();
        pick(R.id.wxpanel_favorite);
        req = sentToWeChat();
        assertEquals(SendMessageToWX.Req.WXSceneFavorite, req.scene);
        assertEquals("网络空间", req.message.title);
    }

    /** A response as WeChat sends it, built by the SDK's own message channel from WeChat's package. */
    static Intent responseFromWeChat(int errCode) {
        // Puts only errCode into the response, then serializes it the way the SDK does.
        SendMessageToWX.Resp resp = new SendMessageToWX.Resp();
        resp.errCode = errCode;
        android.os.Bundle b = new android.os.Bundle();
        resp.toBundle(b);
        MMessageActV2.Args args = new MMessageActV2.Args();
        args.targetPkgName = app().getPackageName();
        args.targetClassName = WXEntryActivity.class.getName();
        args.bundle = b;
        // The wrapper reports WeChat's package name to the SDK's channel, so the intent it starts
        // toward WXEntryActivity carries WeChat as the sender.
        MMessageActV2.send(new ContextWrapper(app()) {
            @Override
            public String getPackageName() {
                return "com.tencent.mm";
            }
        }, args);
        // The intent comes from the application's started queue, and the SDK's message token extra
        // is added to it before it is used to build WXEntryActivity.
        return shadowOf(app()).getNextStartedActivity()
                .putExtra(ConstantsAPI.Token.WX_TOKEN_KEY, ConstantsAPI.Token.WX_TOKEN_VALUE_MSG);
    }

    @Test
    public void theEntryScreenTakesWeChatsAnswerAndCloses() throws Exception {
        MainActivity main = TestSupport.start();
        // An ERR_OK reply shows the send-success toast and finishes the entry screen.
        WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, responseFromWeChat(BaseResp.ErrCode.ERR_OK)).setup().get();
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        assertTrue(entry.isFinishing());

        ShadowToast.reset();
        // A bare intent with no SDK payload produces no toast and leaves the entry screen open.
        entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent(main, WXEntryActivity.class)).setup().get();
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(entry.isFinishing());
    }
}
