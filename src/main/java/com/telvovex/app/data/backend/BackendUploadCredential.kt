/*
 * Upload credential with an access key pair, an optional security token, an expiresIn value, the
 * target path, the bucket, the endpoint and the public base URL.
 */
package com.telvovex.app.data.backend

data class BackendUploadCredential(
    val accessKeyId: String,
    val accessKeySecret: String,
    val securityToken: String?,
    val expiresIn: Long,
    val ossPath: String,
    val bucketName: String,
    val endpoint: String,
    val publicBaseUrl: String,
)
