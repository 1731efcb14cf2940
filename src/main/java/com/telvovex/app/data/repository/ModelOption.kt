/*
 * Model choice as code, name and description; equality compares all three.
 */
package com.telvovex.app.data.repository

data class ModelOption(val code: String, val name: String, val description: String)
