package com.example.budgetwidget

import android.graphics.Bitmap
import android.graphics.Canvas
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.FileOutputStream

/**
 * The app's start in its host, left out of the plain test run. Against a running budget server:
 * `mvn test -Dtest=AppLauncher -Dbudget.api.url=http://127.0.0.1:<port> -Dbudget.token=<token>`.
 * Like a user it saves the token through the settings screen, opens the main screen, prints what
 * it shows and saves a picture of it to target/main-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppLauncher {
    @Test
    fun start() {
        // Without budget.token the token already stored stays in use; with it, the settings screen
        // saves it as a user would.
        System.getProperty("budget.token")?.let { token ->
            val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            settings.findViewById<EditText>(R.id.settings_api_token).setText(token)
            settings.findViewById<Button>(R.id.settings_save).performClick()
        }
        // visible() attaches the window, so the decor view is laid out and has a size to draw
        // into.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().visible().get()
        // The chart drawable appears once the fetched budgets are shown, so the texts printed
        // below hold them.
        waitUntil { activity.findViewById<ImageView>(R.id.main_chart).drawable != null }

        for (id in listOf(R.id.main_title, R.id.main_total, R.id.main_percent)) {
            println(activity.findViewById<TextView>(id).text)
        }
        val screen = activity.window.decorView
        val picture = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(picture))
        // FileOutputStream does not create folders, so target/ must already exist, as it does
        // after a build.
        FileOutputStream("target/main-screen.png").use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the screen: target/main-screen.png")
    }
}
