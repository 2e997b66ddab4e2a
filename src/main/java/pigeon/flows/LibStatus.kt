package pigeon.flows

/**
 * The library's state as Dart sees it: SmFlowStatus folded into one value; travels as its raw index.
 */
enum class LibStatus(val raw: Int) {
  LOADING(0),
  DONE(1),
  ERROR(2),
  NETWORK_ERROR(3);

  companion object {
    fun ofRaw(raw: Int): LibStatus? {
      return values().firstOrNull { it.raw == raw }
    }
  }
}
