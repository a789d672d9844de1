/*
 * Drives one USB HID receiver through HIDDevice. hasReceiver opens the device and builds the one
 * shared instance. Its constructor reads the report sizes and then asks the receiver for its
 * version and channel. Every exchange goes through send, which places a packet in an output
 * report, and readReport, which takes the text between STX and ETX from an input report. startPoll
 * runs a thread that turns reports into Responses for the poll, until stopPoll clears the flag and
 * joins that thread.
 */
package com.quatatec.receiver;

import com.quatatec.poll.Poll;
import com.quatatec.poll.Response;

import java.nio.ByteBuffer;
import java.nio.IntBuffer;

/**
 * Implementation of the Receiver interface for USB HID (RF) receivers, driven
 * through the UsbHidApi library.
 */
class HidReceiver implements Receiver {
    //The receiver's USB ids are not in the files: set these to the ids of the attached receiver.
    static final int VENDOR_ID = 0x0000;
    static final int PRODUCT_ID = 0x0000;

    /**
     * Set only by a successful hasReceiver. A later failed open leaves an earlier instance in
     * place.
     */
    private static HidReceiver instance;

    private String id, description, version;
    private int channel, inputLength, outputLength;
    /**
     * Volatile so the poll thread sees stopPoll's write and leaves its loop.
     */
    private volatile boolean polling;
    private Thread pollThread;

    private HidReceiver(String id, String description) throws InterruptedException {
        this.id = id;
        this.description = description;
        // The report lengths must be read before the first ask. Both send and readReport size
        // their buffers from them.
        IntBuffer input = IntBuffer.allocate(1), output = IntBuffer.allocate(1);
        HIDDevice.INSTANCE.GetReportLengths(input, output);
        inputLength = input.get(0);
        outputLength = output.get(0);
        version = ask(BaseReceiver.PACKET_GET_VERSION);
        String answer = ask(BaseReceiver.PACKET_GET_CHANNEL);
        // When no answer comes, the channel is taken as 0.
        channel = answer == null ? 0 : Integer.parseInt(answer);
    }

    /**
     * Opens the attached receiver, if there is one.
     * 
     * @return true if a receiver is attached.
     */
    static boolean hasReceiver() throws InterruptedException {
        ByteBuffer deviceName = ByteBuffer.allocate(50);
        ByteBuffer manufacturer = ByteBuffer.allocate(50);
        ByteBuffer serialNumber = ByteBuffer.allocate(20);
        // A return of 0 from Open is taken to mean no receiver is attached.
        if (HIDDevice.INSTANCE.Open(VENDOR_ID, PRODUCT_ID, deviceName, manufacturer, serialNumber, 0) == 0) {
            return false;
        }
        // The serial number becomes the id and the device name the description. Both are cut at
        // their first zero byte.
        instance = new HidReceiver(text(serialNumber.array()), text(deviceName.array()));
        return true;
    }

    static HidReceiver getInstance() {
        return instance;
    }

    public String getVendorId() {
        // Gives the id in decimal, so 0x0403 would become "1027".
        return VENDOR_ID + "";
    }

    public String getProductId() {
        return PRODUCT_ID + "";
    }

    public String getVersion() {
        return version;
    }

    public String getId() {
        return id;
    }

    public int getChannel() {
        return channel;
    }

    public String getDescription() {
        return description;
    }

    public void setChannel(int channel) throws InterruptedException {
        // Pads the channel to three ASCII digits, so 7 becomes "007" and is sent as '0','0','7'
        // between CMD_C/CHAR_0A and ETX.
        byte[] digits = String.format("%03d", channel).getBytes();
        send(new byte[]{BaseReceiver.STX, BaseReceiver.CMD_C, BaseReceiver.CHAR_0A, digits[0], digits[1], digits[2], BaseReceiver.ETX});
        // The new channel is stored without waiting for any answer from the receiver.
        this.channel = channel;
    }

    public void startPoll(final Poll poll) throws InterruptedException {
        send(BaseReceiver.PACKET_START_POLL);
        polling = true;
        pollThread = new Thread("HID receiver " + id) {
            public void run() {
                try {
                    while (polling) {
                        String report = readReport();
                        // With nothing waiting, the thread pauses 20 ms before reading again. This
                        // also caps how long stopPoll waits on join.
                        if (report == null) {
                            Thread.sleep(20);
                        } else if (report.length() > 6) {
                            // The first six characters are the card id and the seventh is the
                            // answer. "A1B2C3B" gives card "A1B2C3" and answer "B". Reports of six
                            // characters or fewer are dropped.
                            poll.addResponse(new Response(id, report.substring(0, 6), report.substring(6, 7)));
                        }
                    }
                } catch (InterruptedException e) {
                    // Interruption during the sleep ends the thread quietly.
                    ResponseCardLibrary.logDebug("HID receiver poll interrupted.");
                }
            }
        };
        pollThread.start();
    }

    public void stopPoll(Poll poll) throws InterruptedException {
        // The flag is cleared and the thread joined before the stop packet goes out, so no read
        // from the thread overlaps the write.
        polling = false;
        // pollThread is null when startPoll never ran or stopPoll already ran.
        if (pollThread != null) {
            pollThread.join();
            pollThread = null;
        }
        send(BaseReceiver.PACKET_STOP_POLL);
    }

    public void close() {
        HIDDevice.INSTANCE.CloseRead();
        HIDDevice.INSTANCE.CloseWrite();
    }

    private void send(byte[] packet) throws InterruptedException {
        //The first byte of a report is its report id.
        byte[] report = new byte[outputLength];
        // The packet must fit in outputLength minus one bytes, or arraycopy throws. Bytes after
        // the packet stay zero.
        System.arraycopy(packet, 0, report, 1, packet.length);
        HIDDevice.INSTANCE.Write(report);
        // Each write is followed by a 50 ms pause before anything else is sent or read.
        Thread.sleep(50);
    }

    /**
     * Sends a question and waits for the receiver's answer.
     * 
     * @return The text of the answer, or null if none came.
     */
    private String ask(byte[] packet) throws InterruptedException {
        send(packet);
        // Up to 20 reads, 50 ms apart, after send's own 50 ms pause. That gives the receiver about
        // one second to answer.
        for (int i = 0; i < 20; i++) {
            String answer = readReport();
            if (answer != null) {
                return answer;
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * @return The text between STX and ETX of the next report, or null if
     *         nothing is waiting.
     */
    private String readReport() {
        byte[] report = new byte[inputLength];
        if (HIDDevice.INSTANCE.Read(report) == 0) {
            return null;
        }
        StringBuilder text = new StringBuilder();
        int i = 0;
        // Skips to the first STX. If there is none, i ends past the array and the result is "".
        while (i < report.length && report[i] != BaseReceiver.STX) {
            i++;
        }
        for (i++; i < report.length && report[i] != BaseReceiver.ETX; i++) {
            // Each byte becomes one char, so only single-byte text survives unchanged.
            text.append((char) report[i]);
        }
        return text.toString();
    }

    private static String text(byte[] bytes) {
        int length = 0;
        // Finds the first zero byte. For "ABC\0\0" the length is 3 and the text is "ABC".
        while (length < bytes.length && bytes[length] != 0) {
            length++;
        }
        return new String(bytes, 0, length);
    }
}
