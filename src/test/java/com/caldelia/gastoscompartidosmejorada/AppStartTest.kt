/*
 * Native graphics mode is needed so that drawing the decor view yields real pixels. The keystore
 * stub and the base URL are set before the activity is built, and the check runs only once Compose
 * is idle.
 */
package com.caldelia.gastoscompartidosmejorada

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import com.caldelia.gastoscompartidosmejorada.data.GastosApi
import com.caldelia.stubs.AndroidKeyStoreStub
import com.caldelia.stubs.GastosServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start: with the keystore and groups stand-ins in place, launches MainActivity, prints
 * the texts of the first screen once it is idle and draws it to target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun startsOnTheGroupsScreen() {
        val server = GastosServer()
        AndroidKeyStoreStub.install()
        GastosApi.baseUrl = server.url
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        rule.waitForIdle()
        rule.onNodeWithText("Sin grupos todavía").assertExists()
        // A node may carry several text strings, so they are flattened before printing.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty() }
            .forEach { println("screen: $it") }
        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        File("target/start.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        server.close()
    }
}
