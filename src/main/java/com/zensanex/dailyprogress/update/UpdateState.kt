/*
 * Sealed states of the update flow. The data classes carry the manifest, download progress,
 * downloaded file or error text that each stage needs.
 */
package com.zensanex.dailyprogress.update

import java.io.File

sealed interface UpdateState {
    data object Idle : UpdateState
    data object Checking : UpdateState
    data object UpToDate : UpdateState
    data class Available(val manifest: UpdateManifest) : UpdateState
    data class Downloading(val manifest: UpdateManifest, val progress: Int) : UpdateState
    data class ReadyToInstall(val manifest: UpdateManifest, val file: File) : UpdateState
    data class Error(val message: String) : UpdateState
}
