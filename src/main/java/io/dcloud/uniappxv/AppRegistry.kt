package io.dcloud.uniappxv

import java.util.concurrent.ConcurrentHashMap

/** Process start time and one launch record per appId. */
object AppRegistry {
    var startTimeMillis = 0L

    private val launchRecords = ConcurrentHashMap<String, LaunchRecord>()

    /**
     * The first call makes the record; later calls for that appId return the same one.
     */
    fun getLaunchRecord(appId: String): LaunchRecord = launchRecords.getOrPut(appId) { LaunchRecord() }

    class LaunchRecord {
        /** When the last launch of the app began, in ms. */
        var startTime = 0L
    }
}
