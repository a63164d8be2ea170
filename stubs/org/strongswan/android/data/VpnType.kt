// Stand-in for the strongSwan VPN client (org.strongswan.android): the VPN types, by identifier.
package org.strongswan.android.data

enum class VpnType(val identifier: String) {
    IKEV2_EAP("ikev2-eap");

    companion object {
        @JvmStatic
        fun fromIdentifier(identifier: String?): VpnType? = entries.firstOrNull { it.identifier == identifier }
    }
}
