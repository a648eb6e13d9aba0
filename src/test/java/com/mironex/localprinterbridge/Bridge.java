/*
 * Test helper shared by BridgeTest and PrintersTest: start runs the bridge's main, waits for the
 * Swing event queue and the Spark server, then keeps the window in frame. request sends HTTP to
 * port 4567 and leaves the response code in the static status, so callers read it after each call
 * and calls must not overlap. listen plays a device on one loopback port, and find walks a Swing
 * tree for a component.
 */
package com.mironex.localprinterbridge;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import javax.swing.SwingUtilities;

import spark.Spark;

/**
 * Starts the bridge as main does, once a JVM, and talks to it as the web app and a device would.
 */
class Bridge {

	static final String ALLOWED = "https://app.acmerewards.example";
	static LocalPrinterBridge frame;
	/**
	 * Response code of the last request; it is overwritten by the next request, so read it before
	 * sending another.
	 */
	static int status;

	static void start() throws Exception {
		// lets HttpURLConnection send an Origin header, as a browser does
		System.setProperty("sun.net.http.allowRestrictedHeaders", "true");
		LocalPrinterBridge.main(new String[0]);
		// An empty task run and waited for on the event thread; every task queued before it, as by
		// main, has run by then.
		SwingUtilities.invokeAndWait(() -> {});
		Spark.awaitInitialization();
		// Keeps the last LocalPrinterBridge frame found; frame stays null if there is none.
		for(Frame f : Frame.getFrames()) {
			if(f instanceof LocalPrinterBridge) frame = (LocalPrinterBridge) f;
		}
	}

	static String request(String method, String path, String origin, String body) throws IOException {
		final HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:4567" + path).openConnection();
		connection.setRequestMethod(method);
		if(origin != null) connection.setRequestProperty("Origin", origin);
		if(body != null) {
			connection.setDoOutput(true);
			try(OutputStream out = connection.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		status = connection.getResponseCode();
		// For codes of 400 and up, getInputStream throws and the body is on the error stream, so a
		// 403 answer can still be read.
		return new String(readAll(status < 400 ? connection.getInputStream() : connection.getErrorStream()), StandardCharsets.UTF_8);
	}

	/** Listens on a port of this machine, as a device would, and gives all the bytes of one connection. */
	static Future<byte[]> listen(int port) throws IOException {
		// The socket is bound before listen returns, with a backlog of 1 on loopback only, so a
		// request sent right after finds the port open.
		final ServerSocket server = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
		return Executors.newSingleThreadExecutor().submit(() -> {
			// Closes both sockets after one connection; the bytes come back only once the sender
			// closes, as readAll reads to end of stream.
			try(ServerSocket s = server; Socket socket = s.accept()) {
				return readAll(socket.getInputStream());
			}
		});
	}

	static byte[] readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[1024];
		// read gives -1 at end of stream; a zero-byte read writes nothing and the loop goes on.
		for(int n; (n = in.read(buffer)) >= 0;) out.write(buffer, 0, n);
		return out.toByteArray();
	}

	static <T> T find(Container container, Class<T> type) {
		for(Component c : container.getComponents()) {
			if(type.isInstance(c)) return type.cast(c);
			// Depth-first: the first match in component order wins, a child's subtree before its
			// later siblings.
			final T inner = c instanceof Container ? find((Container) c, type) : null;
			if(inner != null) return inner;
		}
		return null;
	}

}
