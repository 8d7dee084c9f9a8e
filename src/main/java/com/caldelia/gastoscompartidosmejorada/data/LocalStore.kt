/*
 * Keeps a device user id, a display name and uppercased group codes in one private
 * SharedPreferences file behind one shared instance. Group codes are a JSON array string that
 * addGroup and removeGroup read whole through groups(), change and write back.
 */
package com.caldelia.gastoscompartidosmejorada.data

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONArray
import java.util.UUID

class LocalStore private constructor(context: Context) {
    private val prefs = context.getSharedPreferences("gastos_prefs", Context.MODE_PRIVATE)

    companion object {
        @Volatile private var instance: LocalStore? = null
        // Double-checked locking: the second null check inside synchronized stops two threads from
        // both creating an instance, and only the application context is kept.
        fun get(context: Context): LocalStore =
            instance ?: synchronized(this) {
                instance ?: LocalStore(context.applicationContext).also { instance = it }
            }
    }

    /**
     * Stores a random UUID on the first call even when an account id is given, then returns the
     * non-blank account id, or else that UUID.
     */
    fun userId(accountUserId: String?): String {
        if (!prefs.contains("user_id")) {
            prefs.edit().putString("user_id", UUID.randomUUID().toString()).apply()
        }
        return if (accountUserId != null && accountUserId.isNotBlank()) {
            accountUserId
        } else {
            prefs.getString("user_id", "")!!
        }
    }

    fun userName(): String = prefs.getString("user_name", "Yo") ?: "Yo"
    fun setUserName(n: String) = prefs.edit().putString("user_name", n).apply()

    fun groups(): List<String> {
        val json = prefs.getString("groups", "[]") ?: "[]"
        val arr = JSONArray(json)
        return (0 until arr.length()).map { arr.getString(it) }
    }
    /**
     * Codes are uppercased, so "abc" is skipped when "ABC" is stored; new codes go first, keeping
     * the newest at the front.
     */
    fun addGroup(code: String) {
        val list = groups().toMutableList()
        if (!list.contains(code.uppercase())) {
            list.add(0, code.uppercase())
            val arr = JSONArray(list)
            prefs.edit().putString("groups", arr.toString()).apply()
        }
    }
    fun removeGroup(code: String) {
        val newList = groups().filter { it != code.uppercase() }
        prefs.edit().putString("groups", JSONArray(newList).toString()).apply()
    }
}
