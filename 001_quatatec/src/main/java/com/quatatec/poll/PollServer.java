/*
 * Runs a loopback TCP server on one background thread that serves one client at a time. It splits
 * the client's input into zero-byte-terminated text messages and dispatches them as commands such
 * as validating a license, starting, stopping or shutting down a poll, setting a receiver channel
 * or listing receivers. Each request gets a reply of the form
 * "reply=<command>~key=value;key=value", written back with a trailing zero byte. The poll and
 * polling fields are shared across requests: handleRequest changes them on the socket thread, and
 * responseReceived reads polling on whatever thread the poll reports from. While polling is set,
 * each response is forwarded to the client as a "response" reply. start must run before any
 * message can flow; main calls it and it also puts up a tray icon.
 */
package com.quatatec.poll;

import static com.quatatec.receiver.ResponseCardLibrary.logDebug;
import static com.quatatec.receiver.ResponseCardLibrary.logError;

import com.quatatec.receiver.Receiver;
import com.quatatec.receiver.ReceiverService;
import com.quatatec.receiver.ResponseCardLibrary;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.UIManager;

/**
 * The main class for the Polling Support application.
 */
public class PollServer implements ResponseListener {

	/** The default port the server listens on if none is provided. */
	static int DEFAULT_PORT = 8013;
	
	/**
	 * Null until start and again after a successful shutdown; start uses it to refuse a second
	 * start while a thread exists.
	 */
	private SocketThread socketThread;
	
	/**
	 * Created on the first startPoll and cleared by shutdownPoll or exit; while null, receiver
	 * queries go straight to ReceiverService.
	 */
	private Poll poll;
	
	/**
	 * Set only after poll.start succeeds and cleared by stopPoll or shutdownPoll; gates both
	 * responseReceived forwarding and a repeated startPoll.
	 */
	private boolean polling;
	
	/**
	 * Shown from the tray menu's About item through getAboutDialog.
	 */
	private AboutDialog aboutDialog = new AboutDialog(null, true);
	
	/** Enumeration of versions the server code supports. */ 
	public enum VERSION {
		V_1_0("1.0"),
		UNKNOWN("Unknown");


		private final String version;
		VERSION(String version) {
			this.version = version;
		}

		public String version() {
			return version;
		}

		/**
		 * Returns the label, so printing V_1_0 gives "1.0" rather than the constant name.
		 */
		@Override
		public String toString() {
			return version;
		}
	};
	
	static VERSION currentVersion = VERSION.V_1_0;

	/**
	 * Gives the action listeners in other files access to the about dialog.
	 * @param server The PollServer instance.
	 * @return the about dialog.
	 */
	static AboutDialog getAboutDialog(PollServer server) {
		return server.aboutDialog;
	}
	
	/**
	 * Start listening on default port socket for client request.
	 * @throws Exception
	 */
	public void start() throws Exception {
		// Uses DEFAULT_PORT, which is 8013 unless reassigned.
		start(DEFAULT_PORT);
	}
	/**
	 * Start listening on specified port for socket client request.
	 * @param port The port number
	 * @throws Exception
	 */
	public void start(int port) throws Exception {
		// socketThread stays set until shutdown succeeds, so any second call throws, even after
		// the thread has died.
		if (socketThread == null) {
			socketThread = new SocketThread(port);
			socketThread.start();
			// The tray icon comes after the thread is started; a tray failure is only logged, so
			// the server keeps running without an icon.
			installTrayIcon();
		}else {
			throw new Exception("Server is already running!");
		}
	}
	/**
	 * Puts up the tray icon, whose menu shows the about dialog or exits.
	 */
	private void installTrayIcon() {
		if (SystemTray.isSupported()) {
			try {
				// The icon is read from the class's package. A missing resource makes this call
				// throw, which the catch below only logs.
				TrayIcon trayIcon = new TrayIcon(ImageIO.read(getClass().getResourceAsStream("rw16.png")),
						"Turning Technologies Polling Support");
				PopupMenu menu = new PopupMenu();
				MenuItem about = new MenuItem("About");
				about.addActionListener(new AboutActionListener(this));
				MenuItem exit = new MenuItem("Exit");
				exit.addActionListener(new ExitActionListener(this));
				menu.add(about);
				menu.add(exit);
				trayIcon.setPopupMenu(menu);
				SystemTray.getSystemTray().add(trayIcon);
			} catch (Exception e) {
				logError("Unable to put up the tray icon.", e);
			}
		} else {
			logDebug("System tray not supported.");
		}
	}
	/**
	 * Return whether or not client is connected
	 * @return the connection status.
	 */
	public boolean isConnected() {
		// False before start and after shutdown, when there is no thread to ask.
		if(socketThread != null){
			return socketThread.isConnected();
		}
		return false;
	}
	
