/*
 * Receives the events of an OTA run: download, FTP upload and upgrade progress, success or error,
 * and task progress reports. Only onWifiClosed has an empty default body.
 */
package com.telvovex.app.data.ota

interface OtaUpgradeCallbacks {
    fun onUpgradeStart(version: String)
    fun onUpgradeProgress(curPacket: Int, totalPacket: Int)
    fun onUpgradeSuccess()
    fun onUpgradeError(errorMsg: String)
    fun onReportOtaProgress(taskId: Long, deviceId: Long, status: Int, errorMsg: String?)
    fun onDownloadComplete()
    fun onDownloadProgress(progress: Int)
    fun onFtpUploadStart()
    fun onFtpUploadProgress(progress: Int)
    fun onFtpUploadComplete()
    fun onWifiClosed() {}
}
