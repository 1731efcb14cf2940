/*
 * Answers connectivity questions by asking ConnectivityManager for a network that has the INTERNET
 * capability. The Wi-Fi, mobile and general checks all go through findUsableNetworkCapabilities.
 * That method tries the active network first and then scans every network, so a check can report
 * the transport of a network that is not the active one. Nothing is cached: each call fetches the
 * service and the capabilities again. clearProcessNetworkBinding stands apart and resets any
 * process-wide network binding to the system default.
 */
package com.telvovex.app.data.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.util.Log
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class NetworkUtils @Inject constructor(
    @ApplicationContext private val context: Context
) {

    /**
     * 检查是否通过 WIFI 连接
     */
    fun isWifiConnected(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = findUsableNetworkCapabilities(connectivityManager)
        // A null result means no usable network; it compares unequal to true, so the method
        // returns false.
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    /**
     * 检查是否有可用网络
     */
    fun isNetworkConnected(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = findUsableNetworkCapabilities(connectivityManager)
        if (capabilities == null) {
            Log.w(TAG, "网络检测: 未找到具备 INTERNET 能力的网络")
            return false
        }
        
        // The log lists the transports, e.g. "[wifi, vpn]", plus the VALIDATED flag; the return
        // value depends only on a capability set having been found.
        Log.d(TAG, "网络检测: 网络可用 ${transportNames(capabilities)}, validated=${capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)}")
        return true
    }

    /**
     * 检查是否使用移动数据
     */
    fun isMobileNetwork(): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val capabilities = findUsableNetworkCapabilities(connectivityManager)
        return capabilities?.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) == true
    }

    /**
     * 清除进程-网络绑定，使系统恢复默认网络选择。
     */
    fun clearProcessNetworkBinding() {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        try {
            // Passing null removes the binding; failures are logged and swallowed, so callers
            // never see an exception.
            connectivityManager.bindProcessToNetwork(null)
            Log.d(TAG, "已恢复系统默认网络选择")
        } catch (e: Exception) {
            Log.w(TAG, "恢复系统默认网络选择失败: ${e.message}")
        }
    }

    private fun findUsableNetworkCapabilities(connectivityManager: ConnectivityManager): NetworkCapabilities? {
        // If the active network is missing or lacks INTERNET, control falls through to the full
        // scan instead of returning null.
        connectivityManager.activeNetwork?.let { network ->
            getUsableCapabilities(connectivityManager, network)?.let { return it }
        }

        // allNetworks is deprecated, hence the suppression; the first network in its order whose
        // capabilities pass is used, and this may be the active network seen again.
        @Suppress("DEPRECATION")
        return connectivityManager.allNetworks.firstNotNullOfOrNull { network ->
            getUsableCapabilities(connectivityManager, network)
        }
    }

    private fun getUsableCapabilities(
        connectivityManager: ConnectivityManager,
        network: Network
    ): NetworkCapabilities? {
        // getNetworkCapabilities returns null for a network the system no longer knows, which
        // counts here as unusable.
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return null
        var hasInternet = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        var hasValidated = capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
        return capabilities.takeIf { hasUsableInternetCapability(hasInternet, hasValidated) }
    }

    private fun transportNames(capabilities: NetworkCapabilities): String {
        val names = mutableListOf<String>()
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) names.add("wifi")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) names.add("cellular")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) names.add("ethernet")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_BLUETOOTH)) names.add("bluetooth")
        if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) names.add("vpn")
        // With no matching transport the result is "[]"; Wi-Fi plus VPN gives "[wifi, vpn]".
        return names.joinToString(prefix = "[", postfix = "]")
    }

    companion object {
        private const val TAG = "NetworkUtils"

        fun hasUsableInternetCapability(
            hasInternet: Boolean,
            isValidated: Boolean
        ): Boolean = hasInternet
    }
}
