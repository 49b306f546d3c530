package com.lanmevia.shareit.server;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import unnamed.WifiHelper;

/**
 * The browser's side of web share: the page is served on port 8853 while WebTransferService runs,
 * and nothing answers once it is gone.
 */
@RunWith(RobolectricTestRunner.class)
public class WebTransferServiceTest {

    @After
    public void tearDown() {
        System.clearProperty(WifiHelper.HOST_SETTING);
    }

    @Test
    public void servesThePageUntilTheServiceStops() throws Exception {
        System.setProperty(WifiHelper.HOST_SETTING, "127.0.0.1");
        ServiceController<WebTransferService> service = Robolectric.buildService(WebTransferService.class).create();

        String page = get("/");
        assertTrue(page.startsWith("HTTP/1.1 200"));
        assertTrue(page.contains("http://127.0.0.1:8853"));
        assertTrue(page.contains("/list_info"));

        service.destroy();
        try {
            new Socket("127.0.0.1", 8853).close();
            fail("still serving after stop");
        } catch (ConnectException expected) {
        }
    }

    private static String get(String path) throws Exception {
        try (Socket socket = new Socket("127.0.0.1", 8853)) {
            socket.getOutputStream().write(("GET " + path + " HTTP/1.1\r\nHost: 127.0.0.1:8853\r\n\r\n").getBytes());
            InputStream in = socket.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int len; (len = in.read(buf)) != -1; ) {
                out.write(buf, 0, len);
            }
            return out.toString("UTF-8");
        }
    }
}
