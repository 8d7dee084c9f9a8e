/*
 * Talks to a JSON HTTP server for shared-expense groups. Each public suspend function switches to
 * Dispatchers.IO, builds a path under /api/v1/groups with the group code uppercased, and sends it
 * through request, which turns status 400 and above into ApiError. Replies are mapped into
 * GroupSummary, GroupDetail and related types. getGroup does the full parse, and joinGroup reuses
 * it after joining. The only shared state is baseUrl, which is read again on each call.
 */
package com.caldelia.gastoscompartidosmejorada.data

import java.math.BigDecimal
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.json.JSONObject

object GastosApi {
    /** Server root, read on every request; runs may point it elsewhere. */
    @Volatile var baseUrl = "https://app.example/gastos-api"

    /**
     * Carries the HTTP status so callers can tell a 404 from a 500 without parsing the message.
     */
    class ApiError(val code: Int, message: String) : Exception(message)

    /**
     * Blocking; callers run it only inside withContext(Dispatchers.IO). The body, when given, is
     * written while the connection is configured, before the response code is read.
     */
    private fun request(method: String, path: String, body: JSONObject? = null): JSONObject {
        val url = URL(baseUrl + path)
        val conn = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 20_000
            setRequestProperty("Content-Type", "application/json")
            if (body != null) {
                doOutput = true
                outputStream.write(body.toString().toByteArray(Charsets.UTF_8))
            }
        }
        return try {
            val c = conn.responseCode
            // Reading inputStream on an error status would throw, so the error stream is chosen
            // instead; either may be null, which falls back to "{}".
            val stream = if (c >= 400) conn.errorStream else conn.inputStream
            val text = stream?.bufferedReader()?.readText() ?: "{}"
            // A non-JSON body, such as an HTML error page, becomes an empty object. The caller
            // then gets ApiError with "Error 502" on failures, or a missing-key JSONException on
            // success.
            val json = try { JSONObject(text) } catch (_: Exception) { JSONObject() }
            // Error responses carry their message in the "error" field
            if (c >= 400) throw ApiError(c, json.optString("error", "Error $c"))
            json
        } finally {
            conn.disconnect()
        }
    }

    /**
     * A missing currency defaults to MXN, but id, code and name are required and throw if absent.
     */
    private fun summary(j: JSONObject): GroupSummary =
        GroupSummary(j.getLong("id"), j.getString("code"), j.getString("name"), j.optString("currency", "MXN"))

    suspend fun createGroup(name: String, currency: String, userId: String, userName: String): GroupSummary =
        withContext(Dispatchers.IO) {
            val j = request("POST", "/api/v1/groups", JSONObject()
                .put("name", name).put("currency", currency).put("userId", userId).put("userName", userName))
            summary(j)
        }

    suspend fun joinGroup(code: String, userId: String, userName: String): GroupDetail =
        withContext(Dispatchers.IO) {
            // The join reply is discarded. The returned detail comes from a second GET, so a join
            // costs two round trips.
            request("POST", "/api/v1/groups/${code.uppercase()}/join",
                JSONObject().put("userId", userId).put("userName", userName))
            getGroup(code, userId)
        }

    suspend fun getGroup(code: String, userId: String? = null): GroupDetail =
        withContext(Dispatchers.IO) {
            // Without a userId the GET carries no query string at all. The value is appended as
            // is, without URL encoding.
            val q = if (userId != null) "?userId=$userId" else ""
            val j = request("GET", "/api/v1/groups/${code.uppercase()}$q")
            val summary = summary(j)

            val membersArr = j.getJSONArray("members")
            val members = (0 until membersArr.length()).map { i ->
                val m = membersArr.getJSONObject(i)
                Member(m.getString("userId"), m.getString("name"))
            }

            val arr = j.getJSONArray("expenses")
            val expenses = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                Expense(
                    id = o.getLong("id"),
                    description = o.getString("description"),
                    amount = BigDecimal(o.getString("amount")),
                    currency = o.optString("currency", "MXN"),
                    paidBy = o.getString("paidBy"),
                    splitJson = o.getString("splitJson"),
                    category = o.optString("category", ""),
                    createdBy = o.getString("createdBy"),
                    createdAt = o.optString("createdAt", "")
                )
            }

            val balObj = j.getJSONObject("balances")
            // Each key of the balances object becomes a map key, keeping whatever identifiers the
            // server uses. Key order follows the JSONObject's iteration.
            val balances = balObj.keys().asSequence()
                .associateWith { BigDecimal(balObj.getString(it)) }

            val debtsArr = j.getJSONArray("debts")
            val debts = (0 until debtsArr.length()).map { i ->
                val d = debtsArr.getJSONObject(i)
                Debt(
                    from = d.getString("from"),
                    to = d.getString("to"),
                    amount = BigDecimal(d.getString("amount"))
                )
            }

            val settlementsArr = j.getJSONArray("settlements")
            val settlements = (0 until settlementsArr.length()).map { i ->
                val s = settlementsArr.getJSONObject(i)
                Settlement(
                    id = s.getLong("id"),
                    fromUser = s.getString("fromUser"),
                    toUser = s.getString("toUser"),
                    amount = BigDecimal(s.getString("amount"))
                )
            }

            GroupDetail(summary, members, expenses, balances, debts, settlements)
        }

    suspend fun addExpense(
        code: String, description: String, amount: BigDecimal, paidBy: String,
        splitJson: String, category: String, createdBy: String
    ): Long = withContext(Dispatchers.IO) {
        // BigDecimal is put directly, so its JSON form depends on how JSONObject serialises Number
        // values.
        val j = request("POST", "/api/v1/groups/${code.uppercase()}/expenses", JSONObject()
            .put("description", description)
            .put("amount", amount)
            .put("paidBy", paidBy)
            .put("splitJson", splitJson)
            .put("category", category)
            .put("createdBy", createdBy))
        j.getLong("id")
    }

    /**
     * Returns true only on success; any failure status throws ApiError instead of returning false.
     */
    suspend fun deleteExpense(code: String, expenseId: Long, userId: String): Boolean =
        withContext(Dispatchers.IO) {
            request("DELETE", "/api/v1/groups/${code.uppercase()}/expenses/$expenseId?userId=$userId")
            true
        }

    /**
     * Returns the server's raw JSON unparsed, leaving callers to read whatever fields it holds.
     */
    suspend fun settle(
        code: String, fromUser: String, toUser: String, amount: BigDecimal, userId: String
    ): JSONObject = withContext(Dispatchers.IO) {
        request("POST", "/api/v1/groups/${code.uppercase()}/settle?userId=$userId", JSONObject()
            .put("fromUser", fromUser)
            .put("toUser", toUser)
            .put("amount", amount))
    }
}
