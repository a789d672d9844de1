package com.quatatec.poll;

import com.quatatec.receiver.Receiver;
import com.quatatec.receiver.ReceiverService;
import com.quatatec.receiver.ResponseCardLibrary;

import java.awt.MenuItem;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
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
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

/**
 * Class to support polling activities requested by a client
 * 
 * No gui to start, starts with port 8013 default or port specified on command line.
 * 
 *  Supports exit, validateLicense, startPoll, stopPoll, shutdownPoll, listReceivers and setReceiverChannel
 * 
 */
public class PollServer implements ResponseListener
{
	static int DEFAULT_PORT = 8013;
	private ConnectionThread connection;
	private Poll poll;
	private boolean pollOpen;
	private TrayIcon trayIcon;
	private AboutDialog aboutDialog = new AboutDialog(null, true);
	
	static VERSION version = VERSION.V_1_0;
	/**
	 * Allowable versions
	 *
	 */
	public enum VERSION {
	  V_1_0("1.0"),
	  UNKNOWN("Unknown");

	  private final String version;

	  VERSION(String v) {
		version = v;
	  }

	  public String version() { return version; }

	  /**
	   * Returns the display text, e.g. "1.0" for V_1_0.
	   */
	  public String toString() {
		return version;
	  }
	}

	/**
	 * Starts with default port of 8013
	 */
	public void start() throws Exception
 {
		start(DEFAULT_PORT);
	}

	/**
	 * Allows a port to be provided. Must be greater than 1024.
	 *
	 * @param port
	 *            port to connect on
	 */
	public void start(int port) throws Exception
 {
		// Only one connection thread may exist, so a second start throws until shutdown succeeds.
		if (connection == null)
		{
			connection = new ConnectionThread(port);
			connection.start();
			installTrayIcon();
		}
		else
		{
			throw new Exception("Server is already running!");
		}
	}
	
	/**
	 * Checks if server is connected to the flash client
	 * 
	 * @return true if connected to the flash client
	 */
	public boolean isConnected()
	{
		if (connection != null)
		{
			return connection.isConnected();
		}
		return false;
	}

	/**
	 * Checks if the server thread is still running.
	 *
	 * @return true if the server thread is alive
	 */
	public boolean isRunning()
	{
		if (connection != null)
		{
			return connection.isRunning();
		}
		return false;
	}

	/**
	 * Shutdown the server immediately.
	 *
	 * @throws Exception
	 */
	public void shutdown() throws Exception
 {
		if (connection != null)
		{
			try
			{
				connection.shutdown();
				// If closing the server socket throws, connection stays set and start keeps
				// refusing.
				connection = null;
			} catch (Exception ex)
			{
				throw new Exception("Unable to shutdown server.", ex);
			}
		}
	}
	
	private void installTrayIcon()
	{
		if (SystemTray.isSupported()) 
		{
			// Any failure building the tray icon is only printed. The server keeps running without
			// an icon.
			try
        {
		        BufferedImage image = ImageIO.read(this.getClass().getResourceAsStream("rw16.png"));
		        trayIcon  = new TrayIcon(image, "Turning Technologies Polling Support");
		
		        PopupMenu menu = new PopupMenu();
		        MenuItem about = new MenuItem("About");
		        about.addActionListener(new ActionListener()
		        {
			        
			        @Override
			        public void actionPerformed(ActionEvent e)
			        {
				        aboutDialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
				        aboutDialog.setLocationRelativeTo(null);
				        aboutDialog.setVisible(true);
			        }
		        });
		        MenuItem item = new MenuItem("Exit");
		        item.addActionListener(new ActionListener()
		        {
			        @Override
			        public void actionPerformed(ActionEvent e)
			        {
				        System.exit(0);
			        }
		        });
		        menu.add(about);
		        menu.add(item);
		        trayIcon.setPopupMenu(menu);
		
		        SystemTray.getSystemTray().add(trayIcon);
		        
	        }
	        catch (Exception e1){e1.printStackTrace();}
	        
	        
		}
		else
        {
			// system tray not supported, ignoring
			ResponseCardLibrary.logDebug("st not supported?");
			
			
        }
		
	}
	
