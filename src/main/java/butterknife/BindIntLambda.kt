package butterknife

import android.content.Context

internal class BindIntLambda(private val context: Context) : () -> Int {
    override fun invoke(): Int {
        // Reads the integer resource on every invocation; the value is never cached.
        return context.resources.getInteger(2131492887)
    }
}
