/*
 * The path overload opens and parses a file, then hands the JsonObject to the second overload.
 * That overload walks each entry, chooses a class through newObject, and attaches the JSON before
 * layout with the patch. The file overload returns null on any failure, while the JsonObject
 * overload returns a list that may be empty. Callers therefore need to tell null apart from empty.
 */
package com.alrefen.imcreader.util;

import android.content.Context;
import android.util.Log;

import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.objects.AudioObject;
import com.alrefen.imcreader.renderer.objects.BoxObject;
import com.alrefen.imcreader.renderer.objects.CrossWalkObject;
import com.alrefen.imcreader.renderer.objects.GalleryObject;
import com.alrefen.imcreader.renderer.objects.HTMLObject;
import com.alrefen.imcreader.renderer.objects.ImageObject;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.alrefen.imcreader.renderer.objects.NavigationObject;
import com.alrefen.imcreader.renderer.objects.PanoramaObject;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Map;

/**
 * Builds the interactive objects of a page, a custom interface or an object from their JSON: an
 * object whose entries are each one object's JSON, its class named by "type" (box, image, gallery,
 * audio, html, panorama, hyperlink, navigation, crosswalk). Each object is laid out with the
 * patch and listens to its own layout, which adds its nested objects and runs its onLoad actions.
 */
public class JsonHelper {

    private static final String TAG = "IMCR.JsonHelper";

    /**
     * Returns null when the file cannot be read or parsed, or when its top level is not a JSON
     * object, since getAsJsonObject then throws. A RuntimeException while building objects also
     * yields null.
     */
    public ArrayList<InteractiveObject> getObjects(Context context, String jsonPath, PDFPatch patch) {
        try (Reader reader = new FileReader(jsonPath)) {
            return getObjects(context, JsonParser.parseReader(reader).getAsJsonObject(), patch);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The list follows the JSON object's entry order. Entries that are not objects, or whose type
     * is unknown, are skipped, so a JSON with none gives an empty list, never null.
     */
    public ArrayList<InteractiveObject> getObjects(Context context, JsonObject json, PDFPatch patch) {
        ArrayList<InteractiveObject> objects = new ArrayList<InteractiveObject>();
        for (Map.Entry<String, JsonElement> entry : json.entrySet()) {
            if (!entry.getValue().isJsonObject()) {
                continue;
            }
            JsonObject objectJson = entry.getValue().getAsJsonObject();
            // A missing "type" becomes the empty string, which falls to newObject's default and is
            // logged as unknown. A "type" that is not a primitive makes getAsString throw out of
            // this method.
            InteractiveObject object = newObject(context, objectJson.has("type") ? objectJson.get("type").getAsString() : "");
            if (object == null) {
                Log.w(TAG, "Unknown object type in " + entry.getKey());
                continue;
            }
            // The JSON is set before initWithPatch and before the layout listener is registered,
            // so the object already has it when layout happens.
            object.setObjectJson(objectJson);
            object.initWithPatch(patch);
            object.getViewTreeObserver().addOnGlobalLayoutListener(object);
            objects.add(object);
        }
        return objects;
    }

    /**
     * Matching is exact and case-sensitive, so "Image" returns null. "hyperlink" and "navigation"
     * build the same class.
     */
    private InteractiveObject newObject(Context context, String type) {
        switch (type) {
            case "box":
                return new BoxObject(context);
            case "image":
                return new ImageObject(context);
            case "gallery":
                return new GalleryObject(context);
            case "audio":
                return new AudioObject(context);
            case "html":
                return new HTMLObject(context);
            case "panorama":
                return new PanoramaObject(context);
            case "hyperlink":
            case "navigation":
                return new NavigationObject(context);
            case "crosswalk":
                return new CrossWalkObject(context);
            default:
                return null;
        }
    }
}