	/**
	 * Response received
	 * 
	 * {@inheritDoc}
	 */
	@Override
	public void responseReceived(Response response)
    {
		// Responses are forwarded only between a successful startPoll and the next stopPoll,
		// shutdownPoll or exit.
		if (pollOpen)
		{
			Map<String, String> values = new HashMap<String,String>();
			// These keys are sent exactly as spelled here, so renaming one changes what the client
			// receives.
			values.put("resposeCardId", response.getResponseCardId());
			values.put("receiverId", response.getReceiverId());
			values.put("resposeData", response.getResponse());
			
			sendReply("response", values);
		}
    }

	/**
	 * Send a message back to the client
	 * 
	 * @param message client message
	 * @throws Exception unable to send message
	 */
	public void sendMessage(String message) throws Exception
 {
		// Once the connection thread has ended, messages are dropped without an error.
		if (connection != null && connection.isRunning())
			connection.sendMessage(message);
	}

	/**
	 * Sends the policy file to the client. line breaks are stripped.
	 *
	 * @throws Exception
	 */
	private void sendPolicyFile() throws Exception
 {
		// Pass-thru the policy file
		InputStream inputStream = this.getClass().getResourceAsStream("policy.xml");

		if (inputStream != null)
		{
			BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
			
			String line = null;
			StringBuilder sb = new StringBuilder();
			while( (line = reader.readLine()) != null)
            {
				// readLine strips line endings, so the policy file is sent as a single line. If
				// the resource is missing, nothing is sent.
				sb.append(line);
            }
			reader.close();
			
			sendMessage(sb.toString());

		}
	}

	/**
	 * Response back to the flash client, formatted as
	 * reply=name~key=value;key=value
	 *
	 * @param name
	 *            command
	 * @param values
	 *            values sent as key=value pairs separated by ';'
	 */
	private void sendReply(String name, Map<String, String> values)
    {
		StringBuffer buff = new StringBuffer();
		buff.append("reply");
		buff.append("=");
		buff.append(name);
		buff.append("~");

		Iterator<String> keys = values.keySet().iterator();
		String key = null;
		while (keys.hasNext())
		{
			key = keys.next();
			buff.append(key);
			buff.append("=");
			buff.append(values.get(key));
			buff.append(";");
		}
		
		String message = buff.toString();
		// This removes the last character, which is the final ";". With an empty map it is the "~"
		// instead, so "reply=name~" becomes "reply=name".
		message = message.substring(0, message.length() - 1);

		try
		{
			sendMessage(message);
		}
		catch (Exception e)
		{
			ResponseCardLibrary.logError("Unable to send " + name + " reply to client.", e);
		}
	}

	/**
	 * Handle a message formatted as type=name~key=value;key=value
	 *
	 * @param message message from client
	 */
	private void handleMessage(String message)
    {
		ResponseCardLibrary.logDebug("[Message]" + message);
		if (message == null)
        {
			return;
        }
		
		if ("<policy-file-request/>".equals(message))
		{
			ResponseCardLibrary.logDebug("Sending policy file");
			try
			{
				sendPolicyFile();
				ResponseCardLibrary.logDebug("Policy file sent");
			}
			catch (Exception e)
			{
				ResponseCardLibrary.logError("Unable to send policy file.", e);
			}
			return;
		}

		String[] details = message.split("~");

		// The part before the first "~" must split into exactly two pieces. "request=startPoll"
		// gives type "request" and name "startPoll"; "request" or "a=b=c" is dropped silently.
		String[] command = details[0].split("=");
		if (command == null || command.length != 2)
		{
			return;
		}

		String type = command[0];
		String name = command[1];

		Map<String, String> values = new HashMap<String, String>();

		if (details.length > 1)
		{
			String[] keyValues = details[1].split(";");
			String[] keyValue;
			for (int i = 0; i < keyValues.length; i++)
			{
				// A pair without "=" maps its key to null, so "a=1;b" gives {a=1, b=null}. A value
				// containing "=" keeps only its first piece: "k=x=y" stores "x".
				keyValue = keyValues[i].split("=");
				values.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : null);
			}
		}

