package flipboard.service

import flipboard.app.FlipboardApplicationHelper
import flipboard.json.JsonSerializationWrapper
import flipboard.json.TypeDescriptor
import flipboard.model.ConfigSetting
import flipboard.toolbox.JavaUtil
import flipboard.toolbox.subscribeOnIo
import flipboard.toolbox.rx.ObserverAdapter
import flipboard.toolbox.rx.RxBus
import flipboard.util.FlipboardUtil
import flipboard.util.reportError
import java.io.File
import rx.Observable
import rx.Subscription
import rx.functions.Action1

private val configBus = RxBus<ConfigSetting>()
private val lock = Object()
/**
 * Cached setting returned by getConfigSetting; null until a config has been parsed or published.
 */
private var currentConfig: ConfigSetting? = null
/** The one subscription to config.json's updates, made by the first getConfigSetting call. */
private var configUpdates: Subscription? = null

/**
 * Pass in a [RemoteWatchedFile] provided by [FlipboardManager.getRemoteWatchedFile]
 * to get a parsed [ConfigSetting], or null if it could not be parsed
 */
fun readConfigSetting(file: RemoteWatchedFile): ConfigSetting? {
    return parseConfigSetting(file)
}

/**
 * Publish a [ConfigSetting] we have parsed and are handling separately elsewhere
 * to be consumed by any interested listeners
 */
fun publishConfigSetting(setting: ConfigSetting?) {
    storeConfigSetting(setting)
}

/**
 * See [publishConfigSetting]
 * @return the bus that listeners can subscribe to for published config settings.
 */
fun getConfigBus(): RxBus<ConfigSetting>? {
    return configBus
}

/**
 * A null setting clears the cache without posting to the bus; a non-null one is cached first and
 * then posted to listeners.
 */
private fun storeConfigSetting(setting: ConfigSetting?) {
    currentConfig = setting
    setting?.let {
        configBus.post(it)
    }
}

/**
 * The first call subscribes to later updates of config.json; each call without a cached setting
 * parses the current copy.
 * If parsing fails, an empty ConfigSetting is returned but not cached, so the next call tries
 * again.
 */
fun getConfigSetting(): ConfigSetting? {
    synchronized(lock) {
        var config = currentConfig
        if (config == null) {
            val configFile = FlipboardManager.getRemoteWatchedFile(
                    "config.json")
            // Every later update is re-parsed and published; updates that fail to parse are
            // dropped, leaving the previous setting in place.
            if (configUpdates == null) configUpdates = configFile.observeUpdates().doOnNext(object : Action1<RemoteWatchedFile> {
                override fun call(remoteWatchedFile: RemoteWatchedFile) {
                    val setting = readConfigSetting(remoteWatchedFile)
                    setting?.let {
                        publishConfigSetting(it)
                    }
                }
            }).subscribe()
            config = parseConfigSetting(configFile)
            if (config != null) {
                storeConfigSetting(config)
            } else {
                config = ConfigSetting()
                reportError(IllegalStateException("Didn't have a valid config.json at launch"),
                        FlipboardUtil.ErrorSeverity.WARNING)
            }
        }
        return config
    }
}

private val parseConfigSettingAction = Action1<Unit> {}

private fun parseConfigSetting(file: RemoteWatchedFile): ConfigSetting? {
    var config: ConfigSetting? = null
    // The merged result is kept beside the downloaded file with a "_processed" suffix; a readable
    // copy there skips parsing and merging.
    val targetFile = File(file.getFile().absolutePath + "_processed")
    if (targetFile.exists()) {
        // Just go ahead and read the fully massaged config file if we have one
        config = JsonSerializationWrapper.readFromFile(targetFile, ConfigSetting::class.java)
        if (config != null) {
            return config
        }
    }
    val configData = file.getBytes()
    val mapType = object : TypeDescriptor<Map<String, Any>>() {}
    val json: MutableMap<String, Any?> = try {
        // Content that is not a JSON object, or that throws while parsing, yields null.
        JsonSerializationWrapper.fromBytes<Any>(configData, mapType.type) as? MutableMap<String, Any?> ?: return null
    } catch (eo: Exception) {
        return config
    }
    val myDevice = FlipboardApplicationHelper.deviceClass
    // Merge the settings for this device's idiom over the top-level settings
    if (json.containsKey("idioms")) {
        val idioms = JavaUtil.getMap(json, "idioms")
        if (idioms.containsKey(myDevice)) {
            val override = JavaUtil.getMap(idioms, myDevice)
            json.putAll(override)
            json.remove("idioms")
        }
    }
    // Round-trips the merged map through JSON to bind it to ConfigSetting.
    config = JsonSerializationWrapper.fromJson(JsonSerializationWrapper.toJson(json), ConfigSetting::class.java)
    if (config == null) return null
    // The processed copy is written on the IO scheduler, so the config is returned before the
    // write finishes.
    Observable.just(targetFile).subscribeOnIo()
            .doOnNext(object : Action1<File> {
                override fun call(processedFile: File) {
                    JsonSerializationWrapper.writeToFile(config, targetFile)
                }
            })
            .doOnCompleted { parseConfigSettingAction.call(Unit) }
            .subscribe(ObserverAdapter())
    return config
}
