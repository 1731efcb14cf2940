/*
 * Maps the upload outcome to onComplete: a success message when true, otherwise false with
 * model.ftpClient's replyString.
 */
package wy.android.vm.vmailib.model

fun UploadResult(
    uploadSuccess: Boolean,
    onComplete: (Boolean, String) -> Unit,
    model: FtpModel
) {
    if (uploadSuccess) {
        onComplete(true, "上传成功")
    } else {
        onComplete(false, "上传失败: ${model.ftpClient.replyString}")
    }
}
