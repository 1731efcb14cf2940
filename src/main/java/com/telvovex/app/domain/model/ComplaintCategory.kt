/*
 * Lists the complaint categories and maps server strings to them.
 */
package com.telvovex.app.domain.model

/**
 * 投诉分类。
 */
enum class ComplaintCategory(val apiValue: String) {
    ACCOUNT_SECURITY("ACCOUNT_SECURITY"),
    HARMFUL_CONTENT("HARMFUL_CONTENT"),
    PRIVACY("PRIVACY"),
    INFRINGEMENT("INFRINGEMENT"),
    SERVICE("SERVICE"),
    OTHER("OTHER");

    companion object {
        /**
         * Matching is exact and case-sensitive, so any unknown value, such as "privacy", becomes
         * OTHER.
         */
        fun fromApi(value: String): ComplaintCategory =
            entries.firstOrNull { it.apiValue == value } ?: OTHER
    }
}
