/*
 * Bundles a support message made of an email, topic, subject and description with attachments that
 * may include null entries. The message is encoded as a five-element list in that order.
 */
package pigeon.flows

data class SupportRequest (
  val email: String,
  val topic: String,
  val subject: String,
  val description: String,
  val attachments: List<SupportAttachment?> = listOf()
)
 {
  companion object {
    @Suppress("LocalVariableName")
    fun fromList(pigeonVar_list: List<Any?>): SupportRequest {
      val email = pigeonVar_list[0] as String
      val topic = pigeonVar_list[1] as String
      val subject = pigeonVar_list[2] as String
      val description = pigeonVar_list[3] as String
      // The cast does not check the items, so a wrong item type only fails once an element is read
      // as a SupportAttachment.
      val attachments = pigeonVar_list[4] as List<SupportAttachment?>
      return SupportRequest(email, topic, subject, description, attachments)
    }
  }
  fun toList(): List<Any?> {
    return listOf(
      email,
      topic,
      subject,
      description,
      attachments,
    )
  }
  override fun equals(other: Any?): Boolean {
    if (other !is SupportRequest) {
      return false
    }
    if (this === other) {
      return true
    }
    return PigeonUtils.deepEquals(toList(), other.toList())
  }
  /**
   * Hashing the list calls each attachment's hashCode, which hashes bytes by content, so requests
   * with equal bytes hash alike.
   */
  override fun hashCode(): Int = toList().hashCode()
}
