/*
 * Checks whether the backend's ASR model list includes code company_asr from provider company; an
 * empty list gives false.
 */
package com.telvovex.app.data.repository

internal suspend fun TranscriptionRepository.isCompanyAvailable(): Boolean =
    backendApiClient.getAsrModels().any { it.code == "company_asr" && it.provider == "company" }
