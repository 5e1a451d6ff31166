package flipboard.activities

import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ListView

/**
 * The table-of-contents home (root screen style TOC): the titles of the user's sections.
 */
class TOCActivity : FlipboardActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val list = ListView(this)
        list.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, flipboardManager.getUser().getSections().map { it.getTitle() ?: it.meta.remoteid })
        setContentView(list)
    }
}
