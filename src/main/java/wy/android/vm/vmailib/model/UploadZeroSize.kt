/*
 * Reports a failed completion because the local file's size is zero.
 */
package wy.android.vm.vmailib.model

fun UploadZeroSize(onComplete: (Boolean, String) -> Unit) {
    onComplete(false, "本地文件大小为0")
}
