/*
 * Turns AppsFlyer attribution callbacks into an organic or non-organic flag that is passed to
 * action. Successful conversion data is also handed to afApp.saveAttrs and can log a first-open
 * event. Failures are only logged, and a conversion failure also sends af_init_fail.
 */
package com.valdaro.ext

import com.appsflyer.AppsFlyerConversionListener

class AFListener(
    val afApp: AFApp,
    val action: (organic: Boolean) -> Unit,
) : AppsFlyerConversionListener {

    override fun onConversionDataSuccess(conversionData: MutableMap<String, Any>?) {
        Logger.d("onConversionDataSuccess,$conversionData")
        action(organic(conversionData?.get("af_status") as String?))
        afApp.saveAttrs(conversionData)
        // Only a Boolean true matches, so an absent key, a null map or the string "true" skips the
        // event.
        if (conversionData?.get("is_first_launch") == true) {
            AppLogEvent.log(afApp, "af_first_open", null)
        }
    }

    override fun onConversionDataFail(error: String?) {
        Logger.e("onConversionDataFail,$error")
        AppLogEvent.log(afApp, "af_init_fail", null)
    }

    override fun onAppOpenAttribution(attributionData: MutableMap<String, String>?) {
        Logger.d("onAppOpenAttribution,$attributionData")
        action(organic(attributionData?.get("af_status")))
    }

    override fun onAttributionFailure(error: String?) {
        Logger.e("onAttributionFailure,$error")
    }

    /**
     * This is a case-sensitive exact match: "Organic" gives true, while null, "organic" and any
     * other status give false.
     */
    private fun organic(s: String?): Boolean {
        return "Organic" == s
    }
}
