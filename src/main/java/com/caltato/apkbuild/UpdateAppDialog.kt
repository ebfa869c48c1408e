package com.caltato.apkbuild

import android.content.Context
import androidx.appcompat.app.AlertDialog

/**
 * Offers the downloaded update; its positive button runs onUpdate.
 */
class UpdateAppDialog(context: Context, onUpdate: () -> Unit) : AlertDialog(context) {
    init {
        setTitle("New version")
        setMessage("A new version is ready to install.")
        setButton(BUTTON_POSITIVE, "Update") { _, _ -> onUpdate() }
    }
}
