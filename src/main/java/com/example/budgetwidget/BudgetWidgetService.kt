package com.example.budgetwidget

import android.content.Intent
import android.widget.RemoteViewsService

/**
 * The service the widget's list binds (through setRemoteAdapter) to get its rows.
 */
class BudgetWidgetService : RemoteViewsService() {
    /**
     * The factory gets the application context, not this service, which may be destroyed before
     * it.
     */
    override fun onGetViewFactory(intent: Intent): RemoteViewsFactory =
        BudgetRemoteViewsFactory(applicationContext)
}
