/*
 * SFTP helpers in two styles. The instance methods take an already opened ChannelSftp. The static
 * methods each open their own connection through connect, do one job, close the session and
 * channel, and report "success" or "fail" as a string instead of throwing. csvFileUpload renames
 * the local file to a temporary name, uploads it under that name, renames and chmods it remotely,
 * then restores the local name. The private static disconnect is the shared cleanup on error
 * paths.
 */
package com.zennomex.srm.sftp;

import com.zennomex.srm.csv.CsvFileTools;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;
import com.jcraft.jsch.SftpException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.Vector;

public class SftpUpload {
	/*
	 * connect the sftp server with the given host, port and credentials.
	 */
	public ChannelSftp connect(String host, int port, String username, String password) throws Exception {

		ChannelSftp sftp = null;
		try {
			JSch jsch = new JSch();
			Session sshSession = jsch.getSession(username, host, port);
			// Host keys are checked against the user's ~/.ssh/known_hosts because
			// StrictHostKeyChecking is yes; an unknown or changed key makes connect fail.
			jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
			sshSession = jsch.getSession(username, host, port);
			System.out.println("Session created.");
			sshSession.setPassword(password);
			Properties sshConfig = new Properties();
			sshConfig.put("StrictHostKeyChecking", "yes");
			sshSession.setConfig(sshConfig);
			sshSession.connect();
			System.out.println("Session connected.");
			System.out.println("Opening Channel.");
			Channel channel = sshSession.openChannel("sftp");
			channel.connect();
			sftp = (ChannelSftp) channel;
			System.out.println("Connected to " + host + ".");
			return sftp;
		} catch (Exception e) {
			throw e;
		}
	}

	/*
	 * upload the local files to the server
	 */
	public void upload(String directory, String uploadFile, ChannelSftp sftp) throws Exception {
		File file = new File(uploadFile);
		FileInputStream fileInput = new FileInputStream(file);
		try {
			// put writes under the local file's base name inside directory, and the input stream
			// is closed on both the success path and the error path.
			sftp.cd(directory);
			sftp.put(fileInput, file.getName());
			fileInput.close();
		} catch (Exception e) {
			fileInput.close();
			e.printStackTrace();
			throw e;
		}
	}

