/*
 * Round-trips one instance of each message class through PigeonCodec, encoding it to a buffer and
 * decoding it again, and checks that each result equals the original. The values cover the codec's
 * nested cases: enums inside classes, maps that hold lists with a null, byte arrays, nullable
 * fields left null, and a SupportAttachment reused inside SupportRequest's list next to a null.
 */
package pigeon.flows

import org.junit.Assert.assertEquals
import org.junit.Test

class PigeonCodecTest {
    @Test
    fun everyDataClassAndEnumComesBackEqual() {
        val attachment = SupportAttachment("shot.png", byteArrayOf(1, 2, 3), "image/png")
        val messages = listOf(
            InitNativeData("doc", "pro_subs", "key", "1.0", "https://p", "https://t", "help@x", true),
            InitNativeWindowsData("s", "app", "y", "yt", "m", "mt", "ga", "sec", "https://b", null, "uet"),
            LibStatusInfo(LibStatus.NETWORK_ERROR, "offline", "1"),
            UserSubInfo(listOf("pro_subs"), "store", "2"),
            LogData("dart", "hello", LogType.WARNING),
            AnalyticsMessage("ev", mapOf("a" to "b", "n" to 3, "nested" to listOf(1.5, null)), 42L),
            MonetizationPlacement("pl", mapOf("count" to 2)),
            MonetizationPlacementCheckResponse(true, "BLOCKED"),
            PurchaseResponse(PurchaseResult.DECLINED, null),
            PaywallCustomCallbackResult(true, mapOf("k" to byteArrayOf(9))),
            RestorePurchaseResult(false, "none"),
            RemoteTest("t", "def"),
            RemoteTestResult("t", "val"),
            StoreProduct("id", null, 9.99, "EUR", SubDuration.YEAR, 3L),
            attachment,
            SupportRequest("a@b", "Bug", "subj", "description", listOf(attachment, null)),
            SupportSubmitResult(false, "no"),
        )
        val codec = PigeonCodec()
        for (message in messages) {
            // The encoded buffer comes back positioned after its last byte. flip sets the limit
            // there and the position to 0, so decodeMessage reads the encoded bytes from the
            // start.
            val decoded = codec.decodeMessage(codec.encodeMessage(message).also { it.flip() })
            assertEquals(message, decoded)
        }
    }
}
