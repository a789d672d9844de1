package com.quatatec.poll;

import com.quatatec.receiver.Receiver;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Test helper: a client on a PollServer's socket.
 */
public class TestClient implements Closeable {
	private final Socket socket;

	/**
	 * Connects, waiting up to ten seconds for the server to listen.
	 * @param port The server's port.
	 */
	public TestClient(int port) throws Exception {
		Socket connected = null;
		// Up to 101 tries 100 ms apart, about ten seconds. The last ConnectException is thrown.
		for (int i = 0; connected == null; i++) {
			try {
				connected = new Socket("localhost", port);
			} catch (ConnectException e) {
				if (i == 100) {
					throw e;
				}
				Thread.sleep(100);
			}
		}
		socket = connected;
		// A read that gets nothing for ten seconds throws SocketTimeoutException instead of
		// hanging.
		socket.setSoTimeout(10000);
	}

	public static int freePort() throws IOException {
		ServerSocket socket = new ServerSocket(0);
		// The port is only known to be free at the time of the call.
		socket.close();
		return socket.getLocalPort();
	}

	/**
	 * @return Whether a server on the port takes connections on one of this
	 *         machine's IPv4 addresses other than loopback.
	 */
	public static boolean reachableFromNetwork(int port) throws IOException {
		for (NetworkInterface face : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			for (InetAddress address : Collections.list(face.getInetAddresses())) {
				if (address instanceof Inet4Address && !address.isLoopbackAddress()) {
					try {
						new Socket(address, port).close();
						return true;
					} catch (ConnectException e) {
						// refused: try the next address
					}
				}
			}
		}
		return false;
	}

	/**
	 * Puts a poll over the receivers in a server's poll field, as its startPoll would.
	 */
	public static void givePoll(ResponseListener server, List<Receiver> receivers) throws Exception {
		Poll poll = PollService.createPoll(receivers);
		poll.addResponseListener(server);
		// Looked up on the runtime class by name, so renaming PollServer's field "poll" breaks
		// this.
		Field field = server.getClass().getDeclaredField("poll");
		field.setAccessible(true);
		field.set(server, poll);
	}

	/**
	 * @return The parts of a message: its command and its key=value pairs.
	 */
	public static Set<String> fields(String message) {
		// "reply=x~a=1;b=2" gives {"reply=x", "a=1", "b=2"}. Order is lost and duplicates
		// collapse.
		return new HashSet<String>(Arrays.asList(message.split("[~;]")));
	}

	public void send(String message) throws IOException {
		OutputStream out = socket.getOutputStream();
		// The NUL byte ends each message.
		out.write((message + "\0").getBytes("UTF-8"));
		out.flush();
	}

	/**
	 * @return The next message from the server, pings left out.
	 */
	public String receive() throws IOException {
		InputStream in = socket.getInputStream();
		while (true) {
			ByteArrayOutputStream message = new ByteArrayOutputStream();
			for (int b = in.read(); b != 0; b = in.read()) {
				// The server closed the connection before the message ended.
				if (b < 0) {
					throw new EOFException();
				}
				message.write(b);
			}
			// Pings are skipped, and the next message is read instead.
			if (!"request:ping".equals(message.toString("UTF-8"))) {
				return message.toString("UTF-8");
			}
		}
	}

	public String ask(String message) throws IOException {
		send(message);
		return receive();
	}

	public void close() throws IOException {
		socket.close();
	}
}
