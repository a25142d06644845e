/*
 * Immutable value holding a quantity, a text and a line total.
 */
package dk.elvabex.pos.sunmicustomerdisplay

data class DisplayLine(
    val quantity: Double,
    val text: String,
    val lineTotal: Double
)
