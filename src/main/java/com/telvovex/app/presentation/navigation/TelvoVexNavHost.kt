/*
 * Builds the navigation graph of the signed-in app, with one composable destination per route of
 * Screen. Routes that carry arguments declare a typed nav argument and read it back from the
 * entry's arguments bundle, with a default when it is absent. The device-connecting and OTA-update
 * destinations borrow the view model of an earlier back-stack entry (DeviceSearch, Settings). That
 * entry must still be on the stack when they open, or getBackStackEntry throws
 * IllegalArgumentException. Task-list taps are not routed here but handed to the activity's push
 * navigation view model.
 */
package com.telvovex.app.presentation.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.navigation.NavHostController
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.navArgument
import com.telvovex.app.MainActivity
import com.telvovex.app.presentation.screens.account.AccountScreen
import com.telvovex.app.presentation.screens.complaint.ComplaintScreen
import com.telvovex.app.presentation.screens.detail.RecordingDetailScreen
import com.telvovex.app.presentation.screens.device.DeviceConnectingScreen
import com.telvovex.app.presentation.screens.device.DeviceDetailScreen
import com.telvovex.app.presentation.screens.device.DeviceListScreen
import com.telvovex.app.presentation.screens.device.DeviceSearchScreen
import com.telvovex.app.presentation.screens.home.HomeScreen
import com.telvovex.app.presentation.screens.hotword.HotwordEditScreen
import com.telvovex.app.presentation.screens.hotword.HotwordManageScreen
import com.telvovex.app.presentation.screens.notification.NotificationScreen
import com.telvovex.app.presentation.screens.settings.OtaUpdateScreen
import com.telvovex.app.presentation.screens.settings.SettingsScreen
import com.telvovex.app.presentation.screens.settings.SettingsViewModel
import com.telvovex.app.presentation.screens.settings.TemplateEditScreen
import com.telvovex.app.presentation.screens.settings.TemplateManageScreen
import com.telvovex.app.presentation.screens.task.TranscribeTaskListScreen
import com.telvovex.app.presentation.viewmodel.DeviceViewModel
import com.telvovex.app.push.PushNavigationRequest

/**
 * The signed-in app: one destination per route of [Screen], starting at home. Each destination
 * shows its screen composable.
 */
