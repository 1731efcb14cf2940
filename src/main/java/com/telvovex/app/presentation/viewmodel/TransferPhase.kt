package com.telvovex.app.presentation.viewmodel

/**
 * 傳輸流程階段
 */
enum class TransferPhase {
    /**
     * Declaration order sets each entry's ordinal, so reordering entries changes ordinals.
     */
    STOP_BLE_SYNC,    // 停止 BLE 同步
    GET_FILE_LIST,    // 取得檔案清單
    WIFI_START,       // 啟動 WiFi
    WIFI_CONNECT,     // 連接 WiFi
    FTP_CONNECT,      // 連接 FTP
    FTP_DOWNLOAD,     // FTP 下載
    WIFI_CLOSE,       // 關閉 WiFi
    FILE_DELETE,      // 刪除檔案
    UNKNOWN           // 未知階段
}
