/*
 * Two capture sources; Capturing and AiProcessing states default to SCREEN.
 */
package com.jaltetra.app.usb

enum class PhotoCaptureSource {
    SCREEN,
    HARDWARE,
}
