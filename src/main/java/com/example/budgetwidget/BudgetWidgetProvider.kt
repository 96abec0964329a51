/*
 * Renders a home-screen budget widget and keeps it current on a timer. Every update path (system
 * update, resize, refresh tap, the alarm and the activity's broadcast) ends in updateWidget. It
 * binds the list to BudgetWidgetService, then fetches totals on the main dispatcher to fill the
 * header and show one of three colored progress layers. onUpdate re-arms a single wake-up alarm
 * under request code 999, and onDisabled cancels that same alarm.
 */
package com.example.budgetwidget

import android.app.AlarmManager
import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.RemoteViews
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

class BudgetWidgetProvider : AppWidgetProvider() {

    override fun onUpdate(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetIds: IntArray
    ) {
        for (id in appWidgetIds) {
            updateWidget(context, appWidgetManager, id)
        }
        // Runs after every update, so a refresh tap or the alarm itself moves the next alarm a
        // full interval out.
        scheduleNextRefresh(context)
    }

    override fun onDisabled(context: Context) {
        super.onDisabled(context)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val intent = Intent(context, BudgetWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
        }
        // PendingIntent matching ignores extras, so this intent without extras still finds the
        // alarm set in scheduleNextRefresh under code 999. FLAG_NO_CREATE returns null instead of
        // creating a token when none exists.
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            999, // Used uniquely for the global alarm
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_NO_CREATE
        )
        pendingIntent?.let {
            am.cancel(it)
            it.cancel()
        }
    }

    private fun scheduleNextRefresh(context: Context) {
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        
        // Find all widget IDs so onUpdate is called correctly
        val manager = AppWidgetManager.getInstance(context)
        val componentName = ComponentName(context, BudgetWidgetProvider::class.java)
        val ids = manager.getAppWidgetIds(componentName)
        if (ids.isEmpty()) return

        val intent = Intent(context, BudgetWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            // FLAG_UPDATE_CURRENT below replaces the extras on the existing token, so the alarm
            // carries the id list from the latest schedule.
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
        }
        val pendingIntent = PendingIntent.getBroadcast(
            context,
            999, // Reused ID so we can cancel/overwrite it for the global update
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val intervalHours = BudgetPreferences.getRefreshInterval(context)
        // Hours to milliseconds: 6 gives 6 × 60 × 60 × 1000 = 21,600,000 ms, and the Long factors
        // keep the product Long.
        val intervalMillis = intervalHours * 60L * 60L * 1000L
        val nextTrigger = System.currentTimeMillis() + intervalMillis

        // set with the same PendingIntent replaces any pending alarm rather than adding a second.
        // RTC_WAKEUP counts wall-clock time and wakes the device.
        am.set(AlarmManager.RTC_WAKEUP, nextTrigger, pendingIntent)
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle
    ) {
        updateWidget(context, appWidgetManager, appWidgetId, newOptions)
    }

    private fun updateWidget(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        options: Bundle = appWidgetManager.getAppWidgetOptions(appWidgetId)
    ) {
        val minWidth = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH, 250)
        // The defaults apply when the host has reported no size. 180 clears the 140 threshold
        // below, so the percent label shows by default.
        val minHeight = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_HEIGHT, 180)

        val views = RemoteViews(context.packageName, R.layout.widget_budget)

        // -- 1. RemoteViewsService adapter for the ListView --
        val intent = Intent(context, BudgetWidgetService::class.java).apply {
            // Extras are ignored when intents are compared, so the id is also folded into the data
            // URI. Without that, every widget would get the same list factory.
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)
            // Make the Intent unique so the factory isn't cached incorrectly.
            data = Uri.parse(toUri(Intent.URI_INTENT_SCHEME))
        }
        views.setRemoteAdapter(R.id.widget_list, intent)
        views.setEmptyView(R.id.widget_list, R.id.widget_empty_view)

        // -- 2. Fetch Header Stats Asynchronously --
        // goAsync() hands out the broadcast's result once: for the second and later widgets of
        // one broadcast it is null.
        val pendingResult = goAsync()
        // Dispatchers.Main posts this block, so it starts only after updateWidget returns. By then
        // the click bindings from step 3 are already on views and go out with updateAppWidget.
        CoroutineScope(Dispatchers.Main).launch {
            try {
                // Offline or a malformed answer leaves the widget as it was; finally still runs.
                val data = try { BudgetRepository.fetchBudgetData(context) } catch (e: Exception) { return@launch }
                val totalBudgeted = data.sumOf { it.budgeted }
                val totalSpent = data.sumOf { it.spent }
                // A budget of zero or less gives 0.0 instead of dividing by zero. 425 spent of 500
                // gives 0.85, which is amber.
                val overallRatio = if (totalBudgeted > 0) totalSpent / totalBudgeted else 0.0

                // Header text
                views.setTextViewText(R.id.widget_title, context.getString(R.string.widget_title))
                views.setTextViewText(
                    R.id.widget_total,
                    "$${String.format("%.2f", totalSpent)} / $${String.format("%.2f", totalBudgeted)}"
                )

                // Percent label — only when tall enough
                val showPercent = minHeight >= 140
                if (showPercent) {
                    views.setViewVisibility(R.id.widget_percent, View.VISIBLE)
                    // Not clamped: 600 spent of 500 reads "120% of budget used".
                    views.setTextViewText(
                        R.id.widget_percent,
                        "${(overallRatio * 100).toInt()}% of budget used"
                    )
                } else {
                    views.setViewVisibility(R.id.widget_percent, View.GONE)
                }

                // Progress bar — determinate mode with color switching
                val percent = (overallRatio * 100).toInt().coerceIn(0, 100)
                val isOver    = overallRatio >= 1.0
                // Below 0.85 green, from 0.85 up to 1.0 amber, from 1.0 red; one layer is visible
                // at a time.
                val isCaution = overallRatio >= 0.85 && overallRatio < 1.0

                // Show only the relevant progress bar layer
                views.setViewVisibility(R.id.progress_green, if (!isOver && !isCaution) View.VISIBLE else View.GONE)
                views.setViewVisibility(R.id.progress_amber, if (isCaution) View.VISIBLE else View.GONE)
                views.setViewVisibility(R.id.progress_red,   if (isOver)    View.VISIBLE else View.GONE)

                // All three layers get the same value, so whichever one is visible is already
                // correct.
                views.setProgressBar(R.id.progress_green, 100, percent, false)
                views.setProgressBar(R.id.progress_amber, 100, percent, false)
                views.setProgressBar(R.id.progress_red,   100, percent, false)

                views.setViewVisibility(R.id.widget_list, View.VISIBLE)

                // Makes the list's factory reload its rows along with the header.
                appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.widget_list)
                appWidgetManager.updateAppWidget(appWidgetId, views)
            } finally {
                // The safe call covers a null result from goAsync. This also runs after
                // return@launch.
                pendingResult?.finish()
            }
        }

        // -- 3. Interactions --
        val widgetPendingIntent = PendingIntent.getActivity(
            context, 0, Intent(context, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.widget_root, widgetPendingIntent)

        // Refresh button sends an UPDATE broadcast back to this provider
        val refreshIntent = Intent(context, BudgetWidgetProvider::class.java).apply {
            action = AppWidgetManager.ACTION_APPWIDGET_UPDATE
            putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(appWidgetId))
        }
        // The widget id doubles as the request code so each widget keeps its own token. With a
        // shared code, FLAG_UPDATE_CURRENT would overwrite the extras, and every button would
        // refresh only the last widget bound.
        val refreshPendingIntent = PendingIntent.getBroadcast(
            context, appWidgetId, refreshIntent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        views.setOnClickPendingIntent(R.id.widget_refresh, refreshPendingIntent)
    }
}
