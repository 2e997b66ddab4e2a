package pigeon.flows

/**
 * One value per LogUtility level, as the library's own LogType; travels as its raw index.
 */
enum class LogType(val raw: Int) {
  MESSAGE(0),
  ERROR(1),
  WARNING(2);

  companion object {
    fun ofRaw(raw: Int): LogType? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
