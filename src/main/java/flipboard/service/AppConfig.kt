package flipboard.service

import flipboard.model.ConfigSetting

/**
 * The current remote config (config.json merged for this device); defaults until one is parsed.
 */
fun getAppConfig(): ConfigSetting = getConfigSetting() ?: ConfigSetting()
