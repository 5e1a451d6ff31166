/*
 * Ties an Observable's lifetime to an Android component. Each bindTo wraps the source in takeUntil
 * with a signal that emits once, when the activity is destroyed or the view detaches; that
 * completes downstream and unsubscribes from the source. The listener is registered only when the
 * bound Observable is subscribed, and it removes itself after firing. findActivity walks a view's
 * context wrappers to reach its Activity.
 */
package flipboard.util

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.view.View
import rx.Observable

/**
 * Ends the subscription when the activity is destroyed.
 */
fun <T> Observable<T>.bindTo(activity: Activity): Observable<T> = takeUntil(Observable.create<Unit> { subscriber ->
    val application = activity.application
    val callbacks = object : Application.ActivityLifecycleCallbacks {
        override fun onActivityDestroyed(a: Activity) {
            // Application callbacks fire for every activity in the app, so only this activity's
            // destruction ends the stream.
            if (a === activity) {
                application.unregisterActivityLifecycleCallbacks(this)
                subscriber.onNext(Unit)
            }
        }

        override fun onActivityCreated(a: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityStarted(a: Activity) {}
        override fun onActivityResumed(a: Activity) {}
        override fun onActivityPaused(a: Activity) {}
        override fun onActivityStopped(a: Activity) {}
        override fun onActivitySaveInstanceState(a: Activity, outState: Bundle) {}
    }
    // An activity that is already destroyed would never call back, so the signal is emitted at
    // once instead.
    if (activity.isDestroyed) {
        subscriber.onNext(Unit)
    } else {
        application.registerActivityLifecycleCallbacks(callbacks)
    }
})

/**
 * Ends the subscription when the view is detached from its window.
 */
fun <T> Observable<T>.bindTo(view: View): Observable<T> = takeUntil(Observable.create<Unit> { subscriber ->
    view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
        override fun onViewAttachedToWindow(v: View) {}

        // Only a detach ends the stream; a view that is not yet attached when subscribed keeps it
        // going until it is attached and later detached.
        override fun onViewDetachedFromWindow(v: View) {
            v.removeOnAttachStateChangeListener(this)
            subscriber.onNext(Unit)
        }
    })
})

/** The activity the view is shown in, found through its context; null when it is in none. */
fun View.findActivity(): Activity? {
    var context = getContext()
    // Themed and other wrappers can sit around the activity, so each base context is unwrapped in
    // turn; the loop stops at the first Activity, or returns null at a context that is no wrapper.
    while (context is android.content.ContextWrapper) {
        if (context is Activity) {
            return context
        }
        context = context.baseContext
    }
    return null
}
