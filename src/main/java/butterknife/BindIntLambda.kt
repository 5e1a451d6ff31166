package butterknife

import android.content.Context

internal class BindIntLambda(private val context: Context) : () -> Int {
    override fun invoke(): Int {
        // Reads the integer resource on every invocation; the lazy of bindUserFullNameMaxLength keeps the
        // first value.
        return context.resources.getInteger(2131492887)
    }
}
