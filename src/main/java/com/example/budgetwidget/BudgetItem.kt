package com.example.budgetwidget

/**
 * Represents a single category row in the budget widget.
 * 'percentSpent' is a convenience calculation so UI code doesn't have to re-do the
 * division each time; it is 0 for a non-positive budget and capped at 150%.
 */
data class BudgetItem(
    val category: String,
    val budgeted: Double,
    val spent: Double
) {
    /**
     * Example: budgeted 200, spent 360 gives 1.8, reported as 1.5; negative spending is reported
     * as 0.
     */
    val percentSpent: Float
        get() = if (budgeted <= 0.0) 0f else (spent / budgeted).toFloat().coerceIn(0f, 1.5f)
}
