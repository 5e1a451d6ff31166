package flipboard.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

import flipboard.app.R
import flipboard.service.FlipboardManager

/**
 * A section's item density (extra "sid"): how many items its pages hold. The choice is kept as
 * the section's density override; none means the layout picks.
 */
class SettingsDensityActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val section = flipboardManager.getUser().getSectionById(intent.getStringExtra("sid"))
        val list = ListView(this)
        list.choiceMode = ListView.CHOICE_MODE_SINGLE
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_single_choice, DENSITIES.map { getDensityName(it, false) })
        list.setItemChecked(DENSITIES.indexOf(section?.itemDensityOverride).coerceAtLeast(0), true)
        list.setOnItemClickListener { _, _, position, _ ->
            section?.itemDensityOverride = DENSITIES[position]
            finish()
        }
        setContentView(list)
    }

    companion object {
        /** The densities offered, null (the layout's own) first. */
        @JvmField
        val DENSITIES = listOf(null, "low", "medium", "high")

        /** The density's name: short for a menu title, long in the list. */
        @JvmStatic
        fun getDensityName(density: String?, short: Boolean): String {
            val index = DENSITIES.indexOf(density).coerceAtLeast(0)
            val names = FlipboardManager.getAppResources().getStringArray(if (short) R.array.density_names_short else R.array.density_names)
            return names[index]
        }
    }
}
