package com.example.budgetwidget

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import java.net.InetAddress

/**
 * A MockWebServer on 127.0.0.1 that the app reaches through the budget.api.url property, with
 * the budget server's JSON shape for its answers. An exception that would crash the app while it
 * runs fails the test at close.
 */
class BudgetServer : AutoCloseable {
    private val crashes = mutableListOf<Throwable>()
    val server = MockWebServer().apply {
        // Port 0 lets the system pick a free port.
        start(InetAddress.getByName("127.0.0.1"), 0)
        // url("") ends in a slash, which is cut so that the app's paths can be appended directly.
        System.setProperty("budget.api.url", url("").toString().removeSuffix("/"))
        // Exceptions thrown on the fetch thread are kept here and rethrown at close, instead of
        // being lost.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> crashes.add(e) }
    }

    /** Queues one answer with a budget per (name, amount, spent[0].sum); a null sum leaves out spent. */
    fun answer(vararg budgets: Triple<String, String, String?>) {
        val data = budgets.joinToString(",") { (name, amount, sum) ->
            val spent = if (sum == null) "" else ""","spent":[{"sum":"$sum"}]"""
            """{"type":"budgets","attributes":{"name":"$name","auto_budget_amount":"$amount"$spent}}"""
        }
        server.enqueue(MockResponse().setBody("""{"data":[$data]}"""))
    }

    /** Answers the next request with a body that is not JSON, and after [send] lets it fail. */
    fun <T> answerMalformed(send: () -> T): T {
        server.enqueue(MockResponse().setBody("<html>"))
        val asked = server.requestCount
        return send().also {
            // A request having been made is not enough: the sleep and idle give the failing fetch
            // time to post back before the caller checks.
            waitUntil { server.requestCount > asked }
            Thread.sleep(300)
            org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        }
    }

    override fun close() {
        server.shutdown()
        System.clearProperty("budget.api.url")
        Thread.setDefaultUncaughtExceptionHandler(null)
        // Only the first crash is thrown, after the property and handler have been reset.
        crashes.firstOrNull()?.let { throw it }
    }
}

/** Runs the paused main looper until [done] holds, while the fetch works on its own thread. */
fun waitUntil(done: () -> Boolean) {
    // 400 tries with 25 ms sleeps give about 10 s before the test fails.
    repeat(400) {
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle()
        if (done()) return
        Thread.sleep(25)
    }
    throw AssertionError("the screen did not show the budgets in time")
}
