package com.telvovex.app.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.telvovex.app.MainActivity
import com.telvovex.app.presentation.screens.complaint.ComplaintScreen
import com.telvovex.app.presentation.screens.hotword.HotwordEditScreen
import com.telvovex.app.presentation.screens.hotword.HotwordManageScreen
import com.telvovex.app.presentation.screens.notification.NotificationScreen
import com.telvovex.app.presentation.screens.task.TranscribeTaskListScreen
import com.telvovex.app.push.PushNavigationRequest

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
            val activity = LocalContext.current as MainActivity
            TranscribeTaskListScreen(
                onBackClick = { navController.popBackStack() },
                // As a push tap on the task: its result is synced and its recording opened, where the app has it.
                onTaskClick = { taskId -> activity.pushNavigationViewModel.handle(PushNavigationRequest(null, taskId, null)) },
            )
        }
        composable(Screen.Account.route) {
        }
        composable(Screen.Notification.route) {
            NotificationScreen(onBackClick = { navController.popBackStack() })
        }
        composable(Screen.Complaint.route) {
            ComplaintScreen(onBackClick = { navController.popBackStack() })
        }
        composable(Screen.HotwordManage.route) {
            HotwordManageScreen(
                onBackClick = { navController.popBackStack() },
                onCreateClick = { navController.navigate(Screen.HotwordEdit.createRoute(0L)) },
                onEditClick = { tableId -> navController.navigate(Screen.HotwordEdit.createRoute(tableId)) },
            )
        }
        composable(
            Screen.HotwordEdit.route,
            arguments = listOf(navArgument("tableId") { type = NavType.LongType }),
        ) {
            HotwordEditScreen(
                tableId = it.arguments?.getLong("tableId") ?: 0L,
                onBackClick = { navController.popBackStack() },
                onSaved = { navController.popBackStack() },
            )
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
