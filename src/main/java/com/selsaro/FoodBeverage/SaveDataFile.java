/*
 * Writes text lines to one file whose path is built from a directory part and a file name.
 * openFile creates the file if needed and opens a buffered writer in append or overwrite mode,
 * saveDataToFile writes one line per call, and closeFile releases both writers. Calls go open,
 * then any number of saves, then close; a save made before a successful open is logged and
 * dropped.
 */
package com.selsaro.FoodBeverage;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

// 写入本地文件

public class SaveDataFile {
	/**
	 * Set once openFile has run, even after a failed open, so later openFile calls do nothing
	 * until closeFile clears it.
	 */
	private boolean isOpenFile = false;
	private String fileFullPath = null;
	private FileWriter filerWriter = null;
	private BufferedWriter bufWriter = null;

	public SaveDataFile(String partPath, String fileName) {
		this.fileFullPath = FileUtils.getSaveFileFullPath(partPath, fileName);
		Log.d("filefullpath:" + this.fileFullPath);
	}

	public void openFile(boolean isAppend) {
		if (!isOpenFile) {
			try {
				File files = new File(fileFullPath);

				if (!files.exists()) {
					files.createNewFile();
					Log.d("create success:" + files.getAbsolutePath());
				}

				this.filerWriter = new FileWriter(files.getAbsoluteFile(), isAppend);
				this.bufWriter = new BufferedWriter(filerWriter);
			} catch (Exception e) {
				Log.d("open file " + e.toString());
			}
			// 不论打开是否成功都要将打开标志置为true，以免每次都尝试打开
			isOpenFile = true;
		}
	}

	public void saveDataToFile(String data) {
		Log.d("save data to file:" + data);

		if (bufWriter == null) {
			Log.d("bufWriter is null");
			return;
		}

		try {
			bufWriter.write(data);
			bufWriter.newLine();
			// Flushing after each line puts every record in the file without waiting for
			// closeFile.
			bufWriter.flush();
		} catch (Exception e) {
			Log.d("save data to file fail" + e.toString());
		}

	}

	public void closeFile() {
		this.isOpenFile = false; // 先将打开标志置为false

		try {
			if (bufWriter != null) {
				bufWriter.close();
				bufWriter = null;
			}

			if (filerWriter != null) {
				filerWriter.close();
				filerWriter = null;
			}
		} catch (Exception e) {
			Log.d("close file " + e.toString());
		}
	}

	public String getFullPath() {
		return fileFullPath;
	}
}