	/**
	 * The isRunning method.
	 * @return true if the thread is running.
	 */
	public boolean isRunning() {
		if(socketThread !=null){
			return socketThread.isRunning();
		}
		return false;
	}
	/**
	 * The shutdown method.
	 * @throws Exception
	 */
	public void shutdown() throws Exception {
		if (socketThread != null) {
			try {
				
				// Stops the loop flag and closes the client and server sockets. socketThread is
				// cleared only on success, so start can run again afterwards but not after a
				// failed shutdown.
				socketThread.shutdown();
				socketThread = null;
			} catch (Exception ex) {
				throw new Exception("Unable to shutdown server.", ex);
			}
			
		}
	}
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.quatatec.poll.ResponseListener#responseReceived(com.quatatec
	 * .poll.Response)
	 */
	public void responseReceived(Response response) {
		// Responses that arrive while no poll is open are dropped without a reply.
		if (polling) {
			// A HashMap, so the order of the pairs in the reply string is unspecified.
			Map<String, String> params = new HashMap<String, String>();
			params.put("resposeCardId", response.getResponseCardId());
			params.put("receiverId", response.getReceiverId());
			params.put("resposeData", response.getResponse());
			sendReply("response", params);
		}
	}
	/*
	 * Sends message to connected client.
	 */
	public void sendMessage(String message) throws Exception {
		// Does nothing before start or once the thread has ended; SocketThread.sendMessage itself
		// also skips sending while no client stream exists.
		if(socketThread !=null && socketThread.isRunning()){
			socketThread.sendMessage(message);
		}
		
	}
	/*
	 * Sends policy file
	 */
	private void sendPolicyFile() throws Exception {
		// If policy.xml is absent from the class's package, nothing is sent and no error is
		// raised.
		InputStream policyFileStream = getClass().getResourceAsStream(
				"policy.xml");
		if (policyFileStream != null) {
			BufferedReader reader = new BufferedReader(new InputStreamReader(
					policyFileStream));
			StringBuilder sb = new StringBuilder();
			String line = null;
			// readLine strips line breaks, so the file goes out as one line joined without
			// separators; sendMessage adds the zero terminator.
			while ((line = reader.readLine()) != null) {
				sb.append(line);
			}
			reader.close();
			sendMessage(sb.toString());
		}
	}
	/*
	 * Sends a reply to the client.
	 */
	private void sendReply(String reply, Map<String, String> replyParams) {
		StringBuffer buffer = new StringBuffer();
		buffer.append("reply");
		buffer.append("=");
		buffer.append(reply);
		buffer.append("~");
		for (String key : replyParams.keySet()) {
			buffer.append(key);
			buffer.append("=");
			buffer.append(replyParams.get(key));
			buffer.append(";");

		}
		String replyQuery = buffer.toString();
		// Drops the final character, which is the last ";" or, with no params, the "~". Example:
		// sendReply("stopPoll", {result=true}) sends "reply=stopPoll~result=true", and an empty
		// map sends "reply=stopPoll".
		replyQuery = replyQuery.substring(0, replyQuery.length() - 1);
		// Send failures are logged, not thrown, so neither responseReceived nor handleRequest
		// fails because of the socket.
		try {
			sendMessage(replyQuery);
		} catch (Exception ex) {
			logError("Unable to send " + reply + " reply to client.", ex);
		}
	}
	/*
	 * Handle messages received from client.
	 */
	private void handleMessage(String message) {
		logDebug("[Message]" + message);
		if (message == null) {
			return;
		}
		// The policy request is matched on the exact text before parsing, because it contains no
		// "=" and the header check below would drop it.
		if ("<policy-file-request/>".equals(message)) {
			logDebug("Sending policy file");
			try {
				sendPolicyFile();
				logDebug("Policy file sent");
			} catch (Exception e) {
				logError("Unable to send policy file.", e);
			}
			return;
		}
		// Example: "request=listReceivers~refresh=true" gives type "request", command
		// "listReceivers" and params {refresh=true}. Anything after a second "~" is ignored, and a
		// header without exactly one "=" (such as "ping" or "a=b=c") gets no reply.
		String[] commandValues = message.split("~");
		String[] commandArray = commandValues[0].split("=");
		if (commandArray == null || 2 != commandArray.length) {
			return;
		}
		String commandType = commandArray[0];
		String command = commandArray[1];
		Map<String, String> commandParams = new HashMap<String, String>();
		if (commandValues.length > 1) {
			String[] paramValues = commandValues[1].split(";");
			for (int i = 0; i < paramValues.length; i++) {
				// A segment with no "=" maps its key to null. For "k=a=b", only the text up to the
				// second "=" is kept, so the value is "a".
				String[] param = paramValues[i].split("=");
				String key = param[0];
				String value = param.length > 1 ? param[1] : null;
				commandParams.put(key, value);
			}
		}
		// Types other than request and reply are ignored without a reply.
		if ("request".equals(commandType)) {
			handleRequest(command, commandParams);
		} else if ("reply".equals(commandType)) {
			handleReply(command, commandParams);
		}
	}
	/*
	 *Handle requests received from client. 
	 */
	private void handleRequest(String command,
			Map<String, String> commandParams) {
		if (ResponseCardLibrary.isDebugging()) {
			logDebug("request:" + command);
			for (String key : commandParams.keySet()) {
				logDebug(key + ":" + commandParams.get(key));
			}
		}
		
		// Commands are tested by separate ifs into one reply map, so an unknown command still gets
		// a reply: the bare "reply=<command>".
		Map<String, String> replyData = new HashMap<String, String>();
		if ("validateLicense".equals(command)) {
			String companyName = commandParams.get("companyName");
			String license = commandParams.get("license");
			// Missing companyName or license parameters are passed on as null; the boolean result
			// is sent as "true" or "false".
			boolean isInit = ResponseCardLibrary.initializeLicense(companyName, license);
			replyData.put("result", Boolean.toString(isInit));
		}
		if ("startPoll".equals(command)) {
			// PollService.createPoll throws when discovery finds no receivers. That leaves poll
			// null, so the check below is skipped and the reply carries result=false with the
			// error.
			if (poll == null) {
				try {
					poll = PollService.createPoll();
					// This registration is what routes receiver responses to responseReceived; it
					// happens once per created poll.
					poll.addResponseListener(this);
				} catch (Exception e) {
					logError("Unable to create poll.", e);
					replyData.put("result", "false");
					replyData.put("error", "Unable to create poll. "
							+ e.getMessage());
				}
			}
			// A second startPoll while polling reports an error and leaves the running poll
			// untouched.
			if (poll != null) {
				if (polling) {
					replyData.put("result", "false");
					replyData.put("error", "Poll is already open.");
				} else {
					try {
						poll.start();
						polling = true;
						replyData.put("result", "true");
					} catch (Exception e) {
						logError("Unable to start poll.", e);
						replyData.put("result", "false");
						replyData.put("error", "Unable to start poll. "
								+ e.getMessage());
					}
				}
			}
		}
		if ("stopPoll".equals(command)) {
			// Stopping when nothing is open counts as success. poll is kept after a stop, so a
			// later startPoll reuses it and its receiver list.
			if (poll == null || !polling) {
				replyData.put("result", "true");
			} else {
					try {
						poll.stop();
						replyData.put("result", "true");
						polling = false;
					} catch (Exception e) {
						replyData.put("result", "false");
						replyData.put("error", "Unable to stop poll.");
						logError("Unable to stop poll.", e);
					}
			}
		}
		if ("shutdownPoll".equals(command)) {
			if (poll != null) {
				try {
					// If shutdown throws, poll and polling keep their values. On success, the next
					// startPoll creates a new poll with fresh receiver discovery.
					poll.shutdown();
					polling = false;
					poll = null;
					replyData.put("result", "true");
				} catch (Exception e) {
					replyData.put("result", "false");
					replyData.put("error", "Unable to shutdown poll.");
					logError("Unable to shutdown poll.", e);
				}
			}else {
				replyData.put("result", "true");
			}
		}
		// The JVM exits before sendReply is reached, so the client gets no reply to exit, whatever
		// the shutdown outcome.
		if ("exit".equals(command)) {

			if (poll != null) {
				try {
					poll.shutdown();
					polling = false;
					poll = null;
					replyData.put("result", "true");
				} catch (Exception e) {
					replyData.put("result", "false");
					replyData.put("error", "Unable to shutdown poll.");
					logError("Unable to shutdown poll.", e);
				}
			}
			logDebug("Polling support stopping.");
			System.exit(0);

		}
		// The channel must parse and lie in 1..74 inclusive. For example, "75" and "0" get the
		// range error, and "abc" lands in the catch with the same message.
		if ("setReceiverChannel".equals(command)) {
			String index = commandParams.get("index");
			String channel = commandParams.get("channel");
			int channelVal = -1;
			boolean validChannel = false;
			try {
				channelVal = Integer.parseInt(channel);
				validChannel = channelVal > 0 && channelVal < 75;
				if (validChannel) {
					replyData.put("result", "true");
				} else {
					replyData.put("result", "false");
					replyData
							.put("error",
									"Unable to set channel as "
											+ channel
											+ ". Please enter a channel between 1 and 74.");
				}

			} catch (Exception e) {
				replyData
						.put("error",
								"Unable to set channel as "
										+ channel
										+ ". Please enter a channel between 1 and 74.");
			}
			if (validChannel) {
				try {
					int receiverIndex = Integer.parseInt(index);
					List<Receiver> receivers = null;
					// With no poll, receivers are freshly discovered; otherwise the poll's own
					// list is used, so the index refers to the receivers being polled. index is a
					// zero-based position in that list.
					if (poll == null) {
						receivers = ReceiverService.findReceivers();
					} else {
						receivers = poll.getReceivers();
					}
					// An index at or past the end gets the not-attached error. A negative or
					// non-numeric index throws inside this try and gets the same error from the
					// catch.
					if (receiverIndex < receivers.size()) {
						Receiver receiver = receivers.get(receiverIndex);
						receiver.setChannel(channelVal);
						replyData.put("result", "true");
					} else {
						replyData.put("result", "false");
						replyData
								.put("error",
										"Unable to set channel on device "
												+ index
												+ ". Please make sure this device is attached.");
					}
				} catch (Exception e) {
					replyData.put("result", "false");
					replyData.put("error", "Unable to set channel on device "
							+ index + ". Please make sure this device is attached.");
				}

			}
		}
		if ("listReceivers".equals(command)) {
			String refresh = commandParams.get("refresh");
			List<Receiver> receivers = null;
			// refresh=true or the absence of a poll forces a fresh discovery; otherwise the poll's
			// existing list is reported. If discovery throws, receivers stays null and the "No
			// receivers available." error below replaces the first one.
			if ("true".equals(refresh) || poll == null) {
				try {
					receivers = ReceiverService.findReceivers();
				} catch (Exception ex) {
					replyData.put("error", "Unable to discover devices.");
					logError("Had a problem discovering receivers. ", ex);
				}
			} else {
				if (poll != null) {
					receivers = poll.getReceivers();
				}
			}
			if (receivers == null) {
				replyData.put("error", "No receivers available.");
			} else {
				// The three lists are built in the same order, each entry followed by ":". Two
				// receivers give ids like "r1:r2:", and an empty list gives three empty strings.
				StringBuilder sbIds = new StringBuilder();
				StringBuilder sbNames = new StringBuilder();
				StringBuilder sbChannels = new StringBuilder();
				for (Receiver r : receivers) {
					sbIds.append(r.getId()).append(":");
					sbNames.append(r.getDescription()).append(":");
					try {
						sbChannels.append(r.getChannel()).append(":");
					} catch (Exception ex) {
						// A failed channel read still fills its slot with "Unknown", so positions
						// stay aligned across the three lists.
						sbChannels.append("Unknown").append(":");
					}
				}
				replyData.put("receiverChannels", sbChannels.toString());
				replyData.put("receiverIds", sbIds.toString());
				replyData.put("receiverNames", sbNames.toString());

			}
		}
		// Every request reaches here except exit, which has already ended the JVM.
		sendReply(command, replyData);

	}
	/*
	 * Handle reply commands received from client.
	 */
	private void handleReply(String command,
			Map<String, String> commandParams) {
		// Client replies, such as answers to the ping keep-alive, are only logged.
		logDebug("reply:" + command);
		for (String key : commandParams.keySet()) {
			logDebug(key + ":" + commandParams.get(key));
		}

	}

	/*
	 * A second socket thread with the same protocol handling as SocketThread.
	 * It is not started by this class.
	 */
	private class ServerThread extends Thread {
		/** The main server socket. */
		private ServerSocket server;
		/** The client socket. */
		private Socket client;
		/** The writer used to send data to the client. */
		private BufferedWriter clientOut;
		/** The port on which the server listens. */
		private int port = PollServer.DEFAULT_PORT;
		/** The running state of the server. */
		private boolean running = true;

		ServerThread(int serverPort) {
			if (serverPort > 1024) {
				port = serverPort;
			} else {
				logDebug("Warning. Server port must be above 1024. Using default port "
						+ PollServer.DEFAULT_PORT + " instead.");
			}
		}

		public boolean isRunning() {
			return isAlive();
		}

		public boolean isConnected() {
			if (client != null && client.isConnected()) {
				return true;
			}
			return false;
		}

		void killClients() {
			if (client != null) {
				try {
					client.close();
					client = null;
					logDebug("Client connections closed.");
				} catch (IOException ex) {
					logError("Unable to close client connection.", ex);
				}
			}
		}

		void shutdown() throws Exception {
			running = false;
			killClients();
			if (server != null) {
				try {
					server.close();
					server = null;
				} catch (IOException ex) {
					throw new Exception("Unable to close server connection.", ex);
				}
			}
		}

		public void sendMessage(String message) throws Exception {
			if (clientOut != null) {
				try {
					clientOut.write(message);
					clientOut.write(0);
					clientOut.flush();
					logDebug("sent:" + message);
				} catch (IOException ex) {
					logDebug("Message could not be sent:" + ex.getMessage());
					throw new Exception("Unable to send message to client.", ex);
				}
			}
		}

		@Override
		public void run() {
			InputStream input = null;
			try {
				server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				logDebug("Started server on port " + port + ".");
			} catch (IOException ex) {
				logDebug("Problem creating server:" + ex.getMessage());
				logDebug("Exiting.");
				System.exit(0);
			}
			StringBuffer messages = new StringBuffer();
			byte[] data = new byte[1024];
			while (running) {
				if (client == null) {
					try {
						logDebug("Waiting for connection");
						client = server.accept();
					} catch (Exception e) {
						logDebug("Problem waiting for client." + e.getMessage());
						continue;
					}
					try {
						client.setTcpNoDelay(true);
						input = client.getInputStream();
						clientOut = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));
						logDebug("Connected to client.");
					} catch (Exception e) {
						logDebug("Problem getting client stream." + e.getMessage());
						continue;
					}
				}
				if (client.isClosed()) {
					try {
						client.close();
						input.close();
						input = null;
						clientOut.close();
						clientOut = null;
					} catch (IOException ex) {
						logDebug("Problem closing client connection." + ex.getMessage());
					} finally {
						clientOut = null;
						client = null;
						input = null;
					}
					continue;
				}
				int numBytes = 0;
				try {
					logDebug("reading");
					numBytes = input.read(data);
				} catch (IOException ex) {
					logDebug("Unable to read.");
				}
				if (numBytes > 0) {
					int msgStart = 0;
					int msgLength = 0;
					for (int i = 0; i < numBytes; i++) {
						if (data[i] == 0) {
							msgLength = i - msgStart;
							messages.append(new String(data, msgStart, msgLength));
							PollServer.this.handleMessage(messages.toString());
							messages.setLength(0);
							msgStart = i + 1;
						}
					}
					if (msgStart < numBytes) {
						msgLength = numBytes - msgStart;
						// Keep the unterminated tail for the next read.
						messages.append(new String(data, msgStart, msgLength));
					}
				} else {
					try {
						sendMessage("request:ping");
					} catch (Exception e) {
						logDebug("Unable to connect to client:" + e.getMessage());
						killClients();
					}
				}
				try {
					Thread.sleep(20L);
				} catch (InterruptedException ex) {}
			}
		}
	}

	/*
	 * The socket thread class. Spawns independent thread to listen to client
	 * request.
	 */
	private class SocketThread extends Thread {
		/** The main server socket. */
		private ServerSocket serverSocket;
		/** The client socket. */
		private Socket client;
		/** The writer used to send data to the client. */
		private BufferedWriter clientOut;
		/** The port on which the server listens. */
		private int port = DEFAULT_PORT;
		/** The running state of the server. */
		private boolean running = true;
		/**
		 * constructor.
		 * 
		 * @param serverPort
		 *            the port to listen on.
		 */
		SocketThread(int serverPort) {
			// Any port of 1024 or below, including zero or a negative value, falls back to
			// DEFAULT_PORT with a warning.
			if (serverPort > 1024) {
				this.port = serverPort;
			} else {
				logDebug("Warning. Server port must be above 1024. Using default port "
						+ DEFAULT_PORT + " instead.");
			}
		}
		/**
		 * The isRunning method.
		 * @return true if the thread is running.
		 */
		public boolean isRunning() {
			// Tied to the thread's life, so it turns false once run returns after shutdown.
			return this.isAlive();
		}
		/**
		 * The isConnected method.
		 * @return true if connected to client
		 */
		public boolean isConnected() {
			// False when no client has been accepted yet, and again after killClients or the read
			// loop clears client.
			if (client != null && client.isConnected()) {
				return true;
			} else {
				return false;

			}

		}

		
		/**
		 * The killClients method. Used to close active client connection.
		 */
		void killClients() {
			if (client != null) {
				try {
					// Closing the socket here lets the read loop see isClosed on its next pass and
					// release the streams.
					client.close();
					client = null;
					logDebug("Client connections closed.");
				} catch (IOException ex) {
					logError("Unable to close client connection.", ex);
				}
			}
		}
		/**
		 * The shutdown method. Used to shutdown the complete server.
		 * @throws Exception
		 */
		void shutdown() throws Exception {
			// Clearing running ends the loop after the current pass. Closing serverSocket makes a
			// blocked accept throw; the loop then continues, re-checks running and exits.
			running = false;
			killClients();
			if (serverSocket != null) {
				try {
					serverSocket.close();
					serverSocket = null;
				} catch (IOException e) {
					throw new Exception("Unable to close server connection.", e);
				}
			}
		}
		/**
		 * The sendMessage method.
		 * @param message the message to send.
		 * @throws Exception
		 */
		public void sendMessage(String message) throws Exception {
			if (clientOut != null) {
				try {
					// Each message is followed by a single zero character, the same terminator the
					// reader splits on. flush pushes it out immediately.
					clientOut.write(message);
					clientOut.write(0);
					clientOut.flush();
					logDebug("sent:" + message);
				} catch (IOException e) {
					logDebug("Message could not be sent:" + e.getMessage());
					throw new Exception("Unable to send message to client.", e);
				}
			}

		}
		/**
		 * Run the thread.
		 */
		@Override
		public void run() {
			InputStream clientIn = null;
			try {
				// Bound to the loopback address with a backlog of 50, so only local processes can
				// connect. A bind failure, such as a port already in use, exits the JVM with
				// status 0.
				serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				logDebug("Started server on port " + port + ".");
			} catch (IOException e) {
				logDebug("Problem creating server:" + e.getMessage());
				logDebug("Exiting.");
				System.exit(0);
			}

			// Holds the part of a message received so far when its zero terminator has not yet
			// arrived.
			StringBuffer currentMessage = new StringBuffer();
			int bufferSize = 1024;
			byte[] messageBuffer = new byte[bufferSize];
			while (running) {
				// Only one client is served at a time. accept blocks, and further connections wait
				// in the backlog until the current client is dropped.
				if (client == null) {
					try {
						logDebug("Waiting for connection");
						client = serverSocket.accept();
					} catch (Exception e) {
						logDebug("Problem waiting for client."
								+ e.getMessage());
						continue;
					}
					try {
						// Disables Nagle batching so short replies are sent without delay.
						client.setTcpNoDelay(true);
						clientIn = client.getInputStream();
						clientOut = new BufferedWriter(
								new OutputStreamWriter(
										client.getOutputStream()));

						logDebug("Connected to client.");

					} catch (Exception e) {
						logDebug("Problem getting client stream."
								+ e.getMessage());
						continue;
					}
				}
				// If the client socket is closed, close its IO streams
				if (client.isClosed()) {
					try {
						client.close();
						clientIn.close();
						clientIn = null;
						clientOut.close();
						clientOut = null;
					} catch (IOException e) {
						logDebug("Problem closing client connection."
								+ e.getMessage());
					} finally {
						client = null;
						clientIn = null;
						clientOut = null;
					}
					continue;
				}
				
				int bytesRead =0;
				try {
					logDebug("reading");
					// read blocks until data arrives and returns -1 at end of stream. An
					// IOException leaves bytesRead at 0, so both cases take the keep-alive branch.
					bytesRead = clientIn.read(messageBuffer);
				} catch (IOException e) {
					logDebug("Unable to read.");
				}
				if (bytesRead > 0) {
					int previousBreak = 0;
					int currentSeek = 0;
					// Example: the 9 bytes "a=b\0c=d\0e" dispatch "a=b" at i=3 with previousBreak
					// 4, then "c=d" at i=7 with previousBreak 8. "e" is kept to prefix the next
					// read. Bytes are decoded per chunk with the platform default charset.
					for (int i = 0; i < bytesRead; i++) {
						if (messageBuffer[i] == 0) {
							currentSeek = i;
							int dataLength = currentSeek - previousBreak;
							String data = new String(messageBuffer,
									previousBreak, dataLength);
							currentMessage.append(data);
							// Dispatch runs on this thread, so commands are handled one at a time
							// and a slow one, such as receiver discovery, delays further reads.
							PollServer.this.handleMessage(currentMessage
									.toString());
							currentMessage.setLength(0);
							previousBreak = currentSeek + 1;
						}
					}
					if (previousBreak < bytesRead) {
						currentSeek = bytesRead;
						int dataLength = currentSeek - previousBreak;
							currentMessage.append(new String(messageBuffer,
									previousBreak, dataLength));
					}
				} else { //Send keep-alive request message to the client.
					try {
						// After the client closes its end, read keeps returning -1. Once a ping
						// write fails, killClients closes the socket and the next pass releases
						// the streams and waits for a new connection.
						sendMessage("request:ping");
					} catch (Exception e) {
						logDebug("Unable to connect to client:"+e.getMessage());
						killClients();
					}
				}
				try {
					// Short pause between reads.
					Thread.sleep(20);
				}catch (InterruptedException ex) {
				}

			}
		}
	}
	public static void main(String[] args) {
		try {
			// If the system look and feel cannot be set, the default one stays.
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
		}
		// Only a single argument is read as the port, so "9000" gives 9000, while two arguments or
		// a non-number keep 8013. A value such as "500" passes here, but SocketThread then falls
		// back to the default.
		Integer port = DEFAULT_PORT;
		if (args != null && args.length == 1) {
			try {
				port = Integer.parseInt(args[0]);
			} catch (Exception ex) {

			}
		}
		String debug = System.getProperty("ttDebug");
		// Debug logging is turned on only when the system property ttDebug is exactly "true".
		if ("true".equals(debug)) {
			ResponseCardLibrary.turnDebuggingOn();
		}
		PollServer server = new PollServer();
		try {
			// A start failure is logged and main returns. Once started, the non-daemon socket
			// thread keeps the JVM alive until exit.
			server.start(port);
		} catch (Exception e) {
			logDebug("Exception:" + e.getMessage());
			logError("Unable to start service. Exiting.");
		}
	}
}
