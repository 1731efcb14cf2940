package com.telvovex.app.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.telvovex.app.presentation.screens.settings.OtaUpdateScreen
import com.telvovex.app.presentation.screens.settings.SettingsScreen
import com.telvovex.app.presentation.screens.settings.SettingsViewModel
import com.telvovex.app.presentation.screens.settings.TemplateEditScreen
import com.telvovex.app.presentation.screens.settings.TemplateManageScreen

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
            SettingsScreen(
                onBackClick = { navController.popBackStack() },
                onNavigateToOtaUpdate = { navController.navigate(Screen.OtaUpdate.route) },
                onTemplateManageClick = { navController.navigate(Screen.TemplateManage.route) },
                onHotwordManageClick = { navController.navigate(Screen.HotwordManage.route) },
            )
        }
        composable(Screen.OtaUpdate.route) { entry ->
            // The update runs in the settings screen's view model, which outlives this screen.
            val settingsEntry = remember(entry) { navController.getBackStackEntry(Screen.Settings.route) }
            OtaUpdateScreen(
                viewModel = hiltViewModel<SettingsViewModel>(settingsEntry),
                onBackClick = { navController.popBackStack() },
            )
        }
        composable(Screen.TranscribeTaskList.route) {
        }
        composable(Screen.Account.route) {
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
            TemplateManageScreen(
                onBackClick = { navController.popBackStack() },
                onEditTemplate = { templateId -> navController.navigate(Screen.TemplateEdit.createRoute(templateId)) },
                // The choice is stored by the view model's coroutine; leaving at once would cancel it.
                onTemplateSelected = {},
            )
        }
        composable(
            Screen.TemplateEdit.route,
            arguments = listOf(navArgument("templateId") { type = NavType.LongType }),
        ) { entry ->
            TemplateEditScreen(
                templateId = entry.arguments?.getLong("templateId") ?: -1L,
                onBackClick = { navController.popBackStack() },
            )
        }
    }
}
