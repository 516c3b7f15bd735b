/*
 * Stores string values in a per-project SharedPreferences file and upgrades its layout when
 * constructed. The preferences are opened lazily on first use, which is the migrate call run by
 * init, and an integer version key records which layout the file has.
 */
package com.welredor.android.common

import android.content.Context
import android.content.SharedPreferences

class RepositoryImpl(projectId: String, context: Context) : Repository {

    companion object {
        private val KEY_VERSION = "version"
        private val KEY_USER_ID = "userId"
    }

    private val sharedPreferences: SharedPreferences by lazy(LazyThreadSafetyMode.NONE) {
        context.getSharedPreferences("welredor-$projectId", Context.MODE_PRIVATE)
    }

    init {
        migrate()
    }

    override fun store(key: String, value: String?) {
        sharedPreferences.edit().putString(key, value).apply()
    }

    override fun get(key: String): String? {
        return sharedPreferences.getString(key, null)
    }

    override fun clear() {
        sharedPreferences.edit().clear().apply()
    }

    override fun version(): Int {
        return sharedPreferences.getInt(KEY_VERSION, 0)
    }

    private fun migrate() {
        val version = version()
        if (version < 15) {
            // Unversioned storage keeps only the user id
            if (version == 0) {
                // Version 0 means the version key is absent; the user id is read before clear
                // wipes the file, then written back.
                val userId = get(KEY_USER_ID)
                clear()
                store(KEY_USER_ID, userId)
            }
            sharedPreferences.edit().putInt(KEY_VERSION, 15).apply()
        }
    }
}
