package pigeon.flows

/**
 * A paywall's outcome: a purchase or restore made the user pro, or the paywall closed without one.
 */
enum class PurchaseResult(val raw: Int) {
  PURCHASED(0),
  DECLINED(1);

  companion object {
    fun ofRaw(raw: Int): PurchaseResult? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
