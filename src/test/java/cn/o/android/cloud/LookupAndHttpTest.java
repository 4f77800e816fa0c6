/*
 * Checks the cloud lookups and the HTTP helpers against test servers. The lookup test drives
 * OcnSearchManager and ProjConvert and expects answers on a worker thread with fixed coordinates.
 * The picture test serves a PNG written into VendorServer's file tree. The network test runs a
 * local HttpServer that records each request, to check GET, POST, cookies, multipart upload, raw
 * loading and the read timeout; NetworkManager keeps cookies between calls, so the order of its
 * requests matters.
 */
package cn.o.android.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.os.Looper;

import cn.o.android.cloud.constant.OcnSearchType;
import cn.o.android.cloud.searchcondition.OcnXYSearchInfo;
import cn.o.android.io.NetworkManager;
import cn.o.android.map.geometry.OPoint;
import cn.o.android.stubs.VendorServer;
import cn.o.android.utils.ProjConvert;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LookupAndHttpTest {

	/**
	 * Waits up to ten seconds, so a lookup that never calls back fails the test instead of hanging
	 * it.
	 */
	private static <T> T take(BlockingQueue<T> queue) throws InterruptedException {
		T value = queue.poll(10, TimeUnit.SECONDS);
		assertNotNull("no answer", value);
		return value;
	}

	@Test
	public void lookUpsAnswerOnTheWorkerThreadWithTheStandInsPoint() throws Exception {
		VendorServer.files();
		BlockingQueue<Object[]> answers = new ArrayBlockingQueue<>(4);
		// Each answer records the thread it came on, so the test can check that it is not the main
		// thread.
		IOcnSearchListener listener = response -> answers.add(new Object[] { response, Thread.currentThread() });

		OcnXYSearchInfo gps = new OcnXYSearchInfo("39.91", "116.39");
		OcnSearchManager.getInstance().searchOcnXY(gps, listener);
		Object[] answer = take(answers);
		ServerResponse response = (ServerResponse) answer[0];
		assertTrue(response.isSuccess());
		assertEquals(OcnSearchType.REQ_OCNXY, response.getReqId());
		assertEquals("{\"x\":1012244,\"y\":1121560}", response.getResponseStr());
		// The response carries, as user data, the very search info object it was asked with.
		assertSame(gps, response.getUserData());
		assertFalse(answer[1] == Looper.getMainLooper().getThread());

		OcnXYSearchInfo baidu = new OcnXYSearchInfo("39.916", "116.4065");
		OcnSearchManager.getInstance().searchOcnXYFromBaiduXY(baidu, listener);
		response = (ServerResponse) take(answers)[0];
		assertTrue(response.isSuccess());
		assertEquals(OcnSearchType.REQ_OCNXY_FROMBAIDUXY, response.getReqId());
		assertEquals("{\"x\":1013244,\"y\":1121560}", response.getResponseStr());

		// A latitude that is not a number makes the lookup fail with error id 22.
		OcnSearchManager.getInstance().searchOcnXY(new OcnXYSearchInfo("north", "116.39"), listener);
		response = (ServerResponse) take(answers)[0];
		assertFalse(response.isSuccess());
		assertEquals(22, response.getErrorMsgId());

		BlockingQueue<OPoint> points = new ArrayBlockingQueue<>(4);
		// The converter answers through a callback, collected in a queue like the lookups.
		ProjConvert.gpsToOcn(new OPoint(116.40f, 39.90f), points::add);
		OPoint p = take(points);
		assertEquals(1013244, p.getX(), 0);
		assertEquals(1122560, p.getY(), 0);
		ProjConvert.baiduToOcn(new OPoint(116.3865f, 39.926f), points::add);
		p = take(points);
		// This conversion is checked with a tolerance of 2 units per axis, while the earlier one
		// must match exactly.
		assertEquals(1011244, p.getX(), 2);
		assertEquals(1120560, p.getY(), 2);
	}

	@Test
	public void loadImageFromUrlDecodesAServedPictureAndGivesNullForAMissingOne() throws Exception {
		File root = VendorServer.files();
		// A file under the server's root is served at the same path in the URL, which the load
		// below relies on.
		File file = new File(root, "pictures/blue.png");
		file.getParentFile().mkdirs();
		Bitmap blue = Bitmap.createBitmap(12, 8, Bitmap.Config.ARGB_8888);
		blue.eraseColor(0xff0000ff);
		try (FileOutputStream out = new FileOutputStream(file)) {
			blue.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		Bitmap loaded = OcnSearchManager.loadImageFromUrl("http://tiles.example/pictures/blue.png");
		assertEquals(12, loaded.getWidth());
		assertEquals(0xff0000ff, loaded.getPixel(3, 3));
		// A missing picture gives null, not an exception.
		assertNull(OcnSearchManager.loadImageFromUrl("http://tiles.example/pictures/none.png"));
	}

	@Test
	public void networkManagerGetsPostsKeepsCookiesUploadsAndLoads() throws Exception {
		List<String> seen = new ArrayList<>();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			synchronized (seen) {
				// Requests are logged in order of arrival: 0 is /page, 1 /missing, 2 /login, 3
				// /after, 4 /upload and 5 /data, which the checks below index by.
				seen.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " cookie=" + exchange.getRequestHeaders().getFirst("Cookie")
						+ " type=" + exchange.getRequestHeaders().getFirst("Content-Type") + " body=" + body);
			}
			String path = exchange.getRequestURI().getPath();
			if (path.equals("/login")) {
				// Only /login sets a cookie, so a cookie on a later request proves the client kept
				// it.
				exchange.getResponseHeaders().add("Set-Cookie", "session=s42; Path=/");
			}
			exchange.getResponseHeaders().add("Content-Type", "application/octet-stream");
			byte[] answer = ("answer of " + path + "\nsecond line\n").getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			String base = "http://127.0.0.1:" + server.getAddress().getPort();
			// sendReq drops the final line break of the reply, while loadData below returns the
			// bytes unchanged.
			assertEquals("answer of /page\nsecond line", NetworkManager.sendReq(base + "/page", false, null, null));
			// A 404 reply gives null.
			assertNull(NetworkManager.sendReq(base + "/missing", false, null, null));

			List<NameValuePair> form = new ArrayList<>();
			form.add(new BasicNameValuePair("name", "城 map"));
			assertEquals("answer of /login\nsecond line", NetworkManager.sendReq(base + "/login", true, form, null));
			NetworkManager.sendReq(base + "/after", false, null, null);

			File upload = File.createTempFile("upload", ".txt");
			Files.write(upload.toPath(), "file content 7".getBytes(StandardCharsets.UTF_8));
			List<NameValuePair> files = new ArrayList<>();
			files.add(new BasicNameValuePair("picture", upload.getPath()));
			List<NameValuePair> fields = new ArrayList<>();
			fields.add(new BasicNameValuePair("title", "my title"));
			assertEquals("answer of /upload\nsecond line", NetworkManager.uploadFile(base + "/upload", true, fields, files, null));

			assertEquals("answer of /data\nsecond line\n", new String(NetworkManager.loadData(base + "/data"), StandardCharsets.UTF_8));

			synchronized (seen) {
				assertTrue(seen.get(2), seen.get(2).startsWith("POST /login cookie=null type=application/x-www-form-urlencoded"));
				// The body is the form encoded as UTF-8 percent escapes, with the space written as
				// a plus.
				assertTrue(seen.get(2), seen.get(2).endsWith("body=name=%E5%9F%8E+map"));
				assertTrue(seen.get(3), seen.get(3).startsWith("GET /after cookie=session=s42"));
				assertTrue(seen.get(4), seen.get(4).contains("type=multipart/form-data"));
				assertTrue(seen.get(4), seen.get(4).contains("name=\"picture\"") && seen.get(4).contains("file content 7"));
				assertTrue(seen.get(4), seen.get(4).contains("name=\"title\"") && seen.get(4).contains("my title"));
			}
		} finally {
			server.stop(0);
		}

		// a server that takes the connection and never answers: the request ends at its 60 s read timeout
		ExecutorService caller = Executors.newSingleThreadExecutor();
		// The backlog of 1 lets the system accept the connection while the test never reads from
		// it or answers.
		try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			long start = System.nanoTime();
			// Running the call on its own thread lets the test bound the wait at 90 seconds.
			Future<String> reply = caller.submit(() -> NetworkManager.sendReq("http://127.0.0.1:" + silent.getLocalPort() + "/slow", false, null, null));
			assertNull(reply.get(90, TimeUnit.SECONDS));
			// Taking over 55 seconds shows the call waited out its timeout and then returned null
			// rather than throwing.
			assertTrue(System.nanoTime() - start > TimeUnit.SECONDS.toNanos(55));
		} finally {
			caller.shutdownNow();
		}
	}
}
