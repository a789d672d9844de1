package com.quatatec.receiver;

import com.quatatec.poll.Poll;
import com.quatatec.rcsdk.macosx.OSXReceiverLibrary;

class OsxReceiver implements Receiver {

    private OSXReceiverLibrary library;
    private int channel;
    public OsxReceiver(int channel) {
        library = OSXReceiverLibrary.getInstance();
        this.channel = channel;
    }

    public void close() {
        library.endPolling();
        library.shutdown();
    }

    public int getChannel() {
        try {
            String channel = library.getReceiverChannel(channelNumber());
            try {
                return Integer.parseInt(channel);
            } catch (Exception e) {
                throw new Exception("Could not read channel.");
            }
        } catch (Throwable t) {
            throw OsxReceiver.<RuntimeException>sneakyThrow(t);
        }
    }

    public String getDescription() {
        return library.getReceiverType(channelNumber());
    }

    public String getId() {
        return library.getReceiverSerialNumber(channelNumber());
    }

    public String getProductId() {
        return "N/A";
    }

    public String getVendorId() {
        return "N/A";
    }

    public String getVersion() {
        return library.getReceiverVersion(channelNumber());
    }

    public void setChannel(int channel) {
        String channelStr = Integer.toString(channel);
        if (channelStr.length() > 3) {
            throw new IllegalArgumentException("Channel cannot be longer than 3 digits.");
        }
        library.setReceiverChannel(channelStr, channelNumber());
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

    private int channelNumber() {
        return channel;
    }

    //Rethrows any throwable, checked or not, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
