/*
 * Shows a search box above a list of result titles. Pressing the keyboard's search action sends
 * the typed text to FLSearchManager for all result types. A successful search replaces the list
 * with the titles it returned. A failed search shows an error toast with the server's message, or
 * a generic internal-error text when there is none.
 */
package flipboard.activities

import android.os.Bundle
import android.view.inputmethod.EditorInfo
import android.widget.ArrayAdapter
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.ListView

import flipboard.app.R
import flipboard.model.SearchResultItem
import flipboard.service.FLSearchManager
import flipboard.service.FlipboardManager
import flipboard.service.Flap

/**
 * The search screen: a query field and the titles of what the server finds.
 */
class SearchTabletActivity : FlipboardActivity() {
    private val searchManager = FLSearchManager()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val layout = LinearLayout(this)
        layout.orientation = LinearLayout.VERTICAL
        val query = EditText(this)
        query.setHint(R.string.search)
        query.setSingleLine()
        query.imeOptions = EditorInfo.IME_ACTION_SEARCH
        val results = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
        val list = ListView(this)
        list.adapter = results
        // Returning true marks the editor action as handled. A new search starts each time the
        // action fires, even for the same text.
        query.setOnEditorActionListener { view, _, _ ->
            searchManager.search(view.text.toString(), Flap.SearchType.ALL, object : Flap.SearchObserver {
                override fun notifySuccess(query: String, items: List<SearchResultItem>) {
                    // ArrayAdapter changes notify the ListView, so they are posted to the main
                    // thread.
                    FlipboardManager.runOnMainThread(Runnable {
                        // Clearing first makes each result set replace the previous one instead of
                        // adding to it.
                        results.clear()
                        results.addAll(items.map { it.title })
                    })
                }

                override fun notifyFailure(query: String, message: String?) {
                    FlipboardManager.runOnMainThread(Runnable { toaster.showError(message ?: getString(R.string.account_login_error_message_internal_error)) })
                }
            }, null)
            true
        }
        layout.addView(query)
        // Zero height with weight 1 gives the list all the height left below the query field.
        layout.addView(list, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
        setContentView(layout)
    }
}
