/*
 * Builds a plain-text report of the device, the app and its storage, and holds the helpers that
 * report draws on. getSystemDetailsDump appends its sections in a fixed order, calling the app
 * getters, the Environment and StatFs storage getters, and a recursive walk of the app folder on
 * external storage. Every byte count passes through getHumanReadableFileSize before it is
 * appended. No state is kept between calls, so each storage figure is read fresh from the file
 * system when it is asked for.
 */
package com.alrefen.imcreader.util;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.alrefen.imcreader.BuildConfig;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Utilities to get System details
 *
 */
public class SystemUtilities
{
    // Storage space checking
    public static Long SAFE_STORAGE_SPACE = 419430400L; // 400 megs
    /**
     * Both thresholds are byte counts built from 1024-based megabytes: 200 × 1024 × 1024 =
     * 209715200, and the safe one above is 400 × 1024 × 1024 = 419430400.
     */
    public static Long CRITICAL_STORAGE_SPACE = 209715200L; // 200 megs

    public static String ORM_ANDROID_ID = "androiduuid";
    public static String ORM_APP_ID = "appid";

    public static String getAppInfo()
    {
        return "1.0";
    }

    public static String getAppId()
    {
        return "";
    }

    public static int getAppVersionCode()
    {
        return 1;
    }

    public static String getAppVersion()
    {
        StringBuilder builder = new StringBuilder();

        builder.append("1.0");
        // In a debug build the result is "1.0-debug"; otherwise it is "1.0".
        if (com.alrefen.imcreader.BuildConfig.DEBUG)
        {
            builder.append("-debug");
        }

        return builder.toString();
    }

    /**
     * Returns only a prefix: "android-", or "android-debug-" in a debug build.
     */
    public static String getAndroidId()
    {
        StringBuilder builder = new StringBuilder();
        builder.append("android-");

        if (BuildConfig.DEBUG)
        {
            builder.append("debug-");


        }

        return builder.toString();
    }


    public static String getSystemDetailsDump()
    {

        // Every line the dump writes ends in "\n" except the closing row of asterisks.
        StringBuilder result = new StringBuilder();

        result.append("***** System Details Dump *****").append("\n");
        result.append(" Date: ").append(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault()).format(new Date())).append("\n");

        result.append("***** OS Details *****").append("\n");

        result.append(" Android Version: ").append(Build.VERSION.RELEASE).append("\n");

        result.append(" Android ID: ").append(getAndroidId()).append(" (Android ID resets on Factory Reset and is unique to each user on the device)").append("\n");


        result.append("***** App Details *****").append("\n");

        result.append(" App Version: ").append(getAppInfo()).append("\n");
        result.append(" App Build:   ").append(getAppVersionCode()).append("\n");
        result.append(" App ID:   ").append(getAppId()).append("\n");


        result.append("***** Hardware Details *****").append("\n");

        result.append(" Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        result.append(" Model Name:   ").append(Build.MODEL).append("\n");


        result.append("***** User Details *****").append("\n");
        result.append(" Transactions: ");
        // getTransactionDump appends nothing, so this line is left as " Transactions: " and then a
        // newline.
        getTransactionDump(result);
        result.append("\n");


        result.append("***** Storage Details *****").append("\n");
        result.append(" SD Card Emulated:  ").append(getSdCardEmulationState()).append("\n");
        result.append(" SD Card Removable: ").append(getSdCardRemovable()).append("\n");

        result.append(" External Storage State: ").append(GetExternalStorageState()).append("\n");


        result.append(" Internal:").append("\n");
        // Each used figure is total minus available, so every row in the storage block makes its
        // own StatFs queries.
        result.append("  Used:      ").append(getHumanReadableFileSize(getUsedInternalStorage())).append("\n");
        result.append("  Available: ").append(getHumanReadableFileSize(getAvailableInternalStorage())).append("\n");
        result.append("  Total:     ").append(getHumanReadableFileSize(getTotalInternalStorage())).append("\n");

        result.append(" External:").append("\n");
        result.append("  Used:      ").append(getHumanReadableFileSize(getUsedExternalStorage())).append("\n");
        result.append("  Available: ").append(getHumanReadableFileSize(getAvailableExternalStorage())).append("\n");
        result.append("  Total:     ").append(getHumanReadableFileSize(getTotalExternalStorage())).append("\n");

        // getAppFolderDump writes its own header, its per-entry lines and a trailing newline; its
        // returned size is ignored here.
        getAppFolderDump(result);


        result.append("********************");


        return result.toString();

    }

    /**
     * Appends a dump of the transactions; currently appends nothing
     * @param result builder to append to
     */
    public static void getTransactionDump(StringBuilder result)
    {
    }

