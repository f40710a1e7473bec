package com.zennomex.srm.sftp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.ArrayList;
import java.util.List;

import org.apache.sshd.server.SshServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.jcraft.jsch.ChannelSftp;

import sftpserver.StandInSftpServer;

public class SftpUploadTest {
	static final String HOST = "127.0.0.1", USER = "srm", PASS = "secret";

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Saved before any test changes it so stopServer can restore it.
	 */
	static String userHome = System.getProperty("user.home");
	static SshServer server;
	static String port;
	static Path remote;

	@BeforeClass
	public static void startServer() throws Exception {
		File home = tmp.newFolder("home");
		System.setProperty("user.home", home.getPath());
		remote = tmp.newFolder("remote").toPath();
		// Port 0 lets the server pick a free port; the actual port is read back below.
		server = StandInSftpServer.start(0, remote, USER, PASS, home.toPath().resolve(".ssh/known_hosts"));
		port = String.valueOf(server.getPort());
	}

	@AfterClass
	public static void stopServer() throws Exception {
		server.stop();
		System.setProperty("user.home", userHome);
	}

	private static File localFile(String name) throws Exception {
		File f = new File(tmp.getRoot(), name);
		// The file name is part of the content so each upload has different bytes.
		Files.write(f.toPath(), ("$LINETAG$,PO,CODE\nD," + name + "\n").getBytes(StandardCharsets.UTF_8));
		return f;
	}

	private static void assertUploaded(File local) throws Exception {
		Path copy = remote.resolve(local.getName());
		assertArrayEquals(Files.readAllBytes(local.toPath()), Files.readAllBytes(copy));
		// CSV uploads are expected to end with mode 770 and no .uploadtemp name left on either
		// side.
		assertEquals("rwxrwx---", PosixFilePermissions.toString(Files.getPosixFilePermissions(copy)));
		assertFalse(Files.exists(remote.resolve(local.getName() + ".uploadtemp")));
		assertFalse(new File(local.getPath() + ".uploadtemp").exists());
	}

	private static void assertNoSessionLeft() throws Exception {
		// Sessions close asynchronously after disconnect, so this polls up to 50 times 100 ms,
		// about 5 seconds, before asserting none remain.
		for (int i = 0; i < 50 && !server.getActiveSessions().isEmpty(); i++)
			Thread.sleep(100);
		assertEquals(0, server.getActiveSessions().size());
	}

	@Test
	public void csvUploadsRenameAndChmodTheirFile() throws Exception {
		File one = localFile("one.csv");
		assertEquals("success", SftpUpload.csvFileUpload(HOST, port, USER, PASS, "/", one.getPath()));
		assertUploaded(one);

		File two = localFile("two.csv");
		CsvSftpUpload upload = new CsvSftpUpload(HOST, port, USER, PASS, "/");
		upload.connect();
		upload.csvFileUpload(two.getPath());
		upload.disconnect();
		assertUploaded(two);

		File three = localFile("three.csv");
		// With a wrong password the local file must stay in place and not be left under its temp
		// name.
		assertEquals("fail", SftpUpload.csvFileUpload(HOST, port, USER, "wrong", "/", three.getPath()));
		assertTrue(three.isFile());
		assertFalse(new File(three.getPath() + ".uploadtemp").exists());
		assertFalse(Files.exists(remote.resolve("three.csv")));

		assertEquals("fail", SftpUpload.csvFileUpload(HOST, port, USER, PASS, "/missing/", three.getPath()));
		assertTrue(three.isFile());
		assertNoSessionLeft();
		// The instance API is expected to throw where the static one returns "fail".
		upload = new CsvSftpUpload(HOST, port, USER, PASS, "/missing/");
		upload.connect();
		try {
			upload.csvFileUpload(three.getPath());
			fail();
		} catch (Exception e) {
			assertTrue(three.isFile());
		} finally {
			upload.disconnect();
		}
	}

	@Test
	public void plainFileJobs() throws Exception {
		File plain = localFile("plain.csv");
		assertEquals("success", SftpUpload.MyUpload(HOST, port, USER, PASS, "/", plain.getPath()));
		File back = new File(tmp.getRoot(), "back.csv");
		assertEquals("success",
				SftpUpload.MyDownload(HOST, server.getPort(), USER, PASS, "/", "plain.csv", back.getPath()));
		assertArrayEquals(Files.readAllBytes(plain.toPath()), Files.readAllBytes(back.toPath()));

		assertEquals("fail", SftpUpload.MyUpload(HOST, port, USER, PASS, "/missing/", plain.getPath()));
		assertEquals("fail", SftpUpload.MyDownload(HOST, server.getPort(), USER, PASS, "/", "none.csv", back.getPath()));
		assertEquals("fail", SftpUpload.rename_ftp_file(HOST, port, USER, PASS, "/none.csv", "/moved.csv"));
		assertNoSessionLeft();

		assertEquals("success", SftpUpload.rename_ftp_file(HOST, port, USER, PASS, "/plain.csv", "/moved.csv"));
		assertFalse(Files.exists(remote.resolve("plain.csv")));
		// A plain rename is expected to leave mode 775, unlike the 770 set on CSV uploads.
		assertEquals("rwxrwxr-x",
				PosixFilePermissions.toString(Files.getPosixFilePermissions(remote.resolve("moved.csv"))));

		SftpUpload sf = new SftpUpload();
		ChannelSftp sftp = sf.connect(HOST, server.getPort(), USER, PASS);
		try {
			List<String> names = new ArrayList<String>();
			for (Object entry : sf.listFiles("/", sftp))
				names.add(((ChannelSftp.LsEntry) entry).getFilename());
			assertTrue(names.contains("moved.csv"));
			sf.delete("/", "moved.csv", sftp);
			assertFalse(Files.exists(remote.resolve("moved.csv")));
		} finally {
			// The channel is the only handle here, so its session is closed through it to end the
			// login.
			sftp.getSession().disconnect();
		}
	}

	@Test
	public void loginTestNeedsPasswordAndKnownHost() throws Exception {
		assertEquals("success", SftpUpload.Test(HOST, port, USER, PASS, "/", null));
		assertEquals("fail", SftpUpload.Test(HOST, port, USER, "wrong", "/", null));
		// Creates stranger/.ssh; an empty known_hosts there makes the server's key unknown once
		// user.home points at stranger.
		File stranger = tmp.newFolder("stranger", ".ssh");
		Files.write(stranger.toPath().resolve("known_hosts"), new byte[0]);
		System.setProperty("user.home", stranger.getParent());
		try {
			assertEquals("fail", SftpUpload.Test(HOST, port, USER, PASS, "/", null));
		} finally {
			// Restores the temporary home rather than the saved value, since later tests in this
			// class still need the server's key.
			System.setProperty("user.home", tmp.getRoot().toPath().resolve("home").toString());
		}
	}
}
