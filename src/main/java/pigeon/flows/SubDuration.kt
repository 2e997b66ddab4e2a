package pigeon.flows

/**
 * A subscription product's billing period; travels as its raw index.
 */
enum class SubDuration(val raw: Int) {
  WEEK(0),
  MONTH(1),
  YEAR(2);

  companion object {
    fun ofRaw(raw: Int): SubDuration? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
