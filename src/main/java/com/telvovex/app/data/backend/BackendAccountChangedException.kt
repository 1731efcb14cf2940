package com.telvovex.app.data.backend

import java.util.concurrent.CancellationException

/** Raised when backend account changes and the current suspended work must stop immediately. */
class BackendAccountChangedException :
    CancellationException("账号已切换，任务已停止")
