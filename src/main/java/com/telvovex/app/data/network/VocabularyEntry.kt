/*
 * A weighted term with a language code, under JSON keys text, weight and lang.
 */
package com.telvovex.app.data.network

import com.google.gson.annotations.SerializedName

data class VocabularyEntry(@SerializedName("text") val text: String, @SerializedName("weight") val weight: Int = 4, @SerializedName("lang") val lang: String = "zh")
