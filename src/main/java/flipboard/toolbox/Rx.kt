@file:JvmName("RxUtil")

package flipboard.toolbox

import rx.Observable
import rx.android.schedulers.AndroidSchedulers
import rx.schedulers.Schedulers

/** Delivers the stream's items on the main thread. */
fun <T> Observable<T>.observeOnMainThread(): Observable<T> = observeOn(AndroidSchedulers.mainThread())

/** Subscribes (does the work) on the IO scheduler. */
fun <T> Observable<T>.subscribeOnIo(): Observable<T> = subscribeOn(Schedulers.io())

/** Subscribes (does the work) on the computation scheduler. */
fun <T> Observable<T>.subscribeOnComputation(): Observable<T> = subscribeOn(Schedulers.computation())

/** Work on the IO scheduler, results on the main thread. */
fun <T> Observable<T>.applySchedulers(): Observable<T> = subscribeOnIo().observeOnMainThread()

/** Subscribes (does the work) on a background (IO) thread. */
fun <T> Observable<T>.subscribeOnBackground(): Observable<T> = subscribeOn(Schedulers.io())
