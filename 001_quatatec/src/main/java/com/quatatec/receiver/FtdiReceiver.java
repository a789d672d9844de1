/*
 * Wraps an FTDI USB receiver reached through JD2XX. The constructor sets a 19200 baud line speed
 * and registers an inner listener, and startPoll points that listener at a Poll and begins
 * listening. Each receive event drains the device queue, assembles carriage-return-terminated
 * lines and turns each one into a Response added to the poll.
 */
package com.quatatec.receiver;

import com.quatatec.poll.Poll;
import com.quatatec.poll.Response;

import java.util.TooManyListenersException;

import jd2xx.JD2XX;

/**
 * Implementation of the Receiver interface for FTDI based USB Receivers.
 */
class FtdiReceiver extends BaseReceiver {
    private String version = "N/A";
    private int channel;

    private ResponseListener responseListener = new ResponseListener();

    FtdiReceiver(JD2XX ftd) throws TooManyListenersException {
        super(ftd);
        
        setBaudRate(19200);        
        // The listener is registered only once, here; startPoll just swaps its poll and calls
        // startListening.
        addListener(responseListener);
        
        getId();
        getChannel();
        getVendorId();
        getProductId();
        getDescription();
    }

    public int getChannel() {
        return channel;
    }

    public String getVersion() {
        return version;
    }

    @Override
    boolean isConnected() {
        return true;
    }

    public void setChannel(int channel) {
    }

    public void startPoll(Poll poll) {
        // The poll is set before listening starts, since onReceive adds responses to whatever poll
        // is current.
        responseListener.setPoll(poll);
        startListening();
    }

    public void stopPoll(Poll poll) {
        purgeBuffers();
        stopListening();
    }

    /**
     * Helper class for receiving and parsing responses.
     */
    private class ResponseListener implements ReceiveListener {
        Poll poll;

        /**
         * Holds the characters of a line not yet ended by a carriage return, carried over between
         * receive events.
         */
        StringBuilder buffer = new StringBuilder();

        /**
         * Completed lines waiting to be parsed, joined with '\r'; null when there are none.
         */
        String pending;

        public void setPoll(Poll poll) {
            this.poll = poll;
        }

        public void onReceive(ReceiveEvent evt) {

            try {
                readBytes(evt.getReceiver());
            } catch (Exception ex) {
                ResponseCardLibrary.logDebug("Problem processing receiver data event:"
                        + ex.getMessage());
            }

            /**
             * Have we received an entire string?
             */
            if (pending == null || pending.length() < 1) {
                // A partial line stays in buffer and is finished by a later event.
                return;
            }

            for (String line : pending.split("\r")) {
                Response r = parseResponse(line.trim());

                if (r != null) {
                    poll.addResponse(r);
                }
            }

            // Cleared so that the same lines aren't added to the poll twice.
            pending = null;
        }

        private void readBytes(BaseReceiver rec) {
            int remaining = rec.getQueueSize();

            if (remaining < 1) {
                return;
            }

            byte[] bytes = rec.readBytes(remaining);

            for (int i = 0; i < bytes.length; ++i) {
                if (bytes[i] == '\r') {
                    // For example, the bytes AB12CDY'\r'34 leave pending as "AB12CDY" and buffer
                    // as "34"; another '\r' in the same read would make pending "AB12CDY'\r'34".
                    pending = (pending == null ? "" : pending + "\r") + buffer.toString();
                    buffer.delete(0, buffer.length());
                    continue;
                }
                // NUL, line feed and '!' bytes are dropped; every other byte is cast to a char
                // one-to-one.
                if ((bytes[i] != '\0') && (bytes[i] != '\n')
                        && (bytes[i] != '!')) {
                    buffer.append((char) bytes[i]);
                }
            }
        }

        /**
         * Parses a response string into card id and response.
         * 
         * @param s
         *            The response string.
         * 
         * @return The information parsed from the string.
         */
        private Response parseResponse(String s) {
            if (s == null || s.length() < 1) {
                return null;
            }

            String cardId = null;
            String response = null;

            // Only strings of at least seven characters are split: "AB12CDY9" gives card id
            // "AB12CD" and response "Y", and the rest is ignored. Shorter strings still yield a
            // Response, with a null card id and response.
            if (s.length() > 6) {
                cardId = s.substring(0, 6);
                response = s.substring(6, 7);
            }

            return new Response(getId(), cardId, response);
        }
    }
}
