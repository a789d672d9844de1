package com.quatatec.receiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;

/**
 * Test helper: the stand-in receivers in $RECEIVER_STUBS, and discovery past
 * the licence check.
 */
public class Stubs {
    /**
     * If RECEIVER_STUBS is unset, getenv gives null and new File throws NullPointerException when
     * the class loads.
     */
    private static final File FOLDER = new File(System.getenv("RECEIVER_STUBS"));

    /** Detaches every stand-in receiver. */
    public static void reset() {
        for (String kind : new String[]{"ftdi", "hid", "mac"}) {
            File[] files = new File(FOLDER, kind).listFiles();
            // listFiles gives null when the folder does not exist yet.
            for (int i = 0; files != null && i < files.length; i++) {
                files[i].delete();
            }
        }
    }

    /** Attaches a stand-in receiver of a kind (ftdi, hid or mac). */
    public static File receiver(String kind, String serialNumber) throws IOException {
        File file = new File(new File(FOLDER, kind), serialNumber);
        file.getParentFile().mkdirs();
        // An existing file is kept along with its contents.
        file.createNewFile();
        return file;
    }

    /** Appends what a receiver picks up from the keypads. */
    public static void press(File receiver, String data) throws IOException {
        // Opened for appending, so earlier presses stay in the file.
        FileOutputStream out = new FileOutputStream(receiver, true);
        out.write(data.getBytes("UTF-8"));
        out.close();
    }

    /** ReceiverService's own discovery for an os.name, past the licence check. */
    @SuppressWarnings("unchecked")
    public static List<Receiver> discover(String osName) throws Exception {
        // Calls the private findReceiversForOs by reflection, so renaming it breaks the tests.
        Method method = ReceiverService.class.getDeclaredMethod("findReceiversForOs", String.class);
        method.setAccessible(true);
        return (List<Receiver>) method.invoke(null, osName);
    }
}
