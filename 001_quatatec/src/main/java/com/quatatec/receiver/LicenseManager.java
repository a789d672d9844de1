/*
 * Checks a license key against a company name and, on a match, saves the name to a properties file
 * under the user's home directory. The expected key is the uppercase hex MD5, built with
 * toHexString, of the name's character-code sum followed by the name, encoded as CP1252. The given
 * key matches when moving its first character to the end yields exactly that string, so "X123" is
 * compared as "123X".
 */
package com.quatatec.receiver;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;
import java.util.Properties;

class LicenseManager {

    private static String fileSeparator = System.getProperty("file.separator");
    /**
     * Resolves to <user.home>/.rcsdk/.license using the platform's file separator.
     */
    private static File licenseFile = new File(System.getProperty("user.home") + fileSeparator + ".rcsdk" + fileSeparator + ".license");
    private static Properties licenseProperties = new Properties();
    private static String companyNameKey = "companyName";

    static boolean verifyLicense(String companyName, String licenseKey) {
        if (companyName == null || licenseKey == null) {
            return false;
        }

        int sum = 0;
        char[] companyNameChars = companyName.toCharArray();
        for (int i = 0; i < companyNameChars.length; i++) {
            char c = companyNameChars[i];
            sum += c;
        }

        // For "AB" the sum is 65 + 66 = 131, so "131AB" is hashed.
        String valueForKey = sum + companyName;

        //Create MD5 Hash
        String correctDigestForKey = "";
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] digestBytes = digest.digest(valueForKey.getBytes("CP1252"));
            correctDigestForKey = toHexString(digestBytes);
        } catch (Exception e) {
            ResponseCardLibrary.logError("Unable to create digest for key:" + e.getMessage());
            return false;
        }

        //Compare generated key to given key.
        boolean keysMatch = MessageDigest.isEqual(correctDigestForKey.getBytes(), (licenseKey.substring(1, licenseKey.length()) + licenseKey.charAt(0)).getBytes());
        try {
            // Only a match writes the file, creating missing parent directories first; a write
            // failure is logged and the method still returns true.
            if (keysMatch) {
                licenseProperties.put(companyNameKey, companyName);
                if (!licenseFile.exists()) {
                    licenseFile.getParentFile().mkdirs();
                    licenseFile.createNewFile();
                }
                licenseProperties.store(new FileOutputStream(licenseFile), "Response Card SDK License info");
            }
        } catch (Exception e) {
            ResponseCardLibrary.logError("Could not write out license confirmation", e);
        }
        return keysMatch;
    }

    //Get the hex code for an array of bytes.
    private static String toHexString(byte[] readBuffer) {
        StringBuffer strBuffer = new StringBuffer();
        for (int i = 0; i < readBuffer.length; i++) {
            // Adding 256 forces three hex digits, so dropping the first leaves a zero-padded pair:
            // byte 0x0A becomes 266, then "10a", then "0A".
            strBuffer.append(Integer.toHexString(256 + (readBuffer[i] & 0xff)).toUpperCase().substring(1, 3));
        }
        return strBuffer.toString();
    }
}
