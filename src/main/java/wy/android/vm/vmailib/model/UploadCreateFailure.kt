/*
 * Reports a failed completion for a remote file that could not be created, appending
 * model.ftpClient's replyString.
 */
package wy.android.vm.vmailib.model

fun UploadCreateFailure(onComplete: (Boolean, String) -> Unit, model: FtpModel) {
    onComplete(false, "无法创建远程文件: ${model.ftpClient.replyString}")
}
