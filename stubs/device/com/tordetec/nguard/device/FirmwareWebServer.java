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
	private volatile String stallPath;
	private volatile int stallSeconds;
	private volatile Thread stalled;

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
					if (exchange.getRequestURI().getPath().equals(stallPath))
						stall(Files.readAllBytes(file.toPath()), out);
					else
						Files.copy(file.toPath(), out);
				}
			}
			exchange.close();
		});
		server.start();
	}

	/** the next request for path gets its headers and the first half of the file, the rest only after the given seconds */
	public void stallOnce(String path, int seconds) {
		stallSeconds = seconds;
		stallPath = path;
	}

	private void stall(byte[] data, OutputStream out) throws IOException {
		stallPath = null;
		out.write(data, 0, data.length / 2);
		out.flush();
		stalled = Thread.currentThread();
		try {
			Thread.sleep(stallSeconds * 1000L);
		} catch (InterruptedException e) {
			throw new IOException("server stopped", e);
		} finally {
			stalled = null;
		}
		out.write(data, data.length / 2, data.length - data.length / 2);
	}

	public void stop() {
		Thread busy = stalled;
		if (busy != null)
			busy.interrupt();
		server.stop(0);
	}
}
