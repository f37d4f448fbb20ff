/*
 * Holds a release's version, code, minimum SDK, size and download URL, as Serializable.
 */
package com.dallera.wearstore

import java.io.Serializable

data class HistoryInfo(
    val version: String = "",
    val code: Int = 0,
    val minSdk: Int = 0,
    val size: String = "",
    val downloadUrl: String = ""
) : Serializable
