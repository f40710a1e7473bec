/*
 * Loads one tagged CSV file into a header map plus one CsvObject per table block. It also tracks
 * where that file sits on disk as it moves from an incoming folder to a success or error folder.
 * The constructor derives the success and error paths from the file's location. readFile parses
 * the temp copy if one was set, otherwise the original. successFile and errorFile then rename
 * whatever currentFile points at, while readStatus and errors record the outcome.
 */
package com.zennomex.srm.csv;

import com.opencsv.CSVReader;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import uncertain.composite.CompositeMap;

public class CsvFile {
	public static final String successStatus = "SUCCESS";
	public static final String failedStatus = "FAILED";
	public static final String errorFolderName = "error";
	public static final String successFolderName = "success";
	private String externalSystemFolderName;
	private String rootPath;
	private String csvFileName;
	private File csvFile;
	/**
	 * Where the file is now: it starts as csvFile and follows every rename and every setter for
	 * the temp, success and error files.
	 */
	private File currentFile;
	private File tempFile;
	private File successFile;
	private File errorFile;
	private List<CsvObject> csvObjectList;
	/**
	 * Null until readFile or addError runs, then successStatus or failedStatus.
	 */
	private String readStatus;
	private List<String> errors;
	private CompositeMap headerMap;
	private Long fileId;

