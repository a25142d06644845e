/*
 * Immutable value pairing a payment type string with an amount.
 */
package dk.elvabex.pos.sunmicustomerdisplay

data class DisplayPayment(
    val type: String,
    val amount: Double
)
