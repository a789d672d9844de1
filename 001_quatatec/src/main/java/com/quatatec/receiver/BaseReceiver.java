/*
 * Wraps a JD2XX serial device as a Receiver. The constructor sets 8-N-1 framing and registers an
 * inner listener. Package-level helpers write STX/ETX-framed command packets with sendPacket and
 * drain replies with readPacket. Identity strings are read lazily from the device EEPROM and
 * cached. Incoming-character events, switched on by startListening and off by stopListening, are
 * passed to every ReceiveListener added through addListener.
 */
package com.quatatec.receiver;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.TooManyListenersException;

import jd2xx.JD2XX;
import jd2xx.JD2XXEvent;
import jd2xx.JD2XXEventListener;

abstract class BaseReceiver implements Receiver {
    /**
     * Protocol bytes: STX and ETX frame each packet, ACK and NAK are the ASCII handshake codes,
     * and the CMD_ and CHAR_ values are command and argument characters. Several names share one
     * value; for example, CHAR_0A, CHAR_0B and CHAR_0C are all 0x30.
     */
    static byte STX = 0x02;
    static byte ETX = 0x03;
    static byte ACK = 0x06;
    static byte NAK = 0x15;
    static byte CMD_C = 0x63;
    static byte CHAR_0A = 0x30;
    static byte CHAR_1A = 0x31;
    static byte CMD_P = 0x70;
    static byte CHAR_0B = 0x30, CHAR_1B = 0x31, CHAR_2A = 0x32;
    static byte CMD_S = 0x73;
    static byte CMD_T = 0x74;
    static byte CMD_M = 0x6D;
    static byte CHAR_0C = 0x30, CHAR_1C = 0x31;
    static byte CMD_D = 0x64;
    static byte CMD_E = 0x65;
    static byte CHAR_1D = 0x31, CHAR_0D = 0x30;
    static byte CMD_U = 0x75, CMD_V = 0x76;
    static byte CHAR_0E = 0x30;
    static byte CHAR_U2 = 0x75;
    static byte CHAR_0F = 0x30;
    static byte CHAR_1E = 0x31;
    static byte CHAR_3 = 0x33;
    static byte CHAR_C = 0x63;
    static byte CHAR_K = 0x6B, CHAR_M = 0x6D, CHAR_P = 0x70, CHAR_T = 0x74, CHAR_Q = 0x71;
    static byte CHAR_A = 0x61, CHAR_Z = 0x7A;
    static byte CHAR_D = 0x64;
    static byte CHAR_X = 0x78;
    static byte CHAR_U = 0x75;
    static byte CHAR_1F = 0x31;
    static byte CHAR_0G = 0x30, CHAR_0H = 0x30, CHAR_1G = 0x31;
    static byte CHAR_0I = 0x30, CHAR_1I = 0x31;

    //Command packets, each framed by STX and ETX.
    static byte[] PACKET_START_POLL = new byte[]{STX, CMD_P, CHAR_1B, ETX};
    static byte[] PACKET_T = new byte[]{STX, CMD_P, CMD_S, ETX};
    static byte[] PACKET_U = new byte[]{STX, CMD_P, CMD_T, 0x30, 0x35, 0x30, 0x30, ETX};
    static byte[] PACKET_STOP_POLL = new byte[]{STX, CMD_P, CHAR_0B, ETX};
    /**
     * Unlike the other packets this is an instance field, so each receiver owns its own array and
     * its three zero bytes can be altered without touching other receivers.
     */
    byte[] resetPacket = new byte[]{STX, CMD_C, CHAR_0A, 0, 0, 0, ETX};
    static byte[] PACKET_W = new byte[]{STX, CMD_E, CHAR_1D, ETX};
    static byte[] PACKET_X = new byte[]{STX, CMD_E, CHAR_0D, ETX};
    static byte[] PACKET_Y = new byte[]{STX, CMD_M, CHAR_1C, ETX};
    static byte[] PACKET_Z = new byte[]{STX, CMD_M, CHAR_0C, ETX};
    static byte[] PACKET_AA = new byte[]{STX, CMD_P, CHAR_C, CHAR_0H, ETX};
    static byte[] PACKET_AB = new byte[]{STX, CMD_P, CHAR_C, CHAR_1G, ETX};
    static byte[] PACKET_AC = new byte[]{STX, CMD_P, CHAR_3, CHAR_0I, ETX};
    static byte[] PACKET_GET_CHANNEL = new byte[]{STX, CMD_C, CHAR_1A, ETX};
    static byte[] PACKET_GET_VERSION = new byte[]{STX, CMD_V, CHAR_0E, ETX};
    static byte[] PACKET_AF = new byte[]{STX, CMD_P, 0, CHAR_1F, ETX};
    static byte[] PACKET_AG = new byte[]{STX, CMD_P, 0, CHAR_0G, ETX};
    private String serialNumber, description, productId, vendorId;
    private int baudRate;
    private JD2XXReceiverListener deviceListener = new JD2XXReceiverListener();
    private JD2XX device;
    private List<ReceiveListener> receiveListeners = new ArrayList<ReceiveListener>();

