// The binder interface of CameraNativeService, which runs the native camera library in its own
// process; RemoteUsbNativeBackend calls it. Capture results come back as the read end of a pipe.
package com.jaltetra.app.camera.ipc;

import android.os.ParcelFileDescriptor;
import android.view.Surface;

interface ICameraNativeService {
    int processId();
    String version();
    String probe(in ParcelFileDescriptor systemFd, boolean waitForDisconnect);
    long startPreview(in ParcelFileDescriptor systemFd, int pixelFormat, int width, int height, int fps);
    String previewProfiles(long sessionHandle);
    void setPreviewSurface(long sessionHandle, in Surface surface);
    String setPreviewRestorationEnabled(long sessionHandle, boolean enabled);
    ParcelFileDescriptor capturePreviewJpeg(long sessionHandle, int quality, int timeoutMilliseconds,
            int interpolationAlgorithm, int outputWidth, int outputHeight);
    ParcelFileDescriptor captureAiPhotoStackJpeg(long sessionHandle, int quality, int frameCount,
            int mode, int timeoutMilliseconds, int interpolationAlgorithm, int outputWidth,
            int outputHeight);
    ParcelFileDescriptor capturePreviewRestorationPair(long sessionHandle, int timeoutMilliseconds);
    String startPreviewRecording(long sessionHandle, in ParcelFileDescriptor outputFd,
            String codecName, int colorFormat, int bitRate, int interpolationAlgorithm,
            int outputWidth, int outputHeight, int temporalInterpolationAlgorithm,
            in byte[] watermarkRgba, int watermarkWidth, int watermarkHeight,
            int watermarkPosition);
    String updatePreviewRecordingWatermark(long sessionHandle, in byte[] watermarkRgba,
            int watermarkWidth, int watermarkHeight, int watermarkPosition);
    String previewRecordingReport(long sessionHandle);
    String previewControls(long sessionHandle);
    String setPreviewControl(long sessionHandle, int controlId, int value);
    String stopPreviewRecording(long sessionHandle);
    String previewReport(long sessionHandle);
    double previewActualFps(long sessionHandle);
    boolean previewHardwareTriggerEnabled(long sessionHandle);
    long previewHardwareTriggerSequence(long sessionHandle);
    String stopPreview(long sessionHandle);
}
