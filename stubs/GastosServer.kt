/*
 * Stand-in for the app's own groups backend (the server behind GastosApi), which can't be had here.
 * A small in-memory HTTP server on 127.0.0.1 at an ephemeral port (a [StubServer]), serving exactly
 * the calls GastosApi makes. Tests and the README's start point GastosApi.baseUrl at [url].
 */
package com.caldelia.stubs

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.math.BigDecimal

class GastosServer : StubServer("/api/v1/groups") {
    private class Member(val userId: String, val name: String)
    private class Expense(val id: Long, val body: JsonObject, val shares: Map<String, BigDecimal>)
    private class Payment(val id: Long, val from: String, val to: String, val amount: BigDecimal)
    private class Group(val id: Long, val code: String, val name: String, val currency: String) {
        val members = mutableListOf<Member>()
        val expenses = mutableListOf<Expense>()
        val payments = mutableListOf<Payment>()
    }

    private val groups = mutableMapOf<String, Group>()
    private var nextId = 1L

    /** GastosApi reads a failure's message from "error". */
    override fun error(code: String, message: String?) = JsonObject().apply { addProperty("error", message) }

    private fun refuse(status: Int, message: String): Nothing = fail(status, "", message)

    override fun route(call: Call): JsonObject {
        val parts = call.parts.drop(3)
        if (parts.isEmpty() && call.method == "POST") return create(call.body)
        val group = groups[parts.getOrNull(0)] ?: refuse(404, "Grupo no encontrado")
        return when {
            parts.size == 1 && call.method == "GET" -> {
                call.query["userId"]?.let { member(group, it) }
                detail(group)
            }
            parts.size == 2 && parts[1] == "join" && call.method == "POST" -> {
                val userId = required(call.body, "userId")
                if (group.members.none { it.userId == userId }) group.members += Member(userId, required(call.body, "userName"))
                summary(group)
            }
            parts.size == 2 && parts[1] == "expenses" && call.method == "POST" -> addExpense(group, call.body)
            parts.size == 3 && parts[1] == "expenses" && call.method == "DELETE" -> {
                val userId = member(group, call.query["userId"])
                val expense = group.expenses.find { it.id == parts[2].toLong() } ?: refuse(404, "Gasto no encontrado")
                if (userId != expense.body["paidBy"].asString && userId != expense.body["createdBy"].asString)
                    refuse(403, "Solo quien pagó o registró el gasto puede borrarlo")
                group.expenses -= expense
                JsonObject().apply { addProperty("deleted", true) }
            }
            parts.size == 2 && parts[1] == "settle" && call.method == "POST" -> {
                member(group, call.query["userId"])
                val payment = Payment(nextId++, member(group, required(call.body, "fromUser")),
                    member(group, required(call.body, "toUser")), amount(call.body))
                group.payments += payment
                payment(payment)
            }
            else -> refuse(404, "Ruta no encontrada")
        }
    }

    private fun create(body: JsonObject): JsonObject {
        val name = required(body, "name")
        val userId = required(body, "userId")
        var code: String
        do code = (1..6).map { "ABCDEFGHJKLMNPQRSTUVWXYZ23456789".random() }.joinToString("") while (code in groups)
        val group = Group(nextId++, code, name, body["currency"]?.asString?.ifBlank { null } ?: "MXN")
        group.members += Member(userId, required(body, "userName"))
        groups[code] = group
        return summary(group)
    }

    private fun addExpense(group: Group, body: JsonObject): JsonObject {
        required(body, "description")
        member(group, required(body, "paidBy"))
        member(group, required(body, "createdBy"))
        val amount = amount(body)
        val split = JsonParser.parseString(required(body, "splitJson")).asJsonObject
        val cents = split.getAsJsonObject("cents") ?: refuse(400, "Reparto sin montos")
        val shares = split.getAsJsonArray("equal").associate { id ->
            member(group, id.asString) to BigDecimal(cents[id.asString].asLong).movePointLeft(2)
        }
        if (shares.isEmpty() || shares.values.fold(BigDecimal.ZERO, BigDecimal::add).compareTo(amount) != 0)
            refuse(400, "El reparto no suma el monto")
        val expense = Expense(nextId++, body.deepCopy().apply {
            addProperty("id", nextId - 1); addProperty("amount", amount.toPlainString()); addProperty("currency", group.currency)
        }, shares)
        group.expenses += expense
        return JsonObject().apply { addProperty("id", expense.id) }
    }

    private fun balances(group: Group): Map<String, BigDecimal> {
        val balance = group.members.associate { it.userId to BigDecimal.ZERO.setScale(2) }.toMutableMap()
        group.expenses.forEach { e ->
            balance.merge(e.body["paidBy"].asString, BigDecimal(e.body["amount"].asString), BigDecimal::add)
            e.shares.forEach { (id, share) -> balance.merge(id, share.negate(), BigDecimal::add) }
        }
        group.payments.forEach { p ->
            balance.merge(p.from, p.amount, BigDecimal::add)
            balance.merge(p.to, p.amount.negate(), BigDecimal::add)
        }
        return balance
    }

    /** Each debtor pays the creditors, largest amounts first, until every balance is zero. */
    private fun debts(balance: Map<String, BigDecimal>): JsonArray {
        val debtors = balance.filterValues { it.signum() < 0 }.mapValues { it.value.negate() }.toMutableMap()
        val creditors = balance.filterValues { it.signum() > 0 }.toMutableMap()
        val debts = JsonArray()
        for (from in debtors.keys.sortedByDescending { debtors[it] }) {
            while (debtors.getValue(from).signum() > 0) {
                val to = creditors.filterValues { it.signum() > 0 }.maxByOrNull { it.value }?.key ?: break
                val amount = debtors.getValue(from).min(creditors.getValue(to))
                debtors[from] = debtors.getValue(from) - amount
                creditors[to] = creditors.getValue(to) - amount
                debts.add(JsonObject().apply {
                    addProperty("from", from); addProperty("to", to); addProperty("amount", amount.toPlainString())
                })
            }
        }
        return debts
    }

    private fun detail(group: Group) = summary(group).apply {
        val balance = balances(group)
        add("members", JsonArray().apply {
            group.members.forEach { m -> add(JsonObject().apply { addProperty("userId", m.userId); addProperty("name", m.name) }) }
        })
        add("expenses", JsonArray().apply { group.expenses.forEach { add(it.body) } })
        add("balances", JsonObject().apply { balance.forEach { (id, b) -> addProperty(id, b.toPlainString()) } })
        add("debts", debts(balance))
        add("settlements", JsonArray().apply { group.payments.forEach { add(payment(it)) } })
    }

    private fun summary(group: Group) = JsonObject().apply {
        addProperty("id", group.id); addProperty("code", group.code)
        addProperty("name", group.name); addProperty("currency", group.currency)
    }

    private fun payment(p: Payment) = JsonObject().apply {
        addProperty("id", p.id); addProperty("fromUser", p.from); addProperty("toUser", p.to)
        addProperty("amount", p.amount.toPlainString())
    }

    private fun required(body: JsonObject, name: String): String =
        body[name]?.takeUnless { it.isJsonNull }?.asString?.takeIf(String::isNotBlank) ?: refuse(400, "Falta $name")

    private fun amount(body: JsonObject): BigDecimal =
        BigDecimal(required(body, "amount")).setScale(2).takeIf { it.signum() > 0 } ?: refuse(400, "Monto inválido")

    private fun member(group: Group, userId: String?): String =
        userId?.takeIf { id -> group.members.any { it.userId == id } } ?: refuse(403, "No eres miembro de este grupo")
}
