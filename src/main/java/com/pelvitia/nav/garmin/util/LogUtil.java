/*
 * Diagnostics are gathered in a single log.txt in the app's external cache directory, appended to
 * only while NavPreferences reports logging enabled. The same file is read back to guess the SDK
 * state and to build a support email. Reading it for the email also deletes every file in that
 * cache directory, including saved icon PNGs. When the cache directory is unavailable, writes are
 * skipped and reads fall back to defaults.
 */
package com.pelvitia.nav.garmin.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.pelvitia.nav.garmin.R;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogUtil {

    private static final String TAG = "LogUtil";
    /**
     * Shared monitor that serialises appends to log.txt within this process.
     */
    private final static Object[] lock = {};

    /**
     * Classifies from the log text: with both the notification marker and the SDK-ready line
     * present, whichever error marker occurs last wins (lastIndexOf gives -1 when absent);
     * otherwise any SDK-init failure gives ERROR_SDK, else MISSING_NOTIFICATION. An unreadable or
     * missing file gives NONE.
     */
    public static SdkStatus getSdkStatus(Context context) {
        File extrDir = context.getExternalCacheDir();
        if (extrDir != null) {
            String path = extrDir.getAbsolutePath() + File.separator + "log.txt";
            File logFile = new File(path);

            FileInputStream fis;
            try {
                fis = new FileInputStream(logFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();
                String log = sb.toString();
                fis.close();

                if (log.contains("NotificationService : Google maps") && log.contains("isSdkReady true")) {
                    int lastError = log.lastIndexOf("FAILURE_DURING_TRANSFER");
                    int lastSelected = log.lastIndexOf("identifier selected -1");
                    int lastSdkError = log.lastIndexOf("SDK not initialized");
                    // Example: a transfer failure logged after both other markers returns
                    // ERROR_TRANSFER even if those markers also appear earlier.
                    if (lastError > lastSelected && lastError > lastSdkError) {
                        return SdkStatus.ERROR_TRANSFER;
                    } else if (lastSelected > lastSdkError) {
                        return SdkStatus.MISSING_SELECTED_DEVICES;
                    } else if (lastSdkError > 0) {
                        return SdkStatus.ERROR_SDK;
                    } else {
                        return SdkStatus.NONE;
                    }
                } else {
                    if (log.contains("SDK not initialized")) {
                        return SdkStatus.ERROR_SDK;
                    } else {
                        return SdkStatus.MISSING_NOTIFICATION;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return SdkStatus.NONE;
    }


    private static String getDeviceInfo() {
        // Get Android version
        int currentApiVersion = Build.VERSION.SDK_INT;
        StringBuilder info = new StringBuilder();
        Field[] fields = Build.VERSION_CODES.class.getFields();
        if (!TextUtils.equals(Build.MANUFACTURER, "Simulator")) {
            if ((currentApiVersion + 1) < fields.length) {
                String codename = fields[currentApiVersion + 1].getName();
                info.append(" name:").append(codename);
            } else {
                info.append(" int:").append(currentApiVersion);
            }
        }
        info.append(" release:").append(Build.VERSION.RELEASE);
        info.append(" sdk:").append(currentApiVersion);
        return info.toString();
    }


    /**
     * Skipping to the end makes LineNumberReader count line terminators; since writeLog prefixes
     * each entry with a newline, any entry makes this false, and a missing file leaves it true.
     */
    public static boolean isLogEmpty(Context context) {
        boolean isLogEmpty = true;
        File extrDir = context.getExternalCacheDir();
        if (extrDir != null) {
            String path = extrDir.getAbsolutePath() + File.separator + "log.txt";
            File logFile = new File(path);
            try {
                LineNumberReader reader = new LineNumberReader(new BufferedReader(new FileReader(logFile)));
                try {
                    reader.skip(Long.MAX_VALUE);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                isLogEmpty = reader.getLineNumber() <= 0;
                reader.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return isLogEmpty;
    }

    public static void saveBitmap(Context context, Bitmap bitmap, String filename) {
        if (NavPreferences.isLogEnabled(context)) {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir != null) {
                try (FileOutputStream out = new FileOutputStream(new File(cacheDir, filename + ".png"))) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (IOException e) {
                    Log.e(TAG, e.getMessage() + "");
                }
            }
        }
    }

    public static void logMessage(Context context, String message) {
        writeLog(context, null, message);
    }

    /**
     * A null or empty tag falls back to TAG, and the message still goes to logcat before the file
     * append; each entry is a newline followed by a version prefix, a millisecond timestamp, the
     * tag and the message.
     */
    public static void writeLog(Context context, String tag, String message) {
        if (TextUtils.isEmpty(tag)) {
            tag = TAG;
        }
        if (NavPreferences.isLogEnabled(context)) {
            Log.e(tag, message);
            try {
                // Locking around creation and append keeps concurrent writers from interleaving
                // lines in the shared file.
                synchronized (lock) {
                    Date date = new Date();
                    final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
                    File cacheDir = context.getExternalCacheDir();
                    if (cacheDir != null) {
                        String path = cacheDir.getAbsolutePath() + File.separator + "log.txt";
                        File logFile = new File(path);
                        if (!logFile.exists()) {
                            logFile.createNewFile();
                        }
                        BufferedWriter buf = new BufferedWriter(new FileWriter(logFile, true), 1024);
                        buf.write("\n");
                        buf.write("1.10.4 " + sdf.format(date) + " -> " + tag + " : " + message);
                        buf.close();
                    }
                }
            } catch (IOException e) {
                Log.e(tag, e.getMessage() + "");
            }
        }
    }

    public static void logThrowable(Context context, String tag, String message, Throwable error) {
        writeLog(context, tag, message + "\n" + Log.getStackTraceString(error));
    }

    /**
     * Returns the whole log and then clears the cache directory, so a second call returns "log
     * empty"; any read failure also gives "log empty".
     */
    private static String readLog(Context context) {
        File extrDir = context.getExternalCacheDir();
        if (extrDir != null) {
            String path = extrDir.getAbsolutePath() + File.separator + "log.txt";
            File logFile = new File(path);

            FileInputStream fis;
            try {
                fis = new FileInputStream(logFile);
                BufferedReader reader = new BufferedReader(new InputStreamReader(fis));
                StringBuilder sb = new StringBuilder();
                String line;
                while ((line = reader.readLine()) != null) {
                    sb.append(line).append("\n");
                }
                reader.close();
                String log = sb.toString();
                fis.close();
                clearLog(context);
                return log;
            } catch (Exception e) {
                e.printStackTrace();
                return "log empty";
            }

        }
        return "log empty";
    }


    /**
     * Splits milliseconds into hours, minutes, seconds and remainder, with hours wrapping at 24;
     * example: 3723004 gives "01:02:03:4", milliseconds unpadded.
     */
    public static String formatDuration(Long until) {
        long ms = until % 1000;
        long sec = (until / 1000) % 60;
        long min = (until / (60 * 1000)) % 60;
        long hr = (until / (60 * 60 * 1000)) % 24;
        Locale locale = Locale.getDefault();
        return String.format(locale, "%02d:%02d:%02d:%d", hr, min, sec, ms);
    }

    private static void clearLog(Context context) {
        File extrDir = context.getExternalCacheDir();
        if (extrDir != null) {
            String path = extrDir.getAbsolutePath();
            File dir = new File(path);
            // Deletes every entry in the external cache directory, not just log.txt.
            for (String s : dir.list()) {
                new File(dir.getPath(), s).delete();
            }
        }
    }


    /**
     * Builds a mailto chooser whose body is formatted from the message_log string resource;
     * NEW_TASK lets it start from a non-activity context.
     */
    public static void sendLogByEmail(Context context, String explanation) {
        String infoDevice = getDeviceInfo();
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        Intent intent = new Intent(Intent.ACTION_SENDTO);
        intent.setData(Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        // Arguments run left to right, so getSdkStatus reads the log before readLog clears it;
        // swapping them would always see an empty log.
        intent.putExtra(Intent.EXTRA_TEXT, context.getResources().getString(R.string.message_log, explanation, "1.10.4", infoDevice, manufacturer, model, getSdkStatus(context).toString(), readLog(context)));
        intent.putExtra(Intent.EXTRA_SUBJECT, "Nav Garmin Log");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, "Send email"));
    }
}
