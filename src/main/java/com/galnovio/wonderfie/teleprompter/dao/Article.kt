/*
 * Holds one teleprompter article (sequence number, title, text) so it can pass through Android
 * Parcels. writeToParcel and ArticleCreator must keep the same field order: seq, title, content.
 */
package com.galnovio.wonderfie.teleprompter.dao

import android.os.Parcel
import android.os.Parcelable

data class Article(val seq: Int, var title: String, var content: String) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(seq)
        parcel.writeString(title)
        parcel.writeString(content)
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<Article> = ArticleCreator()
    }

    class ArticleCreator : Parcelable.Creator<Article> {

        override fun createFromParcel(parcel: Parcel): Article {
            // A null string read back becomes an empty string, so title and content are never null
            // after unparcelling.
            return Article(parcel.readInt(), parcel.readString() ?: "", parcel.readString() ?: "")
        }

        override fun newArray(size: Int): Array<Article?> {
            return arrayOfNulls(size)
        }
    }
}
