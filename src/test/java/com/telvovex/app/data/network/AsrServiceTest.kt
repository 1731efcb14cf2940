/*
 * Checks that AsrService.fetchDetailedResult throws an IOException when a SUCCEEDED result's URL
 * cannot be fetched, and does not return an empty transcript.
 */
package com.telvovex.app.data.network

import java.io.IOException
import java.net.ServerSocket
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AsrServiceTest {
    @Test
    fun aResultThatCannotBeDownloadedFailsInsteadOfReadingAsEmptyText() {
        // Binding port 0 yields a free port. Closing the socket at once leaves nothing listening
        // there, so the connection is refused.
        val closedPort = ServerSocket(0).use { it.localPort }
        val succeeded = TranscribeResult(status = "SUCCEEDED", resultUrl = "http://127.0.0.1:$closedPort/result.json")

        assertThrows(IOException::class.java) { AsrService.getInstance().fetchDetailedResult(succeeded) }
    }
}
