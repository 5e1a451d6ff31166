/*
 * Turns an ad's playback progress percentage into one-time quartile impressions. Each quartile up
 * to the reported point that the caller's flag array hasn't marked is logged through FLAdManager
 * and, when tracking entries exist, pinged asynchronously over HTTP. The caller keeps the flag
 * array across calls so each quartile fires once.
 */
package flipboard.gui.board

import flipboard.io.NetworkManager
import flipboard.model.Ad
import flipboard.model.Tracking
import flipboard.service.FLAdManager
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

object AdHelper {

    /**
     * Synchronized on AdHelper, so concurrent calls can't both see a quartile flag unset and fire
     * it twice; the flag array needs at least five entries when 100 is passed.
     */
    @JvmStatic
    @Synchronized
    fun fireQuartileImpressions(positionPercentage: Int, metricValues: Ad.MetricValues?, trackings: List<Tracking>?,
                                firedQuartileImpressions: BooleanArray) {
        if (positionPercentage < 0 || positionPercentage > 100) {
            throw IllegalStateException("Position percentage is wrong " + positionPercentage)
        }

        // Walk back from the current quartile until one that has already been fired
        val firedQuartileImpressionsCount = positionPercentage / 25
        for (i in firedQuartileImpressionsCount downTo 0) {
            if (firedQuartileImpressions[i]) {
                break
            }

            // Without metric values nothing is marked or sent, so a later call retries these
            // quartiles.
            if (metricValues != null) {
                firedQuartileImpressions[i] = true

                FLAdManager.logImpression(metricValues.getImpressionForPosition(i), null, false)

                if (trackings == null) {
                    continue
                }

                when (i) {
                    0 -> {
                        val startTracking = trackings.firstOrNull({ it.start != null })
                        sendTrackingUrls(startTracking?.start)
                    }
                    1 -> {
                        val firstQuartileTracking = trackings.firstOrNull({ it.firstQuartile != null })
                        sendTrackingUrls(firstQuartileTracking?.firstQuartile)
                    }
                    2 -> {
                        val midpointTracking = trackings.firstOrNull({ it.midpoint != null })
                        sendTrackingUrls(midpointTracking?.midpoint)
                    }
                    3 -> {
                        val thirdQuartileTracking = trackings.firstOrNull({ it.thirdQuartile != null })
                        sendTrackingUrls(thirdQuartileTracking?.thirdQuartile)
                    }
                    4 -> {
                        val completeTracking = trackings.firstOrNull({ it.complete != null })
                        sendTrackingUrls(completeTracking?.complete)
                    }
                }
            }

            if (i == 0) {
                break
            }
        }
    }

    /**
     * Each URL is enqueued separately; failures are only printed, and responses are closed to
     * release the connection.
     */
    private fun sendTrackingUrls(urls: List<String>?) {
        urls?.forEach { url ->
            NetworkManager.getHttpClient().newCall(NetworkManager.newRequestBuilder().url(url).build()).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    e.printStackTrace()
                }

                override fun onResponse(call: Call, response: Response) = response.close()
            })
        }
    }
}
