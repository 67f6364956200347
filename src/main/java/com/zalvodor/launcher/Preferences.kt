/*
 * Provides the settings DataStore and decodes JSON object text into string or non-negative integer
 * maps.
 */
package com.zalvodor.launcher

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore
import org.json.JSONObject

internal val Context.store: DataStore<Preferences> by preferencesDataStore("zalvodor_settings")

/**
 * Malformed text makes the JSONObject constructor throw instead of yielding an empty map.
 */
internal fun readMap(value: String): Map<String, String> {
    val json = JSONObject(value)
    return json.keys().asSequence().associateWith(json::getString)
}

// Entries that are missing, non-numeric or negative are skipped.
internal fun readIntMap(value: String): Map<String, Int> {
    val json = JSONObject(value)
    return json.keys().asSequence().mapNotNull { key ->
        json.optInt(key, -1).takeIf { it >= 0 }?.let { key to it }
    }.toMap()
}
