package com.telvovex.app.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.telvovex.app.presentation.screens.account.AccountScreen

/**
 * The signed-in app: one destination per route of [Screen], starting at home. Each destination
 * shows its screen composable; a destination whose screen is not part of the app yet shows nothing.
 */
@Composable
fun TelvoVexNavHost(navController: NavHostController) {
    NavHost(navController = navController, startDestination = Screen.Home.route) {
        composable(Screen.Home.route) {
        }
        composable(Screen.DeviceSearch.route) {
        }
        composable(
            Screen.DeviceConnecting.route,
            arguments = listOf(navArgument("deviceName") { type = NavType.StringType }),
        ) {
        }
        composable(
            Screen.DeviceDetail.route,
            arguments = listOf(navArgument("deviceSn") { type = NavType.StringType }),
        ) {
        }
        composable(
            Screen.RecordingDetail.route,
            arguments = listOf(navArgument("recordingId") { type = NavType.LongType }),
        ) {
        }
        composable(Screen.DeviceList.route) {
        }
        composable(Screen.Settings.route) {
        }
        composable(Screen.OtaUpdate.route) {
        }
        composable(Screen.TranscribeTaskList.route) {
        }
        composable(Screen.Account.route) {
            AccountScreen(
                onBackClick = { navController.popBackStack() },
                onComplaintClick = { navController.navigate(Screen.Complaint.route) },
            )
        }
        composable(Screen.Notification.route) {
        }
        composable(Screen.Complaint.route) {
        }
        composable(Screen.HotwordManage.route) {
        }
        composable(
            Screen.HotwordEdit.route,
            arguments = listOf(navArgument("tableId") { type = NavType.LongType }),
        ) {
        }
        composable(Screen.TemplateManage.route) {
        }
        composable(
            Screen.TemplateEdit.route,
            arguments = listOf(navArgument("templateId") { type = NavType.LongType }),
        ) {
        }
    }
}