	/*
	 * download the files from the server to local
	 */
	public void download(String directory, String downloadFile, String saveFile, ChannelSftp sftp) throws Exception {
		try {
			sftp.cd(directory);
			File file = new File(saveFile);
			// The local file is created or truncated before get runs, and try-with-resources
			// closes it even when get fails.
			try (FileOutputStream out = new FileOutputStream(file)) {
				sftp.get(downloadFile, out);
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	public void delete(String directory, String deleteFile, ChannelSftp sftp) throws Exception {
		try {
			sftp.cd(directory);
			// After the cd, deleteFile is resolved relative to directory.
			sftp.rm(deleteFile);
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/*
	 * list the entries of the remote directory
	 */
	public Vector listFiles(String directory, ChannelSftp sftp) throws SftpException {
		return sftp.ls(directory);
	}

	/*
	 * disconnect the channel and its session; does nothing if the channel was never opened.
	 */
	private static void disconnect(ChannelSftp sftp) {
		// Null means connect never returned a channel, so there is nothing to close.
		if (sftp == null)
			return;
		try {
			// A failure getting the session is only printed, so the channel below is still
			// disconnected.
			sftp.getSession().disconnect();
		} catch (JSchException e) {
			e.printStackTrace();
		}
		sftp.disconnect();
	}

	public static String MyUpload(String host, String port, String username, String password, String directory,
			String uploadFile) {
		ChannelSftp sftp = null;
		try {
			SftpUpload sf = new SftpUpload();
			// A non-numeric port throws NumberFormatException here; the catch turns it into "fail"
			// while sftp is still null.
			int port_number = Integer.parseInt(port);
			sftp = sf.connect(host, port_number, username, password);
			sf.upload(directory, uploadFile, sftp);
			sftp.getSession().disconnect();
			sftp.disconnect();

			return "success";
		} catch (Exception e) {
			disconnect(sftp);
			return "fail";
		}
	}

	public static String MyDownload(String host, int port, String username, String password, String directory,
			String downloadFile, String saveFile) {
		ChannelSftp sftp = null;
		try {
			SftpUpload sf = new SftpUpload();
			sftp = sf.connect(host, port, username, password);
			sf.download(directory, downloadFile, saveFile, sftp);
			sftp.getSession().disconnect();
			sftp.disconnect();
			System.out.println("Hello !");
			return "success";
		} catch (Exception e) {
			disconnect(sftp);
			return "fail";
		}
	}

	public static String Test(String host, String port, String username, String password, String directory,
			String downloadFile) {
		try {
			SftpUpload sf = new SftpUpload();
			// Only opens and closes a connection, so "success" means the host, port, credentials
			// and host key were accepted; directory and downloadFile are not used.
			ChannelSftp sftp = sf.connect(host, Integer.parseInt(port), username, password);
			sftp.getSession().disconnect();
			sftp.disconnect();
			System.out.println("Hello !");
			return "success";
		} catch (Exception e) {
			return "fail";
		}
	}

	public static String rename_ftp_file(String host, String port, String username, String password, String oldpath,
			String newpath) {
		ChannelSftp sftp = null;
		try {
			SftpUpload sf = new SftpUpload();
			int port_number = Integer.parseInt(port);
			sftp = sf.connect(host, port_number, username, password);
			// No cd is done first, so relative oldpath and newpath resolve against the channel's
			// starting directory.
			sftp.rename(oldpath, newpath);
			
			// Octal 775 parses to 7*64 + 7*8 + 5 = 509, giving full rights to owner and group and
			// read and execute to others.
			sftp.chmod(Integer.parseInt("775", 8), newpath);
			
			sftp.getSession().disconnect();
			sftp.disconnect();
			return "success";

		} catch (Exception e) {
			disconnect(sftp);
			return "fail";
		}
	}

	/*
	 * csv文件迁移，上传成功后重命名，上传完成后再重命名
	 */
	public static String csvFileUpload(String host, String port, String username, String password, String directory,
			String uploadFile) {
		File oldFile = new File(uploadFile);
		String oldPath = oldFile.getAbsolutePath();
		String uploadTempFileName = oldFile.getName() + ".uploadtemp";
		String uploadTempFilePath = oldFile.getParent() + "/" + uploadTempFileName;
		try {
			// If the local rename throws, nothing has been sent yet, and "fail" is returned
			// without connecting.
			CsvFileTools.renameFile(oldFile, uploadTempFilePath);
		} catch (Exception e) {
			return "fail";
		} 
		ChannelSftp sftp = null;
		try {
			SftpUpload sf = new SftpUpload();
			int port_number = Integer.parseInt(port);
			sftp = sf.connect(host, port_number, username, password);
			// Uploading the temp path puts the file on the server as "name.csv.uploadtemp", and
			// the next line renames it to "name.csv" in the same directory. For these
			// concatenations, directory needs a trailing slash.
			sf.upload(directory, uploadTempFilePath, sftp);
			sftp.rename(directory + uploadTempFileName, directory + oldFile.getName());
			int chmodInt = Integer.parseInt("770", 8);
			sftp.chmod(chmodInt, directory + oldFile.getName());
			sftp.getSession().disconnect();
			sftp.disconnect();
			System.out.println("oldPath:::: !" + oldPath);
			System.out.println("uploadTempFilePath:::: !" + uploadTempFilePath);
			// "success" requires the local file to get its original name back; a false result here
			// gives "fail" even though the remote file is complete.
			if (CsvFileTools.renameFile(uploadTempFilePath, oldPath)) {
				return "success";
			} else {
				System.out.println("上传完成后本地更名失败！");
				return "fail";
			}
		} catch (Exception e) {
			e.printStackTrace();
			disconnect(sftp);
			try {
				// After any failure past the first local rename, the original local name is
				// restored before "fail" is returned; an IOException from this rename also ends in
				// "fail".
				CsvFileTools.renameFile(uploadTempFilePath, oldPath);
				return "fail";
			} catch (IOException e1) {
				e1.printStackTrace();
				return "fail";
			}
		}
	}

	public static void main(String[] args) {
		String host = "172.20.0.125";// 输入服务器上的Ip 
		String port = "22";// 这里是SFTP的端口
		String username = "sftpuser";// 用户名
		String password = "<password>";// 密码
		String directory = "/u01/cloudtrain/cloudtrain/webRoot/csvfiles/waitingRead/BG000016_EBS1/";// 上传的目标目录
		String uploadFile = "E:/hand/aurora/S_CLOUD/CODE/webRoot/csvfiles/124_972.csv";// 需要上传的文件
		// Exactly six arguments override every default in order; otherwise all the defaults are
		// used.
		if (args.length == 6) {
			host = args[0];
			port = args[1];
			username = args[2];
			password = args[3];
			directory = args[4];
			uploadFile = args[5];
		}
		try {
			String result = csvFileUpload(host, port, username, password, directory, uploadFile);
			System.out.println("result:::: !" + result);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
