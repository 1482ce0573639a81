/*
 * Groups drawer items under an optional header that defaults to null.
 */
package org.bravorix.android.ui.components

data class DrawerSection(val header: String? = null, val items: List<DrawerItem>)
