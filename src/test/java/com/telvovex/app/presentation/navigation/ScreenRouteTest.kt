/*
 * Checks where Screen routes put their arguments in the path. DeviceDetail's serial is encoded so
 * its space and slash stay inside one segment, and RecordingDetail appends its number as is.
 * DeviceConnecting's name comes back whole from Uri.pathSegments.
 */
package com.telvovex.app.presentation.navigation

import android.app.Application
import android.net.Uri
import java.net.URLDecoder
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class ScreenRouteTest {
    @Test
    fun createdRoutesKeepTheirArgumentInOneSegment() {
        val serial = "SN 01/A"
        val segments = Uri.parse(Screen.DeviceDetail.createRoute(serial)).pathSegments
        assertEquals(listOf("deviceDetail", "SN+01/A"), segments)
        // pathSegments has already decoded the segment to "SN+01/A". Encoding it again while
        // keeping '+' gives "SN+01%2FA", and form-decoding that turns '+' into a space, giving
        // back "SN 01/A".
        assertEquals(serial, URLDecoder.decode(Uri.encode(segments[1], "+"), "UTF-8"))
        assertEquals("recordingDetail/42", Screen.RecordingDetail.createRoute(42))
    }

    @Test
    fun connectingRouteCarriesTheDeviceNameWhole() {
        val name = "Card 1/A+B"
        val segments = Uri.parse(Screen.DeviceConnecting.createRoute(name)).pathSegments
        // Unlike the serial above, the '+' in this name must come back as '+', not as a space.
        assertEquals(listOf("deviceConnecting", name), segments)
    }
}
