/*
 * Drives the app's built-in HTTP file server and its QR-code scanning under Robolectric. Each test
 * clicks through screens and turns the activity or service starts that Robolectric only records
 * into real components. It then queries the server over a real socket on port 8080. The `service`
 * field holds the running CoreService controller so that `stopServer` can destroy it after each
 * test and wait for the status flag to drop, which keeps one test's server out of the next.
 * Scanning is tested by building a camera preview frame that carries a QR code and handing it to
 * the capture screen's preview callback.
 */
package com.dravitix.media;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Button;
import android.widget.TextView;

import com.app.share.FileUtils2;
import com.app.share.ScanManager;
import com.dravitix.MainActivity;
import com.dravitix.R;
import com.dravitix.TestSupport;
import com.dravitix.cloud.WebBrowsActivity;
import com.dravitix.httpserver.CoreService;
import com.dravitix.httpserver.HttpActivity;
import com.dravitix.scan.MipcaActivityCapture;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import stubserver.StubServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

/** Issue 13: the phone's HTTP file server and QR scanning. */
@RunWith(RobolectricTestRunner.class)
public class HttpScanTest {
    /**
     * Controller created by runStartedService. It is null when no server was built or when the
     * test has already destroyed it, and stopServer checks for that.
     */
    private ServiceController<CoreService> service;

    @After
    public void stopServer() {
        if (service != null) service.destroy();
        // Waits for the server thread to clear its running flag before the next test binds the
        // port again. The static handler is reset because static fields outlive a single
        // Robolectric test.
        TestSupport.idleUntil(() -> !CoreService.getStatus());
        CoreService.setHandler(null);
    }

    /** The system creates the service that startService asked for: Robolectric only records the request. */
    private void runStartedService(Activity from) {
        // Skips other recorded service starts until the CoreService one. If none was recorded,
        // getNextStartedService yields null and the loop throws NullPointerException.
        Intent started = shadowOf(from).getNextStartedService();
        while (!CoreService.class.getName().equals(started.getComponent().getClassName())) {
            started = shadowOf(from).getNextStartedService();
        }
        // startCommand(0, 1) delivers the recorded intent with flags 0 and start id 1, as the
        // system would. The method then waits for the server thread to report itself running.
        service = Robolectric.buildService(CoreService.class, started).create().startCommand(0, 1);
        TestSupport.idleUntil(CoreService::getStatus);
    }

