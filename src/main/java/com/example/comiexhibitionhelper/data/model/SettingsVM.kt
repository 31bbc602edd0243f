/*
 * Holds the settings screen's version and update state as read-only StateFlows backed by private
 * mutable ones. checkVersion fetches the latest version JSON and records its version and download
 * url. It then sets newVersion by comparing that version against the one stored by setVersion, so
 * setVersion must be called first. Download progress and the cached file are only stored here
 * through their setters.
 */
package com.example.comiexhibitionhelper.data.model

import androidx.lifecycle.ViewModel
import com.drake.net.internal.NetDeferred
import com.drake.net.utils.scopeNet
import com.example.comiexhibitionhelper.data.static_.LatestVersion
import com.example.comiexhibitionhelper.data.static_.LatestVersionInfo
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.serialization.json.Json

class SettingsVM : ViewModel() {
    private val _version = MutableStateFlow("")
    val version = _version.asStateFlow()

    private val _latestVersion = MutableStateFlow("")
    val latestVersion = _latestVersion.asStateFlow()

    private val _downloadUrl = MutableStateFlow("")
    val downloadUrl = _downloadUrl.asStateFlow()

    private val _newVersion = MutableStateFlow(false)
    val newVersion = _newVersion.asStateFlow()

    private val _apkDownloadProgress = MutableStateFlow(0f)
    val apkDownloadProgress = _apkDownloadProgress.asStateFlow()

    /**
     * Null until saveFileToCache stores a file.
     */
    private val _fileCache = MutableStateFlow<File?>(null)
    val fileCache = _fileCache.asStateFlow()


    fun setLatestVersion(version: String) {
        _latestVersion.value = version
    }

    fun setVersion(version: String) {
        _version.value = version
    }

    fun setDownloadUrl(url: String) {
        _downloadUrl.value = url

    }


    fun setProgress(p: Float) {
        _apkDownloadProgress.value = p
    }

    fun saveFileToCache(f: File) {
        _fileCache.value = f
    }

    /**
     * Compares major, then minor, then patch as integers; for example, current 1.2.9 and latest
     * 1.3.0 have equal majors and 3 > 2, so the result is true. Fewer than three parts or a
     * non-numeric part throws and yields false. That includes an unset current version, because
     * splitting an empty string gives one empty part.
     */
    private fun needUpdate(latestVersion: String): Boolean {
        val current = _version.value
        val latest = latestVersion.split(".")
        val currentParts = current.split(".")
        return try {
            if (currentParts.isNotEmpty() && latest.isNotEmpty()) {
                val majorCurrent = Integer.parseInt(currentParts[0])
                val minorCurrent = Integer.parseInt(currentParts[1])
                val patchCurrent = Integer.parseInt(currentParts[2])
                val majorLatest = Integer.parseInt(latest[0])
                val minorLatest = Integer.parseInt(latest[1])
                val patchLatest = Integer.parseInt(latest[2])
                majorLatest > majorCurrent ||
                        (majorLatest == majorCurrent && minorLatest > minorCurrent) ||
                        (majorLatest == majorCurrent && minorLatest == minorCurrent && patchLatest > patchCurrent)
            } else {
                false
            }
        } catch (ex: Exception) {
            false
        }
    }

    fun checkVersion() {
        scopeNet {
            // The blocking request runs on the IO dispatcher, and the Authorization header is
            // removed before it is sent.
            val text = NetDeferred(async(Dispatchers.IO + SupervisorJob()) {
                getLatestVersionText(LatestVersion.url) {
                    it.removeHeader("Authorization")
                }
            }).await()
            // Decoding failures, like request failures, end in the empty catch below and leave all
            // flows at their previous values.
            val info = Json.decodeFromString<LatestVersionInfo>(text)
            setLatestVersion(info.version)
            setDownloadUrl(info.url)
            _newVersion.value = needUpdate(info.version)
        }.catch {
        }
    }
}
