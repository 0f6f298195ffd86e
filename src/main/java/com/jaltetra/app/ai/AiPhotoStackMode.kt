/*
 * Stack modes, each with the integer passed to native code and stored in preferences.
 */
package com.jaltetra.app.ai

enum class AiPhotoStackMode(val nativeValue: Int) {
    Off(0),
    Pro(1),
    ProPlus(2),
}
