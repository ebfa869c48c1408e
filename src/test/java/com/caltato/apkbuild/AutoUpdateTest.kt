/*
 * Tests the update path end to end. A config answer with a newer appVersion makes DownloadWorker
 * fetch the APK, a dialog offers it, and accepting leads through the unknown-sources screen to the
 * install intent. It also checks VersionHelper's numeric comparison, that an equal version queues
 * no work, and how the worker names, reuses and fails files. ConfigApi's server answers the config
 * request and the download in the order responses are enqueued.
 */
package com.caltato.apkbuild

import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.work.Configuration
import androidx.work.Data
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.TestWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import com.caltato.apkbuild.bean.PageState
import com.caltato.apkbuild.utils.VersionHelper
import com.caltato.apkbuild.workers.DownloadWorker
import java.io.File
import okhttp3.mockwebserver.MockResponse
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class AutoUpdateTest {
    @get:Rule
    val api = ConfigApi()
    private val server get() = api.server
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @Before
    fun setUp() {
        // With a synchronous executor, queued work runs on the calling thread, so the download is
        // done once the worker is queued.
        WorkManagerTestInitHelper.initializeTestWorkManager(
            context, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        online()
    }

    /**
     * Fields that config() appends after vpn, so the text starts with a comma; downloadUrl points
     * back at the same mock server.
     */
    private fun update(version: String) = ""","appVersion":"$version","downloadUrl":"${server.url("/app.apk")}""""

    /**
     * Runs the worker once, outside WorkManager, with u as the APK url and v as 2.0.
     */
    private fun download(): ListenableWorker.Result =
        TestWorkerBuilder.from(context, DownloadWorker::class.java, SynchronousExecutor())
            .setInputData(Data.Builder().putString("u", server.url("/app.apk").toString()).putString("v", "2.0").build())
            .build().doWork()

    @Test
    fun newerVersionIsDownloadedAndInstalledThroughTheUnknownSourcesScreen() {
        // PageState replays its last value to every collector, so a state left by an earlier test
        // must not reach this activity.
        PageState.update(PageState.Loading)
        server.enqueue(config("https://web.example/", update("1.1")))
        // The Content-Disposition filename decides the saved name, new.apk, which is read back
        // below.
        server.enqueue(MockResponse().setHeader("Content-Disposition", "attachment; filename=\"new.apk\"").setBody("APK"))
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        assertEquals("APK", File(context.externalCacheDir, "new.apk").readText())

        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        // The shadow package manager starts without install permission, so the click opens the
        // settings screen for a result rather than the installer.
        val settings = shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:com.caltato.apkbuild", settings.dataString)
        shadowOf(context.packageManager).setCanRequestPackageInstalls(true)
        // Granting the permission and then returning RESULT_OK is what leads the activity to start
        // the installer.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null)
        val install = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals(Uri.parse("content://com.caltato.apkbuild.fileprovider/apk/new.apk"), install.data)
        assertEquals("application/vnd.android.package-archive", install.type)
    }

    @Test
    fun versionsCompareAsNumbersAndOneNotNewerQueuesNothing() {
        // Installed versionName is 1.9, so [1,10] beats [1,9] at 10 > 9, and 1.9.1 beats 1.9
        // padded to 1.9.0. 1.9.0 ties every part, and 1.8.12 loses at 8 < 9.
        shadowOf(context.packageManager).getInternalMutablePackageInfo(context.packageName).versionName = "1.9"
        assertTrue(VersionHelper.needUpdate(context, "1.10"))
        assertTrue(VersionHelper.needUpdate(context, "1.9.1"))
        assertFalse(VersionHelper.needUpdate(context, "1.9.0"))
        assertFalse(VersionHelper.needUpdate(context, "1.8.12"))

        // appVersion 1.9 equals the installed one, so the only request is the config and no work
        // carries DownloadWorker's tag.
        server.enqueue(config("https://web.example/", update("1.9")))
        loadStates()
        assertEquals(1, server.requestCount)
        assertTrue(WorkManager.getInstance(context).getWorkInfosByTag(DownloadWorker::class.java.name).get().isEmpty())
    }

    @Test
    fun workerNamesTheFileAfterPackageAndVersionReusesACompleteFileAndFailsOnHttpError() {
        server.enqueue(MockResponse().setBody("APK1"))
        server.enqueue(MockResponse().setBody("APK2"))
        server.enqueue(MockResponse().setResponseCode(404))
        // Without Content-Disposition the name is package, dash, v, then .apk.
        val apk = File(context.externalCacheDir, "com.caltato.apkbuild-2.0.apk")
        val saved = ListenableWorker.Result.success(
            Data.Builder().putString("apk", apk.absolutePath).putString("v", "2.0").putString("vlog", null).build()
        )
        assertEquals(saved, download())
        // The second run takes APK2's response, yet the file still reads APK1, so a complete file
        // is kept. The third run's 404 fails even though that file exists.
        assertEquals(saved, download())
        assertEquals("APK1", apk.readText())
        assertEquals(ListenableWorker.Result.failure(), download())
    }
}
