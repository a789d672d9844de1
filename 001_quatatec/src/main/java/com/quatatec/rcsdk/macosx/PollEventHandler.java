package com.quatatec.rcsdk.macosx;

/**
 * Base handler whose default does nothing. Subclass it and override handlePollEvent to receive
 * responses.
 */
public class PollEventHandler {

    public void handlePollEvent(PollEvent evt) {
        // Override this call to handle the response event.
    }
}
