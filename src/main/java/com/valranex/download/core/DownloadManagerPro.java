/*
 * Queues downloads under integer tokens and runs them on a fixed thread pool, writing each into
 * one folder and reporting to a single listener. `init` must run before `startDownload`, since the
 * folder, executor and listener stay null until then. `addTask` stores a name and URL under a new
 * token. `startDownload` takes that entry, derives the target file and hands `download` to the
 * pool. `download` writes to a ".part" file, reports each stage, and on any `IOException` deletes
 * the partial file and reports `connectionLost`.
 */
package com.valranex.download.core;

import android.content.Context;

import com.valranex.download.report.listener.DownloadManagerListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class DownloadManagerPro {

	private File folder;
	private DownloadManagerListener listener;
	private ExecutorService executor;
	/**
	 * Starts at zero, so the first token handed out is 1.
	 */
	private AtomicInteger lastToken = new AtomicInteger();
	/**
	 * Holds token to {saveName, url} from `addTask` until `startDownload` removes it, so each
	 * token can be started once.
	 */
	private Map<Integer, String[]> tasks = new ConcurrentHashMap<Integer, String[]>();

	public DownloadManagerPro(Context context) {
	}

	public void init(String folder, int max, DownloadManagerListener listener) {
		this.folder = new File(folder);
		this.folder.mkdirs();
		// At most `max` downloads run together; later tasks wait in the pool's queue.
		this.executor = Executors.newFixedThreadPool(max);
		this.listener = listener;
	}

	// DownloadMgr sets both flags: every task replaces its file and starts when asked.
	public int addTask(String saveName, String url, boolean overwrite, boolean priority) {
		int token = this.lastToken.incrementAndGet();
		this.tasks.put(token, new String[] { saveName, url });
		return token;
	}

	public void startDownload(final int token) throws IOException {
		// Removing the entry makes a second start of the same token throw "Unknown task".
		String[] task = this.tasks.remove(token);
		if (task == null) {
			throw new IOException("Unknown task " + token);
		}
		final URL url = new URL(task[1]);
		String name = new File(url.getPath()).getName();
		int dot = name.lastIndexOf('.');
		final File file = new File(this.folder, task[0] + (dot < 0 ? "" : name.substring(dot)));
		// Listener calls therefore arrive on pool threads, not the caller's thread.
		this.executor.execute(new Runnable() {
			@Override
			public void run() {
				DownloadManagerPro.this.download(token, url, file);
			}
		});
	}

	// A cut download never stands under the file's name: it is renamed only once whole.
	private void download(int token, URL url, File file) {
		File part = new File(file.getPath() + ".part");
		try {
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			try {
				// A 404, for example, throws here before `OnDownloadStarted`, so the listener sees
				// only `connectionLost`.
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					throw new IOException("HTTP " + conn.getResponseCode());
				}
				// This is -1 when the server sends no length; progress then reports 0 percent.
				long length = conn.getContentLength();
				this.listener.OnDownloadStarted(token);
				long done = 0;
				try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(part)) {
					byte[] buffer = new byte[8192];
					int read;
					while ((read = in.read(buffer)) != -1) {
						out.write(buffer, 0, read);
						done += read;
						// Progress is reported once per buffer read: with length 20000 and 8192
						// bytes done it reports 40.96.
						this.listener.onDownloadProcess(token, length > 0 ? done * 100.0 / length : 0, done);
					}
				}
				// A server that promises 40000 bytes but sends 20000 fails here; with an unknown
				// length (-1) this check never fires.
				if (done < length) {
					throw new IOException("Cut at " + done);
				}
				// `OnDownloadFinished` fires before the rename, so a failed rename gives
				// `OnDownloadFinished` followed by `connectionLost`, never `OnDownloadCompleted`.
				this.listener.OnDownloadFinished(token);
				if (!part.renameTo(file)) {
					throw new IOException("Cannot rename " + part);
				}
				this.listener.OnDownloadCompleted(token);
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			// Deleting the part file keeps a failed download from leaving any file in the folder.
			part.delete();
			this.listener.connectionLost(token);
		}
	}
}
