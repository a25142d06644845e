/*
 * Immutable snapshot of one display reply from the server: its version, screen, lines, payments,
 * totals and QR strings.
 */
package dk.elvabex.pos.sunmicustomerdisplay

data class CurrentDisplayState(
    val version: String,
    val screen: String,
    val displayName: String,
    val currency: String,
    val lines: List<DisplayLine>,
    val payments: List<DisplayPayment>,
    val subtotal: Double,
    val total: Double,
    val mobilepayQr: String,
    val receiptQr: String
)
