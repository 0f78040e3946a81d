/*
 * Pulls SD and HD video links out of a page's raw HTML on the IO dispatcher and wraps each link as
 * a VideoEntity whose file path points into DownloadDirectory's folder. The text after the hd_src
 * and sd_src markers is cut out, unescaped by fixed replacements, then narrowed to its first URL
 * by HtmlUtils.extractGroup. Only links that URLUtil accepts reach the returned map, keyed "sd"
 * and "hd".
 */
package com.drasavik.facebook.nativead

import android.content.Context
import android.webkit.URLUtil
import com.drasavik.facebook.db.VideoEntity
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.jsoup.Jsoup
import timber.log.Timber

object FacebookParser {
     suspend fun extractVideoUrl(
        context: Context?,
        url: String?,
        html: String?
    ): Map<String, VideoEntity> {
        return withContext(Dispatchers.IO) {
            val videoUrls = LinkedHashMap<String, VideoEntity>()

            // Without either marker the block is skipped and an empty map is returned. The HD
            // slice ends at sd_src, so HD needs both markers, while SD needs only sd_src with a
            // quote-comma after it.
            if (!html.isNullOrEmpty() && (html.contains("hd_src") || html.contains("sd_src"))) {
                val document = Jsoup.parse(html)
                val imageElements = document.select("meta[property='og:image']")

                // attr reads the content of the first og:image element, giving an empty string
                // when the page has none.
                val imageUrl = imageElements?.attr("content") ?: ""

                Timber.d("imageUrl: -> $imageUrl")

                // For example, hd_src":"https:\/\/x.y\/v.mp4","sd_src gives
                // ":"https:\/\/x.y\/v.mp4"," here, which the replacements and regex below reduce
                // to the bare URL.
                var hdVideoDownloadUrl = html.substringAfter("hd_src", "").substringBefore("sd_src", "")
                var sdVideoDownloadUrl = html.substringAfter("sd_src", "").substringBefore("\",", "")

                // Undo JSON escaping and URL encoding in the extracted sources
                hdVideoDownloadUrl = hdVideoDownloadUrl.replace("\\\\/", "/")
                hdVideoDownloadUrl = hdVideoDownloadUrl.replace("\\/", "/")
                hdVideoDownloadUrl = hdVideoDownloadUrl.replace("\\u0025", "%")
                hdVideoDownloadUrl = hdVideoDownloadUrl.replace("%3D", "=")
                hdVideoDownloadUrl = hdVideoDownloadUrl.replace("%26", "&")
                hdVideoDownloadUrl = hdVideoDownloadUrl.replace("%2B", "+")
                hdVideoDownloadUrl = hdVideoDownloadUrl.replace("%2F", "/")
                hdVideoDownloadUrl = hdVideoDownloadUrl.replace("%3F", "?")
                hdVideoDownloadUrl = hdVideoDownloadUrl.replace("%40", "@")

                sdVideoDownloadUrl = sdVideoDownloadUrl.replace("\\\\/", "/")
                sdVideoDownloadUrl = sdVideoDownloadUrl.replace("\\/", "/")
                sdVideoDownloadUrl = sdVideoDownloadUrl.replace("\\u0025", "%")
                sdVideoDownloadUrl = sdVideoDownloadUrl.replace("%3D", "=")
                sdVideoDownloadUrl = sdVideoDownloadUrl.replace("%26", "&")
                sdVideoDownloadUrl = sdVideoDownloadUrl.replace("%2B", "+")
                sdVideoDownloadUrl = sdVideoDownloadUrl.replace("%2F", "/")
                sdVideoDownloadUrl = sdVideoDownloadUrl.replace("%3F", "?")
                sdVideoDownloadUrl = sdVideoDownloadUrl.replace("%40", "@")

                // Group 0 is requested, and the pattern's character classes exclude quotes, so the
                // trailing "," is dropped. Only the HD value is also passed through
                // HtmlUtils.unescapeHtml.
                hdVideoDownloadUrl = HtmlUtils.unescapeHtml(
                    HtmlUtils.extractGroup(hdVideoDownloadUrl,
                        "(http|ftp|https):\\/\\/([\\w_-]+(?:(?:\\.[\\w_-]+)+))([\\w.,@?^=%&:/~+#-]*[\\w@?^=%&/~+#-])?", 0
                    )
                )

                sdVideoDownloadUrl = HtmlUtils.extractGroup(sdVideoDownloadUrl,
                    "(http|ftp|https):\\/\\/([\\w_-]+(?:(?:\\.[\\w_-]+)+))([\\w.,@?^=%&:/~+#-]*[\\w@?^=%&/~+#-])?", 0
                )


                Timber.d("HD Src \"hd_src\": $hdVideoDownloadUrl")
                Timber.d("SD Src sdVideoDownloadUrl: $sdVideoDownloadUrl")
                // Both entries share this one millisecond-timestamp name, so they get the same
                // title and file path.
                val filename = System.currentTimeMillis().toString() + ".mp4"

                // SD is inserted first, so iterating the LinkedHashMap yields sd before hd.
                if (sdVideoDownloadUrl.isNotEmpty() && URLUtil.isValidUrl(sdVideoDownloadUrl)) {
                    videoUrls["sd"] = VideoEntity(
                        videoUrl = sdVideoDownloadUrl,
                        title = filename,
                        filePath = DownloadDirectory.getDownloadFolder().toString() + "/" + filename,
                        imageUrl = imageUrl
                    )
                }
                if (hdVideoDownloadUrl.isNotEmpty() && URLUtil.isValidUrl(hdVideoDownloadUrl)) {
                    videoUrls["hd"] = VideoEntity(
                        videoUrl = hdVideoDownloadUrl,
                        title = filename,
                        filePath = DownloadDirectory.getDownloadFolder().toString() + "/" + filename,
                        imageUrl = imageUrl
                    )
                }

            }

            return@withContext videoUrls
        }
    }

}
