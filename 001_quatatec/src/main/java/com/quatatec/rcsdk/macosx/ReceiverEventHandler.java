package com.quatatec.rcsdk.macosx;

/**
 * Base handler whose methods do nothing. Override the ones needed for device addition or removal.
 */
public class ReceiverEventHandler {

    public void handleDeviceAdded(String deviceId) {
        // Override this to handle device addition.
    }

    public void handleDeviceRemoved(String deviceId) {
        // Override this to handle device removal.
    }
}
