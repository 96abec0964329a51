package com.example.budgetwidget

/**
 * Pure (Android-free, unit-testable) decisions for adaptive widget sizing.
 *
 * This class decides, from the live dp size and the number of item rows,
 * which elements fit.
 */
object WidgetLayoutPlanner {

    /** Vertical dp the widget chrome always occupies outside the chart. */
    private const val CHROME_HEIGHT_DP_NO_PERCENT = 78
    private const val CHROME_HEIGHT_DP = 90

    /** Minimum height of one item row before further rows are cut. */
    private const val MIN_ROW_HEIGHT_DP = 40

    data class Plan(
        val showPercentLabel: Boolean,
        val showChart: Boolean,
        /** Maximum number of item rows that fit at the current height. */
        val maxChartRows: Int,
        /** Compact text when the widget is narrower than 180 dp. */
        val compactText: Boolean,
    )

    fun plan(widthDp: Int, heightDp: Int, itemCount: Int): Plan {
        val compactText = widthDp < 180
        // The percent label is shown only from 140 dp height.
        val showPercentLabel = heightDp >= 140
        // Chrome height depends on whether the percent label is shown.
        val chrome = if (showPercentLabel) CHROME_HEIGHT_DP else CHROME_HEIGHT_DP_NO_PERCENT
        /**
         * Integer division rounds down, then the count is capped at itemCount. Example: height 200
         * with the label gives (200 - 90) / 40 = 2 rows.
         */
        val maxRows = ((heightDp - chrome) / MIN_ROW_HEIGHT_DP).coerceAtMost(itemCount)
        // The chart is shown only from 120 dp height and when at least one row fits.
        val showChart = heightDp >= 120 && maxRows >= 1
        /**
         * Below the chrome height maxRows is negative, so it is clamped to 0 here; showChart is
         * already false in that case.
         */
        return Plan(showPercentLabel, showChart, maxRows.coerceAtLeast(0), compactText)
    }

    /**
     * Picks which items to draw at the current height, highest % spent first,
     * and how many are left out.
     *
     * @return the rows to draw and the number of items left out (0 if none).
     */
    fun selectForDisplay(
        items: List<BudgetItem>,
        maxRows: Int,
    ): Pair<List<BudgetItem>, Int> {
        // With no room, every item counts as left out.
        if (maxRows <= 0) return emptyList<BudgetItem>() to items.size
        // When everything fits, items keep their given order; sorting by percent spent happens
        // only when some must be cut.
        if (items.size <= maxRows) return items to 0
        val ranked = items.sortedByDescending { it.percentSpent }
        val shown = ranked.take(maxRows)
        // Example: 5 items and maxRows 3 draw the top 3 by percent spent and report 2 left out.
        return shown to (items.size - maxRows)
    }
}
