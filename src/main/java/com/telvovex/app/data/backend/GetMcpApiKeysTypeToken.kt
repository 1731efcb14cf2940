/*
 * Subclassing TypeToken keeps List<McpKey> fully parameterized despite erasure.
 */
package com.telvovex.app.data.backend

internal class GetMcpApiKeysTypeToken : com.google.gson.reflect.TypeToken<List<McpKey>>()
