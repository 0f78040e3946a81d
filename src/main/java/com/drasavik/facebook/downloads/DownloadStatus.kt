/*
 * Five states a download can be in, each tagged with an integer.
 */
package com.drasavik.facebook.downloads

enum class DownloadStatus(value: Int) {
    PENDING(0),
    RUNNING(1),
    COMPLETED(2),
    ERROR(3),
    PAUSED(4)
}
