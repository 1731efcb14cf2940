/*
 * Turns response data into a non-null value and throws IOException when no data came back.
 */
package com.telvovex.app.data.backend

import java.io.IOException
import java.lang.reflect.Type

internal object BackendResponsePayload {
    @Throws(IOException::class)
    fun valueOrThrow(data: Any?, responseType: Type): Any {
        if (data != null) return data
        // Null data is accepted only when the caller expects Unit, which then stands in for the
        // empty result.
        if (responseType == Unit::class.java) return Unit
        throw IOException("接口返回数据为空")
    }
}
