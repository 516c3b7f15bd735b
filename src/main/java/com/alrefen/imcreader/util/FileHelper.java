/*
 * Static helpers for the app's issue storage on external storage. The storage root comes from
 * getStorageLocationFromDatabase, with one root for regular issues and one for proofs, and the
 * download, delete and create methods build their paths from it. New folders get an empty .nomedia
 * file. Issue folders are searched depth-first for a manifest or json file or a PDF. Most deletes
 * first rename the target to its path plus the current millisecond time and then remove the
 * renamed copy. A single file can also be zipped, and file names can be compared.
 */
package com.alrefen.imcreader.util;

import android.os.Environment;
import android.util.Log;

import com.alrefen.imcreader.data.Issue;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileHelper {

    public static final String TAG = "IMCReader.FilHel";

    public static final String DEST = "IMCReader";
    private static String LOG_DIRECTORY = DEST + "/Logs/";
    public static final String SCREENSHOT_DEST = "Snapshots";
    public static final String LOWRES_DIR = "lowres";

    /**
     * Cached regular storage root; it stays null until the first non-proof call to
     * getStorageLocationFromDatabase.
     */
    private static String STORAGE_LOCATION;

    /**
     * Returns the first match in listFiles order, searching subfolders depth-first, or an empty
     * string when the path is null, empty or cannot be listed, or when nothing matches.
     */
    public static String getFirstJsonPathFromDir(String path) {
        String jsonPath = "";

        if (path == null || path.isEmpty()) {
            return jsonPath;
        }

        if (path == null || path.isEmpty()) {
            return jsonPath;
        }

        File directory = new File(path);
        File[] files = directory.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {

                // A name containing "manifest" matches whatever its ending or prefix, so
                // "._manifest.json" is found while "._data.json" is skipped.
                if (file.getName().toLowerCase().contains("manifest") ||
                        (file.getName().toLowerCase().endsWith("json") && !file.getName().toLowerCase().startsWith("._"))) {
                    jsonPath = file.getAbsolutePath();
                    return jsonPath;
                } else {
                    // A qualifying subfolder's result is returned only when it found a file;
                    // otherwise the later siblings are checked.
                    if (file.isDirectory() && isValidFolder(file)) {
                        jsonPath = getFirstJsonPathFromDir(file.getAbsolutePath());
                        if (!jsonPath.isEmpty()) {
                            return jsonPath;
                        }
                    }
                }

            }
        }

        return jsonPath;
    }

    /**
     * Depth-first search like the json one, returning the first file whose lowercased name ends in
     * "pdf" and does not start with "._"; returns an empty string when none is found.
     */
    public static String getFirstPDFPathFromDir(String path) {
        String pdfPath = "";

        if (path == null || path.isEmpty()) {
            return pdfPath;
        }

        File directory = new File(path);
        File[] files = directory.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {

                if (file.getName().toLowerCase().endsWith("pdf")  && !file.getName().toLowerCase().startsWith("._")) {
                    pdfPath = file.getAbsolutePath();
                    return pdfPath;
                } else {
                    // As with the json search, a valid subfolder without a PDF leaves the search to
                    // the other entries.
                    if (file.isDirectory() && isValidFolder(file)) {
                        pdfPath = getFirstPDFPathFromDir(file.getAbsolutePath());
                        if (!pdfPath.isEmpty()) {
                            return pdfPath;
                        }
                    }
                }

            }
        }

        return pdfPath;
    }

    /**
     * Rejects any folder whose lowercased name contains one of the listed fragments as a
     * substring. For example "Thumbnails" fails on "thumb" and "jsondata" fails on "js". A
     * non-directory always returns false.
     */
    public static boolean isValidFolder(File file) {
        if (file.isDirectory() &&
                !file.getName().toLowerCase().contains("section") &&
                !file.getName().toLowerCase().contains("sharedassets") &&
                !file.getName().toLowerCase().contains("lowres") &&
                !file.getName().toLowerCase().contains("macosx") &&
                !file.getName().toLowerCase().contains("thumb") &&
                !file.getName().toLowerCase().contains("supplements") &&
                !file.getName().toLowerCase().contains("overlays") &&
                !file.getName().toLowerCase().contains("js") &&
                !file.getName().toLowerCase().contains("assets")) {
            return true;
        }

        return false;
    }

    /**
     * Looks only at the folder's direct entries, and a name must both contain "manifest" and end
     * in "json", which is stricter than the json search.
     */
    public static Boolean isManifestPackage(String directoryPath) {
        if (directoryPath == null || directoryPath.isEmpty()) {
            return false;
        }

        File directory = new File(directoryPath);
        File[] files = directory.listFiles();
        if (files != null && files.length > 0) {
            for (File file : files) {

                if (file.getName().toLowerCase().contains("manifest") && file.getName().toLowerCase().endsWith("json")) {
                    return true;
                }

            }
        }

        return false;
    }

    /**
     * The rename to path plus current millis frees the original path at once, while the slower
     * recursive delete runs on a new thread and the method returns without waiting.
     */
    public static void DeleteDirectory(final String destinationPath) {

        final String dirString = destinationPath + String.valueOf(System.currentTimeMillis());

        File directory = new File(destinationPath);
        final File to = new File(dirString);
        if (!directory.isDirectory()) {
            // The folder is created when the path is not a directory, so the rename and delete
            // below always have a target.
            directory.mkdir();
        }
        directory.renameTo(to);

        // Delete the renamed directory in the background
        Thread th = new Thread() {
            public void run() {
                deleteAllFilesInDirectoryRecursive(dirString, false);
                File deleteDest = new File(dirString);
                deleteDest.delete();
            }
        };

        th.start();

    }


    /**
     * Creates the magazine directory for the app in the external SD card
     */
    public static void createDownloadDirectory(boolean proof) {
        File myDirectory;

        if (!proof) {
            myDirectory = new File (Environment.getExternalStorageDirectory() + "/" + getStorageLocationFromDatabase(proof));
        } else {
            myDirectory = new File (Environment.getExternalStorageDirectory() + "/" + getStorageLocationFromDatabase(proof));
        }

        if(!myDirectory.exists()) {

            if(myDirectory.mkdirs()) {
                try {
                    //stop the scanner from scanning through our files.
                    File nomedia = new File(myDirectory, ".nomedia");
                    FileOutputStream fos = new FileOutputStream(nomedia);
                    fos.close();
                } catch(IOException ioex) {
                    ioex.printStackTrace();
                }
            }
        }

    }

    /**
     * Checks whether a file exists at the given path.
     */
    public static boolean fileExists(String filepath) {

        if (filepath != null && !filepath.equals("")) {

            File imageFile = new File(filepath);
            return imageFile.exists();
        }

        return false;

    }

    /**
     * The issue is renamed, its contents are deleted, then the emptied folder itself.
     */
    public static boolean fileDelete(String issueName, boolean proof) {
        File file= new File(Environment.getExternalStorageDirectory() + "/" + getStorageLocationFromDatabase(proof) + "/" + issueName);
        File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
        file.renameTo(to);
        deleteAllFilesInDirectoryRecursive(to.getAbsolutePath(), true);

        return to.delete();
    }

    /**
     * Get the path for the Issue's directory. If it doesnt already exist, it will be created.
     * @param publicationId
     * @return Path on SD card
     */
    public static String getDownloadDirectory(String publicationId, boolean proof) {

        String downloadDir = Environment.getExternalStorageDirectory() + "/" + getStorageLocationFromDatabase(proof) + "/" + publicationId;

        File directory = new File(downloadDir);
        if(!directory.exists()) {
            if(directory.mkdir()) {
                //The directory was created.. we should make a nomedia so the media scanner can't scan through
                try {
                    //stop the scanner from scanning through our files.
                    File nomedia = new File(directory, ".nomedia");
                    FileOutputStream fos = new FileOutputStream(nomedia);
                    fos.close();
                } catch(IOException ioex) {
                    ioex.printStackTrace();
                }
            }

        }

        return downloadDir;
    }

    public static boolean checkLowResImages(Issue issueData) {

        if (issueData != null && issueData.getIssueId() != null) {
            // Example: issue id 42 gives "<storage root>/42/lowres/42.zip" under the regular root.
            // As a side effect the issue folder is created when it is missing.
            String lowResZip = FileHelper.getDownloadDirectory(issueData.getIssueId().toString(), false) + "/" + LOWRES_DIR + "/" + issueData.getIssueId() + ".zip";

            return (new File(lowResZip)).exists();

        } else {
            return false;
        }

    }

    /**
     * Zips one file next to itself. For example "/x/log.txt" becomes "/x/log.txt_system.zip" with
     * a single entry named "log.txt".
     */
    public static String createZipFile(String sourcePath) throws IOException {
        Log.d(TAG, "Zipping file...");
        File sourceFile = new File(sourcePath);

        final String zipPath = sourcePath + "_system.zip";

        FileOutputStream fileOutputStream = new FileOutputStream(zipPath);
        BufferedOutputStream buffOutputStream = new BufferedOutputStream(fileOutputStream);
        ZipOutputStream zOut = new ZipOutputStream(buffOutputStream);

        FileInputStream fileInputStream = new FileInputStream(sourceFile);

        ZipEntry ze = new ZipEntry(sourceFile.getName());
        zOut.putNextEntry(ze);
        byte[] buffer = new byte[1024];
        int len;
        // read returns -1 at end of file, which ends the copy; each pass moves at most 1024 bytes.
        while ((len = fileInputStream.read(buffer)) > 0) {
            zOut.write(buffer, 0, len);
        }

        zOut.closeEntry();
        fileInputStream.close();
        // Closing the zip stream writes the archive's closing records and closes the buffered and
        // file streams beneath it.
        zOut.close();

        return (new File(zipPath).getPath());
    }

    /**
     * The ending check is case-sensitive and also accepts PDFs, so "scan.pdf" counts while
     * "photo.JPG" does not.
     */
    public static boolean checkFileIsImage(String filePath) {
        return (fileExists(filePath) && (filePath.endsWith("jpeg") || filePath.endsWith("png") || filePath.endsWith("jpg") || filePath.endsWith("pdf")));
    }

    /**
     * Uses a single-level mkdir directly under the external storage root and returns the path with
     * a trailing slash.
     */
    public static String getScreenshotDirectory() {

        String downloadDir = Environment.getExternalStorageDirectory() + "/" + SCREENSHOT_DEST + "/";

        File directory = new File(downloadDir);
        if(!directory.exists()) {
            if(directory.mkdir()) {
                Log.v(TAG, "Screenshot folder created");
            }
        }

        return downloadDir;
    }

    /**
     * Removes the tree depth-first, because File.delete only removes empty folders, so each
     * folder's children must go first. Files skip the loop and are renamed and deleted. Children
     * always pass false; only the top call can keep its own folder.
     */
    public static void deleteAllFilesInDirectoryRecursive(String directoryLocation, boolean keepFolder) {
        File dir = new File(directoryLocation);
        if (dir.isDirectory() && dir.listFiles() != null) {
            File children[] = dir.listFiles();
            for (File child : children) {
                FileHelper.deleteAllFilesInDirectoryRecursive(child.getPath(), false);
            }
        }

        if (keepFolder == false) {
            File to = new File(dir.getAbsolutePath() + System.currentTimeMillis());
            dir.renameTo(to);
            to.delete();
        }

    }

    /**
     * Empties the folder but keeps it. Each direct child is renamed, its contents are removed, and
     * then the child itself is deleted. A path that is not a directory is left untouched.
     */
    public static void deleteAllFilesInDirectory(String directoryLocation) {
        //Check if the directory exists
        File dir = new File(directoryLocation);
        if (dir.isDirectory() == true) {
            String[] children = dir.list();
            // The listing is null when the folder cannot be read.
            if (children == null) {
                return;
            }
            // Each child is renamed, emptied if it is a folder, then deleted.
            for (String child : children) {
                File currentFile = new File(dir, child);
                File to = new File(currentFile.getAbsolutePath() + System.currentTimeMillis());
                currentFile.renameTo(to);
                deleteAllFilesInDirectoryRecursive(to.getAbsolutePath(), true);
                to.delete();
            }
        }
    }
    public static boolean isDirectory(String directoryLocation) {
        File file = new File(directoryLocation);
        if (file.isDirectory() == true) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Empties the regular or proof storage root but keeps the root folder.
     */
    public static void deleteAllFiles(boolean proof) {
        String location = Environment.getExternalStorageDirectory() + "/" + getStorageLocationFromDatabase(proof);
        deleteAllFilesInDirectory(location);
    }

    /**
     * A missing path does nothing. A non-empty folder is renamed but not removed, because delete
     * needs it to be empty.
     */
    public static void deleteFile(String filepath) {
        File file = new File(filepath);

        if (file.exists()) {
            File to = new File(file.getAbsolutePath() + System.currentTimeMillis());
            file.renameTo(to);
            to.delete();
        }
    }

    public static String getStorageLocationFromDatabase(boolean proof) {

        // The regular location is kept once set; the proof location is given on each call, so
        // proof and regular issues keep their own folders.
        if (STORAGE_LOCATION == null || proof) {
            // Initialize the default location.
            if (!proof) {
                STORAGE_LOCATION = "/Skeleton/Issues/";
            } else {
                // Example: the proof root is "IMCReader/proof", rebuilt on every proof call and
                // never cached.
                return DEST + "/proof";
            }
        }

        return STORAGE_LOCATION;
    }

    /**
     * Compares only the text after the last "/" and is case-sensitive, so "a/b/page1.pdf" and
     * "c/page1.pdf" match. Trailing empty parts are dropped by split, so "a/b/" ends in "b", and
     * "/" alone gives an empty array and returns false.
     */
    public static boolean fileNamesMatch(String fp1, String fp2) {
        if (fp1 == null || fp2 == null) {
            return false;
        }

        String[] frags1 = fp1.split("/");
        if (frags1 == null || frags1.length <= 0) {
            return false;
        }

        String fn = frags1[frags1.length - 1];

        String[] frags2 = fp2.split("/");
        if (frags2 == null || frags2.length <= 0) {
            return false;
        }
        if (fn.equals(frags2[frags2.length - 1])) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Checks only plain files directly in the folder for a case-sensitive substring, so "page"
     * matches "page12.pdf".
     */
    public static boolean checkForFileName(String dirPath, String fileName) {
        File dir = new File(dirPath);
        File[] listOfFiles = dir.listFiles();
        for(File file : listOfFiles) {
            if (file.isFile()) {
                if (file.getName().contains(fileName)) {
                    return true;
                }
            }
        }

        return false;

    }
}