		if ("request".equals(type))
		{
			handleRequest(name, values);
		}
		else if ("reply".equals(type))
		{
			handleReply(name, values);
		}
	}

	/**
	 * Handle a command from the flash client. These commands are expected to
	 * require some type of response
	 *
	 * @param command
	 *            type of command from the client
	 * @param values
	 *            values needed in order to handle the client
	 */
	private void handleRequest(String command, Map<String, String> values)
    {
		if (ResponseCardLibrary.isDebugging())
		{
			ResponseCardLibrary.logDebug("request:" + command);
			Iterator<String> keys = values.keySet().iterator();
			String key = null;
			while (keys.hasNext())
			{
				key = keys.next();
				ResponseCardLibrary.logDebug(key + ":" + values.get(key));
			}
		}

		// The command checks below are independent ifs, and sendReply always runs afterwards. An
		// unrecognised command therefore still gets an empty reply, e.g. "reply=foo".
		Map<String, String> responseValues = new HashMap<String, String>();
		
		/***************************************************************************/
		//  Process  request
		/***************************************************************************/
		//
		// Validate License
		//
		if ("validateLicense".equals(command))
		{
			// validate the license for the company
			responseValues.put("result", Boolean.toString(
					ResponseCardLibrary.initializeLicense(
							values.get("companyName"), values.get("license"))));
		}
	
		//
		// Start poll
		//
		if ("startPoll".equals(command))
		{
			// Need to create the poll if it doesn't exist
			if (poll == null)
			{
				// The poll is created and this listener registered only when no poll exists. A
				// stopped poll is reused by the next startPoll without registering again.
				try
				{
					poll = PollService.createPoll();
					poll.addResponseListener(this);
				} catch (Exception e)
				{
					ResponseCardLibrary.logError("Unable to create poll.", e);
					responseValues.put("result", "false");
					responseValues.put("error", "Unable to create poll. " + e.getMessage());
				}
			}
			if (poll != null)
			{
				// Need to check and see if it can be started
				if (pollOpen)
				{
					responseValues.put("result", "false");
					responseValues.put("error", "Poll is already open.");
				}
				else
				{
					try
					{
						poll.start();
						pollOpen = true;
						responseValues.put("result", "true");
					} catch (Exception e)
					{
						ResponseCardLibrary.logError("Unable to start poll.", e);
						responseValues.put("result", "false");
						responseValues.put("error", "Unable to start poll. " + e.getMessage());
					}
				}
			}
		}
	
		//
		// Stop poll
		//
		if ("stopPoll".equals(command))
		{
	
			if (poll != null && pollOpen)
			{
				try
				{
					poll.stop();
					responseValues.put("result", "true");
					pollOpen = false;
				} catch (Exception e)
				{
					responseValues.put("result", "false");
					responseValues.put("error", "Unable to stop poll.");
					ResponseCardLibrary.logError("Unable to stop poll.", e);
				}
			}
			else
			{
				// Stopping when no poll is open is reported as success.
				responseValues.put("result", "true");
			}
	
		}
	
	
		//
		// Shutdown poll
		//
		if ("shutdownPoll".equals(command))
		{
			if (poll != null)
			{
				try
				{
					poll.shutdown();
					pollOpen = false;
					// Clearing the poll makes the next startPoll create a new one and register the
					// listener on it.
					poll = null;
					responseValues.put("result", "true");
				} catch (Exception e)
				{
					responseValues.put("result", "false");
					responseValues.put("error", "Unable to shutdown poll.");
					ResponseCardLibrary.logError("Unable to shutdown poll.", e);
				}
			}
			else
			{
				responseValues.put("result", "true");
			}
	
		}
	
		//
		// Exit the application
		// (also shutdown poll if need be)
		if ("exit".equals(command))
		{
			if (poll != null)
			{
				try
				{
					poll.shutdown();
					pollOpen = false;
					poll = null;
					responseValues.put("result", "true");
				} catch (Exception e)
				{
					responseValues.put("result", "false");
					responseValues.put("error", "Unable to shutdown poll.");
					ResponseCardLibrary.logError("Unable to shutdown poll.", e);
				}
			}
			ResponseCardLibrary.logDebug("Polling support stopping.");
			// System.exit does not return, so the exit command never reaches sendReply and the
			// client gets no reply.
			System.exit(0);
		}
	
	
		//
		// Set receiver channel
		//
		if ("setReceiverChannel".equals(command))
		{
	
			String receiver = values.get("index");
			String channel = values.get("channel");
			boolean validChannel = false;
			int channelInt = -1;
	
	
	
			try
			{
				channelInt = Integer.parseInt(channel);
				// Only channels 1 to 74 inclusive pass, and a non-numeric channel lands in the
				// catch below with the same message.
				validChannel = channelInt < 75 && channelInt > 0;
				if (validChannel)
				{
					responseValues.put("result", "true");
				}
				else
				{
					responseValues.put("result", "false");
					responseValues.put("error", "Unable to set channel as " + channel + ". Please enter a channel between 1 and 74.");
				}
			} catch (Exception e)
			{
				responseValues.put("result", "false");
				responseValues.put("error", "Unable to set channel as " + channel + ". Please enter a channel between 1 and 74.");
			}
	
			if (validChannel)
			{
				try
				{
					int index = Integer.parseInt(receiver);
					List<Receiver> receivers = null;
	
					if (poll == null)
					{
						receivers = ReceiverService.findReceivers();
					}
					else
					{
						receivers = poll.getReceivers();
					}
	
					// An index past the end is reported here. A negative or non-numeric index
					// throws from get or parseInt and reaches the catch, which sends the same
					// error.
					if (index < receivers.size())
					{
						receivers.get(index).setChannel(channelInt);
						responseValues.put("result", "true");
					}
					else
					{
						responseValues.put("result", "false");
						responseValues.put("error", "Unable to set channel on device " + receiver + ". Please make sure this device is attached.");
					}
				} catch (Exception e)
				{
					responseValues.put("result", "false");
					responseValues.put("error", "Unable to set channel on device " + receiver + ". Please make sure this device is attached.");
				}
			}
	
	
	
		}
	
		//
		// List receivers
		//
		if ("listReceivers".equals(command))
		{
			String refresh = values.get("refresh");
			List<Receiver> receivers = null;
	
			// refresh=true or no current poll forces fresh discovery. Otherwise the receivers held
			// by the poll are listed.
			if ("true".equals(refresh) || poll == null)
			{
				try
				{
					receivers = ReceiverService.findReceivers();
				}
				catch (Exception e)
				{
					responseValues.put("error", "Unable to discover devices.");
					ResponseCardLibrary.logError("Had a problem discovering receivers. ", e);
				}
			}
			else
			{
				if (poll != null)
				{
					receivers = poll.getReceivers();
				}
			}
	
			// A discovery failure also leaves receivers null. The put here then replaces "Unable
			// to discover devices." with this text.
			if (receivers == null)
			{
				responseValues.put("error", "No receivers available.");
			}
			else
			{
				StringBuilder ids = new StringBuilder();
				StringBuilder names = new StringBuilder();
				StringBuilder channels = new StringBuilder();
	
				for (Receiver receiver : receivers)
				{
					// Every entry is followed by ":", so two receivers give "A:B:". The three
					// lists stay aligned by position, and a channel that cannot be read shows as
					// "Unknown".
					ids.append(receiver.getId()).append(":");
					names.append(receiver.getDescription()).append(":");
					try
					{
						channels.append(receiver.getChannel()).append(":");
					}
					catch (Exception e)
					{
						channels.append("Unknown").append(":");
					}
	
				}
	
				responseValues.put("receiverChannels", channels.toString());
				responseValues.put("receiverIds", ids.toString());
				responseValues.put("receiverNames", names.toString());
			}
		}
		/***************************************************************************/
		//  Process  request
		/***************************************************************************/		

		sendReply(command, responseValues);
		
	}

	/**
	 * Handle a reply to a command the client. This is typically the printing of
	 * the debug message.
	 *
	 * @param command
	 *            command to reply to
	 * @param values
	 *            debug information
	 */
	private void handleReply(String command, Map<String, String> values)
    {
		
		ResponseCardLibrary.logDebug("reply:" + command);
		Iterator<String> keys = values.keySet().iterator();
		String key = null;
		while (keys.hasNext())
		{
			key = keys.next();
			ResponseCardLibrary.logDebug(key + ":" + values.get(key));
		}

		return;
	}

	/**
	 * Thread for monitoring connections
	 *
	 *
	 */
	private class ServerThread extends Thread
	{
		private ServerSocket server;

		private Socket client;

		private BufferedWriter clientOut;

		private int port = DEFAULT_PORT;

		private boolean running = true;

		ServerThread(int serverPort)
		{
			if (serverPort > 1024)
			{
				port = serverPort;
			}
			else
			{
				ResponseCardLibrary.logDebug("Warning. Server port must be above 1024. Using default port " + DEFAULT_PORT + " instead.");
			}
		}

		/**
		 * Thread still running.
		 *
		 * @return true if still running
		 */
		public boolean isRunning()
		{
			return isAlive();
		}

		/**
		 * Connection is established
		 *
		 * @return true if a socket is connected
		 */
		public boolean isConnected()
		{
			if (client != null && client.isConnected())
			{
				return true;
			}
			return false;
		}

		/**
		 * Kill the client connection. Port is still available.
		 */
		void killClients()
		{
			// kill client connections

			if (client != null)
			{
				try
				{
					client.close();
					client = null;
					ResponseCardLibrary.logDebug("Client connections closed.");
				}
				catch (IOException ex)
				{
					ResponseCardLibrary.logError("Unable to close client connection.", ex);
				}
			}
		}

		/**
		 * Kill the server and the clients and set the running flag to false.
		 *
		 * @throws Exception
		 */
		void shutdown() throws Exception
		{
			running = false;

			killClients();

			if (server != null)
			{
				try
				{
					server.close();
					server = null;
				}
				catch (IOException ex)
				{
					throw new Exception("Unable to close server connection.", ex);
				}
			}
		}

		/**
		 * Send a message to the connected client. If no client connected,
		 * nothing is sent. The message is terminated with a null character.
		 *
		 * @param message message to send to flash client
		 * @throws Exception unable to send message
		 */
		public void sendMessage(String message) throws Exception
		{
			if (clientOut != null)
			{
				try
				{

					clientOut.write(message);
					clientOut.write(0);
					clientOut.flush();

					ResponseCardLibrary.logDebug("sent:" + message);
				}
				catch (IOException ex)
				{
					ResponseCardLibrary.logDebug("Message could not be sent:" + ex.getMessage());
					throw new Exception("Unable to send message to client.", ex);
				}
			}
		}

		/*
		 * Server thread execution
		 *
		 * @see java.lang.Thread#run()
		 */
		public void run()
		{
			InputStream in = null;

			try
			{
				server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				ResponseCardLibrary.logDebug("Started server on port " + port + ".");
			}
			catch (IOException ex)
			{
				ResponseCardLibrary.logDebug("Problem creating server:" + ex.getMessage());
				ResponseCardLibrary.logDebug("Exiting.");
				// shut down app
				
				if (trayIcon != null)
				{
					SystemTray.getSystemTray().remove(trayIcon);
				}
				System.exit(0);
			}

			StringBuffer messages = new StringBuffer();
			byte[] data = new byte[1024];

			while (running)
			{
				if (client == null)
				{
					try
					{
						ResponseCardLibrary.logDebug("Waiting for connection");
						client = server.accept();
					}
					catch (Exception e)
					{
						ResponseCardLibrary.logDebug("Problem waiting for client." + e.getMessage());
						continue;
					}

					try
					{
						// set the connection up for no delay
						client.setTcpNoDelay(true);

						// get the client streams
						in = client.getInputStream();
						clientOut = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));

						ResponseCardLibrary.logDebug("Connected to client.");
					}
					catch (Exception e)
					{
						ResponseCardLibrary.logDebug("Problem getting client stream." + e.getMessage());
						continue;
					}
				}

				if (client.isClosed())
				{
					try
					{
						client.close();
						in.close();
						in = null;
						clientOut.close();
						clientOut = null;
					}
					catch (IOException ex)
					{
						ResponseCardLibrary.logDebug("Problem closing client connection." + ex.getMessage());
					}
					finally
					{
						clientOut = null;
						client = null;
						in = null;
					}

					continue;
				}

				// read
				int bytesRead = 0;
				try
				{
					// read is a blocking call, will pause here until something
					// to read
					ResponseCardLibrary.logDebug("reading");
					bytesRead = in.read(data);
				}
				catch (IOException ex)
				{
					ResponseCardLibrary.logDebug("Unable to read.");
				}

				if (bytesRead > 0)
				{
					int start = 0;
					int length = 0;

								for (int i = 0; i < bytesRead; i++)
								{
									if (data[i] == 0)
									{
										length = i - start;
										messages.append(new String(data,start,length));
										handleMessage(messages.toString());
										messages.setLength(0);
										start=i+1;
									}
								}
						
						if (start < bytesRead)
						{
							length = bytesRead - start;
							// keep the partial message until its terminator arrives
							messages.append(new String(data,start,length));
						}
				}
				else
				{
					try
					{
						// send a message to see if we are still connected
						sendMessage("request:ping");
					}
					catch (Exception e)
					{
						ResponseCardLibrary.logDebug("Unable to connect to client:" + e.getMessage());
						// kill client
						killClients();
					}
				}

				// delay
				try
				{
					Thread.sleep(20);
				}
				catch (InterruptedException ex)
				{

				}
			}
		}
	}

	/**
	 * Thread that accepts the client connection and handles its messages
	 */
	private class ConnectionThread extends Thread
	{
		private ServerSocket server;

		private Socket client;

		private BufferedWriter clientOut;

		private int port = DEFAULT_PORT;

		private boolean running = true;

		ConnectionThread(int serverPort)
		{
			// Ports of 1024 or below fall back to DEFAULT_PORT; the caller still sees start
			// succeed.
			if (serverPort > 1024)
			{
				port = serverPort;
			}
			else
			{
				ResponseCardLibrary.logDebug("Warning. Server port must be above 1024. Using default port " + DEFAULT_PORT + " instead.");
			}
		}

		/**
		 * Thread still running.
		 *
		 * @return true if still running
		 */
		public boolean isRunning()
		{
			return isAlive();
		}

		/**
		 * Connection is established
		 *
		 * @return true if a socket is connected
		 */
		public boolean isConnected()
		{
			if (client != null && client.isConnected())
			{
				return true;
			}
			return false;
		}

		/**
		 * Kill the client connection. Port is still available.
		 */
		void killClients()
		{
			// kill client connections

			if (client != null)
			{
				try
				{
					client.close();
					client = null;
					ResponseCardLibrary.logDebug("Client connections closed.");
				}
				catch (IOException ex)
				{
					ResponseCardLibrary.logError("Unable to close client connection.", ex);
				}
			}
		}

		/**
		 * Kill the server and the clients and set the running flag to false.
		 *
		 * @throws Exception
		 */
		void shutdown() throws Exception
		{
			// The flag is cleared first so that the loop ends once its blocking accept or read
			// returns.
			running = false;

			killClients();

			if (server != null)
			{
				try
				{
					server.close();
					server = null;
				}
				catch (IOException ex)
				{
					throw new Exception("Unable to close server connection.", ex);
				}
			}
		}

		/**
		 * Send a message to the connected client. If no client connected,
		 * nothing is sent. The message is terminated with a null character.
		 *
		 * @param message message to send to flash client
		 * @throws Exception unable to send message
		 */
		public void sendMessage(String message) throws Exception
		{
			if (clientOut != null)
			{
				try
				{

					clientOut.write(message);
					// The 0 terminator matches the framing the read loop expects from the client.
					clientOut.write(0);
					clientOut.flush();

					ResponseCardLibrary.logDebug("sent:" + message);
				}
				catch (IOException ex)
				{
					ResponseCardLibrary.logDebug("Message could not be sent:" + ex.getMessage());
					throw new Exception("Unable to send message to client.", ex);
				}
			}
		}

		/*
		 * Server thread execution
		 *
		 * @see java.lang.Thread#run()
		 */
		public void run()
		{
			InputStream in = null;

			try
			{
				// Binding to the loopback address accepts only local connections, with a backlog
				// of 50.
				server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
				ResponseCardLibrary.logDebug("Started server on port " + port + ".");
			}
			catch (IOException ex)
			{
				ResponseCardLibrary.logDebug("Problem creating server:" + ex.getMessage());
				ResponseCardLibrary.logDebug("Exiting.");
				// shut down app
				
				if (trayIcon != null)
				{
					SystemTray.getSystemTray().remove(trayIcon);
				}
				// Without the listening socket the process cannot serve anything, so it removes
				// the tray icon and exits.
				System.exit(0);
			}

			StringBuffer messages = new StringBuffer();
			byte[] data = new byte[1024];

			while (running)
			{
				if (client == null)
				{
					try
					{
						ResponseCardLibrary.logDebug("Waiting for connection");
						// accept blocks until a client connects, and only one client is served at
						// a time.
						client = server.accept();
					}
					catch (Exception e)
					{
						ResponseCardLibrary.logDebug("Problem waiting for client." + e.getMessage());
						continue;
					}

					try
					{
						// set the connection up for no delay
						client.setTcpNoDelay(true);

						// get the client streams
						in = client.getInputStream();
						clientOut = new BufferedWriter(new OutputStreamWriter(client.getOutputStream()));

						ResponseCardLibrary.logDebug("Connected to client.");
					}
					catch (Exception e)
					{
						ResponseCardLibrary.logDebug("Problem getting client stream." + e.getMessage());
						continue;
					}
				}

				// Closing the socket, input and writer all happen in one try. The finally block
				// clears the references even if a close throws, so the next pass goes back to
				// accept.
				if (client.isClosed())
				{
					try
					{
						client.close();
						in.close();
						in = null;
						clientOut.close();
						clientOut = null;
					}
					catch (IOException ex)
					{
						ResponseCardLibrary.logDebug("Problem closing client connection." + ex.getMessage());
					}
					finally
					{
						clientOut = null;
						client = null;
						in = null;
					}

					continue;
				}

				// read
				int bytesRead = 0;
				try
				{
					// read is a blocking call, will pause here until something
					// to read
					ResponseCardLibrary.logDebug("reading");
					bytesRead = in.read(data);
				}
				catch (IOException ex)
				{
					ResponseCardLibrary.logDebug("Unable to read.");
				}

				if (bytesRead > 0)
				{
					int start = 0;
					int length = 0;

								// Messages arrive separated by a single 0 byte. Each 0 ends the
								// message collected so far, which is handled at once, and the next
								// message starts after it. For example, a read of "abc\0de" hands
								// "abc" to handleMessage and leaves start at 4.
								for (int i = 0; i < bytesRead; i++)
								{
									if (data[i] == 0)
									{
										length = i - start;
										messages.append(new String(data,start,length));
										handleMessage(messages.toString());
										messages.setLength(0);
										start=i+1;
									}
								}
						
						// Bytes after the last 0 stay in the buffer and are prefixed to the next
						// read. In the example above "de" is held until a later read supplies its
						// 0.
						if (start < bytesRead)
						{
							length = bytesRead - start;
							// keep the partial message until its terminator arrives
							messages.append(new String(data,start,length));
						}
				}
				else
				{
					// A read that returns -1 (end of stream) or fails with an exception leaves
					// bytesRead at 0 or below. A ping is then written, and only a failed write
					// drops the client so the loop returns to accept.
					try
					{
						// send a message to see if we are still connected
						sendMessage("request:ping");
					}
					catch (Exception e)
					{
						ResponseCardLibrary.logDebug("Unable to connect to client:" + e.getMessage());
						// kill client
						killClients();
					}
				}

				// delay
				try
				{
					// The 20 ms pause keeps the ping-and-retry path from spinning when reads
					// return at once.
					Thread.sleep(20);
				}
				catch (InterruptedException ex)
				{

				}
			}
		}
	}

	/**
	 * Allows the port to be specified at the command line
	 *
	 * @param args
	 *            port for server or no arguments to use default port
	 */
	public static void main(String[] args)
    {
		

		try
		{
			 // If the system look and feel cannot be set, the Swing default stays in use.
			 UIManager.setLookAndFeel( UIManager.getSystemLookAndFeelClassName() );
		}
		catch (Exception e) { }
		
		Integer port = DEFAULT_PORT;

		// Exactly one argument is read as the port. Any other count, or a value that does not
		// parse, keeps DEFAULT_PORT.
		if (args != null && args.length == 1)
		{
			try
			{
				port = Integer.parseInt(args[0]);
			} catch (Exception e) { }
		}

		String debugProperty = System.getProperty("ttDebug");
		// Debug logging is enabled only when started with -DttDebug=true.
		if ("true".equals(debugProperty))
		{
			ResponseCardLibrary.turnDebuggingOn();
		}

		PollServer pollServer = new PollServer();
		try
		{
			pollServer.start(port);
		} 
		catch (Exception e)
		{
			ResponseCardLibrary.logDebug("Exception:" + e.getMessage());
			ResponseCardLibrary.logError("Unable to start service. Exiting.");
		}
		
	}

}
