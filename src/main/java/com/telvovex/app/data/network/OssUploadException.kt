package com.telvovex.app.data.network

import java.io.IOException

/**
 * Failed-upload error carrying the status and storage error code in its message.
 */
internal class OssUploadException(val status: Int, val ossCode: String) : IOException("OSS上传失败: $status ($ossCode)")
