package org.bravorix.android.features.aicoach.ui

/** A selectable response style. */
data class ResponseStyleOption(
    val id: String,
    val name: String,
    val description: String
)
