/*
 * Writes log lines to a file and, depending on the environment, to the console. `init` creates
 * "fleetapp_<code name>/logfile.txt" in external storage, first deleting that directory after an
 * app upgrade, writes a header to a new file and chains `LoggingExceptionHandler` ahead of the
 * current default handler. Each level method appends through `writeToFile`, which skips production
 * and demo and writes nothing before `init`, then logs to the console if `shouldLogToConsole`
 * allows. The exception methods also send the error to `CrashReporter` and always log it to the
 * console.
 */
package com.pridatra.common.tracking;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;

import com.pridatra.common.CommonResources;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {
    /**
     * Read once, when the class loads, from the properties file: true only in the simloc
     * environment.
     */
    private static final boolean verboseLogging = AppUtils.isSimlocEnvironment();
    /**
     * Stays null until `init`, and while it is null every file write is skipped.
     */
    private static File logFile;

    /**
     * Call this somewhere at startup to initialize the log file
     * @param context
     */
    public static void init(Context context) {

        // Create the log directories in their correct spot
        String codeNameExtension = context.getString(CommonResources.app_code_name);

        String logDirPath =  Environment.getExternalStorageDirectory() + "/fleetapp_" + codeNameExtension + "/";
        File logDirPathDir = new File(logDirPath);

        // Runs before `mkdirs` so that a directory deleted on upgrade is recreated, along with a
        // new log file and header.
        clearLogsOnUpgrade(context, logDirPathDir);

        logDirPathDir.mkdirs();
        logFile = new File(logDirPath + "logfile.txt");
        if (!logFile.exists()) {
            try {
                logFile.createNewFile();
                writeLogHeader(context);
            } catch (IOException e) {
                Log.e("DWLog", "Could not create the log file");
                e.printStackTrace();
            }
        }

        // Chain in a Crash handler so we can record the error in our log
        Thread.UncaughtExceptionHandler currentHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The `instanceof` check stops repeated `init` calls from wrapping the handler more than
        // once.
        if (!(currentHandler instanceof LoggingExceptionHandler)) {
            Thread.setDefaultUncaughtExceptionHandler(new LoggingExceptionHandler(currentHandler));
        }
    }

    private static void clearLogsOnUpgrade(Context context, File logDirPathDir) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A first run reads the default 0, so with versionCode 5 the directory is wiped and 5
            // is stored; the next run at 5 keeps the logs. A lower versionCode never clears them.
            if (prefs.getLong("lastRunVersionCode", 0) < packageInfo.versionCode) {
                // nuke the appropriate log files.
                deleteRecursively(logDirPathDir);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("lastRunVersionCode", packageInfo.versionCode);
                editor.commit();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Logger.logException("DWLog", e);
        }
    }

    /**
     * Deletes children first, because a directory must be empty before it can be deleted.
     */
    private static void deleteRecursively(File root) {
        if (root.isDirectory()) {
            for (File file : root.listFiles()) {
                deleteRecursively(file);
            }
        }
        root.delete();
    }

    private static void writeLogHeader(Context context) {
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(logFile, true), 4096);
            out.newLine();
            out.newLine();
            StringBuilder strippedLogLine = new StringBuilder();
            // Produces "********", "<code name> version <versionName>" and "********" on three
            // lines, after two blank lines.
            strippedLogLine.append(String.format("********\n%s version %s\n********",
                                                 context.getString(CommonResources.app_code_name), AppUtils.getAppVersionName(context)));
            out.append(strippedLogLine.toString());
            out.newLine();
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * For each throwable in the cause chain, writes its `toString` followed by "\tat
     * Class.method(File:line)" lines, with "Unknown" when there is no file name; each cause is
     * introduced by "### CAUSED BY ###". Formatting errors are logged, and whatever text was built
     * so far is returned.
     */
    static String stackTraceToString(Throwable t) {
        StringBuilder stackTrace = new StringBuilder();
        try {
            Throwable e = t;
            // We can't use a for loop as e is changing
            while (e != null) {
                // Add the class name and any message passed to constructor
                StackTraceElement[] stackTraceElements = e.getStackTrace();

                stackTrace.append(e.toString() + "\n");

                // For each StackTraceElement
                for (StackTraceElement element:stackTraceElements) {
                    try {
                        stackTrace.append("\tat " + element.getClassName() + "." + element.getMethodName());
                        stackTrace.append("(" + ((element.getFileName()==null)?"Unknown":element.getFileName()));
                        stackTrace.append(":" + String.valueOf(element.getLineNumber()));
                        stackTrace.append(")");
                    }
                    catch (Throwable ex) {
                        Log.v("DWLog", "Exception caught:", ex);
                    }
                    stackTrace.append("\n");
                }

                // Get cause and start again (if not null)
                e = e.getCause();
                if (e != null) {
                    try {
                        stackTrace.append("\t### CAUSED BY ###: " + e.toString());
                    }
                    catch (Throwable ex) {
                        Log.v("DWLog", "Exception caught:", ex);
                    }
                    stackTrace.append("\n");
                }
            }
        }
        catch (Throwable ex) {
            Log.v("DWLog", "Exception caught:", ex);
        }
        return stackTrace.toString();
    }

    private static boolean shouldLogToConsole() {
        // True in simloc or demo, or on an emulator in any environment other than production or
        // demo, such as staging. Each call reloads the properties file several times.
        return verboseLogging || AppUtils.isDemoEnvironment() || (AppUtils.isEmulator() && !AppUtils.isProductionEnvironment() && !AppUtils.isDemoEnvironment());
    }

    /**
     * The exception is reported, written to the file as EXCEPTION and logged to the console,
     * whatever the console setting.
     */
    public static void logExceptionWithMessage(String tag, Throwable e, String message) {
        CrashReporter.reportWithExtras(e, message);
        Date now = new Date();
        writeToFile(now, tag, "EXCEPTION", stackTraceToString(e));
        Log.e(tag, stackTraceToString(e));
    }

    public static void logException(String tag, Throwable e) {
        CrashReporter.report(e);
        Date now = new Date();
        writeToFile(now, tag, "EXCEPTION", stackTraceToString(e));
        Log.e(tag, stackTraceToString(e));
    }

    /**
     * Each level method passes a four-letter code: TRAC, DEBG, INFO, WARN or ERRR.
     */
    public static void trace(String tag, String message) {
        writeToFile(new Date(), tag, "TRAC", message);
        if (shouldLogToConsole()) {
            Log.v(tag, message);
        }
    }

    public static void debug(String tag, String message) {
        writeToFile(new Date(), tag, "DEBG", message);
        if (shouldLogToConsole()) {
            Log.d(tag, message);
        }
    }

    public static void info(String tag, String message) {
        writeToFile(new Date(), tag, "INFO", message);
        if (shouldLogToConsole()) {
            Log.i(tag, message);
        }
    }

    public static void warn(String tag, String message) {
        writeToFile(new Date(), tag, "WARN", message);
        if (shouldLogToConsole()) {
            Log.w(tag, message);
        }
    }

    public static void error(String tag, String message) {
        writeToFile(new Date(), tag, "ERRR", message);
        if (shouldLogToConsole()) {
            Log.e(tag, message);
        }
    }

    /**
     * Opens the file, appends one line and closes it on every call. A line looks like "<yyyy.MM.dd
     * HH:mm:ss.SSS Z> - [WARN]:{00007} - tag - message", with the thread id zero-padded to five
     * digits.
     */
    private static void writeToFile(Date timestamp, String tag, String logLevel, String message) {

        if (AppUtils.isProductionEnvironment() || AppUtils.isDemoEnvironment()) {
            // Disable file logging in production and demo environments
            return;
        }

        if (logFile == null) {
            // The calling activity did not call init - just return for now
            return;
        }

        SimpleDateFormat ft = new SimpleDateFormat ("yyyy.MM.dd HH:mm:ss.SSS Z");
        try {
            BufferedWriter out = new BufferedWriter(new FileWriter(logFile, true), 4096);
            StringBuilder strippedLogLine = new StringBuilder();
            strippedLogLine.append(String.format("%s - [%s]:{%05d} - %s - %s", ft.format(timestamp), logLevel, Thread.currentThread().getId(), tag, message));
            out.append(strippedLogLine.toString());
            out.newLine();
            out.flush();
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
