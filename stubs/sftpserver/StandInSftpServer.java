package sftpserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.KeyPair;
import java.util.Collections;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

/**
 * Stand-in for the remote SFTP server that the sftp package uploads to, for runs and tests on this
 * machine only. The SFTP work is done by Apache MINA SSHD: one user logs in by password, "/" is the
 * given root folder, it listens on 127.0.0.1, and its host key is added to the given known_hosts.
 */
public class StandInSftpServer {
	public static SshServer start(int port, Path root, String user, String password, Path knownHosts)
			throws Exception {
		SshServer server = SshServer.setUpDefaultServer();
		server.setHost("127.0.0.1");
		server.setPort(port);
		SimpleGeneratorHostKeyProvider hostKeys = new SimpleGeneratorHostKeyProvider();
		server.setKeyPairProvider(hostKeys);
		server.setPasswordAuthenticator((u, p, session) -> user.equals(u) && password.equals(p));
		server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
		server.setFileSystemFactory(new VirtualFileSystemFactory(root.toAbsolutePath()));
		server.start();
		KeyPair hostKey = hostKeys.loadKeys(null).iterator().next();
		String line = "[127.0.0.1]:" + server.getPort() + " " + PublicKeyEntry.toString(hostKey.getPublic()) + "\n";
		if (knownHosts.getParent() != null)
			Files.createDirectories(knownHosts.getParent());
		Files.write(knownHosts, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE,
				StandardOpenOption.APPEND);
		return server;
	}

	/**
	 * Arguments: port, root folder, user, password, known_hosts file.
	 */
	public static void main(String[] args) throws Exception {
		Path root = Paths.get(args[1]);
		Files.createDirectories(root);
		SshServer server = start(Integer.parseInt(args[0]), root, args[2], args[3], Paths.get(args[4]));
		System.out.println("SFTP stand-in listening on 127.0.0.1:" + server.getPort());
		Thread.sleep(Long.MAX_VALUE);
	}
}
