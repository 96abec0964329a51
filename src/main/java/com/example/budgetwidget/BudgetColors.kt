package com.example.budgetwidget

import android.graphics.Color

/**
 * Shared color/status logic for budget items.
 */
object BudgetColors {
    const val GREEN = "#34C759"
    const val AMBER = "#FF9500"
    const val RED = "#FF3B30"

    /**
     * Pick the color for a budget item based on how much of it has been spent.
     * over-budget (>=100%) = red, near-limit (>=85%) = amber, comfortable = green.
     */
    fun forPercent(percentSpent: Float): Int {
        // Order matters: the red check must run before amber, because every value at or above 1
        // also passes the 0.85 test.
        return when {
            percentSpent >= 1f -> Color.parseColor(RED)
            percentSpent >= 0.85f -> Color.parseColor(AMBER)
            else -> Color.parseColor(GREEN)
        }
    }
}
