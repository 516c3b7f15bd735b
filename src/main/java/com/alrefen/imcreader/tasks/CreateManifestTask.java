package com.alrefen.imcreader.tasks;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.alrefen.imcreader.callbacks.CreateManifestCallback;
import com.alrefen.imcreader.data.Issue;
import com.alrefen.imcreader.data.Section;
import com.alrefen.imcreader.renderer.IssuePDF;
import com.alrefen.imcreader.util.FileHelper;
import com.alrefen.imcreader.util.SupportUtilities;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.List;

/**
 * Reads the manifest of the issue in its root directory, if it has one, into the same Issue
 * (sections, custom interfaces, flags), then tells the callback how many screens the issue has in
 * the current orientation. An issue without a manifest is read from its PDF.
 *
 * Manifest keys: "sections" (each with "orientation", Section.ORIENTATION_SINGLE or
 * ORIENTATION_SPREAD, and "stacks"), "customInterfaces" (id to JSON path), and the flags
 * "scrollingEnabled", "scrubberEnabled", "navigationEnabled", "pinchzoom" (true when absent).
 */
public class CreateManifestTask extends AsyncTask<Issue, Void, Integer> {

    private static final String TAG = "IMCR.Manifest";

    private final Context context;
    private final CreateManifestCallback callback;

    public CreateManifestTask(Context context, CreateManifestCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected Integer doInBackground(Issue... issues) {
        // This has to run before IssuePDF opens the PDF below.
        PDFBoxResourceLoader.init(context.getApplicationContext());
        Issue issue = issues[0];
        // Only a manifest package is read here. Any other issue keeps its current sections and
        // flags.
        if (FileHelper.isManifestPackage(issue.getRootDirectory())) {
            // The first JSON file in the root directory is taken as the manifest.
            try (Reader reader = new FileReader(FileHelper.getFirstJsonPathFromDir(issue.getRootDirectory()))) {
                JsonObject manifest = JsonParser.parseReader(reader).getAsJsonObject();
                Gson gson = new Gson();
                // The setters run in this order. If a later key fails, the values already set stay
                // set and the rest keep their previous ones.
                issue.setManifestJson(manifest);
                // If customInterfaces is missing, Gson returns null, which is passed on as it is.
                issue.setCustomInterfaces(gson.<HashMap<String, String>>fromJson(manifest.get("customInterfaces"),
                        new TypeToken<HashMap<String, String>>() {}.getType()));
                issue.setScrollingEnabled(flag(manifest, "scrollingEnabled"));
                issue.setScrubberEnabled(flag(manifest, "scrubberEnabled"));
                issue.setNavigationEnabled(flag(manifest, "navigationEnabled"));
                issue.setPinchzoom(flag(manifest, "pinchzoom"));
                issue.setSections(gson.<List<Section>>fromJson(manifest.get("sections"),
                        new TypeToken<List<Section>>() {}.getType()));
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Cannot read the manifest of " + issue.getRootDirectory(), e);
            }
        }
        // The page count is taken whether or not the manifest was read, and it depends on the
        // current orientation.
        return IssuePDF.getInstance(context, issue).countPages(SupportUtilities.isLandscape(context));
    }

    /**
     * An absent key counts as true. A string counts as true only when it reads "true", and a JSON
     * null throws, which ends the manifest read.
     */
    private static boolean flag(JsonObject manifest, String key) {
        return !manifest.has(key) || manifest.get(key).getAsBoolean();
    }

    @Override
    protected void onPostExecute(Integer pageCount) {
        callback.finishedCreatingManifest(pageCount);
    }
}
