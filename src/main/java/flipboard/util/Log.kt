/*
 * Gives each module a named logger that formats messages and writes them to the Android log under
 * one shared tag, in pieces of at most 2048 characters. The companion holds a registry of loggers,
 * built lazily from the keys stored in `logPrefs`. Loggers from that file start enabled; those
 * made later through `getLog` start disabled. The static `log` writes under a separate tag with no
 * name prefix. Loading the class also installs a process-wide handler for uncaught exceptions.
 */
package flipboard.util

import android.support.v4.util.ArrayMap
import flipboard.toolbox.Format
import flipboard.toolbox.subscribeOnBackground
import flipboard.usage.FlipboardUsageManager
import rx.Observable
import rx.Subscription
import rx.functions.Action0
import java.util.Collections

class Log(@JvmField val name: String, @JvmField var enabled: Boolean) {

    enum class Level {
        DEBUG,
        INFO,
        WARN,
        ERROR
    }

    /**
     * Does nothing while `enabled` is false. Only the "main" logger leaves out its name, so a WARN
     * message "x" from a logger named "net" becomes "net: [WARN:2] x".
     */
    @Synchronized private fun logInternal(level: Log.Level, s: String, vararg objects: Any?) {
        if (enabled) {
            val str = Format.format(s, *objects)
            val line = if (name == "main") {
                Format.format("[%s:%d] %s", level, level.ordinal, str)
            } else {
                Format.format("%s: [%s:%d] %s", name, level, level.ordinal, str)
            }
            printChunks(level, line)
        }
    }

    fun debug(format: String, vararg args: Any?) {
        logInternal(Level.DEBUG, format, *args)
    }

    fun info(format: String, vararg args: Any?) {
        logInternal(Level.INFO, format, *args)
    }

    fun warn(format: String, vararg args: Any?) {
        logInternal(Level.WARN, format, *args)
    }

    fun error(format: String, vararg args: Any?) {
        logInternal(Level.ERROR, format, *args)
    }

    fun debugThrowable(t: Throwable) {
        debug("%-E", t)
    }

    fun warnThrowable(t: Throwable) {
        warn("%-e", t)
    }

    fun errorThrowable(t: Throwable) {
        error("%-E", t)
    }

    companion object {
        @JvmField
        val main: Log

        val appTag: String = "flip"

        init {
            main = Log("main", true)

            // The previous handler is captured before it is replaced, so a crash still reaches it
            // after the reporting steps below.
            val defaultUncaughtExceptionHandler = Thread.getDefaultUncaughtExceptionHandler()
            Thread.setDefaultUncaughtExceptionHandler({ t, ex ->
                try {
                    FlipboardUsageManager.instance.handleUncaughtException(t, ex)
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

                try {
                    HappyUser.onCrash()
                } catch (t: Throwable) {
                    t.printStackTrace()
                }

                defaultUncaughtExceptionHandler.uncaughtException(t, ex)
            })
        }

        // Prints the message in pieces of at most 2048 characters.
        @JvmStatic
        fun printChunks(level: Log.Level, s: String) {
            val length = s.length
            var offset = 0
            while (offset < length) {
                // A 5000-character line prints as 2048, 2048 and 904 characters; an empty string
                // prints nothing.
                val chunkSize = minOf(length - offset, 2 * 1024)
                val sub = s.substring(offset, offset + chunkSize)
                when (level) {
                    Level.DEBUG -> android.util.Log.d(appTag, sub)
                    Level.INFO -> android.util.Log.i(appTag, sub)
                    Level.WARN -> android.util.Log.w(appTag, sub)
                    Level.ERROR -> android.util.Log.e(appTag, sub)
                }
                offset += chunkSize
            }
        }

        /**
         * Only the preference keys are read, not their values, and every logger built here is
         * enabled.
         */
        private val logsLazy = lazy {
            val newLogs = ArrayMap<String, Log>()
            for (key in logPrefs.all.keys) {
                val l = Log(key, true)
                newLogs.put(l.name, l)
            }
            newLogs
        }

        val logs: ArrayMap<String, Log>
            get() = logsLazy.value


        @JvmStatic
        fun log(level: Log.Level, format: String, vararg args: Any?) {
            printLog(level, format, *args)
        }

        @JvmStatic
        fun getLog(name: String): Log {
            return findOrCreateLog(name)
        }

        // Keeps only the last [length] characters, prefixed with asterisks.
        @JvmStatic
        fun maskTail(length: Int, s: String?): String {
            // Strings no longer than `length` are kept whole behind one asterisk, while longer
            // ones are cut behind four: with length 4, "ab" becomes "*ab" and "abcdefgh" becomes
            // "****efgh".
            if (s == null) {
                return "n/a"
            } else {
                var tail = if (s.length > length) s.substring(s.length - length, s.length) else s
                if (s.length <= length) {
                    tail = "*" + tail
                } else {
                    tail = "****" + tail
                }
                return tail
            }
        }

        @JvmStatic
        val logNames: Collection<String>
            @Synchronized get() {
                // Returns a sorted copy of the names, so callers cannot change the registry
                // through it.
                val names = ArrayList(logs.keys)
                Collections.sort(names)
                return names
            }

        fun loadLogs(): Subscription {
            // Reading `logs.size` forces the lazy registry to load, which reads the preferences,
            // on a background thread rather than on the caller's.
            return Observable.empty<Any>().subscribeOnBackground().doOnCompleted(Action0 {
                logs.size
            }).subscribe()
        }

        /**
         * Synchronized on the companion, so two threads asking for the same new name share one
         * instance. Loggers created here start disabled and are stored, so later calls return the
         * same object.
         */
        @Synchronized private fun findOrCreateLog(name: String): Log {
            var result = logs.get(name)
            if (result == null) {
                result = Log(name, false)
                logs.put(name, result)
            }
            return result
        }

        /**
         * Uses the same 2048-character chunking as `printChunks`, but writes under the "flipapi"
         * tag and adds no logger name.
         */
        private fun printLog(level: Log.Level, format: String, vararg args: Any?) {
            val s = Format.format(format, *args)
            val fmt = Format.format("[%s:%d] %s", level, level.ordinal, s)
            val length = fmt.length
            var offset = 0
            while (offset < length) {
                val chunkSize = minOf(length - offset, 2 * 1024)
                val sub = fmt.substring(offset, offset + chunkSize)
                when (level) {
                    Level.DEBUG -> android.util.Log.d("flipapi", sub)
                    Level.INFO -> android.util.Log.i("flipapi", sub)
                    Level.WARN -> android.util.Log.w("flipapi", sub)
                    Level.ERROR -> android.util.Log.e("flipapi", sub)
                }
                offset += chunkSize
            }
        }
    }
}
