/*
 * Holds one app listing as an immutable Serializable value. Every field has a default, so an
 * instance can be built with no arguments.
 */
package com.dallera.wearstore

import java.io.Serializable

/**
 * Java serialization of an instance fails at runtime unless every HistoryInfo in historyVersion is
 * serializable too.
 */
data class AppInfo(
    val id: Long = 0,
    val name: String = "",
    val packageName: String = "",
    val version: String = "",
    val code: Int = 0,
    val minSdk: Int = 0,
    val size: String = "",
    val icon: String = "",
    val screenshots: List<String> = emptyList(),
    val description: String = "",
    val category: String = "",
    val wfCategory: String = "",
    val developer: String = "",
    val contributor: String = "",
    val downloadUrl: String = "",
    val keywords: List<String> = emptyList(),
    val historyVersion: List<HistoryInfo> = emptyList(),
    val addedTime: Long = 0,
    val updateTime: String = "",
    val phoneLink: String = "",
    val recommendIds: List<Long> = emptyList(),
    val modAuthor: String = ""
) : Serializable
