package com.telvovex.app.presentation.viewmodel

/**
 * WiFi 傳輸狀態
 */
sealed class WiFiTransferState {
    /** 停止 BLE 同步中 */
    data object StoppingBleSync : WiFiTransferState()

    /** 取得設備檔案清單中 */
    data object GettingFileList : WiFiTransferState()

    /** WiFi 啟動中 */
    data object WiFiStarting : WiFiTransferState()

    /** WiFi 已啟動 */
    data class WiFiStarted(
        val ssid: String,
        val password: String
    ) : WiFiTransferState()

    /** WiFi 已就緒 */
    data class WiFiReady(
        val ssid: String,
        val password: String,
        val fileCount: Int
    ) : WiFiTransferState()

    /** FTP 連線中 */
    data object ConnectingFTP : WiFiTransferState()

    /** FTP 下載中 */
    data class Downloading(
        val currentIndex: Int,
        val totalCount: Int,
        val currentFileName: String,
        val currentProgress: Int = 0
    ) : WiFiTransferState()

    /** 關閉 WiFi 中 */
    data object ClosingWiFi : WiFiTransferState()

    /** 傳輸完成 */
    data class Completed(
        val downloadedCount: Int,
        val failedCount: Int,
        val deleteFileCount: Int = 0
    ) : WiFiTransferState()

    /** 正在刪除設備檔案 */
    data class DeletingFiles(
        val currentIndex: Int,
        val totalCount: Int,
        val currentFileName: String
    ) : WiFiTransferState()

    /** 錯誤 */
    data class Error(
        val message: String,
        val phase: TransferPhase
    ) : WiFiTransferState()

    /** FTP 確認連接中 */
    data class FTPConfirming(
        val ssid: String
    ) : WiFiTransferState()
}
