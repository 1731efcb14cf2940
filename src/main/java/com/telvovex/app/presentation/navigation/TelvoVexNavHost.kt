package com.telvovex.app.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.telvovex.app.presentation.screens.detail.RecordingDetailScreen
import com.telvovex.app.presentation.screens.device.DeviceConnectingScreen
import com.telvovex.app.presentation.screens.device.DeviceDetailScreen
import com.telvovex.app.presentation.screens.device.DeviceListScreen
import com.telvovex.app.presentation.screens.device.DeviceSearchScreen
import com.telvovex.app.presentation.screens.home.HomeScreen
import com.telvovex.app.presentation.viewmodel.DeviceViewModel

/**
 * The signed-in app: one destination per route of [Screen], starting at home. Each destination
 * shows its screen composable; a destination whose screen is not part of the app yet shows nothing.
 */
@Composable
fun TelvoVexNavHost(navController: NavHostController) {
    NavHost(navController = navController, startDestination = Screen.Home.route) {
        composable(Screen.Home.route) {
            HomeScreen(
                onRecordingClick = { navController.navigate(Screen.RecordingDetail.createRoute(it)) },
                onSettingsClick = { navController.navigate(Screen.Settings.route) },
                onAccountClick = { navController.navigate(Screen.Account.route) },
            )
        }
        composable(Screen.DeviceSearch.route) {
            val viewModel: DeviceViewModel = hiltViewModel()
            val uiState by viewModel.uiState.collectAsState()
            DeviceSearchScreen(
                isScanning = uiState.isScanning,
                foundDevices = uiState.foundDevices,
                connectedDevice = uiState.connectedDevice,
                onDeviceClick = { device ->
                    viewModel.connectToDevice(device.address)
                    navController.navigate(Screen.DeviceConnecting.createRoute(device.name))
                },
                onNavigateBack = { navController.popBackStack() },
                onStartScan = viewModel::startScan,
                onStopScan = viewModel::stopScan,
            )
        }
        composable(
            Screen.DeviceConnecting.route,
            arguments = listOf(navArgument("deviceName") { type = NavType.StringType }),
        ) { entry ->
            // The connection runs in the search screen's view model, which this screen shares.
            val searchEntry = remember(entry) { navController.getBackStackEntry(Screen.DeviceSearch.route) }
            val viewModel: DeviceViewModel = hiltViewModel(searchEntry)
            val uiState by viewModel.uiState.collectAsState()
            DeviceConnectingScreen(
                deviceName = entry.arguments?.getString("deviceName").orEmpty(),
                connectionState = uiState.connectionState,
                onConnected = { navController.popBackStack(Screen.Home.route, inclusive = false) },
                onCancel = { navController.popBackStack() },
            )
        }
        composable(
            Screen.DeviceDetail.route,
            arguments = listOf(navArgument("deviceSn") { type = NavType.StringType }),
        ) { entry ->
            DeviceDetailScreen(
                deviceSn = entry.arguments?.getString("deviceSn").orEmpty(),
                onBackClick = { navController.popBackStack() },
                onUnbound = { navController.popBackStack() },
            )
        }
        composable(
            Screen.RecordingDetail.route,
            arguments = listOf(navArgument("recordingId") { type = NavType.LongType }),
        ) { backStackEntry ->
            RecordingDetailScreen(
                recordingId = backStackEntry.arguments?.getLong("recordingId") ?: 0L,
                onBackClick = { navController.popBackStack() },
                viewModel = hiltViewModel(),
            )
        }
        composable(Screen.DeviceList.route) {
            DeviceListScreen(
                onBackClick = { navController.popBackStack() },
                onDeviceClick = { deviceSn -> navController.navigate(Screen.DeviceDetail.createRoute(deviceSn)) },
            )
        }
        composable(Screen.Settings.route) {
        }
        composable(Screen.OtaUpdate.route) {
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
        }
        composable(
            Screen.TemplateEdit.route,
            arguments = listOf(navArgument("templateId") { type = NavType.LongType }),
        ) {
        }
    }
}
