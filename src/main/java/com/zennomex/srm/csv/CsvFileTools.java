/*
 * Filesystem helpers for the CSV import. They list files recursively by extension and rename files
 * after creating the target folder and clearing any existing target. getLockCsvFile claims a batch
 * of CSV files by renaming them with a temp extension and wraps each one in a CsvFile.
 */
package com.zennomex.srm.csv;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CsvFileTools {
	/**
	 * Creates missing ancestors from the top down, then this folder.
	 */
	public static void makeDir(File dir) {
		if (!dir.getParentFile().exists())
			makeDir(dir.getParentFile());
		dir.mkdir();
	}

	public static boolean renameFile(String oldName, String newName) throws IOException {
		File oldFile = new File(oldName);
		File newFile = new File(newName);
		return renameFile(oldFile, newFile);
	}

	public static boolean renameFile(File f, String newName) throws IOException {
		return renameFile(f, new File(newName));
	}

	/**
	 * An existing target is deleted before renaming, so the rename replaces it; the result is
	 * File.renameTo's success flag.
	 */
	public static boolean renameFile(File f, File newFile) throws IOException {
		if (!newFile.getParentFile().exists())
			makeDir(newFile.getParentFile());
		if (newFile.exists())
			newFile.delete();
		if (f.renameTo(newFile)) {
			return true;
		} else {
			return false;
		}
	}

	public static List<File> listFile(File f, String suffix, boolean isdepth) {
		List<File> fileList = new ArrayList<File>();
		if (f.isDirectory() && isdepth) {
			// 得到该目录下以及子目录下的所有文件
			File[] t = f.listFiles();
			for (int i = 0; i < t.length; i++) {
				fileList.addAll(listFile(t[i], suffix, isdepth));
			}
			return fileList;
		}
		String filePath = f.getAbsolutePath();
		// The suffix is the text after the last dot of the full path. So a.csv matches csv, but a
		// claimed a.csv.readtemp does not, which keeps claimed files out of later listings.
		if (suffix != null) {
			int begIndex = filePath.lastIndexOf("."); // 最后一个.(即后缀名前面的.)的索引
			String tempsuffix = "";

			if (begIndex != -1) {
				tempsuffix = filePath.substring(begIndex + 1, filePath.length());
			}
			if (tempsuffix.equals(suffix)) {
				fileList.add(f);
			}
		} else {
			fileList.add(f);
		}
		return fileList;
	}

	public static List<File> getListFiles(String path, String suffix, boolean isdepth) {
		File file = new File(path);
		return listFile(file, suffix, isdepth);
	}

	public static CsvFile[] getLockCsvFile(String path, String suffix, String tempSuffix, int perReadFiles) {
		List<CsvFile> lockedFiles = new LinkedList<CsvFile>();
		int lockFiles = 0;// lock files
		List<File> allFiles = getListFiles(path, suffix, true);
		for (File f : allFiles) {
			if (lockFiles >= perReadFiles)
				break;
			// Renaming to name.tempSuffix acts as the lock, and the CsvFile is built from the
			// original path so its success and error paths keep the original file name. At most
			// perReadFiles files are claimed; rename failures are printed and skipped.
			File tempFile = new File(f.getAbsolutePath() + "." + tempSuffix);
			try {
				if (renameFile(f, tempFile)) {
					lockFiles++;
					CsvFile cf = new CsvFile(f);
					cf.setTempFile(tempFile);
					lockedFiles.add(cf);
				} else {
					System.out.println("重命名失败:" + f.getName());
				}
			} catch (Exception e) {
				System.out.println("重命名失败:" + f.getName());
			}
		}
		return lockedFiles.toArray(new CsvFile[0]);
	}

	public static void main(String[] args) {
		// 1.参数输入
		String path = args.length > 0 ? args[0] : "E:\\acme\\aurora\\S_CLOUD\\CODE\\webRoot\\csvfiles";
		String suffix = "csv";
		String tempSuffix = "readtemp";
		int perReadFiles = 10;
		try {
			// 2.获得未读取的且符合格式的文件列表
			CsvFile[] csFiles = getLockCsvFile(path, suffix, tempSuffix, perReadFiles);
			// 3.循环读取
			for (CsvFile cs : csFiles) {
				// 4.读csv
				System.out.println(cs.getCurrentFile().getAbsolutePath());
				cs.readFile();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
}
