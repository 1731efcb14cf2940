/*
 * Only "system", in any case, parses to SYSTEM; null or any other value gives USER.
 */
package com.telvovex.app.domain.model

enum class TemplateType {
    SYSTEM, USER;

    companion object {
        fun fromString(value: String?): TemplateType {
            return if (value.equals("system", ignoreCase = true)) SYSTEM else USER
        }
    }
}
