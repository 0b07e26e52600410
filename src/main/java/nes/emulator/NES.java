/*
 * Activity that shows an asset web page whose script reaches `DownloadMgr` through a JavaScript
 * bridge, passes results back by calling named page functions, and loads ROM files into the
 * emulator.
 */
package nes.emulator;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

import com.valranex.download.DownloadMgr;

import org.json.JSONObject;

public class NES extends Activity {

	public static NES instance = null;

	private WebView webView = null;
	private Emulator emulator = new Emulator();

	@SuppressLint("SetJavaScriptEnabled")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static reference lets other code call `callJS` and `openGame` on the live activity.
		instance = this;

		this.webView = new WebView(this);
		this.webView.getSettings().setJavaScriptEnabled(true);
		// The bridge is added before `loadUrl`, so the page script can see "DownloadMgr" from its
		// first load.
		this.webView.addJavascriptInterface(DownloadMgr.instance(), "DownloadMgr");
		this.setContentView(this.webView);

		DownloadMgr.instance().init();
		this.webView.loadUrl("file:///android_asset/index.html");
	}

	public void callJS(final String callback, final String arg) {
		// Download threads call this too; the `WebView` must be touched on the UI thread.
		this.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// With callback "ok" and arg "m1" this evaluates ok("m1"); quoting keeps any arg a
				// single string literal.
				NES.this.webView.evaluateJavascript(callback + "(" + JSONObject.quote(arg) + ")", null);
			}
		});
	}

	public void openGame(String path) {
		this.emulator.loadRom(path);
	}
}
