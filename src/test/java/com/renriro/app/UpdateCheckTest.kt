/*
 * Feeds checkForUpdates four canned MockWebServer responses in order, then calls it once more
 * after shutdown, recording every callback in a list. Version 2.10 must be reported as an update
 * together with its notes and url, and 2.4 as up to date. An HTML body, a 500 status and an
 * unreachable server must each produce a single error.
 */
package com.renriro.app

import com.renriro.app.ui.screens.checkForUpdates
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test

class UpdateCheckTest {

    private fun check(port: Int): List<String> {
        val seen = mutableListOf<String>()
        // Reading seen straight after the call relies on checkForUpdates invoking its callbacks
        // before it returns; the last callback gets status words such as update_available,
        // up_to_date or error.
        checkForUpdates("127.0.0.1", port, { seen += "version $it" }, { seen += "notes $it" }, { seen += "url $it" }, { seen += it })
        return seen
    }

    @Test
    fun reportsNewerSameAndUnreachableServer() {
        val server = MockWebServer()
        server.enqueue(MockResponse().setBody("""{"version": "2.10", "notes": "Faster", "url": "http://127.0.0.1/app.apk"}"""))
        server.enqueue(MockResponse().setBody("""{"version": "2.4", "notes": "", "url": ""}"""))
        server.enqueue(MockResponse().setBody("<html>not here</html>"))
        server.enqueue(MockResponse().setResponseCode(500).setBody("""{"version": "9.0"}"""))
        server.start()
        val port = server.port

        assertEquals(listOf("version 2.10", "notes Faster", "url http://127.0.0.1/app.apk", "update_available"), check(port))
        assertEquals("up_to_date", check(port).last())
        assertEquals(listOf("error"), check(port))
        assertEquals(listOf("error"), check(port))
        // Only the first recorded request is checked, and it must target /version.
        assertEquals("/version", server.takeRequest().path)
        server.shutdown()
        assertEquals(listOf("error"), check(port))
    }
}
