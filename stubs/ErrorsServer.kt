/*
 * Stand-in for the error-report service behind ErrorReporter's baseUrl (CoreConfig.errorsUrl), which
 * can't be had here. Accepts a signed-in person's events (bearer checked by [auth]) with 201 and answers
 * with the ids of the suggestions it saved; a test reads what arrived through [events].
 */
package com.caldelia.stubs

import com.caldelia.sdk.core.json
import com.google.gson.JsonObject

class ErrorsServer(private val auth: AuthServer) : StubServer() {
    private val saved = mutableListOf<JsonObject>()

    /** Every event received so far, each with the "subject" that sent it. */
    @Synchronized
    fun events(): List<JsonObject> = saved.map { it.deepCopy() }

    override fun route(call: Call): JsonObject {
        if (call.method != "POST" || appPath(call, "/v1/apps", auth.application) != "errors/events") notFound()
        val subject = auth.subject(call.bearer)
        val events = call.body.getAsJsonArray("events").map { it.asJsonObject }
        if (events.size !in 1..50 || events.any { event -> listOf("eventId", "source", "errorType").any { text(event, it).isBlank() } })
            fail(422, "INVALID_EVENT", "Evento no válido")
        val fresh = events.filter { event -> saved.none { text(it, "eventId") == text(event, "eventId") } }
        fresh.forEach { saved += it.deepCopy().apply { addProperty("subject", subject) } }
        call.status = 201
        return json("accepted" to events.size,
            "suggestions" to events.filter { text(it, "errorType") == "Sugerencia" }.map { text(it, "eventId") })
    }
}
