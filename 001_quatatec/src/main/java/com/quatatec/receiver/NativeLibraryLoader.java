/*
 * Copies native libraries bundled as classpath resources into a per-user folder chosen by
 * operating system, then adds that folder to java.library.path and jna.library.path. Windows gets
 * the HID and FTDI DLLs. On macOS the JNI support library goes into that folder and an FTDI dylib
 * into ~/lib, with the build picked by OS version. Because the JVM caches its library search path,
 * the loader clears that cache by reflection so that later System.loadLibrary calls see the new
 * entry.
 */
package com.quatatec.receiver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Loads required native libraries.
 */
class NativeLibraryLoader {

    private static String userHome = System.getProperty("user.home");
    
    private static String supportFolderName = "Turning Technologies/ResponseCardSDK";
    
    private static String libraryPath;
    
    private static final String fileSeparator = System.getProperty("file.separator");
    
    /**
     * Loads the required libraries.
     */
    public static void loadNativeLibraries() {
        String osName = System.getProperty("os.name");
        
        if (osName != null) {
            osName = osName.toLowerCase();
            
            if (osName.indexOf("windows") > -1) {
                loadWindowsLibraries();
            }
            else if (osName.indexOf("mac") > -1) {
                // Versions 10.0 through 10.5 select the older builds: "10.5.8" matches and gives
                // suffix .10_5, while "10.6" and "10.10" don't match and give .10_6 (in "10.10"
                // the character after "10.1" is a 0, not a dot).
                loadMacLibraries(!System.getProperty("os.version").matches("10\\.[0-5](\\..*)?"));
            }
        }
        
        System.setProperty("java.library.path", System.getProperty("java.library.path") + ";" + libraryPath);
        // Copies the combined value, so JNA searches the same folders as System.loadLibrary.
        System.setProperty("jna.library.path", System.getProperty("java.library.path"));
        
        try {
            Field fieldSysPath = ClassLoader.class.getDeclaredField( "sys_paths" );
            if (fieldSysPath != null) {
                fieldSysPath.setAccessible( true );
                // Setting sys_paths to null makes ClassLoader rebuild its native search path from
                // java.library.path on the next loadLibrary. On JVMs without this field, the
                // exception is only logged and the earlier path stays in effect.
                fieldSysPath.set( System.class.getClassLoader(), null );
            }
        } catch (NoSuchFieldException ex) {
            Logger.getLogger(NativeLibraryLoader.class.getName()).log(Level.SEVERE, null, ex);
        } catch (SecurityException ex) {
            Logger.getLogger(NativeLibraryLoader.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalAccessException ex) {
            Logger.getLogger(NativeLibraryLoader.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IllegalArgumentException ex) {
            Logger.getLogger(NativeLibraryLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private static void loadWindowsLibraries() {
        libraryPath = userHome + fileSeparator + "Application Data" + fileSeparator + supportFolderName;
        
        try {
            // Each library is extracted in its own try, so a failure with one still lets the other
            // be copied.
            extractResource("/UsbHidApi.dll");
        }
        catch (Exception ex) {
            Logger.getLogger(NativeLibraryLoader.class.getName()).log(Level.SEVERE, "Could not load HID support: " + ex.getMessage());
        }
        
        try {
            extractResource("/JD2XX.dll");
        }
        catch (Exception ex) {
            Logger.getLogger(NativeLibraryLoader.class.getName()).log(Level.SEVERE, "Could not load FTDI support: " +ex.getMessage());
        }
    }
    
    private static void loadMacLibraries(boolean usesCocoa) {
        libraryPath = userHome + fileSeparator + "Library/Java/Extensions";
        
        try {
            String suffix = ".10_5";
            
            if (usesCocoa) {
                suffix = ".10_6";
            }
            
            // Copy support for FTDI devices.
            File f = new File(new File(userHome), "lib");
            // Creates ~/lib if needed; the FTDI dylib goes there under a fixed name, separate from
            // libraryPath.
            f.mkdirs();
            
            File file = new File(f, "libftd2xx.0.1.7.dylib");
            InputStream inStream = NativeLibraryLoader.class.getResourceAsStream("/libftd2xx.0.1.7.dylib" + suffix);
            OutputStream outStream = new FileOutputStream(file); 
            
            copyStream(inStream, outStream); 
            
            // The suffix is dropped from the target name, so the file gets the same name whichever
            // build was chosen.
            extractResourceAs("/libReceiverLibrarySupport.jnilib" + suffix, "/libReceiverLibrarySupport.jnilib");
        }
        catch (Exception ex) {
            Logger.getLogger(NativeLibraryLoader.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
    
    private static void extractResource(String resName) throws IOException {
        InputStream s = NativeLibraryLoader.class.getResourceAsStream(resName);
        
        if (!(new File(libraryPath)).mkdirs()) {
            // mkdirs() also returns false when the directory already exists.
        }
    
        // An existing file of the same name is overwritten. A missing resource leaves s null, so
        // copyStream fails with an exception that the caller catches and logs.
        OutputStream o = new FileOutputStream(new File(libraryPath, resName));

        copyStream(s, o);        
    }
    
    private static void extractResourceAs(String resName, String targetName) throws IOException {
        InputStream s = NativeLibraryLoader.class.getResourceAsStream(resName);
        
        if (!(new File(libraryPath)).mkdirs()) {
            // mkdirs() also returns false when the directory already exists.
        }
    
        OutputStream o = new FileOutputStream(new File(libraryPath, targetName));

        copyStream(s, o);        
    }
    
    private static void copyStream(InputStream s, OutputStream o) throws IOException {
        byte[] buf = new byte[1024]; 
        int len; 
        
        // read returns -1 at end of stream; a 2500-byte resource is written as 1024, 1024 and 452
        // bytes.
        while ((len = s.read(buf)) > 0){ 
            o.write(buf, 0, len); 
        } 
        
        s.close(); 
        o.close();
    }
}
