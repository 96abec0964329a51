package com.example.budgetwidget

import com.example.budgetwidget.WidgetLayoutPlanner.Plan
import org.junit.Assert.assertEquals
import org.junit.Test

class WidgetLayoutPlannerTest {
    private val items = listOf(
        BudgetItem("Rent", 1000.0, 500.0),
        BudgetItem("Food", 100.0, 120.0),
        BudgetItem("Fun", 100.0, 90.0),
    )

    @Test
    fun planFollowsTheHeight() {
        // Label from 140 dp; rows from the height left after the chrome, capped at the item count.
        assertEquals(Plan(true, true, 2, false), WidgetLayoutPlanner.plan(250, 200, 3))
        assertEquals(Plan(true, true, 3, false), WidgetLayoutPlanner.plan(250, 400, 3))
        assertEquals(Plan(false, true, 1, true), WidgetLayoutPlanner.plan(170, 120, 3))
        // Nothing fits: no chart and no negative row count.
        assertEquals(Plan(false, false, 0, false), WidgetLayoutPlanner.plan(250, 30, 3))
    }

    @Test
    fun selectKeepsOrderWhenAllFitAndHighestPercentFirstWhenCut() {
        assertEquals(items to 0, WidgetLayoutPlanner.selectForDisplay(items, 3))
        // Cut to 2: Food (120%) and Fun (90%) outrank Rent (50%), and 1 item is left out.
        assertEquals(listOf(items[1], items[2]) to 1, WidgetLayoutPlanner.selectForDisplay(items, 2))
        // Zero rows shows none and counts all 3 items as left out.
        assertEquals(emptyList<BudgetItem>() to 3, WidgetLayoutPlanner.selectForDisplay(items, 0))
    }
}
