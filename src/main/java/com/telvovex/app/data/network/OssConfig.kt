/*
 * Fixed object-storage settings. getOssUrl builds a bucket-subdomain base URL, and generateFileUrl
 * appends an object key to it for public-read access.
 */
package com.telvovex.app.data.network

object OssConfig {
    const val ENDPOINT               = "oss-cn-hangzhou.aliyuncs.com"
    const val BUCKET_NAME            = "example-bucket"
    const val USE_HTTPS              = true
    const val PUBLIC_READABLE        = true           // 公开可读桶
    const val ACCESS_KEY_ID          = ""
    const val ACCESS_KEY_SECRET      = ""
    const val UPLOAD_PREFIX          = "recordings/"  // 所有上传文件存此目录下

    val isConfigured: Boolean
        get() = BUCKET_NAME.isNotBlank() && ENDPOINT.isNotBlank()

    /** 公开 Bucket 专用：拼接永久可访问 URL */
    fun generateFileUrl(objectKey: String): String =
        "${getOssUrl()}/$objectKey"

    fun getOssUrl(): String {
        val cleanEndpoint = ENDPOINT.removePrefix("https://").removePrefix("http://").trimEnd('/')
        val scheme        = if (USE_HTTPS) "https" else "http"
        return "$scheme://$BUCKET_NAME.${cleanEndpoint}"
    }
}
