/*
 * Wraps the club endpoints of ApiService in Result values: a non-success HTTP response becomes
 * ApiError.Http with its status code and error body text, and any exception thrown during the call
 * becomes ApiError.Network. Only the caller's own club list is cached in memory; getMyClubs reads
 * and fills it under a mutex, and createClub, updateClub, joinClub and leaveClub clear it after a
 * successful response so the next read refetches. List responses are parsed by reading a named
 * JSON array and keeping only its object elements. Single-club responses accept the club either
 * under a "club" key or as the whole body.
 */
package org.bravorix.android.features.club.data

import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.JsonObject
import org.bravorix.android.core.network.ApiError
import org.bravorix.android.core.network.ApiService
import org.bravorix.android.core.util.arrayOrNull
import org.bravorix.android.core.util.buildJsonObject
import org.bravorix.android.core.util.objectOrNull

/**
 * Singleton scope means every injection point in the component shares this instance, and therefore
 * shares one club cache.
 */
@Singleton
class ClubRepository @Inject constructor(
    private val api: ApiService
) {

    /**
     * Null means nothing is cached. Only getMyClubs sets it; invalidateClubsCache clears it.
     */
    private var cachedClubs: List<Club>? = null
    /**
     * Time in milliseconds of the last successful fetch. It is reset to 0 together with the list
     * on invalidation.
     */
    private var cacheTimestamp: Long = 0L
    private val cacheMutex = Mutex()
    /**
     * Cache lifetime is five seconds. For example, after a fetch at t=1000, a call at t=5999 gives
     * 4999 < 5000 and is served from the cache, while a call at t=6000 refetches.
     */
    private val cacheTtlMs = 5_000L

    /**
     * withLock serializes concurrent callers, so a caller that waits behind an in-flight fetch
     * then finds the fresh list instead of issuing a second request. The returns inside are
     * non-local returns through the inline withLock.
     */
    suspend fun getMyClubs(): Result<List<Club>> = cacheMutex.withLock {
        val now = System.currentTimeMillis()
        // Serve the cached list while it is still fresh
        cachedClubs?.let { cached ->
            if (now - cacheTimestamp < cacheTtlMs) {
                return Result.success(cached)
            }
        }

        // Failed fetches leave the cache fields untouched, so the stale list is not served and the
        // next call retries.
        try {
            val resp = api.getClubs()
            if (!resp.isSuccessful) {
                return Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
            }
            // A null body makes the !! throw, and the catch below reports that as
            // ApiError.Network.
            val body = resp.body()!!
            // A missing "clubs" array yields an empty list, and elements that are not JSON objects
            // are skipped.
            val items = body.arrayOrNull("clubs")
                ?.mapNotNull { (it as? JsonObject)?.let { obj -> Club.fromJson(obj) } }
                .orEmpty()
            cachedClubs = items
            // The timestamp is taken after the response arrives, so the five-second lifetime
            // counts from receipt of the data rather than from when the request started.
            cacheTimestamp = System.currentTimeMillis()
            Result.success(items)
        } catch (e: Exception) {
            Result.failure(ApiError.Network(e))
        }
    }

    /**
     * Not suspending and does not take cacheMutex. Clearing both fields makes the next getMyClubs
     * call miss the cache and go to the network.
     */
    fun invalidateClubsCache() {
        cachedClubs = null
        cacheTimestamp = 0L
    }

    /**
     * Results are never cached.
     */
    suspend fun searchClubs(query: String): Result<List<Club>> = try {
        // Parses the response the same way as getMyClubs: the "clubs" array, with non-object
        // elements dropped.
        val resp = api.searchClubs(query)
        if (!resp.isSuccessful) {
            Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        } else {
            val body = resp.body()!!
            Result.success(
                body.arrayOrNull("clubs")
                    ?.mapNotNull { (it as? JsonObject)?.let { obj -> Club.fromJson(obj) } }
                    .orEmpty()
            )
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun getClubDetail(clubId: Int): Result<Club> = try {
        val resp = api.getClubDetail(clubId)
        if (!resp.isSuccessful) {
            Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        } else {
            val body = resp.body()!!
            // If the body has no "club" object, the whole body is parsed as the club.
            val clubObj = body.objectOrNull("club") ?: body
            Result.success(Club.fromJson(clubObj))
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun createClub(
        name: String,
        shortName: String,
        description: String?
    ): Result<Club> = try {
        // A null description is left out of the request entirely rather than being sent as a JSON
        // null.
        val req = if (description != null) {
            buildJsonObject(
                "name" to name,
                "short_name" to shortName,
                "description" to description
            )
        } else {
            buildJsonObject(
                "name" to name,
                "short_name" to shortName
            )
        }
        val resp = api.createClub(req)
        if (!resp.isSuccessful) {
            val error = resp.errorBody()?.string()
            Result.failure(ApiError.Http(resp.code(), error))
        } else {
            val body = resp.body()!!
            val clubObj = body.objectOrNull("club") ?: body
            // Cleared only on success, since a new club can change the caller's club list.
            invalidateClubsCache()
            Result.success(Club.fromJson(clubObj))
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun updateClub(
        clubId: Int,
        name: String?,
        shortName: String?,
        description: String?
    ): Result<Club> = try {
        // Only non-null arguments become fields, so null means "leave unchanged". If all three are
        // null, an empty object is sent.
        val fields = mutableListOf<Pair<String, String>>()
        if (name != null) fields.add("name" to name)
        if (shortName != null) fields.add("short_name" to shortName)
        if (description != null) fields.add("description" to description)
        val req = buildJsonObject(*fields.toTypedArray())
        val resp = api.updateClub(clubId, req)
        if (!resp.isSuccessful) {
            val error = resp.errorBody()?.string()
            Result.failure(ApiError.Http(resp.code(), error))
        } else {
            val body = resp.body()!!
            val clubObj = body.objectOrNull("club") ?: body
            invalidateClubsCache()
            Result.success(Club.fromJson(clubObj))
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun joinClub(clubId: Int, message: String?): Result<Unit> = try {
        // Without a message, the request still carries an empty JSON object as its body.
        val req = if (message != null) buildJsonObject("message" to message) else buildJsonObject()
        val resp = api.joinClub(clubId, req)
        if (!resp.isSuccessful) {
            val error = resp.errorBody()?.string()
            Result.failure(ApiError.Http(resp.code(), error))
        } else {
            // Joining can change the caller's club list, so the cache is cleared on success.
            invalidateClubsCache()
            Result.success(Unit)
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun leaveClub(clubId: Int): Result<Unit> = try {
        val resp = api.leaveClub(clubId)
        if (!resp.isSuccessful) {
            Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        } else {
            // Leaving removes a club from the caller's list, so the cached copy is dropped on
            // success.
            invalidateClubsCache()
            Result.success(Unit)
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun getMembers(clubId: Int): Result<List<ClubMember>> = try {
        val resp = api.getClubMembers(clubId)
        if (!resp.isSuccessful) {
            Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        } else {
            val body = resp.body()!!
            Result.success(
                body.arrayOrNull("members")
                    ?.mapNotNull { (it as? JsonObject)?.let { obj -> ClubMember.fromJson(obj) } }
                    .orEmpty()
            )
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun getJoinRequests(clubId: Int): Result<List<ClubJoinRequest>> = try {
        val resp = api.getClubJoinRequests(clubId)
        if (!resp.isSuccessful) {
            Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        } else {
            val body = resp.body()!!
            Result.success(
                body.arrayOrNull("requests")
                    ?.mapNotNull { (it as? JsonObject)?.let { obj -> ClubJoinRequest.fromJson(obj) } }
                    .orEmpty()
            )
        }
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    /**
     * The member and join-request actions from here on never touch the club cache; success carries
     * no data.
     */
    suspend fun promoteMember(clubId: Int, userId: Int): Result<Unit> = try {
        val resp = api.promoteMember(clubId, userId)
        if (!resp.isSuccessful) Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        else Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun demoteMember(clubId: Int, userId: Int): Result<Unit> = try {
        val resp = api.demoteMember(clubId, userId)
        if (!resp.isSuccessful) Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        else Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun banMember(clubId: Int, userId: Int): Result<Unit> = try {
        val resp = api.banMember(clubId, userId)
        if (!resp.isSuccessful) Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        else Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun removeMember(clubId: Int, userId: Int): Result<Unit> = try {
        val resp = api.removeMember(clubId, userId)
        if (!resp.isSuccessful) Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        else Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun approveRequest(clubId: Int, requestId: Int): Result<Unit> = try {
        // Identifies the request by requestId within clubId; the success body is not read.
        val resp = api.approveJoinRequest(clubId, requestId)
        if (!resp.isSuccessful) Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        else Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }

    suspend fun rejectRequest(clubId: Int, requestId: Int): Result<Unit> = try {
        val resp = api.rejectJoinRequest(clubId, requestId)
        if (!resp.isSuccessful) Result.failure(ApiError.Http(resp.code(), resp.errorBody()?.string()))
        else Result.success(Unit)
    } catch (e: Exception) {
        Result.failure(ApiError.Network(e))
    }
}
