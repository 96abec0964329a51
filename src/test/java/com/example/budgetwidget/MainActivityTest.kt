/*
 * Launches MainActivity against BudgetServer and checks the header texts, the progress bar, pixels
 * of the chart bitmap and the settings button. It then checks what shows for a rejected token and
 * for a malformed answer. launch takes a drawable on the chart as the sign that the fetched data
 * has been drawn.
 */
package com.example.budgetwidget

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import okhttp3.mockwebserver.MockResponse
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val server = BudgetServer()

    @After
    fun tearDown() = server.close()

    private fun launch(): MainActivity {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitUntil { activity.findViewById<ImageView>(R.id.main_chart).drawable != null }
        return activity
    }

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun showsTotalsProgressChartAndOpensSettings() {
        val context = RuntimeEnvironment.getApplication()
        // Widget 5, bound here, is the one the launch's refresh broadcast must name.
        shadowOf(AppWidgetManager.getInstance(context))
            .bindAppWidgetId(5, ComponentName(context, BudgetWidgetProvider::class.java))
        // One answer for the screen, one for the placed widget it asks to refresh.
        repeat(2) { server.answer(Triple("Rent", "1000", "-900"), Triple("Food", "500", "-400")) }

        val activity = launch()
        val refresh = shadowOf(context).broadcastIntents.single()
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, refresh.action)
        assertEquals(listOf(5), refresh.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)?.toList())

        assertEquals("Monthly Budget", activity.text(R.id.main_title))
        assertEquals("$1300.00 / $1500.00", activity.text(R.id.main_total))
        // Spending of 900 + 400 against budgets of 1000 + 500 gives 1300 / 1500 = 0.867. It shows
        // as 86, so the percent is cut down, not rounded to 87.
        assertEquals("86% of budget used", activity.text(R.id.main_percent))
        val progress = activity.findViewById<ProgressBar>(R.id.main_progress)
        assertEquals(86, progress.progress)
        assertEquals(Color.parseColor(BudgetColors.AMBER), progress.progressTintList?.defaultColor)
        // Two rows in a 600 x 300 chart: each bar spans 42% to 76% of its 150 px row, filled by
        // the share spent in the category's status colour, on a grey track.
        val chart = (activity.findViewById<ImageView>(R.id.main_chart).drawable as BitmapDrawable).bitmap
        assertEquals(600 to 300, chart.width to chart.height)
        // A row height of 150 puts the bar between y = 63 and y = 114, so y = 88 and y = 238
        // sample row 0 and row 1. Rent at 0.9 fills in amber, and Food at 0.8 in green.
        assertEquals(Color.parseColor(BudgetColors.AMBER), chart.getPixel(300, 88))
        assertEquals(Color.parseColor(BudgetColors.GREEN), chart.getPixel(300, 238))
        // At x = 560, past Food's filled share, only the track shows.
        assertEquals(Color.parseColor("#E5E5EA"), chart.getPixel(560, 238))

        activity.findViewById<android.view.View>(R.id.main_settings_button).performClick()
        assertEquals(SettingsActivity::class.java.name, shadowOf(activity).nextStartedActivity.component?.className)
    }

    @Test
    fun rejectedTokenShowsZeroTotalsAndMalformedAnswerNothing() {
        server.server.enqueue(MockResponse().setResponseCode(401))

        val activity = launch()

        // With a 401 and nothing spent or budgeted, the ratio 0 / 0 shows as 0% rather than
        // failing.
        assertEquals("$0.00 / $0.00", activity.text(R.id.main_total))
        assertEquals("0% of budget used", activity.text(R.id.main_percent))
        // Built without launch, since launch waits on the chart; answerMalformed waits for the
        // request instead, and the total stays empty.
        val failed = server.answerMalformed { Robolectric.buildActivity(MainActivity::class.java).setup().get() }
        assertEquals("", failed.text(R.id.main_total))
    }
}
