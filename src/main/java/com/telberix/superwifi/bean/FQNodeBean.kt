package com.telberix.superwifi.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * A VPN node: b01 id (0 is the auto node), b02 name, b03 gateway, b04 the icon address in the node list and
 * the user name in a node's content, b05 password; delay in ms; whether and since when it is connected.
 */
class FQNodeBean(
    val b01: Long,
    val b02: String?,
    val b03: String?,
    val b04: String?,
    val b05: String?,
    val delay: Int,
) : Parcelable {
    @JvmField
    var connect: Boolean = false

    @JvmField
    var connectTime: Long = 0L

    fun setConnect(connect: Boolean) {
        this.connect = connect
    }

    fun setConnectTime(connectTime: Long) {
        this.connectTime = connectTime
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(b01)
        dest.writeString(b02)
        dest.writeString(b03)
        dest.writeString(b04)
        dest.writeString(b05)
        dest.writeInt(delay)
        dest.writeInt(if (connect) 1 else 0)
        dest.writeLong(connectTime)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FQNodeBean> {
            override fun createFromParcel(source: Parcel) = FQNodeBean(
                source.readLong(), source.readString(), source.readString(), source.readString(),
                source.readString(), source.readInt()
            ).also {
                it.connect = source.readInt() == 1
                it.connectTime = source.readLong()
            }

            override fun newArray(size: Int) = arrayOfNulls<FQNodeBean>(size)
        }
    }
}
