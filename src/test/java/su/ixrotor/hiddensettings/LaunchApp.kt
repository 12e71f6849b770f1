package su.ixrotor.hiddensettings

import android.app.Activity
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.android.controller.ActivityController

/**
 * The start, not a test: Robolectric is the host. It seeds two example favourites, opens the app
 * from its launcher intent as a device would, prints the toolbar title and the list rows, and draws
 * the screen to target/screen.png. Run with `mvn -q test -Dtest=LaunchApp`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchApp {
    @Test
    fun start() {
        val app = RuntimeEnvironment.getApplication()
        app.getSharedPreferences("favorites", 0).edit()
            .putStringSet("activity_list", setOf("com.android.settings|com.android.settings.RadioInfo",
                "com.android.settings|com.android.settings.TestingSettings"))
            .putString("labels", """{"com.android.settings|com.android.settings.RadioInfo":"Phone info"}""")
            .commit()
        val activity = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!).get()
        println((activity as AppCompatActivity).supportActionBar?.title)
        rows(activity).forEach(::println)
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        File("target/screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}

/** Starts the activity that [intent] names, as the launcher does, and lays it out on screen. */
fun launch(intent: Intent): ActivityController<Activity> {
    @Suppress("UNCHECKED_CAST")
    val type = Class.forName(intent.component!!.className) as Class<Activity>
    val controller = Robolectric.buildActivity(type, intent).setup().visible()
    shadowOf(Looper.getMainLooper()).idle()
    return controller
}

/** The items of the first list on [activity]'s screen. */
fun rows(activity: Activity) =
    find(activity.window.decorView, ListView::class.java).adapter.let { a -> (0 until a.count).map { a.getItem(it) } }

/** The first view of [type] in the tree under [view]. */
fun <T : View> find(view: View, type: Class<T>): T = findOrNull(view, type)!!

private fun <T : View> findOrNull(view: View, type: Class<T>): T? {
    if (type.isInstance(view)) return type.cast(view)
    if (view is ViewGroup) for (i in 0 until view.childCount) findOrNull(view.getChildAt(i), type)?.let { return it }
    return null
}
