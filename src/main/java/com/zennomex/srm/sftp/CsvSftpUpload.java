/*
 * Uploads one local CSV file over SFTP through a single stored channel, so connect must run before
 * csvFileUpload, and disconnect after it. The file travels under a temporary name both locally and
 * remotely. Only once the upload succeeds is the remote copy renamed to the real name and set to
 * mode 770, and the local file then gets its name back.
 */
package com.zennomex.srm.sftp;

import com.zennomex.srm.csv.CsvFileTools;
import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;

public class CsvSftpUpload {
	
	private ChannelSftp sftp; 
	private String host;
	private String port;
	private String username;
	private String password;
	/**
	 * Joined to file names by plain concatenation in csvFileUpload, so it must end with a slash.
	 */
	private String directory;
	
	public CsvSftpUpload(String host, String port, String username, String password, String directory) {
        this.host = host;
        this.port = port;
        this.username = username;
        this.password = password;
        this.directory = directory;
    }

	public void connect() throws JSchException {
		JSch jsch = new JSch();
		Session sshSession = jsch.getSession(username, host, Integer.parseInt(port));
		
		
		// Because StrictHostKeyChecking is set to yes below, the server's host key must already be
		// in this known_hosts file, or sshSession.connect throws JSchException.
		jsch.setKnownHosts(System.getProperty("user.home") + File.separator + ".ssh" + File.separator + "known_hosts");
		sshSession = jsch.getSession(username, host, Integer.parseInt(port));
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
	}

    /**
     * @Description: csv文件迁移，上传成功后重命名，上传完成后再重命名
     * @param uploadFile 上传的本地csv文件（包含完整路径和文件名）
     */
	public void csvFileUpload(String uploadFile) throws Exception {
		File oldFile = new File(uploadFile);
		String oldPath = oldFile.getAbsolutePath();
		// Example: uploadFile "/data/64_4.csv" gives the temp name "64_4.csv.uploadtemp" and the
		// temp path "/data/64_4.csv.uploadtemp".
		String uploadTempFileName = oldFile.getName() + ".uploadtemp";
		String uploadTempFilePath = oldFile.getParent() + "/" + uploadTempFileName;
		File uploadTempFile = new File(uploadTempFilePath);
        CsvFileTools.renameFile(oldFile, uploadTempFile);
        
        FileInputStream fileInput = new FileInputStream(uploadTempFile);
        try {
        	sftp.cd(directory);
            sftp.put(fileInput, uploadTempFile.getName());
            fileInput.close();
        } catch (Exception e) {
        	fileInput.close();
        	CsvFileTools.renameFile(uploadTempFile, oldFile);
            throw e;
        }
		
        // The remote file appears under its final name only after put has finished writing the
        // temp copy.
        sftp.rename(directory + uploadTempFileName, directory + oldFile.getName());
        /*使用770 8进制*/
        int chmodInt = Integer.parseInt("770", 8);
		sftp.chmod(chmodInt, directory + oldFile.getName());
		// The local rename back comes last; a false result becomes an exception, though the remote
		// copy is already in place.
		if (!CsvFileTools.renameFile(uploadTempFilePath, oldPath)) {
			System.out.println("上传完成后本地更名失败！");
            throw new Exception("上传完成后本地更名失败！");
		}
		
	}

	public void disconnect() throws JSchException {
		// Does nothing before connect or once the channel is closed; the session is disconnected
		// first, then the channel.
		if (sftp != null && !sftp.isClosed()) {
			sftp.getSession().disconnect();
			sftp.disconnect();
		}
	}

	public static void main(String[] args) {
		String host = "172.20.0.125";// 输入服务器上的Ip 
		String port = "22";// 这里是SFTP的端口
		String username = "sftpuser";// 用户名
		String password = "<password>";// 密码
		String directory = "/u01/cloudtrain/cloudtrain/webRoot/csvfiles/waitingRead/BG000016_EBS1/";// 上传的目标目录
		String uploadFile = "E:/hand/aurora/S_CLOUD/CODE/webRoot/csvfiles/64_4.csv";// 需要上传的文件
		// Only exactly six arguments replace the defaults, in the order host, port, username,
		// password, directory, file; any other count keeps all of them.
		if (args.length == 6) {
			host = args[0];
			port = args[1];
			username = args[2];
			password = args[3];
			directory = args[4];
			uploadFile = args[5];
		}
		CsvSftpUpload csvSftp = new CsvSftpUpload(host, port, username, password, directory);
		try {
			csvSftp.connect();
			csvSftp.csvFileUpload(uploadFile);
			csvSftp.disconnect();
			System.out.println("result:::: !");
		} catch (Exception e) {
			e.printStackTrace();
			try {
				csvSftp.disconnect();
			} catch (JSchException e1) {
				e1.printStackTrace();
			}
		}
	}
}
