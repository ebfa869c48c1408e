/*
 * Picks random IPv4 addresses from a fixed list of CIDR blocks by handling addresses as Long
 * values. ipToLong turns the CIDR base address into a number, and getIpRangeLong derives the first
 * and last usable address from the prefix. getRandomLong then draws uniformly from that inclusive
 * span using one shared SecureRandom, and longToIp formats the result. Any parse failure in that
 * chain becomes null, and randomIp retries on null.
 */
package com.caltato.apkbuild.proxy

import java.security.SecureRandom

object CloudflareIP {

    /**
     * Shared by getRandomLong and weightedRandomSelect, so every draw in this object comes from
     * one SecureRandom.
     */
    private val random = SecureRandom()

    private const val TAG = "CloudflareDNS"

    fun randomIp(): String {
        // Takes only the first entry of CIDRs and repeats the draw until getRandomIpFromCidr
        // returns non-null, since parse errors there come back as null.
        while (true) {
            val ip = getRandomIpFromCidr(CIDRs[0])
            if (null != ip) {
                return ip
            }
        }
    }

    // Cloudflare CDN IP段列表
    private val CIDRs = listOf(
        "103.21.244.0/22",
        "103.22.200.0/22",
        "103.31.4.0/22",
        "104.16.0.0/13",
        "104.24.0.0/14",
        "108.162.192.0/18",
        "131.0.72.0/22",
        "141.101.64.0/18",
        "162.158.0.0/15",
        "172.64.0.0/13",
        "173.245.48.0/20",
        "188.114.96.0/20",
        "190.93.240.0/20",
        "197.234.240.0/22",
        "198.41.128.0/17"
    )

    /**
     * 在目标CIDR段的地址范围内随机选择一个IP
     * @param cidr 目标CIDR段
     * @param includeNetworkBroadcast 是否包含网络地址和广播地址
     * @return 随机IP地址，如果CIDR段无法解析则返回null
     */
    fun getRandomIpFromCidr(cidr: String, includeNetworkBroadcast: Boolean = false): String? {
        // Any exception from parsing (a non-numeric octet, a missing '/', a non-numeric prefix) or
        // from getRandomLong is turned into null.
        return try {
            val ipRange = getIpRangeLong(cidr, includeNetworkBroadcast)


            val randomLong = getRandomLong(ipRange.first, ipRange.second)

            longToIp(randomLong)
        } catch (e: Exception) {
            null
        }
    }

    private fun getIpRangeLong(cidr: String, includeNetworkBroadcast: Boolean): Pair<Long, Long> {
        val parts = cidr.split("/")
        val baseIpLong = ipToLong(parts[0])
        val prefixLength = parts[1].toInt()

        // 0xFFFFFFFF is a Long literal, so the shift keeps bits above bit 31; they vanish in the
        // and with the 32-bit base address. For /22 the low 10 bits are cleared.
        val networkMask = (0xFFFFFFFF shl (32 - prefixLength)) ushr 0
        val networkAddress = baseIpLong and networkMask
        val broadcastAddress = networkAddress or ((0xFFFFFFFF ushr prefixLength) ushr 0)

        return if (includeNetworkBroadcast) {
            Pair(networkAddress, broadcastAddress)
        } else {
            // 排除网络地址和广播地址
            val start = networkAddress + if (prefixLength <= 30) 1 else 0
            val end = broadcastAddress - if (prefixLength <= 30) 1 else 0
            Pair(start, end)
        }
    }


    private fun getRandomLong(min: Long, max: Long): Long {
        if (min > max) {
            throw IllegalArgumentException("最小值不能大于最大值")
        }

        // Both bounds are inclusive: min 10 and max 12 give range 3 and a result of 10, 11 or 12.
        val range = max - min + 1
        return min + random.nextLong(range)
    }

    /**
     * 将IP地址转换为Long值便于计算
     * @param ip IP地址字符串
     * @return Long值
     */
    private fun ipToLong(ip: String): Long {
        // Each of the first four dot-separated parts is shifted into its own byte. Octets are not
        // range-checked, and fewer than four parts throw.
        val parts = ip.split(".")
        return ((parts[0].toLong() shl 24) or
                (parts[1].toLong() shl 16) or
                (parts[2].toLong() shl 8) or
                parts[3].toLong())
    }

    /**
     * 将Long值转换为IP地址字符串
     * @param ip Long值
     * @return IP地址字符串
     */
    private fun longToIp(ip: Long): String {
        // Inverse of ipToLong: each byte is shifted down and masked to 0..255.
        return "${(ip shr 24) and 0xFF}.${(ip shr 16) and 0xFF}." +
                "${(ip shr 8) and 0xFF}.${ip and 0xFF}"
    }

    /**
     * 判断一个CIDR段是否为另一个CIDR段的子集
     * @param subnet 子网段
     * @param parentCidr 父网段
     * @return 如果subnet是parentCidr的子集返回true,否则返回false
     */
    private fun isSubnetInCidr(subnet: String, parentCidr: String): Boolean {
        val subnetRange = getIpRangeLong(subnet, true)
        val subnetStart = subnetRange.first
        val subnetEnd = subnetRange.second

        val parentRange = getIpRangeLong(parentCidr, true)
        val parentStart = parentRange.first
        val parentEnd = parentRange.second

        return subnetStart >= parentStart && subnetEnd <= parentEnd
    }

    /**
     * 根据权重从给定的范围中随机选择一个值
     * 权重越高，被选中的概率越大
     * 
     * @param weightedRanges 带权重的范围列表，每个元素是 Pair<LongRange, Int>，第一个元素是范围，第二个元素是权重
     * @return 从选中的范围中随机选择的值，如果列表为空或权重总和为0则返回null
     */
    private fun weightedRandomSelect(weightedRanges: List<Pair<LongRange, Int>>): Long? {
        if (weightedRanges.isEmpty()) {
            return null
        }
        
        // 计算权重总和
        val totalWeight = weightedRanges.sumOf { it.second }
        if (totalWeight <= 0) {
            return null
        }
        
        // 生成一个 [0, totalWeight) 范围内的随机数
        val randomWeight = random.nextInt(totalWeight)
        
        // 根据权重找到对应的范围
        var cumulativeWeight = 0
        // Walks the cumulative weights. With weights 2 and 3 the total is 5, so a randomWeight of
        // 0–1 picks the first range and 2–4 picks the second. Both first and last of the chosen
        // range are reachable.
        for ((range, weight) in weightedRanges) {
            cumulativeWeight += weight
            if (randomWeight < cumulativeWeight) {
                // 在选中的范围内随机选择一个值
                return getRandomLong(range.first, range.last)
            }
        }
        
        // 这行代码理论上不会执行到，但为了安全返回null
        return null
    }
}
