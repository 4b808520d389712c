/*
 * Immutable value holding one grave's identifiers, display texts and existing photo count.
 */
package hu.zenmerio.felmeres.model

data class Grave(
    val graveId: Long,
    val sortIndex: Int,
    val graveCode: String,
    val deceasedDisplay: String,
    val sizeText: String,
    val graveType: String,
    val existingPhotoCount: Int
)
