/*
 * Stand-in for the maker's firmware web server (update.example, www.update-server.example; the JVM resolves both
 * to 127.0.0.1 through the hosts file surefire passes): the JDK's HTTP server serving a folder on 127.0.0.1:port.
 */
package com.tordetec.nguard.device;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class FirmwareWebServer {
	private final HttpServer server;

	/** serves the folder root on 127.0.0.1:port (waits up to a minute for a busy port) */
	public FirmwareWebServer(File root, int port) throws IOException, InterruptedException {
		long deadline = System.currentTimeMillis() + 60000;
		HttpServer bound = null;
		while (bound == null) {
			try {
				bound = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
			} catch (BindException e) {
				if (System.currentTimeMillis() > deadline)
					throw e;
				Thread.sleep(500);
			}
		}
		server = bound;
		server.createContext("/", exchange -> {
			File file = new File(root, exchange.getRequestURI().getPath());
			if (!file.isFile()) {
				exchange.sendResponseHeaders(404, -1);
			} else {
				exchange.sendResponseHeaders(200, file.length());
				try (OutputStream out = exchange.getResponseBody()) {
					Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		server.start();
	}

	public void stop() {
		server.stop(0);
	}
}
