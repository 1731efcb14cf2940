/*
 * Builds the home screen from HomeViewModel's uiState flow and a set of remembered flags that
 * choose which overlay or dialog shows. A tap on the disconnected entry opens the connection guide
 * when deviceConnectionGuideStep returns a step; otherwise it goes straight to the BLE search
 * panel, and picking a device there connects to it. The rename dialog can hand its file over to
 * the delete dialog. Side effects watch the lifecycle, the error and the scroll-to-top flag. Each
 * one-shot flag is cleared in the view model once it has been handled, so the next change
 * relaunches its effect.
 */
package com.telvovex.app.presentation.screens.home

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.hilt.navigation.compose.hiltViewModel
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.telvovex.app.DeviceConnectionGuide
import com.telvovex.app.R
import com.telvovex.app.deviceConnectionGuideStep
import com.telvovex.app.domain.model.RecordingFile
import com.telvovex.app.presentation.localization.UiTranslator
import com.telvovex.app.presentation.screens.wifi.WiFiTransferDialog
import com.telvovex.app.presentation.viewmodel.ConnectionState

/**
 * Home: the recorder card (the connect entry, or the connected card with recording and Wi-Fi
 * transfer), the BLE sync banners and the recordings with tabs and search. [onRecordingClick] opens
 * a recording; the top bar's gear and user chip call [onSettingsClick] and [onAccountClick].
 */
