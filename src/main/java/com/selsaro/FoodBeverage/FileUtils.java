package com.selsaro.FoodBeverage;

import android.os.Environment;

import java.io.File;

// 文件工具

public class FileUtils {

	/**
	 * 获取SD卡可用空间
	 * 
	 * @return 可用字节数
	 */
	public static long getSDFreeSize() {
		// Bytes this app can still write at the external storage root, not the total capacity.
		return Environment.getExternalStorageDirectory().getUsableSpace();
	}

	/**
	 * 获取保存文件的完整路径，目录不存在时创建目录
	 */
	public static String getSaveFileFullPath(String folder, String fileName) {
		File dir = new File(folder);
		if (!dir.exists()) {
			// Creates any missing parent folders too; its result is not checked.
			dir.mkdirs();
		}
		return folder + "/" + fileName;
	}
}
