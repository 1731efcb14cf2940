package com.telvovex.app.data.config

object AppServerConfig {
    val serverBaseUrl: String = "https://acr.recorder.example/".trimEnd('/')
    val apiBaseUrl: String = "https://acr.recorder.example/api/".trimEnd('/')
    val termsUrl: String = assetUrl("terms.html")
    val privacyUrl: String = assetUrl("privacy.html")

    private const val OTA_BASE_URL = ""

    val firmwareDownloadUrls: List<String> = listOf(
        "",
        ""
    ).map { path -> join(OTA_BASE_URL, path) }

    val firmwareDownloadUrl: String = firmwareDownloadUrls.first()

    fun apiUrl(path: String): String = join(apiBaseUrl, path)

    fun assetUrl(path: String): String = join(serverBaseUrl, path)

    private fun join(baseUrl: String, path: String): String {
        return baseUrl.trimEnd('/') + "/" + path.trimStart('/')
    }
}
