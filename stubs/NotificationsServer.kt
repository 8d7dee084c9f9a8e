/*
 * Stand-in for the Notifications service behind CoreConfig.notificationsUrl (public announcements,
 * a signed-in person's inbox and its read mark, push device registration), which can't be had here.
 * In memory; bearer tokens are checked by [auth]. Only a test's own [announce] or [notify] posts.
 */
package com.caldelia.stubs

import com.caldelia.sdk.core.json
import com.google.gson.JsonObject
import java.time.Instant
import java.util.UUID

class NotificationsServer(private val auth: AuthServer) : StubServer() {
    private class Note(val id: Long, val subject: String?, val title: String, val body: String) {
        val at = Instant.now().toString()
        var read = false
    }

    private val notes = mutableListOf<Note>()
    private val devices = mutableMapOf<String, String>()

    /** Posts a public announcement; gives its id. */
    @Synchronized
    fun announce(title: String, body: String): Long = post(null, title, body)

    /** Posts a notification to [subject]'s inbox; gives its id. */
    @Synchronized
    fun notify(subject: String, title: String, body: String): Long = post(subject, title, body)

    /** Installation ids registered by [subject]. */
    @Synchronized
    fun devicesOf(subject: String): Set<String> = devices.filterValues { it == subject }.keys.toSet()

    private fun post(subject: String?, title: String, body: String) =
        Note(notes.size + 1L, subject, title, body).also { notes += it }.id

    override fun route(call: Call): JsonObject {
        val action = appPath(call, "/apps", auth.application)
        if ("${call.method} $action" == "GET announcements") return items(notes.filter { it.subject == null })
        val subject = auth.subject(call.bearer)
        val inbox = notes.filter { it.subject == subject }
        return when {
            "${call.method} $action" == "GET notifications" -> items(inbox)
            "${call.method} $action" == "POST notifications/read" -> {
                val through = call.body["throughId"].asLong.takeIf { it > 0 } ?: fail(400, "THROUGH_ID", "Identificador no válido")
                inbox.filter { it.id <= through }.forEach { it.read = true }
                json("unread" to inbox.count { !it.read })
            }
            "${call.method} $action" == "POST devices" -> {
                val installation = UUID.fromString(text(call.body, "installationId")).toString()
                devices[installation] = subject
                call.status = 201
                json("installationId" to installation, "registered" to true)
            }
            call.method == "DELETE" && action.startsWith("devices/") -> {
                val installation = UUID.fromString(action.removePrefix("devices/")).toString()
                if (devices[installation] != subject) fail(404, "DEVICE_NOT_FOUND", "Dispositivo no registrado")
                devices.remove(installation)
                json("installationId" to installation, "registered" to false)
            }
            else -> notFound()
        }
    }

    private fun items(list: List<Note>) = json(
        "items" to list.map { mapOf("id" to it.id, "title" to it.title, "body" to it.body, "createdAt" to it.at, "read" to it.read) },
        "unread" to list.count { !it.read },
    )
}
