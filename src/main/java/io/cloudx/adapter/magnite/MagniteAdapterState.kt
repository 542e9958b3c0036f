/*
 * Holds one process-wide snapshot of the Magnite account ID, site ID and zone IDs. store replaces
 * the whole snapshot, and getSnapshot returns the latest one.
 */
package io.cloudx.adapter.magnite

internal object MagniteAdapterState {

    data class Snapshot(
        val accountId: String?,
        val siteId: String?,
        val zoneIds: List<String>
    )

    /**
     * Volatile so that readers on other threads see the newest snapshot, which is replaced whole
     * and never changed in place.
     */
    @Volatile
    private var current: Snapshot = Snapshot(accountId = null, siteId = null, zoneIds = emptyList())

    fun store(accountId: String?, siteId: String?, zoneIds: List<String>) {
        /**
         * toList copies the IDs, so later changes to the caller's list do not reach the snapshot.
         */
        current = Snapshot(accountId = accountId, siteId = siteId, zoneIds = zoneIds.toList())
    }

    fun getSnapshot(): Snapshot = current
}
