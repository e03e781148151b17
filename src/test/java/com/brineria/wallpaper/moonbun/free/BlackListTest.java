/*
 * Checks that the engine's two black-list calls each send one form POST ending with the service's
 * current deviceID. receive acts as the server for one request. It reads the headers up to their
 * closing blank line, then exactly Content-Length bytes of body, answers with an empty 200 and
 * returns the text. assertForm then checks the path, the action and the last field.
 */
package com.brineria.wallpaper.moonbun.free;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The ad network is not rebuilt: surefire's -Djdk.net.hosts.file points its host at this
 * machine, where this test listens on port 80 in its place.
 */
@RunWith(RobolectricTestRunner.class)
public class BlackListTest {

	/** Answers one request with 200 and returns its request line, headers and form body. */
	static String receive(ServerSocket server) throws Exception {
		try (Socket client = server.accept()) {
			InputStream in = client.getInputStream();
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			// Reads one byte at a time, so nothing past the headers is taken before the body's
			// length is known.
			while (!request.toString("ISO-8859-1").endsWith("\r\n\r\n")) {
				request.write(in.read());
			}
			Matcher length = Pattern.compile("(?i)content-length: (\\d+)").matcher(request.toString("ISO-8859-1"));
			assertTrue(length.find());
			// The text then ends exactly where the form ends, which the endsWith check in
			// assertForm relies on.
			request.write(in.readNBytes(Integer.parseInt(length.group(1))));
			client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
			return request.toString("ISO-8859-1");
		}
	}

	static void assertForm(String request, String action, String imei) {
		assertTrue(request, request.startsWith("POST /api.php HTTP/1.1\r\n"));
		assertTrue(request, request.contains("\r\n\r\nmodel=app&action=" + action + "&APIKEY="));
		assertTrue(request, request.endsWith("&imei=" + imei));
	}

	@Test
	public void blackListRequestsPostTheDeviceIdToTheAdNetwork() throws Exception {
		WallpaperMoonBun service = Robolectric.setupService(WallpaperMoonBun.class);
		WallpaperMoonBun.WallpaperEngine engine = (WallpaperMoonBun.WallpaperEngine) service.onCreateEngine();
		try (ServerSocket server = new ServerSocket(80, 1, InetAddress.getByName("127.0.0.1"))) {
			// accept gives up after ten seconds, so the test fails rather than hangs when no
			// request comes.
			server.setSoTimeout(10000);
			service.deviceID = "356938035643809";
			engine.postAddBlackListData();
			assertForm(receive(server), "add_imei_black", "356938035643809");
			service.deviceID = "490154203237518";
			engine.postRemoveBlackListData();
			assertForm(receive(server), "remove_imei_black", "490154203237518");
		}
	}
}