@Composable
fun HomeScreen(
    onRecordingClick: (Long) -> Unit,
    onSettingsClick: () -> Unit,
    onAccountClick: () -> Unit,
    viewModel: HomeViewModel = hiltViewModel()
) {
    // This stays a State, not a plain value, so HomeTopBarActions can be handed the State itself
    // and read it on its own.
    val uiState = viewModel.uiState.collectAsState()
    val context = LocalContext.current
    val listState = rememberLazyListState()
    val snackbarHostState = remember { SnackbarHostState() }
    // While this is non-null, the rename dialog shows for that file. The delete button below
    // clears it before setting deletingFile, so only one of the two dialogs is ever open.
    val titleEditingFile = remember { mutableStateOf<RecordingFile?>(null) }
    val deletingFile = remember { mutableStateOf<RecordingFile?>(null) }
    // This holds the rename field's text. HomeScreenContent and the cancel action both receive it
    // together with titleEditingFile.
    val editingTitle = remember { mutableStateOf("") }
    val showWifiTransferDialog = remember { mutableStateOf(false) }
    val showConnectionGuide = remember { mutableStateOf(false) }
    val showBleSearch = remember { mutableStateOf(false) }
    // A width of 600dp or more counts as expanded. For example, a 411dp phone gives false and an
    // 800dp tablet gives true. Only HomeScreenContent uses this value.
    val isExpanded = LocalConfiguration.current.screenWidthDp >= 600
    val logo = painterResource(R.drawable.logoname)

    // Back in the foreground, the card's link is checked again (and the paired card reconnected).
    val lifecycleOwner = LocalLifecycleOwner.current
    // The effect is keyed on both the owner and the view model, so a change in either disposes the
    // old observer and adds a new one. A LifecycleRegistry replays ON_RESUME to an observer added
    // while it is already resumed, so the check also runs when the screen first appears. The
    // returned HomeScreenObserverDisposable is what runs on dispose.
    DisposableEffect(lifecycleOwner, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) viewModel.checkConnectionOnForeground()
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        HomeScreenObserverDisposable(lifecycleOwner, observer)
    }

    val error = uiState.value.error
    // The effect restarts whenever the error value changes. showSnackbar suspends until the
    // snackbar goes away, and only then does clearError run, so the error stays set while it is on
    // screen. The later change to null relaunches this effect, which then does nothing.
    LaunchedEffect(error) {
        if (error != null) {
            snackbarHostState.showSnackbar(UiTranslator.translate(context, error))
            viewModel.clearError()
        }
    }
    // scrollToItem jumps to the first item without animating. resetScrollToTop then turns the flag
    // back off, so the next request changes the key again and relaunches the effect.
    LaunchedEffect(uiState.value.shouldScrollToTop) {
        if (uiState.value.shouldScrollToTop) {
            listState.scrollToItem(0)
            viewModel.resetScrollToTop()
        }
    }

    // The search starts once the guide has the Bluetooth permissions and Bluetooth on.
    val openSearch = {
        showConnectionGuide.value = false
        showBleSearch.value = true
        viewModel.startScan()
    }

    // The search panel and the guide come after the Scaffold in this Box, so they are drawn above
    // it and cover the same area.
    Box(modifier = Modifier.fillMaxSize()) {
        Scaffold(
            topBar = {
                Column {
                    TopAppBar(
                        title = { Image(logo, contentDescription = null, modifier = Modifier.height(28.dp)) },
                        actions = { with(HomeTopBarActions(onSettingsClick, onAccountClick, uiState)) { invoke() } }
                    )
                    // The recorder card appears only in the Connected state. When disconnected,
                    // the entry point lives in HomeScreenContent and goes through
                    // onDisconnectedClick.
                    if (uiState.value.connectionState is ConnectionState.Connected) {
                        RecorderCard(
                            uiState = uiState.value,
                            onToggleRecording = viewModel::toggleRecording,
                            onWifiTransfer = RequestWifiTransferAction(viewModel, showWifiTransferDialog),
                            onReconnect = viewModel::reconnect,
                            onDisconnect = viewModel::disconnectDevice,
                            modifier = Modifier
                                .fillMaxWidth()
                                .padding(horizontal = 16.dp, vertical = 8.dp)
                        )
                    }
                    // The prompt is hidden during a download so it can't start a second one. For
                    // example, a count of 3 with isDownloading false shows it.
                    if (uiState.value.newRecordingsCount > 0 && !uiState.value.isDownloading) {
                        NewRecordingsPrompt(onClick = viewModel::downloadNewRecordings)
                    }
                }
            },
            snackbarHost = { SnackbarHost(snackbarHostState) }
        ) { paddingValues ->
            HomeScreenContent(
                paddingValues = paddingValues,
                uiState = uiState.value,
                isExpanded = isExpanded,
                viewModel = viewModel,
                listState = listState,
                onDisconnectedClick = {
                    if (deviceConnectionGuideStep(context) == null) openSearch() else showConnectionGuide.value = true
                },
                onRecordingClick = onRecordingClick,
                titleEditingFile = titleEditingFile,
                editingTitle = editingTitle,
                showWifiTransferDialog = showWifiTransferDialog
            )
        }

        // Picking a device closes the panel and connects without calling stopScan here. Back
        // closes the panel and also stops the scan.
        if (showBleSearch.value) {
            BleSearchPanel(
                devices = uiState.value.scannedDevices,
                isScanning = uiState.value.isScanning,
                onDeviceClick = { device ->
                    showBleSearch.value = false
                    viewModel.connectDevice(device.mac)
                },
                onStartScan = viewModel::startScan,
                onStopScan = viewModel::stopScan,
                onBack = {
                    showBleSearch.value = false
                    viewModel.stopScan()
                }
            )
        }
        // Skip only hides the guide and starts no search. onReady runs openSearch, which hides the
        // guide, shows the panel and starts the scan, in that order.
        if (showConnectionGuide.value) {
            DeviceConnectionGuide(onSkip = { showConnectionGuide.value = false }, onReady = openSearch)
        }
    }

    // The confirm action gets the file captured here rather than reading titleEditingFile again.
    // Dismissing the dialog and pressing Cancel share one HomeScreenTitleCancelAction built over
    // both states.
    titleEditingFile.value?.let { file ->
        AlertDialog(
            onDismissRequest = HomeScreenTitleCancelAction(titleEditingFile, editingTitle),
            title = HomeScreenSlots.lambda_8,
            text = {
                OutlinedTextField(
                    value = editingTitle.value,
                    onValueChange = HomeScreenTitleChangeAction(editingTitle),
                    label = HomeScreenSlots.lambda_9,
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
            },
            confirmButton = {
                TextButton(
                    onClick = HomeScreenTitleConfirmAction(viewModel, file, editingTitle, titleEditingFile),
                    content = HomeScreenSlots.lambda_6
                )
            },
            dismissButton = {
                Row {
                    // Clearing titleEditingFile and setting deletingFile in the same click swaps
                    // the rename dialog for the delete dialog in a single recomposition.
                    DeleteRecordingButton(onClick = {
                        titleEditingFile.value = null
                        deletingFile.value = file
                    })
                    TextButton(
                        onClick = HomeScreenTitleCancelAction(titleEditingFile, editingTitle),
                        content = HomeScreenSlots.lambda_7
                    )
                }
            }
        )
    }
    // deletingFile is cleared before deleteRecording runs, so the dialog closes whatever happens
    // with the deletion.
    deletingFile.value?.let { file ->
        DeleteRecordingDialog(
            onConfirm = {
                deletingFile.value = null
                viewModel.deleteRecording(file)
            },
            onDismiss = { deletingFile.value = null }
        )
    }

    // The Wi-Fi transfer dialog, while this flag is on. "快传" sets it through
    // HomeViewModel.requestWifiTransfer (RequestWifiTransferAction), which first stops a running BLE
    // sync; the dialog clears the flag when it closes, and after a transfer the list reloads through
    // HomeViewModel.refreshRecordingListAfterTransfer().
    if (showWifiTransferDialog.value) {
        // onComplete goes straight to the view model, while onDismiss only turns the flag off.
        WiFiTransferDialog(
            onDismiss = { showWifiTransferDialog.value = false },
            onComplete = viewModel::refreshRecordingListAfterTransfer,
            canDismiss = false
        )
    }
}
