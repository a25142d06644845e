/*
 * A display's server id and the label shown when picking it.
 */
package dk.elvabex.pos.sunmicustomerdisplay

data class DisplayInfo(
    val id: Int,
    val posUser: String
)
