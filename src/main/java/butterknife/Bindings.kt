package butterknife

import android.app.Activity
import android.content.Context
import android.content.res.Resources
import android.support.annotation.ColorRes
import android.support.annotation.DimenRes
import android.support.annotation.IdRes
import android.support.annotation.StringRes
import android.support.v4.content.ContextCompat
import android.support.v7.widget.RecyclerView
import android.view.View
import kotlin.properties.ReadOnlyProperty
import kotlin.reflect.KProperty

// Lazy bindings of views and resources for properties. They are made in constructors, before the views are
// inflated, so each looks its value up on first read and keeps it; a view that is missing throws then.

fun <V : View> Activity.bindView(@IdRes id: Int): ReadOnlyProperty<Activity, V> = required(id) { findViewById(it) }

fun <V : View> View.bindView(@IdRes id: Int): ReadOnlyProperty<View, V> = required(id) { findViewById(it) }

fun <V : View> RecyclerView.ViewHolder.bindView(@IdRes id: Int): ReadOnlyProperty<RecyclerView.ViewHolder, V> =
        required(id) { itemView.findViewById(it) }

/** The integer user_full_name_max_length, which [BindIntLambda] reads. */
fun Activity.bindUserFullNameMaxLength(): Lazy<Int> = lazy(BindIntLambda(this))

/** Colour. */
fun Context.bindColor(@ColorRes id: Int): Lazy<Int> = lazy { ContextCompat.getColor(this, id) }

/** Dimension in whole pixels. */
fun bindDimen(resources: Resources, @DimenRes id: Int): Lazy<Int> = lazy { resources.getDimensionPixelSize(id) }

/** Dimension in whole pixels. */
fun Context.bindDimen(@DimenRes id: Int): Lazy<Int> = bindDimen(resources, id)

/** String. */
fun Activity.bindString(@StringRes id: Int): Lazy<String> = lazy { getString(id) }

/** Dimension in whole pixels. */
fun View.bindDimen(@DimenRes id: Int): Lazy<Int> = bindDimen(resources, id)

private fun <T, V : View> required(id: Int, find: T.(Int) -> View?): ReadOnlyProperty<T, V> = ViewBinding { thisRef, property ->
    @Suppress("UNCHECKED_CAST")
    thisRef.find(id) as V? ?: throw IllegalStateException("View ID $id for '${property.name}' not found.")
}

private class ViewBinding<T, V>(private val find: (T, KProperty<*>) -> V) : ReadOnlyProperty<T, V> {
    private var view: V? = null

    override fun getValue(thisRef: T, property: KProperty<*>): V = view ?: find(thisRef, property).also { view = it }
}