    /**
     * Sets 8 data bits, 1 stop bit and no parity before registering the listener; a
     * TooManyListenersException from addEventListener is passed to the caller.
     */
    BaseReceiver(JD2XX device) throws TooManyListenersException {
        this.device = device;
        device.setDataCharacteristics(JD2XX.BITS_8, JD2XX.STOP_BITS_1, JD2XX.PARITY_NONE);
        device.addEventListener(deviceListener);
    }

    public String getId() {
        try {
            // Read once from the EEPROM and cached; if eeRead fails, the error is logged, null is
            // returned and the field stays null, so the next call tries again. The other identity
            // getters follow the same pattern.
            if (serialNumber == null) {
                serialNumber = device.eeRead().serialNumber;
            }
        } catch (IOException e) {
            ResponseCardLibrary.logError("Could not read serial number.");
        }
        return serialNumber;
    }

    abstract boolean isConnected();

    public String getProductId() {
        try {
            if (productId == null) {
                productId = device.eeRead().productID + "";
            }
        } catch (IOException e) {
            ResponseCardLibrary.logError("Could not read product id");
        }
        return productId;
    }

    public String getDescription() {
        try {
            if (description == null) {
                description = device.eeRead().description;
            }
        } catch (IOException e) {
            ResponseCardLibrary.logError("Could not read description");
        }
        return description;
    }

    public String getVendorId() {
        try {
            if (vendorId == null) {
                vendorId = device.eeRead().vendorID + "";
            }
        } catch (IOException e) {
            ResponseCardLibrary.logError("Could not read vendor id");
        }
        return vendorId;
    }

    /**
     * Blocks the calling thread for 50 ms after each write, so back-to-back sendPacket calls are
     * spaced at least that far apart.
     */
    void sendPacket(byte[] packetToSend) throws InterruptedException {
        this.device.write(packetToSend);
        Thread.sleep(50);
    }

    /**
     * @param data Buffer to read bytes into
     * @return The number of bytes read
     */
    int readPacket(byte[] data) {
        int bytesRead = 0;
        // Drains everything currently queued, not just data.length bytes; an empty queue returns 0
        // without calling read.
        int totalBytesRead = getQueueSize();
        if (totalBytesRead > 0) {
            byte[] read = readBytes(totalBytesRead);
            for (int i = 0; i < read.length; i++) {
                // Bytes past the end of data are read and dropped, but the return value still
                // counts them: 10 queued bytes with an 8-byte buffer fill data[0..7] and return
                // 10.
                if (i < data.length) {
                    data[i] = read[i];
                }
                bytesRead = i + 1;
            }
        }
        return bytesRead;
    }

    byte[] readBytes(int totalBytes) {
        return device.read(totalBytes);
    }

    public void setBaudRate(int baudRate) {
        device.setBaudRate(baudRate);
        this.baudRate = baudRate;
    }

    public void close() {
        device.close();
    }

    /**
     * Enables the receive-character notifications that drive jd2xxEvent; a failure is only logged,
     * so callers cannot tell that listening did not start.
     */
    void startListening() {
        try {
            device.notifyOnRxchar(true);
        } catch (IOException e) {
            ResponseCardLibrary.logError("Unable to listen to device events");
        }
    }

    void stopListening() {
        try {
            device.notifyOnRxchar(false);
        } catch (IOException e) {
            ResponseCardLibrary.logError("Unable to stop listening to device events.");
        }
    }

    int getQueueSize() {
        return device.getQueueStatus();
    }

    void purgeBuffers() {
        //Purge buffers.
        device.purge(2);
    }

    void addListener(ReceiveListener receiveListener) {
        receiveListeners.add(receiveListener);
    }

    private class JD2XXReceiverListener implements JD2XXEventListener {

        @Override
        public void jd2xxEvent(JD2XXEvent event) {
            //Event type 1: characters received.
            if (event.eventType == 1) {
                // Listeners run in the order they were added, each with its own ReceiveEvent that
                // carries the outer receiver.
                for (ReceiveListener listener : receiveListeners) {
                    listener.onReceive(new ReceiveEvent(BaseReceiver.this));
                }
            }
        }
    }
}
