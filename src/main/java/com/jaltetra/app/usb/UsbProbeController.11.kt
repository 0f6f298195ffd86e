/*
 * Helpers that turn device names, preview state and native report text into decisions about USB
 * camera sessions, each a pure function of its arguments.
 */
package com.jaltetra.app.usb

/**
 * Matches at the start of the report or after a " · " separator, so "fps 30 · transfer callbacks
 * 12" yields 12.
 */
private val PREVIEW_TRANSFER_CALLBACK_COUNT =
    Regex("""(?:^| · )transfer callbacks (\d+)""")

private val RECORDING_TERMINAL_ERROR =
    Regex("""(?:^| · )error (.+)$""")

// An active device takes precedence; otherwise the first tracked device that is no longer attached is returned.
internal fun firstMissingTrackedUsbDevice(
    attachedDeviceNames: Set<String>,
    activeDeviceName: String?,
    pendingDeviceName: String?,
    rememberedDeviceName: String?,
    openingDeviceName: String? = null,
): String? {
    if (activeDeviceName != null) {
        // With an active device, the other names are ignored even if they are no longer attached.
        return activeDeviceName.takeIf { activeDeviceName !in attachedDeviceNames }
    }

    // The order sets priority (opening, then pending, then remembered): with attached {A}, opening
    // A and pending B, the result is B.
    return listOfNotNull(openingDeviceName, pendingDeviceName, rememberedDeviceName)
        .distinct()
        .firstOrNull { it !in attachedDeviceNames }
}

internal fun ownsCameraSession(
    hasActivePreview: Boolean,
    openingDeviceName: String?,
    pendingPermissionDeviceName: String?,
) = hasActivePreview || openingDeviceName != null || pendingPermissionDeviceName != null

internal fun supportsRealtimeRestoration(
    width: Int,
    height: Int,
) = width in 1..640 && height in 1..480

internal fun recordingTerminalError(report: String) =
    RECORDING_TERMINAL_ERROR.find(report)
        ?.groupValues
        ?.get(1)
        ?.takeIf { it.isNotBlank() }

internal fun previewTransportCallbackCount(nativeReport: String): Long? =
    PREVIEW_TRANSFER_CALLBACK_COUNT.find(nativeReport)
        ?.groupValues
        ?.get(1)
        ?.toLongOrNull()

/**
 * Always true when not required; otherwise progress must be positive, not in the future and within
 * the grace period, so last 1000, now 1500 and grace 500 passes.
 */
internal fun isRecentTransportProgress(
    required: Boolean,
    lastProgressElapsedRealtime: Long,
    nowElapsedRealtime: Long,
    graceMilliseconds: Long,
) = !required ||
    (lastProgressElapsedRealtime > 0L &&
        nowElapsedRealtime >= lastProgressElapsedRealtime &&
        nowElapsedRealtime - lastProgressElapsedRealtime <= graceMilliseconds)
