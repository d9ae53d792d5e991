/*
 * Drives one launch of the app under Robolectric and reports on it. It builds a launcher or
 * deep-link intent, lets the manifest pick the activity, and starts it through the shared start
 * helper. It then waits on the page's bridge before reading the view model state. The results go
 * to standard out, and the decor view is then drawn into a PNG.
 */
package xyz.dalrinix.app

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import xyz.dalrinix.app.bridge.LegitBridge

/**
 * The app's start in its host, Robolectric (scripts/start.sh runs it; kept out of the test run).
 * Launches the activity that the manifest gives for the launcher or for -Dstart.link, lets it
 * settle, then prints what it shows and saves target/start/screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h800dp")
class StartApp {
    @Test
    fun start() {
        val deepLink = System.getProperty("start.link").orEmpty()
        // A blank or absent start.link falls back to the package's launcher intent. A link gets
        // the BROWSABLE category, so only intent filters that declare it can match.
        val intent = if (deepLink.isBlank()) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            link(deepLink).addCategory(Intent.CATEGORY_BROWSABLE)
        }
        // The manifest, not the code, decides the class. It is cast to MainActivity so that
        // state() and the other helpers apply to it.
        val target = app.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
            ?: error("no activity of the manifest takes $intent")
        @Suppress("UNCHECKED_CAST")
        val activity = start(Class.forName(target) as Class<MainActivity>, intent).get()
        settle(500)

        val bridge = activity.webViews().firstNotNullOfOrNull { shadowOf(it).getJavascriptInterface("LegitBridge") } as LegitBridge?
        // The web page's calls: the MISV answers arrive on a background thread.
        var update = "null"
        if (bridge != null) {
            val until = System.currentTimeMillis() + 10_000
            // checkUpdate returns the text "null" until its answer lands. The loop polls every 300
            // ms, gives up after ten seconds and keeps the last reply.
            while (update == "null" && System.currentTimeMillis() < until) {
                Thread.sleep(300)
                update = bridge.checkUpdate()
            }
        }
        settle()
        val state = activity.state()
        println("== LEGIT start ${if (deepLink.isBlank()) "(launcher)" else deepLink} -> ${activity.javaClass.name}")
        println("screen: ${state.screen}")
        activity.webViews().forEach { println("WebView url: ${shadowOf(it).lastLoadedUrl}") }
        println("texts: ${activity.texts()}")
        println("message: ${state.message}")
        if (bridge != null) {
            println("bridge checkUpdate(): $update")
            System.getProperty("start.slug")?.takeIf { it.isNotBlank() }?.let { println("bridge getModStatus($it): ${bridge.getModStatus(it)}") }
        }

        val view = activity.window.decorView
        // The bitmap takes the decor view's laid-out size, so settling has to come before this.
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        val png = File("target/start/screen.png").apply { parentFile.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screen saved: ${png.absolutePath}")
    }
}
