package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.lanmevia.shareit.server.HotspotService;

import java.lang.reflect.Method;
import java.net.BindException;
import java.net.DatagramSocket;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class PlumbingTest {

    /** Registers on two registries, with one handler per event type, as FileSelectActivity does. */
    public static class Screen {
        final List<Object> seen = new ArrayList<>();

        @EventSubscriber
        public void finishSelf(UserHolder.Entry entry) {
            seen.add(entry);
        }

        @EventSubscriber
        public void finishSelf(PrefsHolder.Entry entry) {
            seen.add(entry);
        }
    }

    @Test
    public void registryHandsEachEventToTheHandlerOfItsType() {
        Screen screen = new Screen();
        UserHolder.getInstance().register(screen);
        PrefsHolder.getInstance().register(screen);
        PrefsHolder.Entry entry = new PrefsHolder.Entry();
        PrefsHolder.getInstance().post(entry);
        PrefsHolder.getInstance().post("no handler takes a String");
        assertEquals(1, screen.seen.size());
        assertTrue(screen.seen.get(0) == entry);

        UserHolder.getInstance().unregister(screen);
        PrefsHolder.getInstance().unregister(screen);
        PrefsHolder.getInstance().post(new PrefsHolder.Entry());
        assertEquals(1, screen.seen.size());
    }

    @Test
    public void qrBitmapDecodesBackToItsText() throws Exception {
        String text = "AndroidShare_1234:ir6N3Op3u4L9Wf";
        Bitmap bitmap = QrCodeUtils.createQrBitmap(text, 300);
        assertEquals(300, bitmap.getWidth());
        int[] pixels = new int[300 * 300];
        bitmap.getPixels(pixels, 0, 300, 0, 0, 300, 300);
        BinaryBitmap image = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(300, 300, pixels)));
        assertEquals(text, new QRCodeReader().decode(image).getText());
    }

    @Test
    public void requestLineLosesItsQueryAndGivesDecodedValues() {
        HttpRequestParser parser = new HttpRequestParser();
        parser.parse("GET /get/download_item?item_id=a%20b&g_id=group_1 HTTP/1.1\r\nHost: 127.0.0.1:8853\r\n"
                + "Content-Type: multipart/form-data; boundary=xyz\r\n\r\n");
        assertTrue(parser.isGet());
        assertEquals("GET /get/download_item HTTP/1.1", parser.getPath());
        assertEquals("a b", parser.getParam("item_id"));
        assertEquals("group_1", parser.getParam("g_id"));
        assertNull(parser.getParam("none"));
        assertEquals("multipart/form-data; boundary=xyz", parser.getContentType());

        HttpRequestParser empty = new HttpRequestParser();
        empty.parse(null);
        assertFalse(empty.isGet() || empty.isPost() || empty.isOptions());
    }

    @Test
    public void hotspotServiceAnswersHostPingerAndStopsItsOwnThread() throws Exception {
        ServiceController<HotspotService> hotspot = Robolectric.buildService(HotspotService.class).create();
        Thread.sleep(200);
        HostPinger pinger = new HostPinger();
        pinger.setHost("127.0.0.1");
        Method ping = HostPinger.class.getDeclaredMethod("pingHost");
        ping.setAccessible(true);
        assertTrue((Boolean) ping.invoke(pinger));

        hotspot.destroy();
        assertFalse(Thread.currentThread().isInterrupted());
        // The port comes free once the responder's own thread has left its receive.
        for (long deadline = System.currentTimeMillis() + 2000; ; Thread.sleep(20)) {
            try {
                new DatagramSocket(45639).close();
                break;
            } catch (BindException e) {
                assertTrue(System.currentTimeMillis() < deadline);
            }
        }
    }
}
