/*
 * Loads the native receiver library when the class is first used and exposes one shared instance
 * whose native methods query attached receivers and start or stop polling. Each response passed to
 * processResponse is wrapped in a PollEvent and handed to the registered handler. A response that
 * arrives while no handler is set is dropped. The main method runs a demo: it prints each
 * receiver's channel, serial number and version, starts polling, registers a printing handler,
 * then keeps the process alive.
 */
package com.quatatec.rcsdk.macosx;

public class OSXReceiverLibrary {

	static {
		// If the library cannot be found, loadLibrary throws UnsatisfiedLinkError, class
		// initialization fails, and no native method can be reached.
		System.loadLibrary("ReceiverLibrarySupport");
	}

	private static OSXReceiverLibrary instance;

	private PollEventHandler pollEventHandler;

	/**
	 * Set to true only while the handler is running inside processResponse.
	 */
	private boolean processing;

	private OSXReceiverLibrary() {

	}

	/**
	 * Used to obtain an instance of the ReceiverLibrary.
	 * 
	 * @return Instance of ReceiverLibrary.
	 */
	public synchronized static OSXReceiverLibrary getInstance() {
		if (instance == null) {
			instance = new OSXReceiverLibrary();
		}
		return instance;
	}

	public static void main(String[] args) throws InterruptedException {
		OSXReceiverLibrary library = OSXReceiverLibrary.getInstance();

		Thread.sleep(1000);

		int count = library.getReceiverCount();
		System.out.println(count + " attached receiver(s)");

		StringBuffer buff = new StringBuffer();
		// Receivers are addressed by index from 0 to count - 1, and each per-receiver native call
		// uses the same index.
		for (int i = 0; i < count; i++) {
			buff.append("\n-----\n");
			buff.append(library.getReceiverChannel(i) + " ");
			buff.append(library.getReceiverSerialNumber(i) + " ");
			buff.append(library.getReceiverVersion(i) + " ");
			buff.append("\n-----\n");
		}

		System.out.println(buff.toString());

		library.startPolling();
		System.out.println("Polling open...");

		// The handler is registered after polling has started, so any response that arrives in
		// between reaches processResponse with a null handler and is not printed.
		library.setPollEventHandler(new PollEventHandler() {

			@Override
			public void handlePollEvent(PollEvent event) {
				System.out.println(event.getResponseCardID() + ":"
						+ event.getResponse());
			}

		});

		// This empty endless loop keeps the main thread alive so that polled responses go on being
		// printed.
		for (;;) {

		}

	}
	
	public native boolean startPolling();
	
	public native boolean endPolling();
	
	public native boolean isPolling();
	
	public native void shutdown();
	
	public native int getReceiverCount();
	
	public native String getReceiverChannel(int index);
	
	public native void setReceiverChannel(String channel, int index);
	
	public native String getReceiverVersion(int index);
	
	public native String getReceiverSerialNumber(int index);
	
	public native String getReceiverType(int index);
	
	public void setPollEventHandler(PollEventHandler handler) {
		this.pollEventHandler = handler;
	}
	
	public PollEventHandler getPollEventHandler() {
		return pollEventHandler;
	}
	
	public void processResponse(String receiverId, String responseCardId, String response) {
		if (pollEventHandler != null) {
			processing = true;
			PollEvent event = new PollEvent(receiverId, responseCardId, response);
			pollEventHandler.handlePollEvent(event);
			processing = false;
		}
	}
}
