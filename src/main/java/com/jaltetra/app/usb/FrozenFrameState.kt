/*
 * Being sealed, a when over this state needs no else branch, because all four cases are known.
 */
package com.jaltetra.app.usb

/** States of a frozen preview frame: live stream, capture pending, captured JPEG or failure. */
sealed interface FrozenFrameState {
    data object Live : FrozenFrameState
    data object Capturing : FrozenFrameState
    data class Frozen(val jpeg: ByteArray) : FrozenFrameState
    data class Failed(val message: String) : FrozenFrameState
}
