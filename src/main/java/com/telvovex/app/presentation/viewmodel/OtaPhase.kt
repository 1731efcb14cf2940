package com.telvovex.app.presentation.viewmodel

/**
 * OTA 升级流程阶段
 */
enum class OtaPhase {
    /**
     * Declaration order is the flow order; reordering changes ordinal and compareTo results.
     */
    CHECK_UPDATE,    // 检查更新
    DOWNLOAD,        // 下载
    WIFI_START,      // WIFI启动
    WIFI_CONNECT,    // WIFI连接
    FTP_CONNECT,     // FTP连接
    FTP_UPLOAD,      // FTP上传
    UPGRADE          // 升级
}