	/**
	 * Prints the stack trace into a string, keeps its first 1000 characters and wraps it in CRLF
	 * breaks for storage in errors. Any failure while doing so returns a fixed marker string
	 * instead.
	 */
	public static String getErrorInfoFromException(Exception e) {
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			String str = sw.toString();
			if (str.length() > 1000)
				str = str.substring(0, 1000);
			return "\r\n" + str + "\r\n";
		} catch (Exception e2) {
			return "bad getErrorInfoFromException";
		}
	}

	public CsvFile(File csvFile) {
		headerMap = new CompositeMap();
		errors = new LinkedList<String>();
		csvObjectList = new LinkedList<CsvObject>();
		this.csvFile = csvFile;
		csvFileName = this.csvFile.getName();
		externalSystemFolderName = this.csvFile.getParentFile().getName();
		rootPath = this.csvFile.getParentFile().getParentFile().getParentFile().getAbsolutePath();
		errorFile = new File(rootPath + "/" + errorFolderName + "/" + externalSystemFolderName + "/" + csvFileName);
		successFile = new File(rootPath + "/" + successFolderName + "/" + externalSystemFolderName + "/" + csvFileName);
		currentFile = this.csvFile;
	}

	public CsvFile(String csvFilePath) {
		this(new File(csvFilePath));
	}

	public void readFile() {
		CSVReader reader = null;
		try {
			String fileName;
			// A locked file has been renamed to tempFile, so the original path no longer exists
			// and the temp copy is what gets read.
			if (tempFile != null) {
				fileName = tempFile.getAbsolutePath();
			} else {
				fileName = csvFile.getAbsolutePath();
			}

			reader = new CSVReader(new FileReader(fileName), ',', '"');
			String[] nextLine;
			boolean headerPointer = false;
			CsvObject currentCsvObject = null;
			while ((nextLine = reader.readNext()) != null) {
				// Rows whose first column is empty are skipped, so a data row needs a non-blank
				// leading column even though CsvObject ignores that column.
				if (nextLine[0] == null || nextLine.length <= 0 || nextLine[0].isEmpty()) {
					continue;
				}
				if (nextLine[0].equals("$HEADER$")) {
					headerPointer = true;
					continue;
				}
				if (nextLine[0].equals("$HEADER_END$")) {
					System.out.println("头读取结束！");
					headerPointer = false;
					continue;
				}
				if (headerPointer) {
					headerMap.put(nextLine[0], nextLine[1]);
				} else if (nextLine[0].equals("$LINETAG$")) {
					System.out.println("LINETAG：" + nextLine[1]);
					// A $LINETAG$ row opens a new table block: column 1 is the table code and the
					// remaining columns are its field names. For example, $LINETAG$,PO,A,B gives
					// table PO with fields A and B.
					currentCsvObject = new CsvObject(nextLine[1]);
					List<String> fieldNameList = new ArrayList<String>(Arrays.asList(nextLine));
					fieldNameList.remove(0);// remove $LINETAG$
					fieldNameList.remove(0);// remove tableCode
					currentCsvObject.setFieldNames(fieldNameList.toArray(new String[0]));
					csvObjectList.add(currentCsvObject);
				} else {// load csv
					// Any other row belongs to the latest block, so with fields A,B the row X,1,2
					// becomes A=1, B=2. A data row seen before the first $LINETAG$ has no block,
					// throws, and is handled by the general catch below as a failure.
					currentCsvObject.addValueList(nextLine);
				}
			}
			reader.close();
			// Reached only when every row parsed; any exception, including one from CsvObject on a
			// short row, skips this and sets failedStatus instead.
			readStatus = successStatus;
		} catch (IOException e) {
			e.printStackTrace();
			readStatus = failedStatus;
			errors.add(getErrorInfoFromException(e));
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				errors.add(getErrorInfoFromException(e1));
			}
		} catch (Exception e) {
			e.printStackTrace();
			errors.add(getErrorInfoFromException(e));
			readStatus = failedStatus;
			try {
				if (reader != null)
					reader.close();
			} catch (IOException e1) {
				e1.printStackTrace();
				errors.add(getErrorInfoFromException(e1));
			}
		}
	}

	/**
	 * Moves the file from wherever it currently is to the error path. If the rename fails,
	 * currentFile is left unchanged.
	 */
	public void errorFile() throws IOException {
		if (!CsvFileTools.renameFile(currentFile, errorFile))
			throw new IOException("重命名失败:" + errorFile.getPath());
		currentFile = errorFile;
	}

	public void successFile() throws IOException {
		if (!CsvFileTools.renameFile(currentFile, successFile))
			throw new IOException("重命名失败:" + successFile.getPath());
		currentFile = successFile;
	}

	public String getExternalSystemFolderName() {
		return externalSystemFolderName;
	}

	public void setExternalSystemFolderName(String externalSystemFolderName) {
		this.externalSystemFolderName = externalSystemFolderName;
	}

	public String getCsvFileName() {
		return csvFileName;
	}

	public void setCsvFileName(String csvFileName) {
		this.csvFileName = csvFileName;
	}

	public File getCsvFile() {
		return csvFile;
	}

	public void setCsvFile(File csvFile) {
		this.csvFile = csvFile;
	}

	public File getCurrentFile() {
		return currentFile;
	}

	public String getCurrentFilePath() {
		return currentFile.getAbsolutePath();
	}

	public void setCurrentFile(File currentFile) {
		this.currentFile = currentFile;
	}

	public File getTempFile() {
		return tempFile;
	}

	/**
	 * Setting the temp file also makes it the current file. getLockCsvFile relies on this so that
	 * the later success or error rename moves the temp copy.
	 */
	public void setTempFile(File tempFile) {
		this.tempFile = tempFile;
		currentFile = this.tempFile;
	}

	public File getSuccessFile() {
		return successFile;
	}

	public void setSuccessFile(File successFile) {
		this.successFile = successFile;
		currentFile = this.successFile;
	}

	public File getErrorFile() {
		return errorFile;
	}

	public void setErrorFile(File errorFile) {
		this.errorFile = errorFile;
		currentFile = this.errorFile;
	}

	public String getReadStatus() {
		return readStatus;
	}

	public void setReadStatus(String readStatus) {
		this.readStatus = readStatus;
	}

	public List<String> getErrors() {
		return errors;
	}

	public String getError() {
		String error = "";
		for (String e : errors.toArray(new String[0])) {
			error += e + "\n";
		}
		return error;
	}

	public void setErrors(List<String> errors) {
		this.errors = errors;
	}

	/**
	 * Any recorded error also marks the file failed, even after a successful read.
	 */
	public void addError(String error) {
		readStatus = failedStatus;
		errors.add(error);
	}

	public String getRootPath() {
		return rootPath;
	}

	public void setRootPath(String rootPath) {
		this.rootPath = rootPath;
	}

	public CsvObject[] getCsvObjectArray() {
		return csvObjectList.toArray(new CsvObject[0]);
	}

	public CompositeMap getHeaderMap() {
		return headerMap;
	}

	public void setHeaderMap(CompositeMap headerMap) {
		this.headerMap = headerMap;
	}

	public Long getFileId() {
		return fileId;
	}

	public void setFileId(Long fileId) {
		this.fileId = fileId;
	}

	/**
	 * Parses one file given on the command line, or a default path, and prints its header, blocks,
	 * rows and derived paths.
	 */
	public static void main(String[] args) {
		String filePath = "E:\\acme\\aurora\\EITF\\CODE\\webRoot\\csvfiles\\success\\";
		String fileName = "124_2.csv";
		CsvFile rc = new CsvFile(args.length > 0 ? args[0] : filePath + fileName);
		rc.readFile();
		System.out.println("rc.getReadStatus():::" + rc.getReadStatus());
		if (rc.getReadStatus() == failedStatus) {
			System.out.println("读取失败");
			return;
		}
		System.out.println("HEADER:");
		Map<String, String> headerMap = rc.getHeaderMap();
		for (String key : headerMap.keySet()) {
			System.out.println(key + "    " + headerMap.get(key));
		}
		for (CsvObject c : rc.getCsvObjectArray()) {
			System.out.println(c.getTableCode() + ":" + c.getValueList().size());
			// 打印字段名list
			for (String fName : c.getFieldNames()) {
				System.out.print(fName + "  ");
			}
			System.out.println();
			// 打印值list
			for (Map<String, String> values : c.getValueArray()) {
				for (String key : values.keySet()) {
					System.out.print(key + "=\"" + values.get(key) + "\"  ");
				}
				System.out.println();
			}
		}
		System.out.println(rc.getRootPath());
		System.out.println(rc.getSuccessFile().getAbsolutePath());
		System.out.println(rc.getErrorFile().getAbsolutePath());
	}
}
