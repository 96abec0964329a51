/*
 * Drives BudgetWidgetProvider with update, options-changed and disabled broadcasts through
 * Robolectric's AppWidgetManager shadow, and drives BudgetWidgetService's list factory through its
 * binder. Each fetch takes the next answer queued on BudgetServer, so a test queues one answer per
 * fetch it expects. The fetch runs off the main thread, so send waits until the total shows the
 * expected string, which also tells a new render from the previous one.
 */
package com.example.budgetwidget

import android.app.AlarmManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.android.internal.widget.IRemoteViewsFactory
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class BudgetWidgetTest {
    private val context = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(context)
    private val provider = ComponentName(context, BudgetWidgetProvider::class.java)
    private val alarms = shadowOf(context.getSystemService(AlarmManager::class.java))
    private val server = BudgetServer()
    private val widgetId = 7

    @After
    fun tearDown() = server.close()

    /** Places the widget 180 dp tall and sends the home screen's update broadcast. */
    private fun placeAndUpdate(total: String): View {
        // Binds id 7 to this provider in the shadow, so the broadcasts and getViewFor have a
        // widget to work with.
        shadowOf(manager).bindAppWidgetId(widgetId, provider)
        manager.updateAppWidgetOptions(widgetId, Bundle().apply {
            putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)
        })
        return send(update(widgetId), total)
    }

    private fun update(vararg ids: Int) = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)

    /** Sends [intent] to the provider and waits until the widget shows [total]. */
    private fun send(intent: Intent, total: String): View {
        context.sendBroadcast(intent.setComponent(provider))
        waitUntil { text(R.id.widget_total) == total }
        return shadowOf(manager).getViewFor(widgetId)
    }

    /**
     * A widget with no view yet yields null, and null.toString() is "null", so text never throws
     * while send waits.
     */
    private fun text(id: Int, widget: Int = widgetId) = shadowOf(manager).getViewFor(widget)?.findViewById<TextView>(id)?.text.toString()

    /**
     * Returns those of ids whose views are visible, so checking that exactly one progress layer
     * shows compares against a one-item list.
     */
    private fun visibleLayers(view: View, vararg ids: Int) = ids.filter { view.findViewById<View>(it).visibility == View.VISIBLE }

    @Test
    fun updateShowsHeaderLayerAlarmAndActions() {
        BudgetPreferences.setRefreshInterval(context, 6)
        // Budgets of 1000 + 500 with 600 + 300 spent give 900 / 1500, a ratio of 0.6, so the
        // header reads 60% and the green layer shows.
        server.answer(Triple("Rent", "1000", "-600"), Triple("Food", "500", "-300"))

        val view = placeAndUpdate("$900.00 / $1500.00")

        assertEquals("Monthly Budget", text(R.id.widget_title))
        assertEquals("60% of budget used", text(R.id.widget_percent))
        assertEquals(listOf(R.id.progress_green), visibleLayers(view, R.id.progress_green, R.id.progress_amber, R.id.progress_red))
        assertEquals(1, alarms.scheduledAlarms.size)
        // Six hours is 6 × 3,600,000 = 21,600,000 ms, so the alarm must be due that far ahead,
        // give or take a minute.
        assertEquals(6 * 3_600_000.0, (alarms.nextScheduledAlarm!!.triggerAtTime - System.currentTimeMillis()).toDouble(), 60_000.0)

        view.findViewById<View>(R.id.widget_root).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(context).nextStartedActivity.component?.className)
        view.findViewById<View>(R.id.widget_refresh).performClick()
        val refresh = shadowOf(context).broadcastIntents.last()
        assertEquals(AppWidgetManager.ACTION_APPWIDGET_UPDATE, refresh.action)
        assertEquals(listOf(widgetId), refresh.getIntArrayExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS)?.toList())
    }

    @Test
    fun layerFollowsTheOverallRatio() {
        val layers = intArrayOf(R.id.progress_green, R.id.progress_amber, R.id.progress_red)
        // Ratios 0.8499, 0.85, 0.9995 and 1.0 pin the bounds: green below 0.85, amber from 0.85 to
        // below 1.0, red from 1.0.
        for ((spent, layer) in listOf("849.90" to R.id.progress_green, "850.00" to R.id.progress_amber,
                "999.50" to R.id.progress_amber, "1000.00" to R.id.progress_red)) {
            // Each pass queues one answer for its one update, and the differing totals let send
            // tell each render from the last.
            server.answer(Triple("Rent", "1000", spent))
            assertEquals(spent, listOf(layer), visibleLayers(placeAndUpdate("$$spent / $1000.00"), *layers))
        }
    }

    @Test
    fun oneBroadcastUpdatesEachWidgetAndAFailedFetchKeepsTheirTotals() {
        repeat(2) { server.answer(Triple("Rent", "1000", "-600")) }
        for (id in intArrayOf(widgetId, 8)) shadowOf(manager).bindAppWidgetId(id, provider)
        send(update(widgetId, 8), "$600.00 / $1000.00")
        waitUntil { text(R.id.widget_total, 8) == "$600.00 / $1000.00" }

        // The malformed answer is consumed before the assert, and close would rethrow any crash,
        // so the failed fetch must neither crash nor clear the total.
        server.answerMalformed { context.sendBroadcast(update(widgetId).setComponent(provider)) }
        assertEquals("$600.00 / $1000.00", text(R.id.widget_total))
    }

    @Test
    fun shortWidgetHidesPercentAndDisablingCancelsAlarm() {
        server.answer(Triple("Rent", "1000", "-600"))
        placeAndUpdate("$600.00 / $1000.00")
        // A new spent of 700 makes the options-changed render show a different total, which send
        // waits for.
        server.answer(Triple("Rent", "1000", "-700"))
        val view = send(Intent(AppWidgetManager.ACTION_APPWIDGET_OPTIONS_CHANGED)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_OPTIONS, Bundle().apply {
                putInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 100)
            }), "$700.00 / $1000.00")
        assertEquals(View.GONE, view.findViewById<View>(R.id.widget_percent).visibility)
        assertEquals(1, alarms.scheduledAlarms.size)

        context.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_DISABLED).setComponent(provider))
        // No total changes here, so the looper is idled directly before the alarms are checked.
        shadowOf(android.os.Looper.getMainLooper()).idle()
        assertTrue(alarms.scheduledAlarms.isEmpty())
    }

    @Test
    fun listRowsShowEachCategoryInItsStatusColour() {
        // Ratios 1.2, 0.85 and 0.2 give red, amber and green rows.
        server.answer(Triple("Rent", "1000", "-1200"), Triple("Food", "600", "-510"), Triple("Fun", "100", "-20"))
        val intent = Intent(context, BudgetWidgetService::class.java)
        // The service is bound directly and its binder is wrapped as the list's factory interface.
        val binder = Robolectric.buildService(BudgetWidgetService::class.java, intent).create().get().onBind(intent)
        val factory = IRemoteViewsFactory.Stub.asInterface(binder)

        factory.onDataSetChanged()

        assertEquals(3, factory.count)
        val bars = intArrayOf(R.id.item_progress_green, R.id.item_progress_amber, R.id.item_progress_red)
        val rows = (0 until 3).map { factory.getViewAt(it).apply(context, FrameLayout(context)) }
        assertEquals(listOf("Rent", "Food", "Fun"), rows.map { it.findViewById<TextView>(R.id.item_category).text.toString() })
        // Row amounts drop the cents, unlike the header's $600.00 / $1000.00 form.
        assertEquals("$510 / $600", rows[1].findViewById<TextView>(R.id.item_amount).text.toString())
        assertEquals(listOf(listOf(R.id.item_progress_red), listOf(R.id.item_progress_amber), listOf(R.id.item_progress_green)),
            rows.map { visibleLayers(it, *bars) })

        // A failed refresh keeps the three rows of the last good fetch.
        server.answerMalformed { factory.onDataSetChanged() }
        assertEquals(3, factory.count)
    }
}
