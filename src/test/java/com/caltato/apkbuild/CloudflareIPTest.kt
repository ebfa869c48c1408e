/*
 * Checks CloudflareIP's address picking: random addresses stay inside one /22, and malformed input
 * gives null.
 */
package com.caltato.apkbuild

import com.caltato.apkbuild.proxy.CloudflareIP
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class CloudflareIPTest {

    @Test
    fun randomIpLiesInTheFirstRangeWithoutItsNetworkAndBroadcastAddresses() {
        repeat(5000) {
            val ip = CloudflareIP.randomIp()
            val parts = ip.split(".").map { it.toInt() }
            val hostPart = (parts[2] - 244) * 256 + parts[3]
            assertTrue(ip, parts[0] == 103 && parts[1] == 21 && hostPart in 1..1022)
        }
    }

    @Test
    fun badCidrGivesNullAndASlash32GivesTheAddressItself() {
        assertNull(CloudflareIP.getRandomIpFromCidr("not.an.ip/22"))
        // An address with no prefix length is not a CIDR either.
        assertNull(CloudflareIP.getRandomIpFromCidr("192.0.2.0"))
        assertEquals("192.0.2.7", CloudflareIP.getRandomIpFromCidr("192.0.2.7/32"))
    }
}
