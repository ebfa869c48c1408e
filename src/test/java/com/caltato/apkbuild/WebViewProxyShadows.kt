/*
 * Stand-in for the WebView provider's proxy override, which Robolectric lacks: WebViewFeature
 * reports PROXY_OVERRIDE supported, and ProxyController.getInstance() gives a controller that
 * keeps the rules it is set and runs the listener on the given executor. Used with
 * @Config(shadows = [ShadowWebViewFeature::class, ShadowProxyController::class],
 * instrumentedPackages = ["androidx.webkit"]).
 */
package com.caltato.apkbuild

import androidx.webkit.ProxyConfig
import androidx.webkit.ProxyController
import androidx.webkit.WebViewFeature
import java.util.concurrent.Executor
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

@Implements(WebViewFeature::class, isInAndroidSdk = false)
class ShadowWebViewFeature {
    companion object {
        @Implementation
        @JvmStatic
        fun isFeatureSupported(feature: String) = feature == WebViewFeature.PROXY_OVERRIDE
    }
}

@Implements(ProxyController::class, isInAndroidSdk = false)
class ShadowProxyController {
    companion object {
        /** The last proxy rules set, null once cleared. */
        @Volatile
        var config: ProxyConfig? = null

        private val instance = object : ProxyController() {
            override fun setProxyOverride(proxyConfig: ProxyConfig, executor: Executor, listener: Runnable) {
                config = proxyConfig
                executor.execute(listener)
            }

            override fun clearProxyOverride(executor: Executor, listener: Runnable) {
                config = null
                executor.execute(listener)
            }
        }

        @Implementation
        @JvmStatic
        fun getInstance(): ProxyController = instance
    }
}
