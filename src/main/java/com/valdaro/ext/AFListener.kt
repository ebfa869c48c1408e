package com.valdaro.ext

import com.appsflyer.AppsFlyerConversionListener

class AFListener(
    val afApp: AFApp,
    val action: (organic: Boolean) -> Unit,
) : AppsFlyerConversionListener {

    override fun onConversionDataSuccess(p0: MutableMap<String, Any>?) {
        Logger.d("onConversionDataSuccess,$p0")
        // Any af_status other than exactly "Organic", including a null map or missing key, is
        // reported as non-organic.
        action(organic(p0?.get("af_status") as String?))
        afApp.saveAttrs(p0)
        // Compared with true, so a missing or non-Boolean is_first_launch never logs
        // af_first_open.
        if (p0?.get("is_first_launch") == true) {
            AppLogEvent.log(afApp, "af_first_open", null)
        }
    }

    override fun onConversionDataFail(p0: String?) {
        Logger.e("onConversionDataFail,$p0")
        AppLogEvent.log(afApp, "af_init_fail", null)
    }

    override fun onAppOpenAttribution(p0: MutableMap<String, String>?) {
        Logger.d("onAppOpenAttribution,$p0")
        action(organic(p0?.get("af_status")))
    }

    override fun onAttributionFailure(p0: String?) {
        Logger.e("onAttributionFailure,$p0")
    }

    private fun organic(s: String?): Boolean {
        return "Organic" == s
    }
}
