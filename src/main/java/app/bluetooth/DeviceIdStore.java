/*
 * Keeps a 16-character numeric device ID stable across calls by storing it in two places: a text
 * file named after prefkey in the app's external Documents directory and a SharedPreferences entry
 * under the same key. loadDeviceId reads both and reconciles them, with the preference value
 * taking priority, then the file, and generating a new ID only when both are empty. getDeviceId is
 * the plain read path; passing renewId wipes both copies first so a new ID is made.
 */
package app.bluetooth;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.UUID;


public class DeviceIdStore {

    /**
     * Same as loadDeviceId with renewId false, so an existing ID is kept.
     */
    public static String getDeviceId(Context context, String prefkey) {
        String devid = "";
        devid = DeviceIdStore.loadDeviceId(context, prefkey, false);
        return devid;
    }

    /**
     * Returns the file's last line, since each line read overwrites devid, or an empty string when
     * the file is missing or reading fails.
     */
    private static String readStoredId(Context context, String prefkey) {
        final String DeviceIdFileName = String.format("%s.txt", prefkey);
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File file = new File(dir, DeviceIdFileName);
        String devid = "";

        if (file.exists()) {
            try {
                BufferedReader br = new BufferedReader(new FileReader(file));
                String line;

                while ((line = br.readLine()) != null) {
                    devid = line;
                }
                br.close();
            } catch (IOException e) {
            }
        }
        return devid;
    }

    private static String generateId() {
        String devid = "";
        //Generate device ID.
        //The basic idea is to prepend a random digit (1~9) to a random large integer string.
        //The first digit won't be 0.
        //The entire string is 16 characters long.
        String firstChar = String.valueOf((int) (9 * Math.random() + 1));
        // The hash of a random UUID string, made non-negative so the format below pads it with
        // leading zeros to 15 digits; first digit 7 and hash 123456789 give 7000000123456789.
        int largeInt = UUID.randomUUID().toString().hashCode();
        if (largeInt < 0) {
            largeInt = -largeInt;
        }

        devid = firstChar + String.format("%015d", largeInt);
        return devid;
    }

    /**
     * Removes the file and blanks the preference value, which is stored as an empty string rather
     * than removed; returns true if either copy held something.
     */
    private static boolean deleteStoredId(Context context, String prefkey) {
        boolean deleted = false;

        final String DeviceIdFileName = String.format("%s.txt", prefkey);

        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File file = new File(dir, DeviceIdFileName);

        if (file.exists()) {
            file.delete();
            deleted = true;
        }

        SharedPreferences pref = context.getSharedPreferences("com.taidoc.pclinklibrary", Context.MODE_PRIVATE);
        String storedDevId = pref.getString(prefkey, "");
        if (!storedDevId.isEmpty()){
            pref.edit().putString(prefkey, "").commit();
            deleted = true;
        }

        return deleted;
    }

    /**
     * Writes only when no file exists yet and returns true only for a new successful write, so an
     * existing file is never overwritten.
     */
    private static boolean writeIdFile(Context context, String devid, String prefkey) {
        //Store the ID to the file unless the file already exists.

        String DeviceIdFileName = String.format("%s.txt", prefkey);
        File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS);
        File file = new File(dir, DeviceIdFileName);

        if (!file.exists()) {
            try {
                FileOutputStream os = new FileOutputStream(file);
                PrintStream ps = new PrintStream(os);
                ps.println(devid);
                ps.close();
                return true;
            } catch (IOException e) {
                return false;
            }
        }

        return false;
    }

    public static String loadDeviceId(Context context, String prefkey, boolean renewId) {

        String devid;

        // Clearing both copies first makes the code below fall through to generating a fresh ID.
        if (renewId) {
            deleteStoredId(context, prefkey);
        }

        String extstoreDevid = readStoredId(context, prefkey);

        SharedPreferences pref = context.getSharedPreferences("com.taidoc.pclinklibrary", Context.MODE_PRIVATE);
        String storedDevid = pref.getString(prefkey, "");
        // No preference value: adopt the file's ID if there is one, else create one.
        if (storedDevid.isEmpty()){
            if (extstoreDevid.isEmpty()){
                devid = generateId();
                // The new ID goes into preferences only after the file write succeeds; when it
                // fails the ID is returned unsaved, so the next call generates a different one.
                if (writeIdFile(context, devid, prefkey)){
                    pref.edit().putString(prefkey, devid).commit();
                } else {
                    return devid;
                }
            } else {
                devid = extstoreDevid;
                pref.edit().putString(prefkey, devid).commit();
            }
        } else {
            devid = storedDevid;

            // The preference value wins; a missing file is recreated, but a file holding a
            // different ID stays as it is because writeIdFile does not overwrite.
            if (!extstoreDevid.equals(devid)){
                writeIdFile(context, devid, prefkey);
            }
        }

        return devid;
    }
}
