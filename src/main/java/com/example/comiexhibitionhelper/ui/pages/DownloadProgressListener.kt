/*
 * Turns download progress reports into a fraction from 0 to 1 held by the settings view model.
 */
package com.example.comiexhibitionhelper.ui.pages

import com.drake.net.component.Progress
import com.drake.net.interfaces.ProgressListener
import com.example.comiexhibitionhelper.data.model.SettingsVM

class DownloadProgressListener(val settingsVM: SettingsVM): ProgressListener() {
    override fun onProgress(p: Progress) {
        // For example, 512 of 2048 bytes gives 0.25.
        settingsVM.setProgress(p.currentByteCount.toFloat() / p.totalByteCount)
    }
}
