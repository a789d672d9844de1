/*
 * Stand-in for the jd2xx library (Java access to FTDI's D2XX driver), whose
 * devices these machines lack. Each file in the folder $RECEIVER_STUBS/ftdi is
 * one attached FTDI receiver, named by its serial number; the bytes appended
 * to the file are what that receiver picks up from the keypads.
 */
package jd2xx;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.TooManyListenersException;

public class JD2XX {
    public static final int BITS_8 = 8;
    public static final int STOP_BITS_1 = 0;
    public static final int PARITY_NONE = 0;

    /** What eeRead() gives: the device's identification. */
    public static class DeviceData {
        public String serialNumber;
        public String description;
        public int vendorID;
        public int productID;
    }

    private File file;
    private long position;
    private JD2XXEventListener listener;
    private volatile Thread watcher;

    public JD2XX() {
    }

    /** Opens the device with the given serial number (flags 1: by serial number). */
    public JD2XX(String serialNumber, int flags) {
        file = new File(folder(), serialNumber);
        position = file.length();
    }

    private static File folder() {
        return new File(System.getenv("RECEIVER_STUBS"), "ftdi");
    }

    public Object[] listDevicesBySerialNumber() {
        String[] names = folder().list();
        if (names == null) {
            return new Object[0];
        }
        Arrays.sort(names);
        return names;
    }

    public DeviceData eeRead() throws IOException {
        if (!file.exists()) {
            throw new IOException("Device " + file.getName() + " is not attached.");
        }
        DeviceData data = new DeviceData();
        data.serialNumber = file.getName();
        data.description = "FTDI receiver (stand-in)";
        data.vendorID = 0x0403;
        data.productID = 0x6001;
        return data;
    }

    public void setDataCharacteristics(int bits, int stopBits, int parity) {
    }

    public void setBaudRate(int baudRate) {
    }

    public int write(byte[] data) {
        return data.length;
    }

    public synchronized int getQueueStatus() {
        return (int) Math.max(0, file.length() - position);
    }

    public synchronized byte[] read(int count) {
        byte[] data = new byte[count];
        try {
            RandomAccessFile in = new RandomAccessFile(file, "r");
            try {
                in.seek(position);
                count = Math.max(0, in.read(data));
            } finally {
                in.close();
            }
        } catch (IOException e) {
            count = 0;
        }
        position += count;
        return Arrays.copyOf(data, count);
    }

    public synchronized void purge(int mask) {
        position = file.length();
    }

    public void close() {
        watcher = null;
    }

    public void addEventListener(JD2XXEventListener listener) throws TooManyListenersException {
        if (this.listener != null) {
            throw new TooManyListenersException();
        }
        this.listener = listener;
    }

    /** While on, the listener is told (event type 1) as long as unread bytes wait. */
    public void notifyOnRxchar(boolean on) throws IOException {
        if (!on) {
            watcher = null;
            return;
        }
        if (watcher != null) {
            return;
        }
        watcher = new Thread("JD2XX " + file.getName()) {
            public void run() {
                while (watcher == this) {
                    if (getQueueStatus() > 0 && listener != null) {
                        listener.jd2xxEvent(new JD2XXEvent(JD2XX.this, 1));
                    }
                    try {
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
    }
}
