/*
 * Stand-in for the app's own business API behind CoreConfig.businessUrl, which can't be had here. Every
 * route needs a bearer token issued by [auth] and answers with what it received: method, path, the
 * caller's subject and the body, so a test sees that a call arrives authenticated.
 */
package com.caldelia.stubs

import com.caldelia.sdk.core.json
import com.google.gson.JsonObject

class BusinessServer(private val auth: AuthServer) : StubServer() {
    override fun route(call: Call): JsonObject =
        json("method" to call.method, "path" to call.path, "subject" to auth.subject(call.bearer), "body" to call.body)
}
