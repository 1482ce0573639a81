/*
 * Pairs a date string with an FTP value parsed from JSON.
 */
package org.bravorix.android.features.athlete.data

import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.util.intOrNull
import org.bravorix.android.core.util.stringOrNull

data class FtpEntry(
    val date: String,
    val ftp: Int
) {
    companion object {
        /**
         * Null lookups give an empty date and an FTP of 0.
         */
        fun fromJson(json: JsonObject): FtpEntry = FtpEntry(
            date = json.stringOrNull("date") ?: "",
            ftp = json.intOrNull("ftp") ?: 0
        )
    }
}
