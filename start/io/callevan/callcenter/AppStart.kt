// The start: runs the app in Robolectric, its host here, against the server stand-in from stubs/,
// and prints the texts the screen shows. With -Dpair.code=2468 it pairs first and prints the main
// screen. Run it with: mvn -B test -Dtest=AppStart [-Dpair.code=2468]
package io.callevan.callcenter

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import server.CallcenterServer

@RunWith(AndroidJUnit4::class)
class AppStart {
    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun start() {
        // Seeded like startServer but with the default page size of 20, so both contacts fit on
        // one page. Ada's phone is stored here without spaces.
        val server = CallcenterServer().start()
        server.addPairingCode("2468")
        server.contacts += CallcenterServer.Contact("1", "Ada Lovelace", "+15550100")
        server.contacts += CallcenterServer.Contact("2", "Alan Turing", "")
        server.callerIds += CallcenterServer.CallerId("PN1", "+15550199", "Sales line")
        ApiClient.baseUrl = server.url
        // use closes the scenario when the block ends, before the server stops.
        ActivityScenario.launch(MainActivity::class.java).use {
            // Pairing runs only when pair.code is set and not blank. Otherwise the pairing screen
            // is printed as it is.
            val code = System.getProperty("pair.code").orEmpty()
            if (code.isNotBlank()) {
                compose.onNodeWithText("Pairing code").performTextInput(code)
                compose.onNodeWithText("Pair").performClick()
                // Ada appears only once pairing has succeeded, the session is saved and the first
                // contacts page has loaded, so this waits up to ten seconds for her.
                compose.waitUntil(10_000) { compose.onAllNodesWithText("Ada Lovelace").fetchSemanticsNodes().isNotEmpty() }
            }
            compose.waitForIdle()
            // Prints the whole semantics tree with no depth limit, so every text on screen is
            // listed.
            println(compose.onRoot().printToString(maxDepth = Int.MAX_VALUE))
        }
        server.stop()
    }
}
