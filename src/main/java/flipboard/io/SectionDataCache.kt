package flipboard.io

import flipboard.json.JsonSerializationWrapper
import flipboard.model.FeedItem
import flipboard.service.FlipboardManager
import flipboard.service.Section
import java.io.File

/**
 * Keeps a section's items on disk (`files/sections/<id>.json`) so it opens with them before the
 * next fetch.
 */
object SectionDataCache {

    private fun fileFor(remoteId: String): File {
        val dir = File(FlipboardManager.getAppContext().filesDir, "sections")
        dir.mkdirs()
        return File(dir, remoteId.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".json")
    }

    /** Writes the section's items, now or in the background. */
    @JvmStatic
    fun save(section: Section, inBackground: Boolean) {
        val items = ArrayList(section.getItems())
        val file = fileFor(section.meta.remoteid)
        val write = Runnable { JsonSerializationWrapper.writeToFile(items, file) }
        if (inBackground) FlipboardManager.runInBackground(write) else write.run()
    }

    /** The items last saved for the section, or null. */
    @JvmStatic
    fun load(remoteId: String): List<FeedItem>? {
        val file = fileFor(remoteId)
        if (!file.exists()) {
            return null
        }
        return JsonSerializationWrapper.readFromFile(file, Array<FeedItem>::class.java)?.toList()
    }
}
