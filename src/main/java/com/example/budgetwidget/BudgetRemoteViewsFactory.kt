package com.example.budgetwidget

import android.content.Context
import android.view.View
import android.widget.RemoteViews
import android.widget.RemoteViewsService
import kotlinx.coroutines.runBlocking

/**
 * Supplies the item rows for the widget's list: one RemoteViews per category,
 * inflated from the item_budget layout.
 */
class BudgetRemoteViewsFactory(private val context: Context) : RemoteViewsService.RemoteViewsFactory {

    private var items: List<BudgetItem> = emptyList()

    override fun onCreate() {
        // Nothing to initialize up-front; data loading happens in onDataSetChanged().
    }

    override fun onDataSetChanged() {
        // Called when the widget asks the list to refresh. The factory interface isn't
        // a coroutine context, so block here until the data has been fetched.
        items = runBlocking {
            // This runs on a binder thread of the widget host, so blocking here does not freeze
            // the app's UI, but it delays the list until the fetch returns. Offline or a malformed
            // answer keeps the rows shown before.
            try { BudgetRepository.fetchBudgetData(context) } catch (e: Exception) { items }
        }
    }

    override fun onDestroy() {
        items = emptyList()
    }

    override fun getCount(): Int = items.size

    override fun getViewAt(position: Int): RemoteViews {
        // The host can ask for a position after the data shrank; an empty row avoids an
        // IndexOutOfBoundsException.
        if (position >= items.size) {
            return RemoteViews(context.packageName, R.layout.item_budget)
        }
        val item = items[position]
        val views = RemoteViews(context.packageName, R.layout.item_budget)

        views.setTextViewText(R.id.item_category, item.category)
        views.setTextViewText(
            R.id.item_amount,
            "$${String.format("%.0f", item.spent)} / $${String.format("%.0f", item.budgeted)}"
        )

        // percentSpent of 1.5 becomes 150 and is clamped to 100, a full bar.
        val progressPercent = (item.percentSpent * 100).toInt().coerceIn(0, 100)

        // Three ProgressBars (green, amber, red) share the same progress; only the one
        // matching the item's status is shown.
        val isOver = item.percentSpent >= 1f
        // These thresholds must stay in step with BudgetColors.forPercent so list rows and the
        // chart bitmap agree.
        val isNear = item.percentSpent >= 0.85f && item.percentSpent < 1f

        views.setViewVisibility(R.id.item_progress_green, if (isOver || isNear) View.GONE else View.VISIBLE)
        views.setViewVisibility(R.id.item_progress_amber, if (isNear) View.VISIBLE else View.GONE)
        views.setViewVisibility(R.id.item_progress_red, if (isOver) View.VISIBLE else View.GONE)

        views.setProgressBar(R.id.item_progress_green, 100, progressPercent, false)
        views.setProgressBar(R.id.item_progress_amber, 100, progressPercent, false)
        views.setProgressBar(R.id.item_progress_red, 100, progressPercent, false)

        return views
    }

    override fun getLoadingView(): RemoteViews? = null

    override fun getViewTypeCount(): Int = 1

    /**
     * IDs are positions, so they stay stable only while the order of categories does not change.
     */
    override fun getItemId(position: Int): Long = position.toLong()

    override fun hasStableIds(): Boolean = true
}
