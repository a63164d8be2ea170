package com.telberix.superwifi.bean

import android.os.Parcel
import android.os.Parcelable

/**
 * One host of the web / video speed test: its address, icon, name and latency in ms.
 */
class SpeedResultAddressBean(val address: String, val iconRes: Int, val nameRes: Int, var time: Float) : Parcelable {

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(address)
        dest.writeInt(iconRes)
        dest.writeInt(nameRes)
        dest.writeFloat(time)
    }

    companion object CREATOR : Parcelable.Creator<SpeedResultAddressBean> {
        override fun createFromParcel(source: Parcel) =
            SpeedResultAddressBean(source.readString() ?: "", source.readInt(), source.readInt(), source.readFloat())

        override fun newArray(size: Int) = arrayOfNulls<SpeedResultAddressBean>(size)
    }
}
