/*
 * Captures McpKey as a Type object that Gson can deserialize into.
 */
package com.telvovex.app.data.backend

internal class CreateMcpApiKeyTypeToken : com.google.gson.reflect.TypeToken<McpKey>()
