/*
 * Supplies the device's phone number, ICCID and server endpoints for provisioning. When mDebug is
 * set, each getter first tries an override read from a named file in the root of external storage.
 * Otherwise, or when no override is found, it falls back to TelephonyManager data or a built-in
 * default. Because mDebug is a constant false, the file path is skipped and those fallbacks always
 * apply.
 */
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
     * Gates every file override below; as a static final false, it makes each getter go straight
     * to its fallback.
     */
    public static final boolean mDebug = false;


    /**
     * Returns the phone number reported by TelephonyManager, or null if the service is unavailable
     * or reports none.
     */
    public static String getMDN(Context context) {
        String mdn = null;

        if (mDebug) {
            mdn = getMDNFromSDCard();
        }

        if (mdn == null) {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (manager != null) {
                mdn = manager.getLine1Number();
            }
        }

        return mdn;
    }

    /**
     * Same lookup pattern as getMDN, using the SIM serial number as the ICCID.
     */
    public static String getICCID(Context context) {
        String iccid = null;

        if (mDebug) {
            iccid = getICCIDFromSDCard();
        }

        if (iccid == null) {
            TelephonyManager manager = (TelephonyManager) context
                    .getSystemService(Context.TELEPHONY_SERVICE);

            if (manager != null) {
                iccid = manager.getSimSerialNumber();
            }
        }

        return iccid;
    }

    public static String getUrlMode() {
        String urlMode = null;

        if (mDebug) {
            urlMode = getUrlModeFromSDCard();
        }

        // Only a value equal to TEST, ignoring case, survives, and it keeps the file's casing
        // ("test" stays "test"); anything else, including null, becomes "PROD".
        if (urlMode == null || !urlMode.equalsIgnoreCase("TEST")) {
            urlMode = "PROD";
        }

        return urlMode;
    }

    public static String getContentURL() {
        String url = null;

        if (mDebug) {
            url = getContentURLFromSDCard();
        }

        // Blank or whitespace-only overrides fall back to the built-in content endpoint.
        if (url == null || url.trim().equals("")) {
            url = "https://spg.carrier.example/selfProvisioning/SelfProvisioningContent";
        }

        return url;
    }

    public static String getProvisioningURL() {
        String url = null;

        if (mDebug) {
            url = getProvisioningURLFromSDCard();
        }

        // Same blank check as getContentURL, falling back to the provisioning endpoint.
        if (url == null || url.trim().equals("")) {
            url = "https://spg.carrier.example/SelfProvBackEnd/SelfProvInterface";
        }

        return url;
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
                // The buffer is one byte shorter than the file, which is how the last byte gets
                // dropped.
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
