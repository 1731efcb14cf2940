/*
 * Reports a failed completion carrying the exception's message; a null message appears as the text
 * "null".
 */
package wy.android.vm.vmailib.model

fun UploadException(onComplete: (Boolean, String) -> Unit, e: Exception) {
    onComplete(false, "上传异常: ${e.message}")
}
