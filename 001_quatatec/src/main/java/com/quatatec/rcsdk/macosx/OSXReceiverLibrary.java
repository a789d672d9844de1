/*
 * Process-wide singleton over a JNI library. The native methods query and configure receivers by
 * index. processResponse wraps each incoming (deviceId, identifier, data) triple in a PollEvent
 * and hands it to the registered PollEventHandler.
 */
package com.quatatec.rcsdk.macosx;

public class OSXReceiverLibrary {

    private static OSXReceiverLibrary instance;

    static {
        // Runs once when the class is initialized; if the library can't be found, the class fails
        // to load and getInstance can't be reached.
        System.loadLibrary("ReceiverLibrarySupport");
    }

    private boolean processing;

    private PollEventHandler pollEventHandler;

    private OSXReceiverLibrary() {

    }

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized OSXReceiverLibrary getInstance() {
        if (instance == null) {
            instance = new OSXReceiverLibrary();
        }

        return instance;
    }

    public native boolean startPolling();

    public native boolean endPolling();

    public native boolean isPolling();

    public native void shutdown();

    public native int getReceiverCount();

    public native String getReceiverChannel(int receiverIndex);

    public native void setReceiverChannel(String channel, int receiverIndex);

    public native String getReceiverVersion(int receiverIndex);

    public native String getReceiverSerialNumber(int receiverIndex);

    public native String getReceiverType(int receiverIndex);

    public void setPollEventHandler(PollEventHandler pollEventHandler) {
        this.pollEventHandler = pollEventHandler;
    }

    public PollEventHandler getPollEventHandler() {
        return this.pollEventHandler;
    }

    public void processResponse(String deviceId, String identifier, String data) {
        // With no handler registered, the response is dropped.
        if (pollEventHandler != null) {
            processing = true;
            pollEventHandler.handlePollEvent(new PollEvent(deviceId, identifier, data));
            processing = false;
        }
    }

}
