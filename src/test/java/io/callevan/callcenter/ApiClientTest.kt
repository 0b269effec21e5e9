/*
 * Runs ApiClient against a fresh CallcenterServer with a page size of one, so each contacts page
 * holds one contact. One test walks pairing, session checks, paging, lookup by phone and caller
 * IDs in order, because every later call needs the token that pairing returns.
 */
package io.callevan.callcenter

import androidx.test.ext.junit.runners.AndroidJUnit4
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ApiClientTest {
    @Test
    fun pairsOnceChecksSessionsAndPagesContacts() = runBlocking {
        val server = startServer(pageSize = 1)
        try {
            val session = ApiClient.pair("2468")
            assertTrue(session in server.agents)
            // A pairing code works only once, since the server removes it on first use. Pairing
            // again with 2468 fails, and the server's message comes back as the exception message.
            assertEquals("Unknown pairing code", runCatching { ApiClient.pair("2468") }.exceptionOrNull()?.message)
            assertEquals("Session expired, pair again", runCatching { ApiClient.contacts("stale", 1) }.exceptionOrNull()?.message)

            val first = ApiClient.contacts(session, 1)
            // Page 1 holds Ada, and hasMore is true because the 2 contacts are more than 1 × 1.
            // Page 2 holds Alan, and 2 > 2 × 1 is false.
            assertEquals(listOf("Ada Lovelace") to true, first.contacts.map { it.name } to first.hasMore)
            val second = ApiClient.contacts(session, 2)
            assertEquals(listOf("Alan Turing") to false, second.contacts.map { it.name } to second.hasMore)
            assertEquals("1", ApiClient.contactByPhone(session, "+15550100")?.id)
            assertNull(ApiClient.contactByPhone(session, "+15559999"))
            assertFalse(ApiClient.callerIds(session).isEmpty())
        } finally {
            server.stop()
        }
    }
}
