/*
 * Defines every navigation route as a closed set of string patterns. Screens that take an argument
 * declare a pattern with a brace placeholder and a createRoute function that fills it in, so the
 * filled route matches that pattern.
 */
package com.telvovex.app.presentation.navigation

import java.net.URLEncoder
import kotlin.text.Charsets

/**
 * Navigation routes
 */
sealed class Screen(val route: String) {
    data object Home : Screen("home")
    data object DeviceSearch : Screen("deviceSearch")
    /**
     * deviceName is percent-encoded, with spaces as "%20", so it stays a single path segment.
     */
    data object DeviceConnecting : Screen("deviceConnecting/{deviceName}") {
        fun createRoute(deviceName: String) =
            "deviceConnecting/${URLEncoder.encode(deviceName, Charsets.UTF_8.name()).replace("+", "%20")}"
    }
    data object DeviceDetail : Screen("deviceDetail/{deviceSn}") {
        /**
         * URLEncoder applies form encoding, so a serial like "A B/1" becomes "A+B%2F1" and stays a
         * single path segment.
         */
        fun createRoute(deviceSn: String) =
            "deviceDetail/${URLEncoder.encode(deviceSn, Charsets.UTF_8.name())}"
    }
    data object RecordingDetail : Screen("recordingDetail/{recordingId}") {
        /**
         * A Long prints only digits and an optional minus sign, so 42 becomes
         * "recordingDetail/42".
         */
        fun createRoute(recordingId: Long) = "recordingDetail/$recordingId"
    }
    data object DeviceList : Screen("deviceList")
    data object Settings : Screen("settings")
    data object OtaUpdate : Screen("otaUpdate")
    data object TranscribeTaskList : Screen("transcribeTaskList")
    data object Account : Screen("account")
    data object Notification : Screen("notification")
    data object Complaint : Screen("complaint")
    data object HotwordManage : Screen("hotwordManage")
    data object HotwordEdit : Screen("hotwordEdit/{tableId}") {
        fun createRoute(tableId: Long) = "hotwordEdit/$tableId"
    }

    data object TemplateManage : Screen("templateManage")
    data object TemplateEdit : Screen("templateEdit/{templateId}") {
        fun createRoute(templateId: Long) = "templateEdit/$templateId"
    }
}
