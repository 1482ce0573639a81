/*
 * Renders one week of a month calendar grid as a row of equally wide circular day cells, called as
 * a lazy-list item with the week's index into rows. For each date it asks the view model for that
 * day's workouts, activities and nutrition plan, and shows up to three small dots under the day
 * number when they exist. Whether a date is selected, is today, or falls in the displayed month
 * decides the cell's fill, ring and text colour. Tapping a cell passes its date to
 * viewModel.selectDate.
 */
package org.bravorix.android.features.calendar.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import java.time.LocalDate
import java.time.YearMonth
import org.bravorix.android.ui.theme.accent
import org.bravorix.android.ui.theme.nutritionGreen
import org.bravorix.android.ui.theme.stravaOrange

// One week row of the month grid: a day cell per date with marker dots for
// planned workouts, activities and nutrition plans.
internal class MonthWeekRow(
    private val rows: List<List<LocalDate>>,
    private val currentMonth: YearMonth,
    private val selectedDate: LocalDate,
    private val viewModel: CalendarViewModel,
    private val cs: ColorScheme
) {
    @Composable
    operator fun LazyItemScope.invoke(weekIndex: Int) {
        // weekIndex must be a valid index into rows, or the lookup throws
        // IndexOutOfBoundsException; for a six-week grid the valid indices are 0 to 5.
        val week = rows[weekIndex]

        Row(
            modifier              = Modifier.fillMaxWidth().padding(horizontal = 8.dp, vertical = 0.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment     = Alignment.Top
        ) {
            week.forEach { date ->
                val inMonth  = date.month == currentMonth.month
                // LocalDate.now() reads the system clock in the default time zone, and it is read
                // again for each cell on every recomposition.
                val isToday  = date == LocalDate.now()
                val isSelect = date == selectedDate
                val events   = viewModel.workoutsForDate(date)
                val acts     = viewModel.activitiesForDate(date)
                val plan     = viewModel.nutritionForDate(date)

                // The today ring is drawn only when today is not selected. A selected today shows
                // the accent fill instead of the ring.
                val todayBorderModifier = if (isToday && !isSelect) {
                    Modifier.border(1.5.dp, cs.primary, CircleShape)
                } else {
                    Modifier
                }

                // weight(1f) splits the row width equally among the week's dates, and
                // aspectRatio(1f) makes each cell as tall as it is wide. clip comes before
                // background and clickable, so both the fill and the touch ripple stay inside the
                // circle.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .aspectRatio(1f)
                        .padding(1.dp)
                        .clip(CircleShape)
                        .background(if (isSelect) accent else Color.Transparent)
                        .then(todayBorderModifier)
                        .clickable { viewModel.selectDate(date) },
                    contentAlignment = Alignment.Center
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            text = date.dayOfMonth.toString(),
                            color = when {
                                // The branch order sets precedence: selected beats out-of-month,
                                // which beats today. For example, a selected day from the previous
                                // month still gets white text on the accent fill.
                                isSelect     -> Color.White
                                !inMonth     -> cs.outline.copy(alpha = 0.4f)
                                isToday      -> cs.primary
                                else         -> cs.onSurface
                            },
                            fontWeight = if (isToday || isSelect) FontWeight.Bold else FontWeight.Normal,
                            style = MaterialTheme.typography.bodySmall
                        )
                        // When a day has no markers, this row has no children and takes no height,
                        // so the day number sits alone at the centre of the cell.
                        Row(horizontalArrangement = Arrangement.spacedBy(2.dp)) {
                            // Only the first workout's type colour is used, no matter how many
                            // workouts the day has.
                            if (events.isNotEmpty()) {
                                Box(
                                    modifier = Modifier
                                        .size(4.dp)
                                        .clip(CircleShape)
                                        .background(if (isSelect) Color.White else Color(events.first().workoutType.colorHex))
                                )
                            }
                            // On the accent fill of a selected cell, the marker dots turn white so
                            // they stay visible. The workout dot is fully opaque, while the
                            // activity and plan dots use 70% alpha.
                            if (acts.isNotEmpty()) {
                                Box(
                                    modifier = Modifier
                                        .size(4.dp)
                                        .clip(CircleShape)
                                        .background(if (isSelect) Color.White.copy(alpha = 0.7f) else stravaOrange)
                                )
                            }
                            // A single dot marks any non-null nutrition plan for the day.
                            if (plan != null) {
                                Box(
                                    modifier = Modifier
                                        .size(4.dp)
                                        .clip(CircleShape)
                                        .background(if (isSelect) Color.White.copy(alpha = 0.7f) else nutritionGreen)
                                )
                            }
                        }
                    }
                }
            }
        }
    }
}
