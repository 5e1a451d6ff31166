/*
 * Loads the service catalog from a watched remote JSON file into three cached views: services by
 * id, services by content domain, and the read-later list. Initializing the object loads the file
 * once, then reloads it on each update the file emits; reload lets callers force the same path.
 * The getters fall back to empty collections, so callers get no null even before the first
 * successful parse.
 */
package flipboard.service

import flipboard.json.JsonSerializationWrapper
import flipboard.model.ConfigService
import flipboard.model.ConfigServices

import rx.functions.Action1

object ServicesManager {
    /**
     * Each field is swapped for a freshly built collection on load rather than edited in place.
     */
    private var servicesById: Map<String, ConfigService>? = null
    private var servicesByDomain: Map<String, ConfigService>? = null
    private var readLaterServices: List<ConfigService>? = null

    init {
        val remoteServicesFile = FlipboardManager.getRemoteWatchedFile("services.json")
        loadServices(remoteServicesFile)
        remoteServicesFile.observeUpdates().doOnNext(Action1<RemoteWatchedFile> { loadServices(it) }).subscribe()
    }

    @JvmStatic
    fun reload(remoteFile: RemoteWatchedFile) {
        loadServices(remoteFile)
    }

    @JvmStatic
    private fun loadServices(remoteFile: RemoteWatchedFile) {
        val localServicesFile = remoteFile.getBytes()
        // If the file has no bytes or parsing yields null, the previous maps and list are kept
        // unchanged.
        if (localServicesFile != null) {
            val configServices = JsonSerializationWrapper.fromJson(localServicesFile, ConfigServices::class.java)
            if (configServices != null) {
                val services = mutableMapOf<String, ConfigService>()
                val remoteServicesByDomain = mutableMapOf<String, ConfigService>()
                configServices.services.forEach {
                    it.fromServer = true
                    // A later service with a duplicate id overwrites the earlier entry.
                    services[it.id] = it
                    // A service with several domains appears under each of them; a domain listed
                    // by two services maps to the last one seen.
                    it.contentDomainURLs?.forEach { domain ->
                        remoteServicesByDomain[domain] = it
                    }
                }
                // Read-later services are added after the main ones, so one sharing an id with a
                // main service replaces it in the id map, and these entries are not marked
                // fromServer.
                configServices.readLaterServices?.forEach {
                    services[it.id] = it
                }
                readLaterServices = configServices.readLaterServices
                servicesById = services
                servicesByDomain = remoteServicesByDomain
            }
        }
    }

    @JvmStatic
    fun getServicesById(): Map<String, ConfigService> {
        return servicesById ?: emptyMap()
    }

    @JvmStatic
    fun getServicesByDomain(): Map<String, ConfigService> {
        return servicesByDomain ?: emptyMap()
    }

    @JvmStatic
    fun getReadLaterServices(): List<ConfigService> {
        return readLaterServices ?: emptyList()
    }
}
