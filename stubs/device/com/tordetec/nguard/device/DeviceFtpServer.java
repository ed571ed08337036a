/*
 * Stand-in for the dash camera's FTP server: Apache FtpServer on 127.0.0.1:21, rooted at the device's memory card
 * folder. The app (ThxFTP) logs in with an empty user and password, which the device accepts; commons-net then sends
 * "USER " and FtpServer would answer 501, so USER/PASS hand an empty argument on as "anonymous" to the server's own.
 */
package com.tordetec.nguard.device;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.command.Command;
import org.apache.ftpserver.command.CommandFactoryFactory;
import org.apache.ftpserver.command.impl.PASS;
import org.apache.ftpserver.command.impl.USER;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.impl.DefaultFtpRequest;
import org.apache.ftpserver.impl.FtpIoSession;
import org.apache.ftpserver.impl.FtpServerContext;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;

import java.io.File;
import java.io.IOException;
import java.util.Collections;

public class DeviceFtpServer {
	private FtpServer server;

	/** starts the device's FTP server on 127.0.0.1:port serving the folder card (waits up to a minute for a busy port) */
	public DeviceFtpServer(File card, int port) throws FtpException {
		long deadline = System.currentTimeMillis() + 60000;
		while (true) {
			FtpServer started = create(card, port);
			try {
				started.start();
				server = started;
				return;
			} catch (RuntimeException e) {
				if (System.currentTimeMillis() > deadline)
					throw e;
				try {
					Thread.sleep(500);
				} catch (InterruptedException ie) {
					throw e;
				}
			}
		}
	}

	private static FtpServer create(File card, int port) throws FtpException {
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		listener.setPort(port);
		factory.addListener("default", listener.createListener());

		BaseUser user = new BaseUser();
		user.setName("anonymous");
		user.setHomeDirectory(card.getAbsolutePath());
		user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);

		CommandFactoryFactory commands = new CommandFactoryFactory();
		commands.addCommand("USER", new EmptyAsAnonymous(new USER()));
		commands.addCommand("PASS", new EmptyAsAnonymous(new PASS()));
		factory.setCommandFactory(commands.createCommandFactory());

		return factory.createServer();
	}

	public void stop() {
		server.stop();
	}

	private static class EmptyAsAnonymous implements Command {
		private final Command command;

		EmptyAsAnonymous(Command command) {
			this.command = command;
		}

		@Override
		public void execute(FtpIoSession session, FtpServerContext context, FtpRequest request) throws IOException, FtpException {
			String arg = request.getArgument();
			if (arg == null || arg.trim().isEmpty())
				request = new DefaultFtpRequest(request.getCommand() + " anonymous");
			command.execute(session, context, request);
		}
	}
}
