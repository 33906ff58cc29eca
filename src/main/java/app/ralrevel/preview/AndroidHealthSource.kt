/*
 * Adapts the Health Connect client to HealthSourcePort by mapping each string kind to a record
 * class through sourceHealthTypes and returning results as HealthPage values of HealthEdit
 * entries. The permission and feature checks test available() before they touch the client. A
 * caller reads a time window page by page with read, takes a token, and then polls changes with
 * each token that comes back. The permitted and permissions members decide which kinds may be read
 * at all.
 */
package app.ralrevel.preview

import android.content.Context
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.HealthConnectFeatures
import androidx.health.connect.client.changes.DeletionChange
import androidx.health.connect.client.changes.UpsertionChange
import androidx.health.connect.client.permission.HealthPermission
import androidx.health.connect.client.records.Record
import androidx.health.connect.client.request.ChangesTokenRequest
import androidx.health.connect.client.request.ReadRecordsRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.Instant
import kotlin.reflect.KClass

class AndroidHealthSource(private val context: Context) : HealthSourcePort {
    fun available(): Boolean = HealthConnectClient.getSdkStatus(context) == HealthConnectClient.SDK_AVAILABLE
    /**
     * This is a getter, so each use calls getOrCreate again and the class keeps no client of its
     * own.
     */
    private val client: HealthConnectClient
        get() = HealthConnectClient.getOrCreate(context)

    fun supported(kind: String): Boolean {
        // A kind absent from optionalHealthFeatures needs no feature and counts as supported even
        // when Health Connect is unavailable; a listed kind needs both the SDK and that feature's
        // available status.
        val feature = optionalHealthFeatures[kind] ?: return true
        return available() &&
            client.features.getFeatureStatus(feature) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE
    }

    val permissions: Set<String> get() {
        // Unsupported optional kinds are dropped, and the set removes any duplicate permission.
        val types = sourceHealthTypes.filter { supported(it.key) }
        return types.values
            .map { HealthPermission.getReadPermission(it) }.toSet()
    }

    // Feature 1 is reading health data in the background.
    fun backgroundSupported(): Boolean =
        available() && client.features.getFeatureStatus(
            1,
        ) == HealthConnectFeatures.FEATURE_STATUS_AVAILABLE

    suspend fun granted(): Set<String> =
        if (available()) client.permissionController.getGrantedPermissions() else emptySet()

    suspend fun backgroundAllowed(): Boolean =
        backgroundSupported() &&
            "android.permission.health.READ_HEALTH_DATA_IN_BACKGROUND" in client.permissionController.getGrantedPermissions()

    override suspend fun permitted(kind: String): Boolean =
        available() && supported(kind) &&
            HealthPermission.getReadPermission(sourceHealthTypes.getValue(kind)) in
                client.permissionController.getGrantedPermissions()

    override suspend fun token(kind: String): String =
        client.getChangesToken(ChangesTokenRequest(setOf(sourceHealthTypes.getValue(kind))))

    override suspend fun read(kind: String, start: Instant, end: Instant, page: String?): HealthPage =
        readTyped(sourceHealthTypes.getValue(kind), start, end, page)

    override suspend fun changes(kind: String, token: String): HealthPage {
        // Each upsertion becomes its record's edit and each deletion a Delete of its id, while any
        // other change type throws. The page also carries the next token, whether more changes
        // remain, and whether the token has expired.
        val response = client.getChanges(token)
        return HealthPage(
            response.changes.map {
                when (it) {
                    is UpsertionChange -> it.record.edit()
                    is DeletionChange -> HealthEdit.Delete(it.recordId)
                    else -> error("unknown_health_change")
                }
            },
            response.nextChangesToken,
            response.hasMore,
            response.changesTokenExpired,
        )
    }

    private suspend fun <T : Record> readTyped(type: KClass<T>, start: Instant, end: Instant, page: String?): HealthPage {
        val response = client.readRecords(
            ReadRecordsRequest(type, TimeRangeFilter.between(start, end), pageSize = 100, pageToken = page),
        )
        // An empty page token counts as none, so the last page reports a null token and hasMore
        // false. Pages are requested 100 records at a time.
        val nextPage = response.pageToken?.takeIf(String::isNotEmpty)
        return HealthPage(response.records.map(Record::edit), nextPage, nextPage != null)
    }
}
