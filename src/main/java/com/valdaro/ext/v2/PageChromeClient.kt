/*
 * A WebView chrome client that routes page events to the fragment supplied by ClientProxy. File
 * chooser requests go through an activity-result launcher, which answers the callback stored in a
 * field, so each new request replaces the earlier one. Popup windows are shown as new ContentPage
 * instances in the activity's fragment manager. Web permission requests are mapped to Android
 * runtime permissions and asked for through PermissionX. Progress and window-close events are
 * forwarded to the proxy.
 */
package com.valdaro.ext.v2

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Message
import android.util.Log
import android.webkit.PermissionRequest
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import com.valdaro.ext.Logger
import com.valdaro.ext.widgets.ClientProxy
import com.permissionx.guolindev.PermissionX

class PageChromeClient(
    private val clientProxy: ClientProxy,
) : WebChromeClient() {
    private var filePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Registered when the client is built. AndroidX requires this before the fragment is started,
     * so the client must be created early in the fragment's life.
     */
    private val intentLauncher: ActivityResultLauncher<Intent> =
        clientProxy.getFragment().registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val array = if (it.resultCode == Activity.RESULT_OK) {
                // Several files chosen come as clip data, one file as the data uri.
                it.data?.clipData?.let { clip -> Array(clip.itemCount) { i -> clip.getItemAt(i).uri } }
                    ?: it.data?.data?.let { uri ->
                        arrayOf(uri)
                    }
            } else {
                // A cancelled or failed pick sends null, which tells the page no file was chosen.
                Logger.e("INVALID INTENT RESULT")
                null
            }
            this@PageChromeClient.filePathCallback?.onReceiveValue(array)

        }

    override fun onCreateWindow(
        view: WebView?,
        isDialog: Boolean,
        isUserGesture: Boolean,
        resultMsg: Message?
    ): Boolean {
        if (view == null) return true

        val contentFragment = clientProxy.getFragment()
        // Returning false here tells the WebView that no window was created.
        val activity = contentFragment.activity ?: return false

        return activity.supportFragmentManager.run {
            // The fragment count makes the tag differ by depth. For example, two existing
            // fragments give child:2.
            val totalPagesInStack = fragments.size
            val page = ContentPage.instance(
                null,
                nav = true,
                prevUrl = view.url,
            )

            // The result message is handed over through a shared field on WebviewFactory. A second
            // popup opened before the first one reads it overwrites it.
            WebviewFactory.pendingResultMessage = resultMsg
            page.show(
                this, "child:${totalPagesInStack}"
            )

            // Returning true tells the WebView that the popup is handled by this client.
            true
        }
    }

    override fun onPermissionRequest(request: PermissionRequest?) {
        request ?: return

        val resources = request.resources ?: return
        Log.d(
            "Permission",
            "Web permission request: ${resources.joinToString(",")}"
        )

        // Each web resource maps to the Android permissions it needs, and protected media needs
        // none. Any unrecognised resource denies the whole request, and the non-local return ends
        // the method.
        val map = resources.map { permission ->
            permission to when (permission) {
                PermissionRequest.RESOURCE_VIDEO_CAPTURE -> listOf(android.Manifest.permission.CAMERA)
                PermissionRequest.RESOURCE_AUDIO_CAPTURE -> listOf(android.Manifest.permission.RECORD_AUDIO)
                PermissionRequest.RESOURCE_PROTECTED_MEDIA_ID -> listOf()
                PermissionRequest.RESOURCE_MIDI_SYSEX -> listOf("android.permission.midi")
                else -> {
                    Log.w("Permission", "unknown permissions: $permission")
                    request.deny()
                    return
                }
            }
        }.toMap()

        // The permission list is deduplicated. If nothing is needed (for example, protected media
        // alone), the request is granted at once.
        val permissionsArray = map.values.flatten().distinct()
        if (permissionsArray.isEmpty()) return request.grant(resources)

        val context = clientProxy.getFragment().context
        if (context == null) {
            request.deny()
            return
        }

        // Only permissions not already held are requested. When all are held, the request is
        // granted with no prompt.
        val needRequestArray = permissionsArray.filter { permission ->
            ContextCompat.checkSelfPermission(
                context, permission
            ) != PackageManager.PERMISSION_GRANTED
        }
        if (needRequestArray.isEmpty()) return request.grant(resources)

        PermissionX.init(clientProxy.getFragment())
            .permissions(needRequestArray)
            .request { allGranted, _, _ ->
                if (allGranted) {
                    request.grant(resources)
                    Log.d("Permission", "all permission granted")
                } else {
                    // On a partial result, only the resources whose mapped permissions are all now
                    // held are granted. For example, camera allowed and microphone refused grants
                    // video capture alone.
                    val permanentGranted = resources.filter { resource ->
                        map[resource].orEmpty().all { permission ->
                            ContextCompat.checkSelfPermission(
                                context, permission
                            ) == PackageManager.PERMISSION_GRANTED
                        }
                    }.toTypedArray()

                    if (permanentGranted.isNotEmpty()) {
                        request.grant(permanentGranted)
                        Log.d(
                            "Permission",
                            "part granted: ${permanentGranted.joinToString()}"
                        )
                    } else {
                        request.deny()
                        Log.d("Permission", "all denied")
                    }
                }
            }
    }


    override fun onShowFileChooser(
        webView: WebView?,
        filePathCallback: ValueCallback<Array<Uri>>?,
        fileChooserParams: FileChooserParams?
    ): Boolean {
        try {
            // Stored before launching so that the launcher's result callback can answer it.
            this.filePathCallback = filePathCallback
            try {
                // Uses the page's own chooser intent when params exist. Otherwise it falls back to
                // an openable image picker.
                fileChooserParams?.run {
                    intentLauncher.launch(this.createIntent())
                } ?: run {
                    intentLauncher.launch(
                        Intent(Intent.ACTION_GET_CONTENT).apply {
                            addCategory(Intent.CATEGORY_OPENABLE)
                            type = "image/*"
                        }
                    )
                }


            } catch (e: Exception) {
                e.printStackTrace()
                // If the launch throws, the callback is answered with null at once so the page
                // does not wait for a result.
                filePathCallback?.onReceiveValue(null)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
        // Returns true even on failure, telling the WebView the callback is handled here.
        return true
    }

    override fun onProgressChanged(view: WebView?, newProgress: Int) {
        super.onProgressChanged(view, newProgress)

        // Forwards the 0 to 100 load progress to the proxy.
        clientProxy.onProgressChange(newProgress)
    }

    override fun onCloseWindow(window: WebView?) {
        super.onCloseWindow(window)

        // The close is forwarded after the base handling so the proxy can remove the popup's page.
        clientProxy.onCloseWindow(window)
    }
}
