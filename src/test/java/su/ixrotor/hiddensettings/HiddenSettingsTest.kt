/*
 * Robolectric tests drive the favourites app through its own screens. Each test seeds the
 * "favorites" preferences with store, then opens an activity through the shared launch, rows and
 * find helpers. It acts by clicking list rows, answering long-press dialogs, pressing the floating
 * button, or picking a menu item whose document request is answered with a temporary file. It then
 * checks the stored key set, the JSON labels, the visible rows and the latest toast. The helpers
 * depend on order: rename and longPress read the newest dialog, so each must run right after the
 * action that opens it.
 */
package su.ixrotor.hiddensettings

import android.app.Activity
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.net.Uri
import android.widget.EditText
import android.widget.ListView
import android.widget.SearchView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.floatingactionbutton.FloatingActionButton
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HiddenSettingsTest {
    /**
     * JUnit needs the rule on a public getter, which is why the annotation targets the getter;
     * TemporaryFolder deletes its files after each test.
     */
    @get:Rule
    val tmp = TemporaryFolder()
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("favorites", 0)

    /**
     * commit() writes synchronously, so the keys are on disk before the activity launches and
     * reads them; the default "{}" stores no labels.
     */
    private fun store(keys: Set<String>, labels: String = "{}") =
        prefs.edit().putStringSet("activity_list", keys).putString("labels", labels).commit()

    private fun keys() = prefs.getStringSet("activity_list", null)

    /**
     * The getString default is "{}", so the !! cannot fail and an unset value parses as an empty
     * object.
     */
    private fun labels() = JSONObject(prefs.getString("labels", "{}")!!)

    /**
     * Uses the app's own launcher intent, so the activity the manifest marks as the launcher is
     * the one under test.
     */
    private fun openApp() = launch(app.packageManager.getLaunchIntentForPackage(app.packageName)!!)

    private fun list(activity: Activity) = find(activity.window.decorView, ListView::class.java)

    private fun toast() = ShadowToast.getTextOfLatestToast()

    /**
     * Registers a fake package with exactly one activity in Robolectric's package manager, so the
     * browse screen can list it.
     */
    private fun install(pkg: String, activity: String) = shadowOf(app.packageManager).installPackage(PackageInfo().apply {
        packageName = pkg
        applicationInfo = ApplicationInfo().apply { packageName = pkg }
        activities = arrayOf(ActivityInfo().apply { packageName = pkg; name = activity })
    })

    /** Long-presses row [position] of the main list and picks [option] (0 Rename, 1 Delete). */
    private fun longPress(main: Activity, position: Int, option: Int) {
        // Calls the listener directly with a null view, so position refers to the row's place in
        // the current sort order.
        list(main).onItemLongClickListener.onItemLongClick(list(main), null, position, 0)
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, option, 0)
    }

    private fun rename(main: Activity, position: Int, text: String) {
        longPress(main, position, 0)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        // Types into the first EditText found in the rename dialog's view tree.
        find(dialog.window!!.decorView, EditText::class.java).setText(text)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Lets main-looper work posted by the dialog run before the caller asserts.
        ShadowLooper.idleMainLooper()
    }

    /** Picks menu item [item] and answers the document request it fires with [file]; returns the request. */
    private fun pickDocument(main: Activity, item: Int, file: File): Intent {
        shadowOf(main).clickMenuItem(item)
        // Takes the recorded request, so the test can check its action, type and title.
        val request = shadowOf(main).nextStartedActivityForResult.intent
        // Delivers RESULT_OK with a file Uri, the way a document picker would.
        shadowOf(main).receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        return request
    }

    /**
     * Menu item 2 is import, and the fresh temp file holds the given JSON.
     */
    private fun importJson(main: Activity, json: String) = pickDocument(main, 2, tmp.newFile().apply { writeText(json) })

    @Test
    fun opensWithToolbarAndFavoritesSortedByLabelOrClass() {
        // The label for "a|Zeta" overrides its display as "Beta", and the other rows show the text
        // after the pipe, which gives the order Alpha, Beta, Mid.
        store(setOf("a|Zeta", "b|Alpha", "c|Mid"), """{"a|Zeta":"Beta"}""")
        val main = openApp().get()
        assertEquals("Hidden Settings", (main as AppCompatActivity).supportActionBar!!.title)
        assertEquals(listOf("Alpha", "Beta", "Mid"), rows(main))
    }

    @Test
    fun browseListsInstalledActivitiesAndFiltersByPackageOrClassIgnoringCase() {
        install("com.example.alpha", "ui.MainScreen")
        install("org.other", "org.other.HiddenRadio")
        val browse = launch(Intent(app, ActivityListActivity::class.java)).get()
        val all = rows(browse)
        // Browse rows have the form "package\nclass".
        assertTrue(all.containsAll(listOf("com.example.alpha\nui.MainScreen", "org.other\norg.other.HiddenRadio")))
        val search = find(browse.window.decorView, SearchView::class.java)
        search.setQuery("EXAMPLE", false)
        assertEquals(listOf("com.example.alpha\nui.MainScreen"), rows(browse))
        search.setQuery("hiddenradio", false)
        assertEquals(listOf("org.other\norg.other.HiddenRadio"), rows(browse))
        search.setQuery("", false)
        assertEquals(all, rows(browse))
    }

    @Test
    fun plusOpensBrowseWhoseTappedRowIsAddedAndShownOnReturn() {
        store(setOf("a|Old"))
        install("com.example.alpha", "ui.MainScreen")
        val main = openApp()
        // Robolectric only records the intent the button starts, so the next line launches it by
        // hand.
        find(main.get().window.decorView, FloatingActionButton::class.java).performClick()
        val browse = launch(shadowOf(main.get()).nextStartedActivity).get()
        find(browse.window.decorView, SearchView::class.java).setQuery("example", false)
        list(browse).performItemClick(null, 0, 0)
        assertEquals(setOf("a|Old", "com.example.alpha|ui.MainScreen"), keys())
        assertEquals("Added to favorites!", toast())
        assertTrue(browse.isFinishing)
        // Pausing and resuming stands in for coming back from browse, which makes the new key show
        // up.
        main.pause().resume()
        assertEquals(listOf("Old", "ui.MainScreen"), rows(main.get()))
    }

    @Test
    fun tappingAFavoriteLaunchesItsComponentOrToastsWhenItCannot() {
        store(setOf("a.pkg|Zeta", "b.pkg|Alpha"), """{"a.pkg|Zeta":"Beta"}""")
        val main = openApp().get()
        // In sorted order row 1 is "Beta", whose key is a.pkg|Zeta, so its component is
        // a.pkg/Zeta.
        list(main).performItemClick(null, 1, 0)
        assertEquals(ComponentName("a.pkg", "Zeta"), shadowOf(main).nextStartedActivity.component)
        // With activity checking on, starting an unresolvable component throws, which makes the
        // next tap produce the toast.
        shadowOf(app).checkActivities(true)
        list(main).performItemClick(null, 0, 0)
        assertEquals("Can't launch this activity", toast())
    }

    @Test
    fun renameStoresTheLabelAndResortsButBlankKeepsTheOldOne() {
        store(setOf("a|Alpha", "b|Beta"))
        val main = openApp().get()
        // The label is stored under the original key "a|Alpha", and the rows re-sort to Beta,
        // Zulu.
        rename(main, 0, "Zulu")
        assertEquals(listOf("Beta", "Zulu"), rows(main))
        assertEquals("Zulu", labels().getString("a|Alpha"))
        // Row 1 is now Zulu; a whitespace-only name leaves both the row and the stored label
        // unchanged.
        rename(main, 1, "  ")
        assertEquals(listOf("Beta", "Zulu"), rows(main))
        assertEquals("Zulu", labels().getString("a|Alpha"))
    }

    @Test
    fun deleteRemovesTheKeyAndItsLabel() {
        store(setOf("a|Alpha", "b|Beta"), """{"a|Alpha":"First"}""")
        val main = openApp().get()
        // The rows sort as Beta, First, so row 1 is a|Alpha, and deleting it also removes its
        // label.
        longPress(main, 1, 1)
        assertEquals(listOf("Beta"), rows(main))
        assertEquals(setOf("b|Beta"), keys())
        assertFalse(labels().has("a|Alpha"))
    }

    @Test
    fun exportWritesJsonThatImportRestores() {
        store(setOf("a|Alpha", "b|Beta"), """{"a|Alpha":"First"}""")
        val main = openApp().get()
        val file = tmp.newFile()
        // Menu item 1 is export.
        val request = pickDocument(main, 1, file)
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.action)
        assertEquals("application/json", request.type)
        assertEquals("hidden-settings-favorites.json", request.getStringExtra(Intent.EXTRA_TITLE))
        assertEquals("Exported favorites", toast())
        val json = file.readText()
        assertTrue(json, "a|Alpha" in json && "b|Beta" in json && "First" in json)
        // The keys are replaced before import, so the assertions below show that import overwrites
        // them instead of merging.
        store(setOf("c|Gamma"))
        pickDocument(main, 2, file)
        assertEquals("Imported 2 favorites", toast())
        assertEquals(setOf("a|Alpha", "b|Beta"), keys())
        assertEquals(listOf("Beta", "First"), rows(main))
    }

    @Test
    fun importReadsArrayObjectAndStringFormsAndDropsBadKeysAndTheirLabels() {
        store(setOf("old|Key"))
        val main = openApp().get()
        val request = importJson(main,
            """{"activity_list":[" a | A ","noPipe","x|y|z","|B","c|","b|B"],"labels":{"b|B":"Bee","gone|G":"Gone"}}""")
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        assertEquals("Imported 2 favorites", toast())
        assertEquals(setOf("a|A", "b|B"), keys())
        assertEquals(listOf("A", "Bee"), rows(main))
        assertFalse(labels().has("gone|G"))
        // When the list is an object, its values are read and the previous keys are replaced.
        importJson(main, """{"activity_list":{"1":"d|D"}}""")
        assertEquals(setOf("d|D"), keys())
        // When the list is a single string, it is split on newlines into keys.
        importJson(main, """{"activity_list":"e|E\nf|F"}""")
        assertEquals(setOf("e|E", "f|F"), keys())
    }

    @Test
    fun importOfNoFavoritesOrBadJsonKeepsWhatWasStored() {
        store(setOf("a|A"))
        val main = openApp().get()
        // An empty list and text that is not JSON each only toast, leaving the stored keys and the
        // rows as they were.
        importJson(main, """{"activity_list":[]}""")
        assertEquals("No favorites found in file", toast())
        importJson(main, "not json")
        assertEquals("Import failed", toast())
        assertEquals(setOf("a|A"), keys())
        assertEquals(listOf("A"), rows(main))
    }
}
