/*
 * Lists every activity declared by installed packages and lets the user save one as a favorite.
 * onCreate builds a search box above a list, reads the activities once into allActivities, and
 * mirrors them as "package\nclass" strings in displayList, which the adapter shows. Typing filters
 * displayList in place. Tapping a row maps its text back to its pair, stores it in shared
 * preferences and closes the screen.
 */
package su.ixrotor.hiddensettings

import android.content.pm.PackageManager
import android.os.Bundle
import android.view.WindowInsets
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.SearchView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.edit

class ActivityListActivity : AppCompatActivity() {
    private lateinit var adapter: ArrayAdapter<String>
    /**
     * Holds package name and activity class name pairs, filled once in onCreate and never
     * filtered.
     */
    private val allActivities = mutableListOf<Pair<String, String>>()
    /**
     * This is the same list instance the adapter holds, so it is changed in place and then
     * announced with notifyDataSetChanged; assigning a new list would leave the adapter showing
     * the old one.
     */
    private val displayList = mutableListOf<String>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
        val searchView = SearchView(this)
        val listView = ListView(this)

        // Pads the layout by the system bar insets so the search box and list are not drawn under
        // the status or navigation bars.
        layout.setOnApplyWindowInsetsListener { v, insets ->
            v.setPadding(
                insets.getInsets(WindowInsets.Type.systemBars()).left,
                insets.getInsets(WindowInsets.Type.systemBars()).top,
                insets.getInsets(WindowInsets.Type.systemBars()).right,
                insets.getInsets(WindowInsets.Type.systemBars()).bottom
            )
            insets
        }

        layout.addView(searchView)
        layout.addView(listView)
        setContentView(layout)

        val packages = packageManager.getInstalledPackages(PackageManager.GET_ACTIVITIES)
        for (pkg in packages) {
            // activities is null for packages that declare none, so those packages add nothing.
            pkg.activities?.forEach { act ->
                allActivities.add(pkg.packageName to act.name)
            }
        }

        displayList.addAll(allActivities.map { "${it.first}\n${it.second}" })
        adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, displayList)
        listView.adapter = adapter

        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Returning false leaves submit handling to the SearchView.
            override fun onQueryTextSubmit(query: String?) = false
            override fun onQueryTextChange(newText: String?): Boolean {
                displayList.clear()
                displayList.addAll(
                    allActivities.filter {
                        // Matches either part, ignoring case; a null or empty query matches every
                        // entry, which restores the full list.
                        it.first.contains(newText.orEmpty(), true) || it.second.contains(newText.orEmpty(), true)
                    }.map { "${it.first}\n${it.second}" }
                )
                adapter.notifyDataSetChanged()
                return true
            }
        })

        // Saves the chosen activity as "package|class" in the favorites set
        listView.setOnItemClickListener { _, _, pos, _ ->
            val (pkg, clazz) = allActivities.first { "${it.first}\n${it.second}" == displayList[pos] }
            val prefs = getSharedPreferences("favorites", MODE_PRIVATE)
            // Copied because the set returned by getStringSet should not be modified directly; the
            // non-null default makes the !! hold when nothing is stored yet.
            val set = prefs.getStringSet("activity_list", mutableSetOf())!!.toMutableSet()
            set.add("$pkg|$clazz")
            // The KTX edit applies asynchronously by default.
            prefs.edit { putStringSet("activity_list", set) }
            Toast.makeText(this, "Added to favorites!", Toast.LENGTH_SHORT).show()
            finish()
        }
    }
}
