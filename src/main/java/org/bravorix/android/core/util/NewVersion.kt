/*
 * Carries the version name of a newer release that VersionCheckViewModel found.
 */
package org.bravorix.android.core.util

data class NewVersion(val versionName: String)
