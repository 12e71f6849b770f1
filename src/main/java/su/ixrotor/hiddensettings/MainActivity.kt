/*
 * Shows a list of favorite activities and launches them. Each favorite is a "package|class" key
 * kept in the "favorites" shared preferences, with optional display labels stored beside it as a
 * JSON object string. onCreate builds the views in code, registers the export and import document
 * pickers, loads the favorites and sorts them into displayOrder, which maps list positions back to
 * keys. Rename, delete and import each write the preferences and then rebuild the list. onResume
 * reloads everything from the preferences whenever the screen returns to the foreground.
 */
package su.ixrotor.hiddensettings

import android.content.Context
import android.content.Intent
import android.graphics.Insets
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.WindowInsets
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Toast
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.floatingactionbutton.FloatingActionButton
import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    private lateinit var listView: ListView
    /**
     * Keys in "package|class" form, copied from a string set, so their order means nothing until
     * sorted into displayOrder.
     */
    private val favorites = mutableListOf<String>()
    /**
     * Maps a favorite key to its user label; keys without an entry are shown by their class part.
     */
    private val labels = mutableMapOf<String, String>()

    /**
     * The same keys as favorites, sorted by their shown name; adapter row i is displayOrder[i], so
     * the two must always be rebuilt together.
     */
    private var displayOrder: List<String> = emptyList()
    private lateinit var adapter: ArrayAdapter<String>

    private lateinit var openDocumentLauncher: ActivityResultLauncher<Array<String>>
    private lateinit var createDocumentLauncher: ActivityResultLauncher<String>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Launchers must be registered during creation, before the activity starts; a canceled
        // picker delivers a null uri, which is ignored.
        openDocumentLauncher = registerForActivityResult(
            ActivityResultContracts.OpenDocument()
        ) { uri ->
            if (uri != null) {
                importFromUri(uri)
            }
        }

        // The string later passed to launch is only the suggested file name; the MIME type fixed
        // here is application/json.
        createDocumentLauncher = registerForActivityResult(
            ActivityResultContracts.CreateDocument("application/json")
        ) { uri ->
            if (uri != null) {
                exportToUri(uri)
            }
        }

        val rootLayout = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
        }

        val toolbar = MaterialToolbar(this).apply {
            title = "Hidden Settings"
        }
        setSupportActionBar(toolbar)

        val contentLayout = FrameLayout(this)
        val fab = FloatingActionButton(this).apply {
            setImageResource(android.R.drawable.ic_input_add)
        }
        val fabParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.WRAP_CONTENT,
            FrameLayout.LayoutParams.WRAP_CONTENT
        ).apply {
            // These margins are raw pixels, not dp.
            marginEnd = 48
            bottomMargin = 48
            gravity = android.view.Gravity.END or android.view.Gravity.BOTTOM
        }
        fab.layoutParams = fabParams

        listView = ListView(this)

        // The toolbar takes the status bar height as top padding and the content takes the
        // navigation bar height as bottom padding; the insets are returned unconsumed.
        rootLayout.setOnApplyWindowInsetsListener { _, insets ->
            val systemBars: Insets = insets.getInsets(WindowInsets.Type.systemBars())
            toolbar.setPadding(
                toolbar.paddingLeft,
                systemBars.top,
                toolbar.paddingRight,
                toolbar.paddingBottom
            )
            contentLayout.setPadding(
                contentLayout.paddingLeft,
                0,
                contentLayout.paddingRight,
                systemBars.bottom
            )
            insets
        }

        contentLayout.addView(fab)
        contentLayout.addView(listView)

        rootLayout.addView(
            toolbar,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
            )
        )
        rootLayout.addView(
            contentLayout,
            LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT
            )
        )
        setContentView(rootLayout)

        loadFavorites()

        // Сортируем ключи по label (или по имени активности, если label нет)
        displayOrder = favorites.sortedBy { key ->
            labels[key] ?: key.split("|")[1]  // fallback на activity, если нет label
        }

        // Uses the same fallback as the sort key, so the text matches the order; e.g. an unlabeled
        // key "com.a|com.a.Foo" shows as "com.a.Foo".
        val displayNames = displayOrder.map { key ->
            labels[key] ?: key.split("|")[1]
        }

        adapter = ArrayAdapter(
            this,
            android.R.layout.simple_list_item_1,
            displayNames
        )
        listView.adapter = adapter

        listView.setOnItemClickListener { _, _, position, _ ->
            // Берём ключ из отсортированного списка!
            val key = displayOrder[position]
            // Index 0 is the package and index 1 the class; any further segments are ignored.
            val parts = key.split("|")
            val packageName = parts[0]
            val className = parts[1]
            try {
                // Builds an explicit component intent; a missing or non-exported activity throws,
                // and the exception is caught and shown as a toast.
                val intent = Intent()
                intent.setClassName(packageName, className)
                startActivity(intent)
            } catch (e: Exception) {
                Toast.makeText(this, "Can't launch this activity", Toast.LENGTH_SHORT).show()
            }
        }

        listView.setOnItemLongClickListener { _, _, position, _ ->
            val key = displayOrder[position]
            // The tapped index drives the when below: 0 renames, 1 deletes, and 2 (Cancel) matches
            // no branch, so it only closes the dialog.
            val options = arrayOf("Rename", "Delete", "Cancel")
            AlertDialog.Builder(this)
                .setTitle("Edit Favorite")
                .setItems(options) { _, which ->
                    when (which) {
                        0 -> renameFavorite(key)
                        1 -> deleteFavorite(key)
                    }
                }
                .show()
            // Returning true consumes the long press, so the item click does not also launch the
            // activity.
            true
        }

        fab.setOnClickListener {
            startActivity(Intent(this, ActivityListActivity::class.java))
        }
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Item ids 1 and 2 are the values matched in onOptionsItemSelected.
        menu.add(0, 1, 0, "Export favorites")
        menu.add(0, 2, 1, "Import favorites")
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            1 -> {
                createDocumentLauncher.launch("hidden-settings-favorites.json")
                true
            }
            2 -> {
                openDocumentLauncher.launch(arrayOf("application/json", "text/json", "*/*"))
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    private fun loadFavorites() {
        val prefs = getSharedPreferences("favorites", Context.MODE_PRIVATE)
        favorites.clear()
        // Falls back to an empty set when nothing is stored yet.
        favorites.addAll(prefs.getStringSet("activity_list", setOf()) ?: setOf())
        labels.clear()
        // Labels are stored as one JSON object string whose names are favorite keys; the default
        // "{}" gives no labels.
        prefs.getString("labels", "{}")?.let {
            val json = JSONObject(it)
            for (key in json.keys()) {
                labels[key] = json.getString(key)
            }
        }
    }

    private fun refreshAdapter() {
        // Repeats the sort and fallback used in onCreate so that positions stay aligned with the
        // rows shown.
        displayOrder = favorites.sortedBy { key ->
            labels[key] ?: key.split("|")[1]
        }
        adapter.clear()
        adapter.addAll(displayOrder.map { key -> labels[key] ?: key.split("|")[1] })
        adapter.notifyDataSetChanged()
    }

    private fun renameFavorite(key: String) {
        // The dialog starts with the current label, or with the class name when no label exists.
        val currentLabel = labels[key] ?: key.split("|")[1]
        val input = EditText(this)
        input.setText(currentLabel)
        AlertDialog.Builder(this)
            .setTitle("Rename Favorite")
            .setView(input)
            .setPositiveButton("OK") { _, _ ->
                val newLabel = input.text.toString().trim()
                // Blank input, after trimming, changes nothing, so this dialog cannot clear a
                // label back to the class name.
                if (newLabel.isNotEmpty()) {
                    labels[key] = newLabel
                    val editor = getSharedPreferences("favorites", Context.MODE_PRIVATE).edit()
                    // The whole labels map is rewritten as JSON; apply writes to disk
                    // asynchronously.
                    editor.putString("labels", JSONObject(labels).toString())
                    editor.apply()
                    refreshAdapter()
                }
            }
            .setNegativeButton("Cancel", null)
            .show()
    }

    private fun deleteFavorite(key: String) {
        // Both stored entries are rewritten, so no label is left behind for a removed key.
        favorites.remove(key)
        labels.remove(key)
        val editor = getSharedPreferences("favorites", Context.MODE_PRIVATE).edit()
        editor.putStringSet("activity_list", favorites.toSet())
        editor.putString("labels", JSONObject(labels).toString())
        editor.apply()
        refreshAdapter()
    }

    /**
     * Puts the favorites under "activity_list" and the labels as a nested object under "labels",
     * the two names importFromUri reads.
     */
    private fun buildExportJson(): String {
        val root = JSONObject()
        root.put("activity_list", favorites)
        root.put("labels", JSONObject(labels))
        return root.toString()
    }

    /**
     * Removes a byte order mark and zero-width characters, then one layer of list or quote
     * wrapping; e.g. "[\"a|B\"" loses the bracket and then the quotes, giving a|B.
     */
    private fun sanitizeFragment(raw: String): String {
        var s = raw
            .replace("\uFEFF", "")
            .replace("\u200B", "")
            .replace("\u200C", "")
            .replace("\u200D", "")
            .trim()

        // Order matters: a leading bracket, a trailing bracket and a trailing comma are each
        // removed once, before quotes, so "\"c|D\"," becomes c|D.
        if (s.startsWith("[")) s = s.substring(1).trim()
        if (s.endsWith("]")) s = s.substring(0, s.length - 1).trim()
        if (s.endsWith(",")) s = s.substring(0, s.length - 1).trim()
        if ((s.startsWith("\"") && s.endsWith("\"")) || (s.startsWith("'") && s.endsWith("'"))) {
            s = s.substring(1, s.length - 1).trim()
        }
        return s
    }

    /**
     * Returns null unless there is exactly one "|" with non-empty sides, and trims each side; e.g.
     * " com.a | com.a.B " gives "com.a|com.a.B", while "a|b|c" gives null.
     */
    private fun normalizeKey(raw: String): String? {
        val cleaned = sanitizeFragment(raw)
        if (!cleaned.contains("|")) return null
        val parts = cleaned.split("|")
        if (parts.size != 2) return null
        val pkg = parts[0].trim()
        val activity = parts[1].trim()
        if (pkg.isEmpty() || activity.isEmpty()) return null
        return "$pkg|$activity"
    }

    /**
     * Any exception while opening or writing ends in the failure toast.
     */
    private fun exportToUri(uri: Uri) {
        try {
            contentResolver.openOutputStream(uri)?.use { os ->
                os.write(buildExportJson().toByteArray(Charsets.UTF_8))
                os.flush()
            }
            Toast.makeText(this, "Exported favorites", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Export failed", Toast.LENGTH_SHORT).show()
        }
    }

    private fun importFromUri(uri: Uri) {
        try {
            // A null stream is read as "{}", which yields no favorites and ends in the "No
            // favorites found" toast.
            val content = contentResolver.openInputStream(uri)?.use { input ->
                input.readBytes().toString(Charsets.UTF_8)
            } ?: "{}"

            val json = JSONObject(content)
            // A linked set drops duplicate normalized keys and keeps the order of the file.
            val newFavorites = linkedSetOf<String>()

            // Three formats are tried in turn, each only if the ones before found nothing: an
            // array, an object whose values are keys, then a delimited string.
            val arr = json.optJSONArray("activity_list")
            if (arr != null) {
                for (i in 0 until arr.length()) {
                    val key = arr.optString(i, "")
                    val normalized = normalizeKey(key)
                    if (normalized != null) newFavorites.add(normalized)
                }
            }

            if (newFavorites.isEmpty()) {
                val obj = json.optJSONObject("activity_list")
                if (obj != null) {
                    val keys = obj.keys()
                    while (keys.hasNext()) {
                        val k = keys.next()
                        val value = obj.optString(k, "")
                        val normalized = normalizeKey(value)
                        if (normalized != null) newFavorites.add(normalized)
                    }
                }
            }

            if (newFavorites.isEmpty()) {
                val raw = json.optString("activity_list", "")
                if (raw.isNotEmpty()) {
                    // E.g. "[a|B, c|D]" splits into "[a|B" and " c|D]", and sanitizeFragment
                    // strips the brackets.
                    val tokens = raw.split('\n', '\r', ',')
                    for (t in tokens) {
                        val normalized = normalizeKey(t.trim())
                        if (normalized != null) newFavorites.add(normalized)
                    }
                }
            }

            val newLabels = mutableMapOf<String, String>()
            val labelsObj = json.optJSONObject("labels")
            if (labelsObj != null) {
                val keys = labelsObj.keys()
                while (keys.hasNext()) {
                    val rawKey = keys.next()
                    // Label keys are normalized the same way, so they match the normalized
                    // favorites; labels whose keys cannot be parsed are skipped.
                    val key = normalizeKey(rawKey) ?: continue
                    newLabels[key] = labelsObj.optString(rawKey)
                }
            }

            // Returning here leaves the stored favorites and labels untouched.
            if (newFavorites.isEmpty()) {
                Toast.makeText(this, "No favorites found in file", Toast.LENGTH_SHORT).show()
                return
            }

            // Labels for keys that were not imported are dropped.
            val filteredLabels = newLabels.filterKeys { it in newFavorites }
            val editor = getSharedPreferences("favorites", Context.MODE_PRIVATE).edit()
            // The import replaces the stored favorites rather than merging with them.
            editor.putStringSet("activity_list", newFavorites)
            editor.putString("labels", JSONObject(filteredLabels).toString())
            editor.apply()

            // apply updates the in-memory preferences at once, so reloading here already sees the
            // imported values.
            loadFavorites()
            refreshAdapter()
            // The count is taken after duplicates were removed.
            Toast.makeText(this, "Imported ${newFavorites.size} favorites", Toast.LENGTH_SHORT).show()
        } catch (e: Exception) {
            Toast.makeText(this, "Import failed", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * This also runs right after onCreate, so on first start the favorites are loaded twice.
     */
    override fun onResume() {
        super.onResume()
        loadFavorites()
        refreshAdapter()
    }
}
