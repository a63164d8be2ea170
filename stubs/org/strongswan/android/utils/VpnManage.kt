// Stand-in for the strongSwan VPN client (org.strongswan.android): the apps kept out of the tunnel.
package org.strongswan.android.utils

object VpnManage {
    private val disAllowedList = LinkedHashSet<String>()

    fun addDisAllowedList(pkg: String) {
        disAllowedList.add(pkg)
    }

    fun clearDisAllowedList() {
        disAllowedList.clear()
    }

    fun getDisAllowedList(): List<String> = disAllowedList.toList()
}
