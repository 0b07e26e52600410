/*
 * Bridges a JavaScript page to local game files. A request either opens a ROM already in the
 * storage folder, copies a bundled asset into that folder, or queues an HTTP download, and each
 * outcome is reported back by calling a named JavaScript function. The class is used as a lazily
 * created single instance, and init must run before anything else because it sets the storage
 * folder and creates the download manager. Each download is tracked in a map from task token to id
 * and URL, which the listener callbacks read to route start, progress and completion events.
 */
package com.valranex.download;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.os.Environment;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.valranex.download.core.DownloadManagerPro;
import com.valranex.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;

import nes.emulator.NES;

import org.json.JSONObject;

public class DownloadMgr implements DownloadManagerListener {

	public static final String DOWNLOAD_TAG = "StorageNES";
	public static final String DOWNLOAD_FOLDER = "/StorageNES/";
	private static final int MAX_FILE_DOWNLOAD = 10;

	private static DownloadMgr _inst = null;

	private DownloadManagerPro dm = null;

	private String folderStorage = "";

	private String startCB = "";
	private String progressCB = "";
	private String successCB = "";
	private String failCB = "";

	/**
	 * Holds one entry per active download; it is added before the transfer starts and removed on
	 * completion or when the start fails.
	 */
	private Map<Long, DownloadState> downloads = new HashMap<Long, DownloadState>();

	@SuppressLint("UseSparseArrays")
	public DownloadMgr() {

	}

	public static DownloadMgr instance() {

		if (_inst == null) {
			_inst = new DownloadMgr();
		}

		return _inst;
	}

	public void init() {
		Log.i(DOWNLOAD_TAG, "init Downloader");

		// The folder path ends with a separator, so names are appended directly: id "abc" gives
		// the external storage root followed by /StorageNES/abc.nes.
		this.folderStorage = Environment.getExternalStorageDirectory().getAbsolutePath() + DOWNLOAD_FOLDER;
		this.dm = new DownloadManagerPro(NES.instance.getApplicationContext());
		this.dm.init(this.folderStorage, MAX_FILE_DOWNLOAD, this);
	}

	/**
	 * Each argument is the name of a JavaScript function, and the names stay empty until this is
	 * called.
	 */
	@JavascriptInterface
	public void setCallback(String sCB, String pCB, String cCB, String fCB) {
		this.startCB = sCB;
		this.progressCB = pCB;
		this.successCB = cCB;
		this.failCB = fCB;
	}

	@JavascriptInterface
	public void openGame(String id, String url) {
		try {
			// getGamePath throws IllegalArgumentException for an id that resolves outside the
			// storage folder, and that is reported through the fail callback.
			if (this.isGameExists(id)) {
				NES.instance.openGame(this.getGamePath(id));
				return;
			}
		} catch (IllegalArgumentException e) {
			this.failDownloadCB(id);
			return;
		}
		// Any URL containing "http" anywhere is downloaded, and anything else is treated as an
		// asset path.
		if (this.isGameDownload(url)) {
			this.downloadFile(id, url);
		} else {
			this.moveFile(id, url);
		}
	}

	public void downloadFile(String id, String url) {
		Log.i(DOWNLOAD_TAG, "DownloadFile " + id + " : " + url);

		try {
			// This call only validates the id before a task is created.
			this.getGamePath(id);
		} catch (IllegalArgumentException e) {
			this.failDownloadCB(id);
			return;
		}

		int token = this.dm.addTask(id, url, true, true);
		DownloadState nState = new DownloadState(id, url);
		// The int token is widened so that the boxed key is a Long. An Integer key would never
		// equal the Long passed to the listener methods, so every lookup would return null.
		this.downloads.put((long) token, nState);

		try {
			this.dm.startDownload(token);
			Log.i(DOWNLOAD_TAG, "StartDownload " + token + " | " + nState.toString());
		} catch (IOException e) {
			e.printStackTrace();
			this.downloads.remove((long) token);
			this.failDownloadCB(id);
		}
	}

	public void moveFile(String id, String url) {
		Log.i(DOWNLOAD_TAG, "MoveFile " + id + " : " + url);
		try {
			AssetManager aMgr = NES.instance.getAssets();
			boolean res = copyAsset(aMgr, url, this.getGamePath(id));
			if (res) {
				NES.instance.openGame(this.getGamePath(id));
				return;
			}
		} catch (Exception e) {

		}
		// Reached when the copy returns false or anything throws, including an invalid id.
		this.failDownloadCB(id);
	}

