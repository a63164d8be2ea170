// Stand-in for the strongSwan VPN client (org.strongswan.android): the VPN profile handed to VpnStateService.connect.
package org.strongswan.android.data

import java.io.Serializable

class VpnProfile : Serializable {
    var id: Long = 0
    var name: String? = null
    var gateway: String? = null
    var username: String? = null
    var password: String? = null
    var vpnType: VpnType? = null
    private var mtu: Int? = null

    fun setMTU(mtu: Int) {
        this.mtu = mtu
    }
}
