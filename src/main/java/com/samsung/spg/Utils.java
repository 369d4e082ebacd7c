package com.samsung.spg;

import android.content.Context;
import android.os.Environment;
import android.telephony.TelephonyManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;

public class Utils {
    private static final File sExternalStorage = Environment.getExternalStorageDirectory();

    private static final String TAG = "Utils";

    /**
     * The SD card overrides are read only when this is true. Otherwise each getter uses the
     * telephony service or the built-in default.
     */
    public static final boolean mDebug = false;


    public static String getMDN(Context context) {
        String string = null;

        if (mDebug) {
            string = getMDNFromSDCard();
        }

        if (string == null) {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (manager != null) {
                string = manager.getLine1Number();
            }
        }

        return string;
    }

    /**
     * Returns null when no TelephonyManager is available.
     */
    public static String getICCID(Context context) {
        String string = null;

        if (mDebug) {
            string = getICCIDFromSDCard();
        }

        if (string == null) {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (manager != null) {
                string = manager.getSimSerialNumber();
            }
        }

        return string;
    }

    /**
     * Any value other than "TEST" (case-insensitive), including null, yields "PROD".
     */
    public static String getUrlMode() {
        String string = null;

        if (mDebug) {
            string = getUrlModeFromSDCard();
        }

        if (string == null || !string.equalsIgnoreCase("TEST")) {
            string = "PROD";
        }

        return string;
    }

    public static String getContentURL() {
        String string = null;

        if (mDebug) {
            string = getContentURLFromSDCard();
        }

        // A blank or whitespace-only override falls back to the default URL.
        if (string == null || string.trim().equals("")) {
            string = "https://spg.carrier.example/selfProvisioning/SelfProvisioningContent";
        }

        return string;
    }

    public static String getProvisioningURL() {
        String string = null;

        if (mDebug) {
            string = getProvisioningURLFromSDCard();
        }

        if (string == null || string.trim().equals("")) {
            string = "https://spg.carrier.example/SelfProvBackEnd/SelfProvInterface";
        }

        return string;
    }

    private static String getMDNFromSDCard() {
        return readDataFromSDCard("mdn");
    }

    private static String getICCIDFromSDCard() {
        return readDataFromSDCard("iccid");
    }

    private static String getUrlModeFromSDCard() {
        return readDataFromSDCard("url");
    }

    private static String getContentURLFromSDCard() {
        return readDataFromSDCard("content_url");
    }

    private static String getProvisioningURLFromSDCard() {
        return readDataFromSDCard("provisioning_url");
    }

    // Reads the file without its last byte
    private static String readDataFromSDCard(String file_name) {
        String data = null;
        try {
            String path = sExternalStorage + File.separator + file_name;
            
            File f = new File(path);
            long len = f.length();

            if (len <= 0) {
                data = null;
            } else {
                byte buf[] = new byte[(int)len - 1];

                FileInputStream fs = new FileInputStream(f);
                fs.read(buf, 0, (int)len - 1);
                fs.close();
                data = new String(buf);
            }
        } catch (FileNotFoundException ex) {
            data = null;
        } catch (Exception ex) {
            data = null;
        }

        return data;
    }

}
