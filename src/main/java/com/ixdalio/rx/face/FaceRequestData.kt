/*
 * Carries a face request between screens as a Parcelable. writeToParcel and createFromParcel must
 * keep the same order of the nine values, of which playPosition is the only int. A new field has
 * to be added at the same place in both methods.
 */
package com.ixdalio.rx.face

import android.os.Parcel
import android.os.Parcelable

/**
 * What FaceKit hands to the face screens: the api type and the values that call needs.
 */
class FaceRequestData(
    val apiType: FaceVerifyApiType = FaceVerifyApiType.Verify,
    val authSignData: String = "",
    val userName: String = "",
    val idcard: String = "",
    val courseId: String = "",
    val sectionId: String = "",
    val playPosition: Int = 0,
    val packageId: String = "",
    val setId: String = ""
) : Parcelable {

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // The api type is written by its enum name so that valueOf can read it back, which means a
        // renamed constant breaks old parcels.
        dest.writeString(apiType.name)
        dest.writeString(authSignData)
        dest.writeString(userName)
        dest.writeString(idcard)
        dest.writeString(courseId)
        dest.writeString(sectionId)
        dest.writeInt(playPosition)
        dest.writeString(packageId)
        dest.writeString(setId)
    }

    override fun describeContents(): Int = 0

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<FaceRequestData> {
            // Null strings are read back as "", and a null type name is read back as Verify.
            override fun createFromParcel(source: Parcel): FaceRequestData = FaceRequestData(
                FaceVerifyApiType.valueOf(source.readString() ?: FaceVerifyApiType.Verify.name),
                source.readString() ?: "",
                source.readString() ?: "",
                source.readString() ?: "",
                source.readString() ?: "",
                source.readString() ?: "",
                source.readInt(),
                source.readString() ?: "",
                source.readString() ?: ""
            )

            override fun newArray(size: Int): Array<FaceRequestData?> = arrayOfNulls(size)
        }
    }
}
