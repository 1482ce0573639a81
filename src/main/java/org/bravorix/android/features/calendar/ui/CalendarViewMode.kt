/*
 * Declares exactly two view modes, MONTH and DAILY, with no other values.
 */
package org.bravorix.android.features.calendar.ui

enum class CalendarViewMode { MONTH, DAILY }
