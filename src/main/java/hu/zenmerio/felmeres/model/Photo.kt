/*
 * Immutable photo record tied to a grave by graveId; location and exportedIn are nullable.
 */
package hu.zenmerio.felmeres.model

data class Photo(
    val photoId: String,
    val graveId: Long,
    val filePath: String,
    val createdAt: Long,
    val latitude: Double?,
    val longitude: Double?,
    val altitude: Double?,
    val accuracy: Float?,
    val exportedIn: String?
)
