/*
 * Returns a random UUID that is created on the first call, stored in private SharedPreferences and
 * read back on every later call, so the id stays the same across restarts.
 */
package xyz.dalrinix.app.data

import android.content.Context
import java.util.UUID

/** Identificador anônimo desta instalação, criado na primeira leitura e mantido entre execuções. */
class DeviceIdentity(context: Context) {

    private val preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE)

    // Synchronized because the bridge reads it on the WebView's worker thread while onCreate may
    // be creating it on the main thread.
    @Synchronized
    fun deviceId(): String =
        preferences.getString(KEY_DEVICE_ID, null)
            ?: UUID.randomUUID().toString().also { preferences.edit().putString(KEY_DEVICE_ID, it).apply() }

    private companion object {
        const val PREFERENCES_NAME = "legit_device"
        const val KEY_DEVICE_ID = "device_id"
    }
}
