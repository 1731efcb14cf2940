/*
 * An I/O failure where it is unknown whether the backend accepted a submission.
 */
package com.telvovex.app.data.repository

import java.io.IOException

class BackendSubmissionUncertainException(
    message: String,
    cause: Throwable
) : IOException(message, cause)
