package com.lanrolin.asig.other;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.Test;

/**
 * Uploads to Apache FtpServer on 127.0.0.1:21, the port MyFtpClient connects to.
 */
public class MyFtpClientTest {

	@Test
	public void uploadArrivesWithTheSameBytes() throws Exception {
		File home = Files.createTempDirectory("ftphome").toFile();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("asig");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.getUserManager().save(user);
		FtpServer server = factory.createServer();
		server.start();
		try {
			File dir = Files.createTempDirectory("out").toFile();
			File local = new File(dir, "log.txt");
			byte[] bytes = "上传 test\r\n\u0000\u00ff".getBytes("UTF-8");
			Files.write(local.toPath(), bytes);

			MyFtpClient ftp = new MyFtpClient();
			assertFalse(ftp.connect("127.0.0.1", "asig", "wrong"));
			ftp = new MyFtpClient();
			assertTrue(ftp.connect("127.0.0.1", "asig", "secret"));
			assertTrue(ftp.sendFile(local.getPath()));
			ftp.stop();
			assertArrayEquals(bytes, Files.readAllBytes(new File(home, "log.txt").toPath()));
		} finally {
			server.stop();
		}
	}
}
