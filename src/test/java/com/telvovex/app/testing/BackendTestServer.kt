package com.telvovex.app.testing

import com.telvovex.app.data.backend.BackendApiClient
import com.telvovex.app.data.backend.BackendSession
import com.telvovex.app.data.config.AppServerConfig
import com.telvovex.stubs.backend.BackendServer
import org.junit.rules.ExternalResource

/**
 * JUnit rule: the backend stand-in on a free loopback port for one test, with the app pointed at it
 * by its setting (AppServerConfig.SERVER_PROPERTY). Recognition and summaries answer at once
 * (`server.setProcessingDelayMillis` changes that). Codes the app would get by SMS or e-mail are read
 * with `server.lastSmsCode` / `server.lastEmailCode`, captcha texts with `server.captchaAnswer`;
 * `server.seedUser`, `seedDevice` and `addFirmware` put accounts, cards and firmware in place.
 */
class BackendTestServer : ExternalResource() {
    lateinit var server: BackendServer
        private set

    override fun before() {
        server = BackendServer.start(0)
        server.setProcessingDelayMillis(0)
        System.setProperty(AppServerConfig.SERVER_PROPERTY, server.baseUrl())
    }

    override fun after() {
        System.clearProperty(AppServerConfig.SERVER_PROPERTY)
        server.stop()
    }

    /**
     * Seeds an e-mail account and signs [client] in to it the way the login screen does (picture
     * captcha, e-mail and password); returns the stored session.
     */
    suspend fun signIn(
        client: BackendApiClient,
        email: String = "tester@example.com",
        password: String = "secret123",
    ): BackendSession {
        server.seedUser(email, password, null)
        val captcha = client.getCaptcha()
        return client.login(email, password, captcha.captchaId, server.captchaAnswer(captcha.captchaId))
    }
}
