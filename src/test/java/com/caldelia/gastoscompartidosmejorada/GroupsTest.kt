/*
 * Drives MainActivity against a fresh groups stub server in each test and checks both the screen
 * and the server's data through GastosApi. setUp installs the keystore stub, drops the cached
 * LocalStore and points GastosApi at the new server; tearDown closes the server and drops the
 * store again. Fixtures such as viaje and spend write groups and expenses straight to the server
 * before start(), so the screens load them on opening. The helpers poll semantics nodes up to a
 * fixed bound. The last tests check EqualSplit, LocalStore and ApiError without any UI.
 */
package com.caldelia.gastoscompartidosmejorada

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnySibling
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextReplacement
import com.caldelia.gastoscompartidosmejorada.data.Expense
import com.caldelia.gastoscompartidosmejorada.data.GastosApi
import com.caldelia.gastoscompartidosmejorada.data.LocalStore
import com.caldelia.gastoscompartidosmejorada.ui.EqualSplit
import com.caldelia.stubs.AndroidKeyStoreStub
import com.caldelia.stubs.GastosServer
import java.math.BigDecimal
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Wall-clock bound of each wait: a loaded CI machine can take far longer than a desk one. */
private const val PATIENCE = 60_000L

/** The groups jobs driven from MainActivity against the groups stand-in, then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class GroupsTest {
    @get:Rule val rule = createEmptyComposeRule()
    private lateinit var server: GastosServer
    /**
     * The store is read anew on each use, because forgetStore makes LocalStore.get build a new
     * instance.
     */
    private val store get() = LocalStore.get(RuntimeEnvironment.getApplication())
    private val me get() = store.userId(null)
    private val trio get() = listOf(me, "beto", "carla")

    /** LocalStore is process-wide, but each test has a new application and so new preferences. */
    private fun forgetStore() = LocalStore::class.java.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)

    @Before fun setUp() {
        AndroidKeyStoreStub.install()
        // The store is dropped before the server starts, so no instance bound to an earlier
        // application carries over.
        forgetStore()
        server = GastosServer()
        GastosApi.baseUrl = server.url
    }

    @After fun tearDown() { server.close(); forgetStore() }

    private fun start() = Robolectric.buildActivity(MainActivity::class.java).setup()
    /**
     * fetchSemanticsNodes returns an empty list rather than failing when nothing matches, so count
     * can be zero.
     */
    private fun count(m: SemanticsMatcher) = rule.onAllNodes(m).fetchSemanticsNodes().size
    /** Waits for [ok]; a timeout names [what] and the texts then on screen, so a CI failure says what was shown. */
    private fun until(what: String, ok: () -> Boolean) = try { rule.waitUntil(what, PATIENCE, ok) } catch (e: ComposeTimeoutException) {
        // Gathers every text of every node, so the error message lists the whole screen,
        // off-screen rows included.
        val shown = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        throw AssertionError("$what: not so after ${PATIENCE / 1000} s; on screen: $shown", e)
    }
    private fun await(text: String) = until("\"$text\" shown") { count(hasText(text)) > 0 }
    /** Waits until the lazy list holds a row with [text] and scrolls it into view. */
    private fun see(text: String) = until("\"$text\" in the list") {
        // performScrollToNode throws while no row matches, so runCatching turns each miss into
        // another polling round.
        runCatching { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(text)) }.isSuccess
    }
    /**
     * Requiring a click action keeps a plain label with the same text from being picked.
     */
    private fun click(m: SemanticsMatcher) = rule.onNode(m and hasClickAction()).performClick()
    private fun click(text: String) = click(hasText(text))
    /** Clicks within the add-expense sheet, whose column scrolls. */
    private fun tap(m: SemanticsMatcher) = rule.onNode(m and hasClickAction()).performScrollTo().performClick()
    /**
     * performTextReplacement replaces the whole field, so typing into a field again overwrites it
     * rather than appending.
     */
    private fun type(label: String, value: String) =
        rule.onNode(hasText(label) and hasSetTextAction()).performTextReplacement(value)

    /** "Viaje" of me (Ana), Beto and Carla, saved on this device. */
    private fun viaje() = runBlocking {
        // The server assigns the code; recording it in the store makes the group appear in the
        // list on start.
        GastosApi.createGroup("Viaje", "MXN", me, "Ana").code.also { code ->
            GastosApi.joinGroup(code, "beto", "Beto"); GastosApi.joinGroup(code, "carla", "Carla")
            store.addGroup(code)
        }
    }
    private fun spend(code: String, desc: String, amount: String, by: String, among: List<String>, creator: String = by) =
        runBlocking { GastosApi.addExpense(code, desc, BigDecimal(amount), by, EqualSplit.divide(amount, among), "", creator) }
    /**
     * Opening waits for the group screen's balance heading before the test reads any further.
     */
    private fun open(name: String) { see(name); click(name); see("Tu balance") }

    @Test fun createsAGroupFromTheEmptyStateOnlyWithAName() {
        start()
        await("Sin grupos todavía")
        // The join dialog is opened and cancelled first, so creating must still work after a
        // dismissed dialog.
        click("Unirme a un grupo con código"); await("Código"); click("Cancelar")
        click("Crear grupo")
        // Create stays disabled with no group name, and still with a blank one after a user name
        // is typed; the lowercase currency must come back from the server as EUR.
        rule.onNode(hasText("Crear") and hasClickAction()).assertIsNotEnabled()
        type("Nombre del grupo", "  "); type("Tu nombre", "Ana")
        rule.onNode(hasText("Crear") and hasClickAction()).assertIsNotEnabled()
        type("Nombre del grupo", "Viaje"); type("Moneda", "eur")
        click("Crear")
        open("Viaje")
        see("Ana (tú)")
        val code = store.groups().single()
        val group = runBlocking { GastosApi.getGroup(code) }
        assertEquals(listOf("Viaje", "EUR", me), listOf(group.summary.name, group.summary.currency, group.members.single().userId))
    }

    @Test fun joinsAnotherUsersGroupByItsCodeInAnyCase() {
        val code = runBlocking { GastosApi.createGroup("Casa", "MXN", "beto", "Beto").code }
        start()
        click("Unirme a un grupo con código")
        // An unknown code shows the server's error and keeps the join dialog open, which is why
        // exactly one Unirse button remains.
        type("Código", "nope"); type("Tu nombre", "Ana"); click("Unirse")
        await("Error: Grupo no encontrado")
        assertEquals(1, count(hasText("Unirse")))
        // The lowercase code must still find the group, and the store must then hold the code
        // exactly as the server issued it.
        type("Código", code.lowercase()); click("Unirse")
        see("Casa"); see("Código: $code")
        assertEquals(listOf(code), store.groups())
        assertEquals(listOf("Beto", "Ana"), runBlocking { GastosApi.getGroup(code) }.members.map { it.name })
    }

    @Test fun opensAGroupWithMembersBalancesDebtsExpensesAndPayments() {
        val code = viaje()
        spend(code, "Cena", "30", me, trio)
        runBlocking { GastosApi.settle(code, "beto", me, BigDecimal("10"), "beto") }
        start()
        open("Viaje")
        listOf("te debe 10.00 MXN", "Ana (tú)", "al día", "debe 10.00 MXN", "Quién debe a quién", "Cena",
            "Ana pagó · 3 comparten", "Beto pagó 10.00 MXN a Ana").forEach(::see)
        // Back must return to the list titled Tus grupos.
        rule.onNode(hasContentDescription("Volver")).performClick()
        see("Tus grupos")
    }

    @Test fun addsAnExpenseSplitExactlyAmongTheChosenMembers() {
        val code = viaje()
        start()
        open("Viaje")
        rule.onNode(hasContentDescription("Añadir")).performClick()
        await("Añadir gasto")
        // An amount with two dots must be refused before any expense reaches the server.
        type("Descripción", "Taxi"); type("Monto (MXN)", "1.2.3")
        tap(hasText("Guardar gasto"))
        await("Monto inválido")
        assertTrue(runBlocking { GastosApi.getGroup(code) }.expenses.isEmpty())
        type("Monto (MXN)", "10")
        tap(hasText("Pagó")); click("Beto")
        tap(hasText("Categoría")); click("Transporte")
        // Toggling the second and third member switches leaves three people in the split, as the
        // next wait checks.
        rule.onAllNodes(isToggleable()).let { it[1].performScrollTo().performClick(); it[2].performScrollTo().performClick() }
        await("Reparto igual entre 3 personas")
        tap(hasText("Guardar gasto"))
        listOf("debe 3.34 MXN", "le deben 6.67 MXN", "debe 3.33 MXN", "Taxi", "Beto pagó · 3 comparten · Transporte").forEach(::see)
        val cents = JSONObject(runBlocking { GastosApi.getGroup(code) }.expenses.single().splitJson).getJSONObject("cents")
        assertEquals(listOf(334L, 333L, 333L), trio.map(cents::getLong))
    }

    @Test fun deletesAnExpenseShownToItsPayerOrCreator() {
        val code = viaje()
        // Cena was paid by Beto and created by me, Taxi was paid by me and created by Carla, and
        // Museo involves only Beto and Carla. The delete icon must therefore show for Cena and
        // Taxi but not for Museo.
        spend(code, "Cena", "30", "beto", trio, creator = me)
        spend(code, "Taxi", "6", me, listOf(me, "carla"), creator = "carla")
        spend(code, "Museo", "12", "beto", listOf("beto", "carla"))
        start()
        open("Viaje")
        val delete = { what: String -> hasContentDescription("Eliminar") and hasAnySibling(hasText(what)) }
        see("Museo"); assertEquals(0, count(delete("Museo")))
        see("Taxi"); assertEquals(1, count(delete("Taxi")))
        see("Cena"); click(delete("Cena"))
        see("Gastos · 2")
        // Without Cena, Taxi's 6 shared with Carla leaves her owing me 3, and Museo's 12 paid by
        // Beto leaves her owing him 6; Carla owes 3 + 6 = 9 in all.
        see("te debe 3.00 MXN"); see("le deben 6.00 MXN"); see("debe 9.00 MXN")
        assertEquals(listOf("Taxi", "Museo"), runBlocking { GastosApi.getGroup(code) }.expenses.map { it.description })
    }

    @Test fun marksADebtPaidInPartThenInFull() {
        val code = viaje()
        // Beto owes me 10 for Cena and Carla 10 for Taxi; only the debt to me offers the mark-paid
        // button, as the count checks.
        spend(code, "Cena", "20", me, listOf(me, "beto"))
        spend(code, "Taxi", "10", "carla", listOf("beto"))
        start()
        open("Viaje")
        see("Marcar como pagado")
        assertEquals(1, count(hasText("Marcar como pagado")))
        click("Marcar como pagado")
        await("Beto le pagó a Ana")
        // Paying 4 of the 10 leaves 6; the second confirm, with no amount typed, pays the
        // remaining 6, as the next waits show.
        type("Monto (MXN)", "4"); click("Confirmar")
        see("Beto pagó 4.00 MXN a Ana"); see("te debe 6.00 MXN"); see("6.00 MXN")
        see("Marcar como pagado"); click("Marcar como pagado")
        click("Confirmar")
        see("Beto pagó 6.00 MXN a Ana"); see("Quién debe a quién")
        assertEquals(0, count(hasText("Marcar como pagado")))
        // Afterwards, the only debt left is Beto's to Carla.
        assertEquals(listOf("carla"), runBlocking { GastosApi.getGroup(code) }.debts.map { it.to })
    }

    @Test fun listsGroupsWithMyBalanceAcrossRestartsUntilForgotten() {
        val viaje = viaje()
        spend(viaje, "Cena", "30", me, trio)
        store.addGroup(runBlocking { GastosApi.createGroup("Casa", "MXN", me, "Ana").code })
        val first = start()
        see("Viaje"); rule.onNode(hasText("Viaje") and hasText("te debe 20.00 MXN")).assertExists()
        see("Casa"); rule.onNode(hasText("Casa") and hasText("al día")).assertExists()
        click(hasContentDescription("Eliminar") and hasAnyAncestor(hasText("Casa")))
        until("\"Casa\" gone") { count(hasText("Casa")) == 0 }
        // The first activity is torn down before the second start, so the second list must come
        // from the store and the server alone.
        first.pause().stop().destroy()
        start()
        see("Viaje"); see("te debe 20.00 MXN")
        assertEquals(0, count(hasText("Casa")))
        assertEquals(listOf(viaje), store.groups())
    }

    @Test fun equalSplitIsExactAndBadSplitsHaveNoMembers() {
        val split = { amount: String, ids: List<String> -> JSONObject(EqualSplit.divide(amount, ids)).getJSONObject("cents") }
        // 10.00 among three is 1000 cents, 333 each with the spare cent on the first id; 0.01
        // between two gives the single cent to the first id; 9 divides evenly into 300 each.
        assertEquals(listOf(334L, 333L, 333L), listOf("a", "b", "c").map(split("10.00", listOf("a", "b", "c"))::getLong))
        assertEquals(listOf(1L, 0L), listOf("a", "b").map(split("0.01", listOf("a", "b"))::getLong))
        assertEquals(listOf(300L, 300L, 300L), listOf("a", "b", "c").map(split("9", listOf("a", "b", "c"))::getLong))
        val members = { json: String -> Expense(1, "", BigDecimal.ONE, "MXN", "a", json, "", "a", "").splitMembers() }
        assertEquals(listOf("a", "b"), members(EqualSplit.divide("3", listOf("a", "b"))))
        // Split JSON that does not parse, or that lacks the cents object, yields no members rather
        // than an exception.
        assertEquals(emptyList<String>(), members("no es json"))
        assertEquals(emptyList<String>(), members("{}"))
    }

    @Test fun storeKeepsEachCodeOnceUppercased() {
        store.addGroup("ab12"); store.addGroup("AB12"); store.addGroup("cd34")
        // ab12 and AB12 count as one code, and the code added last comes first.
        assertEquals(listOf("CD34", "AB12"), store.groups())
        // Removal also ignores case.
        store.removeGroup("ab12")
        assertEquals(listOf("CD34"), store.groups())
    }

    @Test fun apiErrorsCarryTheStatusAndTheServersMessage() {
        val fail = { call: suspend () -> Any -> assertThrows(GastosApi.ApiError::class.java) { runBlocking { call() } } }
        fail { GastosApi.getGroup("nope") }.let { assertEquals(404 to "Grupo no encontrado", it.code to it.message) }
        fail { GastosApi.createGroup("", "MXN", "u", "Ana") }.let { assertEquals(400 to "Falta name", it.code to it.message) }
        GastosApi.baseUrl = server.url + "/otro"
        // A path the server does not route gives 404 with no message of its own, so ApiError falls
        // back to a text built from the status.
        fail { GastosApi.getGroup("nope") }.let { assertEquals(404 to "Error 404", it.code to it.message) }
    }
}
