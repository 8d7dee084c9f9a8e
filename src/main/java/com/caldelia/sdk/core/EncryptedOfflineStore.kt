/*
 * Persists values of type T as Gson JSON through a ValueStore, running each read and write on the
 * IO dispatcher; open backs it with SecureValues for a context and DataScope.
 */
package com.caldelia.sdk.core

import android.content.Context
import com.google.gson.Gson
import com.caldelia.sdk.security.DataScope
import com.caldelia.sdk.security.SecureValues
import com.caldelia.sdk.security.ValueStore
import java.lang.reflect.Type
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Persistencia cifrada de objetos serializados con Gson.
 */
class EncryptedOfflineStore<T>(
    private val values: ValueStore,
    private val type: Type,
    private val gson: Gson = Gson()
) {
    suspend fun load(key: String): T? = withContext(Dispatchers.IO) {
        // A missing key yields null.
        values.get(key)?.let { gson.fromJson(it, type) }
    }

    suspend fun save(key: String, value: T?) {
        withContext(Dispatchers.IO) {
            // Saving null passes null to put.
            values.put(key, value?.let { gson.toJson(it, type) })
        }
    }

    companion object {
        fun <T> open(
            context: Context, scope: DataScope, type: Class<T>, gson: Gson = Gson()
        ) = EncryptedOfflineStore<T>(
            SecureValues(context, scope), type, gson
        )
    }
}