@Composable
fun TelvoVexNavHost(navController: NavHostController) {
    // Home is the start destination, so it stays at the bottom of the back stack; the connecting
    // screen's popBackStack(Home, inclusive = false) depends on that.
    NavHost(navController = navController, startDestination = Screen.Home.route) {
        // A recording tap passes its id to RecordingDetail.createRoute, while settings and account
        // push their fixed routes.
        composable(Screen.Home.route) {
            HomeScreen(
                onRecordingClick = { navController.navigate(Screen.RecordingDetail.createRoute(it)) },
                onSettingsClick = { navController.navigate(Screen.Settings.route) },
                onAccountClick = { navController.navigate(Screen.Account.route) },
            )
        }
        composable(Screen.DeviceSearch.route) {
            // This DeviceViewModel is scoped to the search entry; the connecting destination asks
            // for the same entry's instance instead of creating its own.
            val viewModel: DeviceViewModel = hiltViewModel()
            val uiState by viewModel.uiState.collectAsState()
            // onDeviceClick starts the connection before navigating, so the connect call runs in
            // this entry's view model, which keeps living while the connecting screen sits above
            // it; the device name travels in the route.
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
        // deviceName is declared as a String argument; a missing value reaches the screen as an
        // empty string through orEmpty.
        composable(
            Screen.DeviceConnecting.route,
            arguments = listOf(navArgument("deviceName") { type = NavType.StringType }),
        ) { entry ->
            // The connection runs in the search screen's view model, which this screen shares.
            val searchEntry = remember(entry) { navController.getBackStackEntry(Screen.DeviceSearch.route) }
            // Passing searchEntry returns the instance created at the search destination, so
            // connectionState reflects the connect call made there; remember(entry) does the
            // back-stack lookup once per entry.
            val viewModel: DeviceViewModel = hiltViewModel(searchEntry)
            val uiState by viewModel.uiState.collectAsState()
            // onConnected pops every entry above Home, which removes this screen and the search
            // screen together; onCancel pops only this screen, back to search.
            DeviceConnectingScreen(
                deviceName = entry.arguments?.getString("deviceName").orEmpty(),
                connectionState = uiState.connectionState,
                onConnected = { navController.popBackStack(Screen.Home.route, inclusive = false) },
                onCancel = { navController.popBackStack() },
            )
        }
        // Back and unbind both just pop, returning to whatever pushed the detail screen, such as
        // the device list.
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
        // recordingId is a Long argument that falls back to 0L when missing; hiltViewModel here is
        // scoped to this detail entry.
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
        // The detail route is built from the device serial, and search pushes DeviceSearch above
        // the list.
        composable(Screen.DeviceList.route) {
            DeviceListScreen(
                onBackClick = { navController.popBackStack() },
                onDeviceClick = { deviceSn -> navController.navigate(Screen.DeviceDetail.createRoute(deviceSn)) },
                onSearchClick = { navController.navigate(Screen.DeviceSearch.route) },
            )
        }
        // Each settings sub-screen is pushed above Settings, so the Settings entry stays on the
        // stack beneath them, which OtaUpdate needs.
        composable(Screen.Settings.route) {
            SettingsScreen(
                onBackClick = { navController.popBackStack() },
                onNavigateToOtaUpdate = { navController.navigate(Screen.OtaUpdate.route) },
                onTemplateManageClick = { navController.navigate(Screen.TemplateManage.route) },
                onHotwordManageClick = { navController.navigate(Screen.HotwordManage.route) },
                onDeviceListClick = { navController.navigate(Screen.DeviceList.route) },
                onNotificationClick = { navController.navigate(Screen.Notification.route) },
            )
        }
        composable(Screen.OtaUpdate.route) { entry ->
            // The update runs in the settings screen's view model, which outlives this screen.
            val settingsEntry = remember(entry) { navController.getBackStackEntry(Screen.Settings.route) }
            // hiltViewModel(settingsEntry) returns the SettingsViewModel already held by the
            // Settings entry, so the update state is shared with it and stays alive after this
            // screen is popped.
            OtaUpdateScreen(
                viewModel = hiltViewModel<SettingsViewModel>(settingsEntry),
                onBackClick = { navController.popBackStack() },
            )
        }
        composable(Screen.TranscribeTaskList.route) {
            // The cast requires this graph to be hosted by MainActivity; any other context throws
            // ClassCastException here.
            val activity = LocalContext.current as MainActivity
            TranscribeTaskListScreen(
                onBackClick = { navController.popBackStack() },
                // As a push tap on the task: its result is synced and its recording opened, where the app has it.
                onTaskClick = { taskId -> activity.pushNavigationViewModel.handle(PushNavigationRequest(null, taskId, null)) },
            )
        }
        // The complaint screen is pushed above Account, so its back pop returns here.
        composable(Screen.Account.route) {
            AccountScreen(
                onBackClick = { navController.popBackStack() },
                onComplaintClick = { navController.navigate(Screen.Complaint.route) },
            )
        }
        composable(Screen.Notification.route) {
            NotificationScreen(onBackClick = { navController.popBackStack() })
        }
        composable(Screen.Complaint.route) {
            ComplaintScreen(onBackClick = { navController.popBackStack() })
        }
        // Creating passes 0L as the table id, the same value the edit destination falls back to
        // when the argument is absent; editing passes the chosen table's id.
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
            // Saving and going back both pop once, returning to the hotword list.
            HotwordEditScreen(
                tableId = it.arguments?.getLong("tableId") ?: 0L,
                onBackClick = { navController.popBackStack() },
                onSaved = { navController.popBackStack() },
            )
        }
        // Editing pushes TemplateEdit with the chosen template id.
        composable(Screen.TemplateManage.route) {
            TemplateManageScreen(
                onBackClick = { navController.popBackStack() },
                onEditTemplate = { templateId -> navController.navigate(Screen.TemplateEdit.createRoute(templateId)) },
                // The choice is stored by the view model's coroutine; leaving at once would cancel it.
                onTemplateSelected = {},
            )
        }
        // Unlike the recording and hotword routes, a missing templateId falls back to -1L rather
        // than 0L.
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
