/*
 * An I/O failure, carrying a fixed message, used while a backend summary is still pending.
 */
package com.telvovex.app.data.repository

import java.io.IOException

class BackendSummaryPendingException(
    cause: Throwable
) : IOException("总结仍在处理中，网络恢复后将继续同步", cause)
