package com.telvovex.app.data.config

object AppServerConfig {
    /**
     * The setting that points the app at another backend: the system property `telvovex.server`
     * (for example `http://127.0.0.1:8080`, the backend stand-in). Unset, the given URLs below stay.
     * It is read on each use, so a run or test may set it before any call.
     */
    const val SERVER_PROPERTY = "telvovex.server"

    private val serverOverride: String?
        get() = System.getProperty(SERVER_PROPERTY)?.trim()?.takeIf { it.isNotEmpty() }?.trimEnd('/')

    val serverBaseUrl: String get() = serverOverride ?: "https://acr.recorder.example/".trimEnd('/')
    val apiBaseUrl: String get() = serverOverride?.let { "$it/api" } ?: "https://acr.recorder.example/api/".trimEnd('/')
    val termsUrl: String get() = assetUrl("terms.html")
    val privacyUrl: String get() = assetUrl("privacy.html")

    private const val OTA_BASE_URL = ""

    val firmwareDownloadUrls: List<String> = listOf(
        "",
        ""
    ).map { path -> join(OTA_BASE_URL, path) }

    val firmwareDownloadUrl: String = firmwareDownloadUrls.first()

    fun apiUrl(path: String): String = join(apiBaseUrl, path)

    fun assetUrl(path: String): String = join(serverBaseUrl, path)

    /**
     * Base URL of an object-storage bucket the backend issued credentials for. Given, it is the
     * bucket's https virtual host; with the server setting, the backend serves the objects itself
     * over plain HTTP at the credential's endpoint, one path per object key.
     */
    fun ossBaseUrl(bucketName: String, endpoint: String): String =
        if (serverOverride == null) "https://$bucketName.$endpoint" else "http://$endpoint"

    private fun join(baseUrl: String, path: String): String {
        return baseUrl.trimEnd('/') + "/" + path.trimStart('/')
    }
}
