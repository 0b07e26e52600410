/*
 * Stand-in for the NES emulator core, an engine not rebuilt here: it keeps a ROM that begins with
 * the iNES signature as the game that runs, refuses anything else, and logs both.
 */
package nes.emulator;

import android.util.Log;

import java.io.IOException;
import java.io.RandomAccessFile;

public class Emulator {

	public static final String TAG = "Emulator";

	private byte[] rom = null;

	public void loadRom(String path) {
		try (RandomAccessFile file = new RandomAccessFile(path, "r")) {
			byte[] data = new byte[(int) file.length()];
			file.readFully(data);
			if (data.length >= 4 && data[0] == 'N' && data[1] == 'E' && data[2] == 'S' && data[3] == 0x1A) {
				this.rom = data;
				Log.i(TAG, "Running " + path + " (" + data.length + " bytes)");
				return;
			}
		} catch (IOException e) {
		}
		Log.w(TAG, "Refused " + path);
	}
}
