/*
 * Reports a failed completion because the switch to the root directory did not succeed.
 */
package wy.android.vm.vmailib.model

fun UploadRootFailure(onComplete: (Boolean, String) -> Unit) {
    onComplete(false, "无法切换到根目录")
}