	public String getFolderStorage() {
		return this.folderStorage;
	}

	public String getGamePath(String id) {
		return this.storagePath(id + ".nes");
	}

	public String getGameSlotPath(String id, String slot) {
		return this.storagePath(id + "_" + slot + ".bin");
	}

	public String getGameImageSlotPath(String id, String slot) {
		return this.storagePath(id + "_" + slot + ".png");
	}

	private String storagePath(String name) {
		// Both paths are canonicalized, so ".." segments are resolved before the prefix check. For
		// id "../x" the target lands in the parent folder and the call throws. An empty folder, as
		// before init, is checked against the working directory.
		String fPath = this.folderStorage + name;
		try {
			String base = new File(this.folderStorage.length() == 0 ? "." : this.folderStorage).getCanonicalPath();
			// Without the trailing separator, a sibling folder such as /StorageNES2/ would also
			// pass the prefix test.
			if (!base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			String target = new File(fPath).getCanonicalPath();
			if (target.startsWith(base)) {
				return fPath;
			}
		} catch (IOException e) {
		}
		// An IOException during canonicalization also ends here.
		throw new IllegalArgumentException("Invalid file name: " + name);
	}

	private boolean isGameExists(String id) {
		File file = new File(this.getGamePath(id));
		return file.exists();
	}

	private boolean isGameDownload(String url) {
		return (url.indexOf("http") > -1);
	}

	// Callback js

	public void startDownloadCB(String id) {
		NES.instance.callJS(this.startCB, id);
	}

	public void progressDownloadCB(String id, double percent) {
		try {
			JSONObject obj = new JSONObject();
			obj.put("id", id);
			obj.put("per", percent);

			// The payload is a JSON string such as {"id":"abc","per":42.5}, and JSON errors are
			// ignored.
			NES.instance.callJS(this.progressCB, obj.toString());
		} catch (Exception e) {
		}
	}

	public void successDownloadCB(String id, String url) {
		NES.instance.callJS(this.successCB, id);
	}

	public void failDownloadCB(String id) {
		NES.instance.callJS(this.failCB, id);
	}

	// FileUtils
	private static boolean copyAsset(AssetManager assetManager, String fromAssetPath, String toPath) {
		Log.i(DOWNLOAD_TAG, "Copy assest " + fromAssetPath + " -> " + toPath);
		// Returns false on any exception, including a missing asset. Both streams are closed
		// before true is returned.
		try (InputStream in = assetManager.open(fromAssetPath)) {
			new File(toPath).createNewFile();
			try (OutputStream out = new FileOutputStream(toPath)) {
				copyFile(in, out);
				out.flush();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		// Only the bytes actually read are written, so the last partial chunk is not padded.
		while ((read = in.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
	}

	// DOWNLOAD MANAGER LISTENER
	@Override
	public void OnDownloadStarted(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadStarted " + taskId + " vs " + this.downloads.toString());
		// Expects the entry that downloadFile registered for this token.
		DownloadState nState = this.downloads.get(taskId);
		this.startDownloadCB(nState.id);
	}

	@Override
	public void OnDownloadPaused(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadPaused " + taskId);
	}

	@Override
	public void onDownloadProcess(long taskId, double percent, long downloadedLength) {
		Log.i(DOWNLOAD_TAG, "onDownloadProcess " + taskId + " : " + percent + " : " + downloadedLength);

		DownloadState nState = this.downloads.get(taskId);
		nState.per = percent;
		this.progressDownloadCB(nState.id, percent);
	}

	@Override
	public void OnDownloadFinished(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadFinished " + taskId);
	}

	@Override
	public void OnDownloadRebuildStart(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadRebuildStart " + taskId);
	}

	@Override
	public void OnDownloadRebuildFinished(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadRebuildFinished " + taskId);
	}

	@Override
	public void OnDownloadCompleted(long taskId) {
		Log.i(DOWNLOAD_TAG, "OnDownloadCompleted " + taskId);
		DownloadState nState = this.downloads.get(taskId);
		this.successDownloadCB(nState.id, nState.url);
		// The entry is removed only after the success callback has read its id and URL.
		this.downloads.remove(taskId);
	}

	@Override
	public void connectionLost(long taskId) {
		Log.i(DOWNLOAD_TAG, "connectionLost " + taskId);
	}

}
