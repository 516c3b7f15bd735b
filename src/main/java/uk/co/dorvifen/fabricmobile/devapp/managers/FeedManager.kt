package uk.co.dorvifen.fabricmobile.devapp.managers

import org.json.JSONArray
import org.json.JSONObject

/**
 * Absent keys and JSON null both give null; a present value of the wrong type still throws from
 * the getter.
 */
fun JSONObject.getIntOrNull(field: String): Int? = if (has(field)) if (isNull(field)) null else getInt(field) else null

fun JSONObject.getStringOrNull(field: String): String? = if (has(field)) if (isNull(field)) null else getString(field) else null

fun JSONObject.getLongOrNull(field: String): Long?  = if (has(field)) if (isNull(field)) null else getLong(field) else null

fun JSONObject.getBooleanOrNull(field: String): Boolean?  = if (has(field)) if (isNull(field)) null else getBoolean(field) else null

fun JSONObject.getArrayOrNull(field: String): JSONArray? = if (has(field)) if (isNull(field)) null else getJSONArray(field) else null
