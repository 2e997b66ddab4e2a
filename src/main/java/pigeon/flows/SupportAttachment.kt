/*
 * Holds one file as a name, raw bytes and a content type, moved to and from the list [fileName,
 * data, contentType].
 */
package pigeon.flows

data class SupportAttachment (
  val fileName: String,
  val data: ByteArray,
  val contentType: String
)
 {
  companion object {
    @Suppress("LocalVariableName")
    fun fromList(pigeonVar_list: List<Any?>): SupportAttachment {
      val fileName = pigeonVar_list[0] as String
      // The cast does not copy the array, so this attachment shares its bytes with the source
      // list.
      val data = pigeonVar_list[1] as ByteArray
      val contentType = pigeonVar_list[2] as String
      return SupportAttachment(fileName, data, contentType)
    }
  }
  fun toList(): List<Any?> {
    // The list holds the same array reference, so changes to its bytes show through both the list
    // and the attachment.
    return listOf(
      fileName,
      data,
      contentType,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is SupportAttachment) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())
  }
  // Hashes the bytes by content, as equals compares them.
  override fun hashCode(): Int = listOf(fileName, data.contentHashCode(), contentType).hashCode()
}
