/*
 * Tests CsvFile parsing and the batch lifecycle in CsvFileTools against files written under a
 * JUnit temporary folder. Each input sits under in/ERP below the folder root, because the test
 * expects the success and error moves to land in sibling success/ERP and error/ERP folders. One
 * sample input is parsed and checked by a shared assertion, both when read directly and after it
 * has been locked.
 */
package com.zennomex.srm.csv;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CsvFileTest {
	/**
	 * A header block of key,value pairs, then two sections, each opened by a $LINETAG$ row that
	 * gives a table code and field names; "D,P2,5,extra" has one value more than there are fields.
	 */
	static final String SAMPLE = "$HEADER$\nBATCH,12\nSYSTEM,ERP\n$HEADER_END$\n\n$LINETAG$,PO,CODE,QTY\n"
			+ "D,P1,3\nD,P2,5,extra\n$LINETAG$,LINE,NO\nD,7\n";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private File write(String path, String text) throws IOException {
		File f = new File(tmp.getRoot(), path);
		// The in/ERP parent folders do not exist in a fresh temporary folder, so they are created
		// before writing.
		f.getParentFile().mkdirs();
		Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static void assertSample(CsvFile cf) {
		assertEquals(CsvFile.successStatus, cf.getReadStatus());
		assertEquals("", cf.getError());
		assertEquals("{BATCH=12, SYSTEM=ERP}", cf.getHeaderMap().toString());
		CsvObject[] sections = cf.getCsvObjectArray();
		assertEquals(2, sections.length);
		assertEquals("PO", sections[0].getTableCode());
		assertArrayEquals(new String[] { "CODE", "QTY" }, sections[0].getFieldNames());
		// The surplus "extra" value is expected to be dropped, not kept under any key.
		assertEquals("[{CODE=P1, QTY=3}, {CODE=P2, QTY=5}]", sections[0].getValueList().toString());
		assertEquals("LINE", sections[1].getTableCode());
		assertEquals("[{NO=7}]", sections[1].getValueList().toString());
	}

	@Test
	public void readsHeaderAndSections() throws IOException {
		CsvFile cf = new CsvFile(write("in/ERP/a.csv", SAMPLE));
		cf.readFile();
		assertSample(cf);
		// The root path is expected to be the folder that holds in/ERP, two levels above the file.
		assertEquals(tmp.getRoot().getAbsolutePath(), cf.getRootPath());
	}

	@Test
	public void failedReadsKeepTheirErrors() throws IOException {
		// A data row before any $LINETAG$ has no section to join; the read should fail and keep
		// the exception text.
		CsvFile orphanRow = new CsvFile(write("in/ERP/orphan.csv", "D,1,2\n"));
		orphanRow.readFile();
		assertEquals(CsvFile.failedStatus, orphanRow.getReadStatus());
		assertTrue(orphanRow.getError().contains("NullPointerException"));

		// The row has two values for three fields.
		CsvFile shortRow = new CsvFile(write("in/ERP/short.csv", "$LINETAG$,PO,CODE,QTY\nD,P1\n"));
		shortRow.readFile();
		assertEquals(CsvFile.failedStatus, shortRow.getReadStatus());
		assertTrue(shortRow.getError().contains("ArrayIndexOutOfBoundsException"));

		CsvFile missing = new CsvFile(new File(tmp.getRoot(), "in/ERP/none.csv"));
		missing.readFile();
		assertEquals(CsvFile.failedStatus, missing.getReadStatus());
		assertTrue(missing.getError().contains("FileNotFoundException"));
	}

	@Test
	public void locksReadsAndMovesABatch() throws IOException {
		for (String name : new String[] { "a.csv", "b.csv", "c.csv", "note.txt" })
			write("in/ERP/" + name, SAMPLE);
		// Three .csv files qualify but the limit is 2, so one stays unlocked; the .txt file never
		// matches the "csv" extension.
		CsvFile[] locked = CsvFileTools.getLockCsvFile(tmp.getRoot().getPath(), "csv", "readtemp", 2);
		assertEquals(2, locked.length);
		File in = new File(tmp.getRoot(), "in/ERP");
		assertEquals(2, in.list((dir, name) -> name.endsWith(".csv.readtemp")).length);
		assertTrue(new File(in, "note.txt").isFile());

		CsvFile first = locked[0];
		// Locking renames the file to a .readtemp name, so the original path no longer exists.
		assertFalse(first.getCsvFile().exists());
		first.readFile();
		assertSample(first);
		first.successFile();
		assertTrue(new File(tmp.getRoot(), "success/ERP/" + first.getCsvFileName()).isFile());
		assertFalse(first.getTempFile().exists());

		locked[1].errorFile();
		assertTrue(new File(tmp.getRoot(), "error/ERP/" + locked[1].getCsvFileName()).isFile());
		// Left in in/ERP: the unlocked .csv and note.txt.
		assertEquals(2, in.list().length);
	}
}
