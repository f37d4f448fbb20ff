/*
 * Pairs an app's information with the downloaded file holding its package.
 */
package com.dallera.wearstore

import java.io.File

data class DownloadedPackage(
    val app: AppInfo,
    val file: File
)
