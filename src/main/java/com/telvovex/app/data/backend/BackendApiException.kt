/*
 * IOException carrying an optional HTTP status and backend error code.
 */
package com.telvovex.app.data.backend

import java.io.IOException

class BackendApiException(
    val httpCode: Int? = null,
    val apiCode: Int? = null,
    message: String
) : IOException(message)
