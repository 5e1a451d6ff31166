/*
 * Base fragment that pushes each of its lifecycle callbacks into a BehaviorSubject and exposes
 * them as an Observable, so subscribers can bind work to the fragment's lifecycle. Creation-side
 * events (ATTACH, CREATE, CREATE_VIEW, START) are emitted after the super call, and teardown-side
 * events (STOP, DESTROY_VIEW, DESTROY, DETACH) before it. Every activity started through it
 * carries a "launched_by_flipboard_activity" extra. Once setupToolbar has enabled the options
 * menu, onViewCreated routes a toolbar's menu taps to onOptionsItemSelected. The nested delegates
 * read the fragment's arguments Bundle.
 */
package flipboard.activities

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.View

import com.trello.rxlifecycle.android.FragmentEvent

import flipboard.app.FlipboardApplicationHelper
import flipboard.app.R
import flipboard.gui.actionbar.FLToolbar
import flipboard.toolbox.rx.LifecycleFragment

import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

import rx.Observable
import rx.subjects.BehaviorSubject

/**
 * Base fragment that publishes its lifecycle events and marks the activities it starts.
 */
open class FlipboardFragment : Fragment(), LifecycleFragment {

    /**
     * Set true in onDetach and back to false in onAttach.
     */
    private var detached = false
    /**
     * A BehaviorSubject replays the latest event to new subscribers, so one that subscribes after
     * CREATE still learns the current stage.
     */
    private val lifecycleSubject = BehaviorSubject.create<FragmentEvent>()

    /**
     * Each read wraps the subject again; asObservable stops callers from pushing events, and
     * onBackpressureBuffer queues events for slow consumers instead of failing.
     */
    final override val lifecycleEvents: Observable<FragmentEvent>
        get() = lifecycleSubject.asObservable().onBackpressureBuffer()

    final override fun startActivity(intent: Intent) {
        // The extra is added only when absent, so a value the caller already set, even false, is
        // kept.
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivity(intent)
    }

    override fun startActivityForResult(intent: Intent, requestCode: Int) {
        if (!intent.hasExtra("launched_by_flipboard_activity")) {
            intent.putExtra("launched_by_flipboard_activity", true)
        }
        super.startActivityForResult(intent, requestCode)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE)
    }

    /**
     * Final, so subclasses cannot skip the CREATE_VIEW event or the toolbar wiring; hasOptionsMenu
     * is true after setupToolbar.
     */
    final override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        lifecycleSubject.onNext(FragmentEvent.CREATE_VIEW)
        // We need to handle the optionsMenu for the toolbar underlayed here
        if (hasOptionsMenu()) {
            // Find a toolbar underlayed here if there is one, else use the activity's
            val toolbar = view.findViewById<FLToolbar>(R.id.feed_toolbar) ?: getFlipboardActivity().getToolbar()
            // listen for taps
            toolbar?.setOnMenuItemClickListener { item ->
                this@FlipboardFragment.onOptionsItemSelected(item)
            }
        }
    }

    open override fun onStart() {
        super.onStart()
        lifecycleSubject.onNext(FragmentEvent.START)
    }

    final override fun onStop() {
        // Emitted before super.onStop so subscribers that unbind on STOP run while the fragment is
        // still started.
        lifecycleSubject.onNext(FragmentEvent.STOP)
        super.onStop()
    }

    public override fun onDestroyView() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY_VIEW)
        super.onDestroyView()
    }

    public override fun onDestroy() {
        lifecycleSubject.onNext(FragmentEvent.DESTROY)
        super.onDestroy()
        // The leak watch begins only after the fragment is fully destroyed.
        FlipboardApplicationHelper.watchForLeaks(this)
    }

    public override fun onAttach(context: Context?) {
        super.onAttach(context)
        detached = false
        lifecycleSubject.onNext(FragmentEvent.ATTACH)
    }

    public override fun onDetach() {
        detached = true
        lifecycleSubject.onNext(FragmentEvent.DETACH)
        super.onDetach()
    }

    /** The fragment's menu items go into the toolbar (its own feed_toolbar, else the activity's). */
    fun setupToolbar() {
        setHasOptionsMenu(true)
    }

    fun getFlipboardActivity(): FlipboardActivity {
        // The cast throws if there is no host activity or the host is not a FlipboardActivity.
        return activity as FlipboardActivity
    }

    class ArgumentString(private val key: String? = null) : ReadOnlyProperty<Fragment, String> {
        override fun getValue(thisRef: Fragment, property: KProperty<*>): String {
            // The key defaults to the property name, so "val title by ArgumentString()" reads
            // arguments "title"; it throws if arguments are null or the string is absent.
            return thisRef.arguments!!.getString(key ?: property.name)!!
        }
    }

    class ArgumentBoolean(private val key: String? = null) : ReadOnlyProperty<Fragment, Boolean> {
        override fun getValue(thisRef: Fragment, property: KProperty<*>): Boolean {
            // Throws if arguments are null; a missing key yields false.
            return thisRef.arguments!!.getBoolean(key ?: property.name)
        }
    }
}
