package su.ixrotor.hiddensettings

import android.widget.ListView
import androidx.appcompat.app.AppCompatActivity
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class HiddenSettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("favorites", 0)

    private fun store(keys: Set<String>, labels: String = "{}") =
        prefs.edit().putStringSet("activity_list", keys).putString("labels", labels).commit()

    private fun openApp() = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!) as MainActivity

    private fun rows(list: ListView) = (0 until list.adapter.count).map { list.adapter.getItem(it) }

    @Test
    fun opensWithToolbarAndFavoritesSortedByLabelOrClass() {
        store(setOf("a|Zeta", "b|Alpha", "c|Mid"), """{"a|Zeta":"Beta"}""")
        val main = openApp()
        assertEquals("Hidden Settings", (main as AppCompatActivity).supportActionBar!!.title)
        assertEquals(listOf("Alpha", "Beta", "Mid"), rows(find(main.window.decorView, ListView::class.java)))
    }
}
