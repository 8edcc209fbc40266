/*
 * Represents placement as bit flags: one bit per side, corners join two bits, and Center sets
 * none.
 */
package com.norbefen.charts.common.model

@JvmInline
value class Position(val mask: Int) {
    companion object {
        val Top         = Position(0x1)
        val Bottom      = Position(0x2)
        val Left        = Position(0x4)
        val Right       = Position(0x8)
        val TopLeft     = Top or Left
        val TopRight    = Top or Right
        val Center      = Position(0x0)
        val BottomLeft  = Bottom or Left
        val BottomRight = Bottom or Right
    }

    inline infix fun or(other: Position) = Position(mask or other.mask)
    inline infix fun and(other: Position) = Position(mask and other.mask)

    /**
     * Holds when all of other's bits are set here, so TopLeft contains Top, and every position
     * contains Center.
     */
    inline operator fun contains(other: Position): Boolean {
        val intersection = mask and other.mask
        return intersection == other.mask
    }
}
