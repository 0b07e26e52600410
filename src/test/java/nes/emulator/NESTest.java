/*
 * Robolectric tests that start `NES`, take the `DownloadMgr` bridge from the shadow `WebView`, and
 * drive `openGame` with bundled assets and a local HTTP server. Callbacks are named start,
 * progress, ok and fail, so the evaluated script text shows which one fired and with what
 * argument. Download threads post their calls to the main looper, and `pump` runs those one at a
 * time and records each script. Every wait loop fails once the 10-second deadline passes.
 */
package nes.emulator;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.valranex.download.DownloadMgr;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class NESTest {

	/**
	 * Twenty thousand bytes beginning with "NES" and 0x1A, the signature `Emulator` accepts; the
	 * rest are zeros.
	 */
	private static final byte[] ROM = Arrays.copyOf("NES\u001a".getBytes(), 20000);

	private ShadowWebView web;
	private DownloadMgr page;
	private String folder;
	private List<String> answers = new ArrayList<String>();
	/**
	 * JUnit builds a new instance per test, so each test gets its own 10 seconds.
	 */
	private long deadline = System.currentTimeMillis() + 10000;

	@Before
	public void start() {
		NES nes = Robolectric.buildActivity(NES.class).setup().get();
		// The `WebView` is the content view's only child, because `onCreate` sets it as the
		// content view.
		this.web = shadowOf((WebView) ((ViewGroup) nes.findViewById(android.R.id.content)).getChildAt(0));
		this.page = (DownloadMgr) this.web.getJavascriptInterface("DownloadMgr");
		this.page.setCallback("start", "progress", "ok", "fail");
		// The tests append file names straight onto this path, expecting it to end with a
		// separator.
		this.folder = this.page.getFolderStorage();
	}

	// Runs one answer that a download thread posted to the page, or waits.
	private void pump() throws InterruptedException {
		assertTrue(System.currentTimeMillis() < this.deadline);
		// When nothing is queued yet, sleeping briefly lets download threads post their calls.
		if (shadowOf(Looper.getMainLooper()).isIdle()) {
			Thread.sleep(10);
		} else {
			shadowOf(Looper.getMainLooper()).runOneTask();
			// The last evaluated script is recorded after every task, so a task that evaluated
			// nothing repeats the previous entry.
			this.answers.add(this.web.getLastEvaluatedJavascript());
		}
	}

	private String serve() throws IOException {
		// Port 0 lets the system pick a free port, which `serve` reads back for the base URL.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				String path = exchange.getRequestURI().getPath();
				// "/missing.nes" is not found; "/cut.nes" promises twice the bytes it sends.
				exchange.sendResponseHeaders(path.equals("/missing.nes") ? 404 : 200, path.equals("/cut.nes") ? 2 * ROM.length : ROM.length);
				// The full `ROM` is written in every case, so "/cut.nes" delivers 20000 of the
				// 40000 bytes it declared.
				exchange.getResponseBody().write(ROM);
				exchange.close();
			}
		});
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@Test
	public void startShowsPageWithBridgeAndStorage() {
		assertEquals("file:///android_asset/index.html", this.web.getLastLoadedUrl());
		assertEquals(DownloadMgr.instance(), this.page);
		assertTrue(new File(this.folder).isDirectory());
	}

	@Test
	public void installsBundledGameOrFails() {
		this.page.openGame("b", "roms/blank.nes");
		// The bundled 16-byte asset is copied into the folder as "b.nes" and run at once.
		assertTrue(ShadowLog.getLogsForTag(Emulator.TAG).toString().contains("Running " + this.folder + "b.nes (16 bytes)"));
		this.page.openGame("none", "roms/none.nes");
		assertEquals("fail(\"none\")", this.web.getLastEvaluatedJavascript());
	}

	@Test
	public void downloadsTwoGamesAtOnceThenOpensFromStorage() throws Exception {
		String base = this.serve();
		this.page.openGame("m1", base + "/mario.nes");
		this.page.openGame("m2", base + "/zelda.nes");
		while (!this.answers.contains("ok(\"m1\")") || !this.answers.contains("ok(\"m2\")")) {
			this.pump();
		}
		assertTrue(this.answers.contains("start(\"m2\")"));
		// The progress argument is itself a JSON string, so quoting escapes its inner quotes; per
		// 100 means all 20000 bytes arrived.
		assertTrue(this.answers.contains("progress(\"{\\\"id\\\":\\\"m1\\\",\\\"per\\\":100}\")"));
		assertTrue(Arrays.equals(ROM, Files.readAllBytes(new File(this.folder + "m2.nes").toPath())));
		// No pumping follows, because a game already in storage is loaded within this call.
		this.page.openGame("m1", base + "/mario.nes");
		assertTrue(ShadowLog.getLogsForTag(Emulator.TAG).toString().contains("Running " + this.folder + "m1.nes (20000 bytes)"));
	}

	@Test
	public void refusesBadIdUrlServerErrorAndCutDownload() throws Exception {
		this.page.openGame("../x", "roms/blank.nes");
		// The quoted id shows "/" escaped as "\/".
		assertEquals("fail(\"..\\/x\")", this.web.getLastEvaluatedJavascript());
		this.page.openGame("bad", "httpz://host/g.nes");
		assertEquals("fail(\"bad\")", this.web.getLastEvaluatedJavascript());
		String base = this.serve();
		this.page.openGame("e", base + "/missing.nes");
		this.page.openGame("c", base + "/cut.nes");
		// Split gives one more piece than there are matches, so the loop runs until two
		// `connectionLost` logs appear: one for the 404 and one for the cut file.
		while (ShadowLog.getLogsForTag(DownloadMgr.DOWNLOAD_TAG).toString().split("connectionLost").length < 3) {
			this.pump();
		}
		assertFalse(this.answers.toString().contains("ok("));
		// An empty folder shows that neither failure left a final or ".part" file behind.
		assertEquals(0, new File(this.folder).list().length);
		assertFalse(new File(this.folder + "../x.nes").exists());
	}

	/**
	 * The test passes only if the last call throws; a failing assertion above would end it with an
	 * `AssertionError` first.
	 */
	@Test(expected = IllegalArgumentException.class)
	public void givesSlotPathsInsideFolder() {
		assertEquals(this.folder + "g_1.bin", this.page.getGameSlotPath("g", "1"));
		assertEquals(this.folder + "g_1.png", this.page.getGameImageSlotPath("g", "1"));
		this.page.getGameSlotPath("../g", "1");
	}
}