    /**
     * Returns {status code, body decoded as UTF-8, Content-Disposition header} for one GET. A
     * non-null range is sent as the Range request header.
     */
    private static String[] get(String path, String range) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + CoreService.getAddress() + ":8080" + path).openConnection();
        if (range != null) c.setRequestProperty("Range", range);
        // Responses of 400 and above are read from the error stream, because they have no input
        // stream.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Copies the body until read returns a non-positive count.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        c.disconnect();
        // String.valueOf turns a missing header into the text "null", which the assertions compare
        // against.
        return new String[] { String.valueOf(c.getResponseCode()), out.toString("UTF-8"),
                String.valueOf(c.getHeaderField("Content-Disposition")) };
    }

    @Test
    public void serverStartsFromItsScreenServesFilesAndAutorunStartsIt() throws Exception {
        MainActivity main = TestSupport.start();
        // Autorun is not ticked yet, so launching the main screen records no service start.
        assertNull("autorun off: no server at launch", shadowOf(main).getNextStartedService());

        main.findViewById(R.id.main_grzx).performClick();
        TestSupport.idleUntil(() -> true);
        main.findViewById(R.id.grzx_http).performClick();
        HttpActivity http = Robolectric.buildActivity(HttpActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        // Ticking autorun here is what makes the second MainActivity launch at the end start the
        // server by itself.
        http.findViewById(R.id.http_autocheck).performClick();
        http.findViewById(R.id.http_start).performClick();
        // The start button only records a startService request; runStartedService builds the
        // service from it.
        runStartedService(http);
        TextView message = http.findViewById(R.id.http_message);
        // the status flag is set on the server's thread just before it posts the message
        TestSupport.idleUntil(() -> message.getText().toString().startsWith("服务已经启动!"));
        assertTrue(message.getText().toString(), message.getText().toString().contains("http://" + CoreService.getAddress() + ":8080"));
        // While the server runs, the same button is relabelled to stop it.
        assertEquals("停止服务", ((Button) http.findViewById(R.id.http_start)).getText().toString());

        // The space in the name checks that the URL-encoded path is decoded, and that the download
        // header keeps the space unencoded.
        File file = new File(Environment.getExternalStorageDirectory(), "a b.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("0123456789".getBytes());
        }
        String q = URLEncoder.encode(file.getPath(), "UTF-8");
        // A plain GET returns the whole file with status 200 and no Content-Disposition header.
        assertEquals(Arrays.asList("200", "0123456789", "null"), Arrays.asList(get("/downhandler?filepath=" + q, null)));
        // The open-ended range bytes=6- over the ten bytes "0123456789" covers offsets 6 to 9,
        // giving "6789".
        assertEquals("6789", get("/downhandler?filepath=" + q, "bytes=6-")[1]);
        // 分段请求：206，只发所请求的字节
        assertEquals(Arrays.asList("206", "234"), Arrays.asList(get("/downhandler?filepath=" + q, "bytes=2-4")).subList(0, 2));
        // 应用自己的文件（手机存储目录之外）不提供
        File own = new File(http.getFilesDir(), "own.txt");
        Files.write(own.toPath(), "own".getBytes());
        // A path in the app's own files directory is answered with 400.
        assertEquals("400", get("/downhandler?filepath=" + URLEncoder.encode(own.getPath(), "UTF-8"), null)[0]);
        // loadtype=down turns the response into an attachment named after the file.
        String[] down = get("/downhandler?loadtype=down&filepath=" + q, null);
        assertEquals("0123456789", down[1]);
        assertEquals("attachment;filename=a b.txt", down[2]);
        // A path that does not exist gets status 400 with the error text as its body.
        assertEquals(Arrays.asList("400", "加载错误"), Arrays.asList(get("/downhandler?filepath=%2Fnone", null)).subList(0, 2));
        // The index page for a file links to the download URL for that file.
        String page = get("/index.html?filepath=" + q, null)[1];
        assertTrue(page, page.contains("/downhandler?loadtype=down&filepath="));

        // Clicking again requests a stop. Robolectric only records that request, so the test
        // destroys the service itself and waits for the stopped message.
        http.findViewById(R.id.http_start).performClick();
        assertEquals(CoreService.class.getName(), shadowOf(http).getNextStoppedService().getComponent().getClassName());
        service.destroy();
        // Cleared so that stopServer does not destroy the service a second time.
        service = null;
        TestSupport.idleUntil(() -> "服务停止!".equals(message.getText().toString()));

        // 勾选了自动启动：下次启动应用时开启服务
        MainActivity again = TestSupport.start();
        // Fails unless the new launch recorded a CoreService start, which only happens because
        // autorun was ticked.
        runStartedService(again);
    }

    /** Shows a QR code of text to the capture screen that from opened, as the camera's preview frame. */
    private static MipcaActivityCapture scan(Activity from, String text) {
        // Takes the first recorded start whose component is the capture screen. Intents without a
        // component are skipped.
        Intent intent = shadowOf(from).getNextStartedActivity();
        while (intent.getComponent() == null || !MipcaActivityCapture.class.getName().equals(intent.getComponent().getClassName())) {
            intent = shadowOf(from).getNextStartedActivity();
        }
        MipcaActivityCapture capture = Robolectric.buildActivity(MipcaActivityCapture.class, intent).setup().get();
        // 系统建好预览的Surface，通知登记的回调；相机随之打开
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf((SurfaceView) capture.findViewById(R.id.capture_preview)).getFakeSurfaceHolder();
        // Iterates over a copy, so callbacks added or removed during surfaceCreated cannot disturb
        // the loop.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) callback.surfaceCreated(holder);
        // The camera is the activity's private field, opened once the surface exists.
        Camera camera = ReflectionHelpers.getField(capture, "camera");
        Camera.Size size = camera.getParameters().getPreviewSize();
        // The code is square and placed in the frame's top-left corner, so its side is the shorter
        // preview dimension.
        int side = Math.min(size.width, size.height);
        Bitmap qr = FileUtils2.createQrCode(text, side, side);
        // A YUV 4:2:0 frame holds width*height luminance bytes followed by half as many chroma
        // bytes; for example, 640x480 gives 307200 + 153600 = 460800 bytes.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        // Every byte starts at 0xff, so the luminance around the code is white.
        Arrays.fill(frame, (byte) 0xff);
        for (int y = 0; y < side; y++) {
            for (int x = 0; x < side; x++) {
                // Only the luminance plane is written: black QR pixels become 0 and all others
                // 0xff, with row y starting at byte y*width.
                frame[y * size.width + x] = (byte) (qr.getPixel(x, y) == 0xff000000 ? 0 : 0xff);
            }
        }
        shadowOf(camera).invokePreviewCallback(frame);
        TestSupport.idleUntil(capture::isFinishing);
        return capture;
    }

    @Test
    public void aScannedCodeIsDecodedAndActedOnByKind() throws Exception {
        MainActivity main = TestSupport.start();
        main.findViewById(R.id.tab03_panel_scan).performClick();
        // A URL result opens the in-app browser, with the scanned text as its URL extra.
        scan(main, "https://www.vendor.example/page");
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals(WebBrowsActivity.class.getName(), web.getComponent().getClassName());
        assertEquals("https://www.vendor.example/page", web.getStringExtra("URL"));

        main.findViewById(R.id.tab03_panel_scan).performClick();
        // Plain text is shown in the app's message dialog.
        scan(main, "hello 扫码");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("hello 扫码", ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.mydlog_message)).getText().toString());

        main.findViewById(R.id.tab03_panel_scan).performClick();
        // From the tools tab, JSON with cmdType 2 is rejected as the wrong kind of scan, and
        // cmdType 1 is refused until a user is logged in.
        scan(main, "{\"id\":\"s1\",\"cmdType\":2}");
        assertEquals("扫码业务不匹配!", ShadowToast.getTextOfLatestToast());

        main.findViewById(R.id.tab03_panel_scan).performClick();
        scan(main, "{\"id\":\"s1\",\"cmdType\":1}");
        assertEquals("当前App未登录!", ShadowToast.getTextOfLatestToast());

        assertEquals("true", TestSupport.login(main, TestSupport.USER, TestSupport.PASS));
        main.findViewById(R.id.tab03_panel_scan).performClick();
        // Toasts are cleared first, so idleUntil waits for the login result and not for an earlier
        // toast.
        ShadowToast.reset();
        scan(main, "{\"id\":\"s1\",\"cmdType\":1}");
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("扫码登录成功", ShadowToast.getTextOfLatestToast());

        // 文件界面的“扫码发送”（按钮13）：服务未运行时拒绝，运行时带上文件的下载地址
        ScanManager.startScan(main, ScanManager.MODE_SERVER, "/sdcard/x.txt");
        // With no server running, a send scan is refused at once with a toast.
        assertEquals("请先在个人中心启动远程服务!", ShadowToast.getTextOfLatestToast());
        // Starting the server directly also only records a request, which runStartedService turns
        // into a running service.
        CoreService.startServer(main, CoreService.START_ANDSERVER);
        runStartedService(main);
        ScanManager.startScan(main, ScanManager.MODE_SERVER, "/sdcard/x.txt");
        ShadowToast.reset();
        scan(main, "{\"id\":\"s2\",\"cmdType\":2}");
        TestSupport.idleUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
        // The stub backend writes what it received to state.json. The send URL must be this
        // server's index page for the chosen file.
        String state = new String(Files.readAllBytes(new File(StubServer.startOnce(), "state.json").toPath()), "UTF-8");
        assertTrue(state.contains("\"sendUrl\":\"http://" + CoreService.getAddress() + ":8080/index.html?filepath=/sdcard/x.txt\""));
    }
}
