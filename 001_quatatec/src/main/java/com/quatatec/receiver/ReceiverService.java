/*
 * Finds attached receivers for the current operating system after checking the SDK license. Each
 * call first closes every receiver from the previous search. On Windows it lists FTDI devices
 * through JD2XX, wraps each connected one via the factory, adds the HID receiver if present, and
 * stores the result as the new cache. On macOS it creates one OsxReceiver per native receiver
 * index, and that list is not cached.
 */
package com.quatatec.receiver;

import com.quatatec.rcsdk.macosx.OSXReceiverLibrary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jd2xx.JD2XX;

public class ReceiverService {
    private static ReceiverFactory ftdiFactory = ReceiverFactory.getInstance();
    /**
     * Receivers returned by the last Windows search, closed at the start of the next search.
     */
    private static List<Receiver> cache = new ArrayList<Receiver>();

    private ReceiverService() {

    }

    public static List<Receiver> findReceivers() throws Exception {
        // Throws before any device is touched unless initializeLicense has succeeded.
        ResponseCardLibrary.checkLicense();
        
        return findReceiversForOs(System.getProperty("os.name"));
    }

    private static List<Receiver> findReceiversForOs(String os) throws Exception {
        if (os == null) {
            return Collections.emptyList();
        }

        String osName = os.toLowerCase();

        for (Receiver r : cache) {
            try {
                // A receiver that fails to close is logged and skipped, so the rest are still
                // closed.
                r.close();
            } catch (Exception e) {
                ResponseCardLibrary.logDebug("Receiver cache: could not close receiver " + r.getId());
            }
        }

        if (osName.indexOf("windows") > -1) {
            return findWindowsReceivers();
        } else if (osName.indexOf("mac") > -1) {
            return findMacReceivers();
        }

        return Collections.emptyList();
    }

    private static List<Receiver> findWindowsReceivers() throws Exception {
        List<Receiver> rs = new ArrayList<Receiver>();

        /**
         * Try to find FTDI receivers.
         */
        boolean hasFtdi = true;
        Object[] devices = null;
        JD2XX ftdiHelper = null;

        // Any failure to load the FTDI classes or native code, or to list devices, turns off FTDI
        // discovery instead of failing the whole search.
        try {
            ftdiHelper = new JD2XX();
            devices = ftdiHelper.listDevicesBySerialNumber();
            ResponseCardLibrary.logDebug("Found FTDI library.");
        }
        catch (NoClassDefFoundError e) {
            hasFtdi = false;
            ResponseCardLibrary.logDebug("Did not find FTDI library:" + e.getMessage());
        }
        catch (UnsatisfiedLinkError e) {
            hasFtdi = false;
            ResponseCardLibrary.logDebug("Did not find native FTDI library:" + e.getMessage());
        }
        catch (Throwable e) {
            hasFtdi = false;
            ResponseCardLibrary.logDebug("Did not find native FTDI library:" + e.getMessage());
        }

        if (hasFtdi) {
            JD2XX ftd = null;
            for (int i = 0; i < devices.length; i++) {
                ResponseCardLibrary.logDebug("Found FTDI device with s/n:" + devices[i]);
                // Each listed serial number gets its own JD2XX handle.
                ftd = new JD2XX((String) devices[i], 1);

                BaseReceiver r = ftdiFactory.createReceiver(ftd);

                // Receivers that report themselves as not connected are left out.
                if (r.isConnected()) {
                    rs.add(r);
                }
            }
        }

        /**
         * Try to find HID receivers.
         */
        boolean hasHid = true;

        try {
            hasHid = HidReceiver.hasReceiver();
            ResponseCardLibrary.logDebug("Found HID library.");
        }
        catch (NoClassDefFoundError e) {
            hasHid = false;
            ResponseCardLibrary.logDebug("Did not find HID library:" + e.getMessage());
        }
        catch (UnsatisfiedLinkError e) {
            hasHid = false;
            ResponseCardLibrary.logDebug("Did not find native HID library:" + e.getMessage());
        }
        catch (Throwable e) {
            hasHid = false;
            ResponseCardLibrary.logDebug("Did not find native FTDI library:" + e.getMessage());
        }
        
        if (hasHid) {
            rs.add(HidReceiver.getInstance());
        }
        else {
            /**
             * Make sure we don't return any receivers if we haven't found a
             * single any receiver.
             */
            if ((devices == null) || (devices.length < 1)) {
                // Without HID, an empty or unavailable FTDI list yields an immutable empty list;
                // when FTDI listing failed, devices is still null and this branch is taken.
                rs = Collections.emptyList();
            }
        }

        cache.clear();
        cache.addAll(rs);

        return rs;
    }

    private static List<Receiver> findMacReceivers() {
        List<Receiver> rs = new ArrayList<Receiver>();

        // Indexes 0 to count - 1 are passed to OsxReceiver; a count of 0 gives an empty list.
        int count = OSXReceiverLibrary.getInstance().getReceiverCount();

        for (int i = 0; i < count; i++) {
            rs.add(new OsxReceiver(i));
        }

        return rs;
    }
}