    /**
     * @param _folder Get folder size in bytes
     * @return Bytes of given folder
     */
    public static long getFolderSize(File _folder)
    {
        // listFiles gives null when the path is not a directory or cannot be read, so a plain
        // file, a missing folder and an unreadable one all count as 0.
        if (_folder == null)
            return 0;

        File[] files = _folder.listFiles();
        if (files == null)
            return 0;

        long folderSize = 0;
        // Walk the given folder and get each size
        for (File folder : files)
        {
            // Files add their length and directories recurse. For example, a folder holding a
            // 10-byte file and a subfolder with a 5-byte file totals 15.
            if (folder.isFile())
                folderSize += folder.length();
            else
                folderSize += getFolderSize(folder);
        }
        return folderSize;
    }

    /**
     * @return Current App Folder Size in bytes
     */
    public static long getAppFolderSize()
    {
        File folder = new File("/sdcard/IMCReader/");

        return getFolderSize(folder);
    }

    /**
     * @param result builds a human readable dump
     * @return Current App Folder Size in bytes
     */
    public static long getAppFolderDump(StringBuilder result)
    {
        // The header already walks the whole tree once through getAppFolderSize, and the return
        // statement below walks it a second time.
        result.append(" External IMCReader Folders (" + "Total: " + getHumanReadableFileSize(getAppFolderSize()) + "):");


        File folder = new File("/sdcard/IMCReader/");

        File[] subFolders = folder.listFiles();
        if (subFolders != null)
        {
            for (File subFolder : subFolders)
            {
                // Lists only direct entries, one line each: a directory shows its recursive size
                // and a file shows its own length.
                result.append("\n  /").append(subFolder.getName()).append(": ");

                if (subFolder.isDirectory())
                    result.append(getHumanReadableFileSize(getFolderSize(subFolder)));
                else
                    result.append(getHumanReadableFileSize(subFolder.length()));
            }
        }
        result.append("\n");

        return getFolderSize(folder);
    }


    public static String GetExternalStorageState()
    {
        String state = Environment.getExternalStorageState();
        // Known states map to their constant names. Any other state, such as "shared", is reported
        // as "Other: shared".
        switch (state)
        {
            case Environment.MEDIA_MOUNTED:
                return "MEDIA_MOUNTED";
            case Environment.MEDIA_MOUNTED_READ_ONLY:
                return "MEDIA_MOUNTED_READ_ONLY";
            case Environment.MEDIA_REMOVED:
                return "MEDIA_REMOVED";
            case Environment.MEDIA_UNKNOWN:
                return "MEDIA_UNKNOWN";
            case Environment.MEDIA_UNMOUNTED:
                return "MEDIA_UNMOUNTED";
            default:
                return "Other: " + state;
        }
    }

    public static boolean getSdCardEmulationState()
    {
        return Environment.isExternalStorageEmulated();
    }

    public static boolean getSdCardRemovable()
    {
        return Environment.isExternalStorageRemovable();
    }

    public static Long getTotalInternalStorage()
    {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());

        // The int block size is cast to long before the multiply, so large volumes do not
        // overflow. For example, 4096 × 1,000,000 = 4,096,000,000, which is past
        // Integer.MAX_VALUE.
        return ((long) statFs.getBlockSize() * statFs.getBlockCount());
    }

    public static Long getUsedInternalStorage()
    {
        return (getTotalInternalStorage() - getAvailableInternalStorage());
    }

    public static Long getUsedExternalStorage()
    {
        return (getTotalExternalStorage() - getAvailableExternalStorage());
    }

    public static Long getAvailableInternalStorage()
    {
        StatFs statFs = new StatFs(Environment.getDataDirectory().getPath());

        return ((long) statFs.getBlockSize() * statFs.getAvailableBlocks());
    }

    public static Long getTotalExternalStorage()
    {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());

        return ((long) statFs.getBlockSize() * statFs.getBlockCount());
    }

    public static Long getAvailableExternalStorage()
    {
        StatFs statFs = new StatFs(Environment.getExternalStorageDirectory().getPath());

        return ((long) statFs.getBlockSize() * statFs.getAvailableBlocks());
    }

    public static String getHumanReadableFileSize(long size)
    {
        String scale = null;
        // The checks are strict and integer division truncates. 1024 stays "1024" with no unit,
        // 1025 becomes "1KB", and 2,000,000 becomes 1953 KB and then "1MB". Nothing goes past MB,
        // so 3 GB shows as "3,072MB".
        if (size > 1024)
        {
            size = size / 1024;
            if (size > 1024)
            {
                size = size / 1024;
                scale = "MB";
            }
            else
            {
                scale = "KB";
            }
        }

        StringBuilder builder = new StringBuilder(Long.toString(size));

        // Commas go in from the right every three digits. For "1234567" (length 7), the loop
        // inserts at index 4 to give "1234,567" and then at index 1 to give "1,234,567".
        for (int index = (builder.length() - 3); index > 0; index = index - 3)
        {
            builder.insert(index, ",");
        }

        if (scale != null)
            builder.append(scale);

        return builder.toString();
    }
}
