package com.alrefen.imcreader.util;

import android.content.Context;

import com.alrefen.imcreader.renderer.PDFPatch;
import com.alrefen.imcreader.renderer.objects.InteractiveObject;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;

/**
 * Builds the interactive objects of a page, a custom interface or an object from their JSON.
 * Placeholder until the object classes are mapped from each object's "type": it reads the JSON
 * and builds no object yet.
 */
public class JsonHelper {

    public ArrayList<InteractiveObject> getObjects(Context context, String jsonPath, PDFPatch patch) {
        try (Reader reader = new FileReader(jsonPath)) {
            return getObjects(context, JsonParser.parseReader(reader).getAsJsonObject(), patch);
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
            return null;
        }
    }

    public ArrayList<InteractiveObject> getObjects(Context context, JsonObject json, PDFPatch patch) {
        return new ArrayList<InteractiveObject>();
    }
}
