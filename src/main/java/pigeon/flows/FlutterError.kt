/*
 * Throwable carrying an error code, an optional message and optional details.
 */
package pigeon.flows

class FlutterError(
    val code: String,
    override val message: String? = null,
    val details: Any? = null,
) : Throwable()
