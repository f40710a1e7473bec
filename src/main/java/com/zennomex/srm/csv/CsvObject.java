/*
 * Holds one table block of a tagged CSV file: its table code, its field names and one CompositeMap
 * per data row keyed by those names. setFieldNames must be called before addValueList, which takes
 * the field count from it.
 */
package com.zennomex.srm.csv;

import java.io.File;
import java.util.LinkedList;
import java.util.List;

import uncertain.composite.CompositeMap;

public class CsvObject {
	private String tableCode;
	private String[] fieldNames;
	private List<CompositeMap> valueList;

	public CsvObject(String tableCode) {
		this.tableCode = tableCode;
		valueList = new LinkedList<CompositeMap>();
	}

	/**
	 * Maps field i to column i+1, skipping the row's leading column, so fields A,B with row X,1,2
	 * give A=1, B=2. Extra columns are ignored, and a row with too few columns prints both arrays
	 * and rethrows the index error.
	 */
	public void addValueList(String[] value) {
		CompositeMap valueMap = new CompositeMap("RECORD");
		for (int i = 0; i < fieldNames.length; i++) {
			try {
				valueMap.put(fieldNames[i], value[i + 1]);
			} catch (ArrayIndexOutOfBoundsException e) {
				System.out.println("this.fieldNames:" + getTableCode() + "::" + this.fieldNames.length);
				for (String n : this.fieldNames) {
					System.out.print(n + ",");
				}
				System.out.println();
				System.out.println("value:" + value.toString() + "::::" + value.length);
				for (String n : value) {
					System.out.print(n + ",");
				}
				throw e;
			}
		}
		valueList.add(valueMap);
	}

	/**
	 * Copies into a new String array, casting each element, unlike the String[] overload, which
	 * keeps the caller's array.
	 */
	public void setFieldNames(Object[] fieldNames) {
		this.fieldNames = new String[fieldNames.length];
		for (int i = 0; i < fieldNames.length; i++) {
			this.fieldNames[i] = (String) fieldNames[i];
		}
	}

	public void setFieldNames(String[] fieldNames) {
		this.fieldNames = fieldNames;
	}

	public String getTableCode() {
		return tableCode;
	}

	public void setTableCode(String tableCode) {
		this.tableCode = tableCode;
	}

	public List<CompositeMap> getValueList() {
		return valueList;
	}

	public CompositeMap[] getValueArray() {
		return valueList.toArray(new CompositeMap[0]);
	}

	public void setValueList(List<CompositeMap> valueList) {
		this.valueList = valueList;
	}

	public String[] getFieldNames() {
		return fieldNames;
	}

	public static void main(String[] args) {
		String filePath = "E:\\acme\\aurora\\EITF\\CODE\\webRoot\\csvfiles\\";
		String fileName = "124_972.csv";

		File f = new File(args.length > 0 ? args[0] : filePath + fileName);
		File parent = new File(f.getParent());
		System.out.println("getName:" + f.getName());
		System.out.println("getParent:" + f.getParent());
		System.out.println("parent:" + parent.getName());
	}

}
