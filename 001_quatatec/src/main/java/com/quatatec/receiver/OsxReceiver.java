/*
 * Implements Receiver on macOS by forwarding calls to the shared OSXReceiverLibrary for the
 * receiver index fixed at construction. Product and vendor IDs are reported as "N/A". startPoll
 * and stopPoll ignore their Poll argument and only switch the library's global polling state.
 */
package com.quatatec.receiver;

import com.quatatec.poll.Poll;
import com.quatatec.rcsdk.macosx.OSXReceiverLibrary;

class OsxReceiver implements Receiver {

    private OSXReceiverLibrary library;
    private int receiverIndex;
    public OsxReceiver(int receiverIndex) {
        library = OSXReceiverLibrary.getInstance();
        this.receiverIndex = receiverIndex;
    }

    public void close() {
        library.endPolling();
        library.shutdown();
    }

    public int getChannel() {
        try {
            String channel = library.getReceiverChannel(receiverIndex());
            try {
                // A channel string that does not parse, null included, becomes a generic
                // Exception, which the outer catch rethrows unchecked.
                return Integer.parseInt(channel);
            } catch (Exception e) {
                throw new Exception("Could not read channel.");
            }
        } catch (Throwable t) {
            throw OsxReceiver.<RuntimeException>sneakyThrow(t);
        }
    }

    public String getDescription() {
        return library.getReceiverType(receiverIndex());
    }

    public String getId() {
        return library.getReceiverSerialNumber(receiverIndex());
    }

    public String getProductId() {
        return "N/A";
    }

    public String getVendorId() {
        return "N/A";
    }

    public String getVersion() {
        return library.getReceiverVersion(receiverIndex());
    }

    public void setChannel(int channel) {
        String channelStr = Integer.toString(channel);
        // Checks the length of the decimal text, so 999 is accepted and 1000 is rejected before
        // the library is called.
        if (channelStr.length() > 3) {
            throw new IllegalArgumentException("Channel cannot be longer than 3 digits.");
        }
        library.setReceiverChannel(channelStr, receiverIndex());
    }

    public void startPoll(Poll poll) {
        if (!library.isPolling()) {
            library.startPolling();
        }
    }

    public void stopPoll(Poll poll) {
        if (library.isPolling()) {
            library.endPolling();
        }
    }

    private int receiverIndex() {
        return receiverIndex;
    }

    //Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is erased at runtime, so the original throwable propagates unchanged; nothing
        // is ever returned.
        throw (T) thrown;
    }
}
