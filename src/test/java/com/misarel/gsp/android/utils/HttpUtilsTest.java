/*
 * Checks HttpUtils and HttpUtil: plain and posted calls, file downloads with progress and gzip,
 * errors on non-2xx replies, and async callbacks on the main thread. A proxy receives the full URL
 * in the request line, so the single handler routes on path alone. serve starts the server once
 * and sets the JVM proxy properties. httpUtilsCallsGoThroughTheProxySetProxySets then clears these
 * properties and sets the proxy through HttpUtils.setProxy instead.
 */
package com.misarel.gsp.android.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import ch.boye.httpclientandroidlib.message.BasicNameValuePair;
import com.misarel.gsp.android.base.net.http.HttpCallback;
import com.misarel.gsp.android.base.net.http.HttpUtil;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPOutputStream;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** HttpUtils and HttpUtil reach files.example through a proxy: a server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
	static final String URL = "http://files.example";
	/**
	 * BODY is 10000 zero bytes, the reply for every path other than /echo.
	 */
	static final byte[] BODY = new byte[10000];
	static HttpServer server;
	/**
	 * The download target lies in the app's files directory.
	 */
	final File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "dl");

	@BeforeClass
	public static void serve() throws IOException {
		// The native library is loaded by a path relative to the working directory, before any SDK
		// call.
		System.load(new File("stubs/target/native/libgspengine.so").getAbsolutePath());
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> { // /echo answers query + body, /missing 404, else BODY
			String path = ex.getRequestURI().getPath(), q = ex.getRequestURI().getRawQuery();
			// For /echo the reply is the raw query followed by the request body: GET /echo?k=v+w
			// gives "k=v+w", and a post of a=1 gives "a=1".
			byte[] out = path.equals("/echo") ? ((q == null ? "" : q) + new String(ex.getRequestBody().readAllBytes())).getBytes() : BODY;
			// The reply is compressed only when Accept-Encoding is exactly "gzip".
			if ("gzip".equals(ex.getRequestHeaders().getFirst("Accept-Encoding"))) {
				ByteArrayOutputStream gz = new ByteArrayOutputStream();
				try (OutputStream o = new GZIPOutputStream(gz)) { o.write(out); }
				out = gz.toByteArray();
				ex.getResponseHeaders().set("Content-Encoding", "gzip");
			}
			// out is complete here, so its length is sent as a fixed Content-Length.
			ex.sendResponseHeaders(path.equals("/missing") ? 404 : 200, out.length);
			ex.getResponseBody().write(out);
			ex.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@AfterClass
	public static void stop() { server.stop(0); }

	@Test
	public void httpUtilsCallsGoThroughTheProxySetProxySets() throws Exception {
		// The port is read before the properties are cleared; once they are gone, only setProxy
		// can route these calls to the server.
		String port = System.getProperty("http.proxyPort");
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
		HttpUtils.setProxy("127.0.0.1", Integer.parseInt(port));
		assertEquals("k=v+w", HttpUtils.stringFromUrl(URL + "/echo?k=v+w"));
		assertArrayEquals(BODY, HttpUtils.bytesFromUrl(URL + "/file"));
		assertEquals("a=1", HttpUtils.stringFromPost(URL + "/echo", Collections.singletonMap("a", "1")));
		assertArrayEquals(BODY, HttpUtils.bytesFromPost(URL + "/file", new byte[1]));
		List<long[]> steps = new ArrayList<long[]>();
		// Each progress call passes the bytes done and the total size; the last one must be
		// {10000, 10000}.
		HttpUtils.downloadFromUrl(URL + "/file", file.getPath(), (done, size) -> steps.add(new long[] {done, size}));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
		assertTrue(steps.size() > 1);
		assertArrayEquals(new long[] {BODY.length, BODY.length}, steps.get(steps.size() - 1));
	}

	@Test
	public void statusOutside2xxRaisesIOExceptionAndWritesNoFile() {
		// A 404 raises IOException for get, post and download alike, and the download leaves no
		// file behind.
		assertThrows(IOException.class, () -> HttpUtils.stringFromUrl(URL + "/missing"));
		assertThrows(IOException.class, () -> HttpUtils.stringFromPost(URL + "/missing", new byte[1]));
		assertThrows(IOException.class, () -> HttpUtils.downloadFromUrl(URL + "/missing", file.getPath()));
		assertFalse(file.exists());
	}

	@Test
	public void downloadUnzipsAGzipReply() throws Exception {
		// Passing true asks for gzip; the call returns the uncompressed length, 10000, and the
		// file holds BODY.
		assertEquals(BODY.length, HttpUtils.downloadFromUrl(URL + "/file", file.getPath(), true));
		assertArrayEquals(BODY, Files.readAllBytes(file.toPath()));
	}

	@Test
	public void httpUtilCallsAndAsyncAnswersOnTheUiThread() throws Exception {
		// The map is sent as the query, so /echo answers "a=b".
		assertEquals("a=b", HttpUtil.get(URL + "/echo", Collections.singletonMap("a", "b")));
		// post makes its own client, without the proxy
		assertEquals("x=y", HttpUtil.post("http://127.0.0.1:" + server.getAddress().getPort() + "/echo", new BasicNameValuePair("x", "y")));
		// Non-ASCII values are percent-encoded as UTF-8: U+91D1 becomes %E9%87%91.
		assertEquals("a=%E9%87%91", HttpUtil.get(URL + "/echo", Collections.singletonMap("a", "\u91d1")));
		// each non-200 reply gives its connection back: 21 of them outlast the pool's 20 per host
		assertTrue(Executors.newSingleThreadExecutor().submit(() -> {
			for (int i = 0; i < 21; i++) {
				assertThrows(RuntimeException.class, () -> HttpUtil.get(URL + "/missing"));
			}
			return true;
		}).get(30, TimeUnit.SECONDS));
		List<String> answers = new ArrayList<String>();
		// Each answer is tagged with whether it ran on the main looper, so the expected "true:"
		// prefixes prove delivery on the UI thread.
		HttpCallback cb = new HttpCallback() {
			public void onSuccess(String response) { answers.add(onUi() + ":" + response); }
			public void onError(int code, String error, String response) { answers.add(onUi() + ":" + code); }
		};
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		HttpUtil.asyncGet(activity, cb, URL + "/echo?g=1");
		HttpUtil.asyncPost(activity, cb, URL + "/echo", Collections.singletonMap("p", "2"));
		HttpUtil.asyncGet(activity, cb, URL + "/missing");
		// Idles the main looper until all three answers arrive or 10 s pass.
		for (long end = System.currentTimeMillis() + 10000; answers.size() < 3 && System.currentTimeMillis() < end; Thread.sleep(50)) {
			shadowOf(Looper.getMainLooper()).idle();
		}
		// The three async calls can finish in any order, so the answers are sorted first; the 404
		// reaches onError with code 404.
		Collections.sort(answers);
		assertEquals(Arrays.asList("true:404", "true:g=1", "true:p=2"), answers);
	}

	static boolean onUi() { return Looper.myLooper() == Looper.getMainLooper(); }
}
