/*
 * Reports a failed completion saying no local file exists at localFilePath.
 */
package wy.android.vm.vmailib.model

fun UploadLocalMissing(
    onComplete: (Boolean, String) -> Unit,
    localFilePath: String
) {
    onComplete(false, "本地文件不存在: $localFilePath")
}
