/*
 * The camera tab for every state but Previewing: what the app knows of the USB camera, with the
 * one action that moves it on (connect, open the preview, or detect again).
 */
package com.jaltetra.app.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.unit.dp
import com.jaltetra.app.ui.theme.Danger
import com.jaltetra.app.ui.theme.Ink
import com.jaltetra.app.ui.theme.MintDeep
import com.jaltetra.app.ui.theme.Slate
import com.jaltetra.app.usb.UsbProbeState

/**
 * Shows a fixed heading and intro, then a card whose contents come from a when over usbProbeState.
 * Waiting states show a spinner and no button. States that need the user show a button, and every
 * one of those buttons calls the same onConnectUsb, so the caller decides what each press does. An
 * outlined button for the disconnect test appears only when showDisconnectTest is set.
 */
@Composable
internal fun DisconnectedScreen(
    padding: PaddingValues,
    usbProbeState: UsbProbeState,
    onConnectUsb: () -> Unit,
    showDisconnectTest: Boolean,
    onDisconnectTest: () -> Unit,
) {
    // The scaffold padding is applied before verticalScroll, so the scroll area stays inside it.
    // The 20 dp padding sits inside the scroll and moves with the content.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(padding)
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp),
    ) {
        Text("让细节，\n自然显现。", style = MaterialTheme.typography.headlineMedium, color = Ink)
        Text("连接你的 USB 摄像头，获得专注、清晰且没有多余干扰的实时画面。", color = Slate)
        Card(modifier = Modifier.fillMaxWidth()) {
            Column(Modifier.padding(18.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                when (usbProbeState) {
                    UsbProbeState.Idle -> {
                        StatusHeader(Icons.Default.Usb, "等待连接")
                        Text("连接 OTG 转接头与摄像头", color = Slate)
                        // Idle, DeviceAvailable, Ready and Error all hand their button to
                        // onConnectUsb; only the label differs.
                        Button(onClick = onConnectUsb) { Text("连接设备") }
                    }
                    // Searching, PermissionPending and Opening offer no button, so nothing can be
                    // pressed until the state moves on.
                    UsbProbeState.Searching -> {
                        CircularProgressIndicator(Modifier.size(28.dp))
                        Text("正在查找 USB 摄像头", color = Ink)
                    }
                    is UsbProbeState.DeviceAvailable -> {
                        StatusHeader(Icons.Default.CameraAlt, "已发现 UVC 摄像头")
                        Text(usbProbeState.device.modelDescription, style = MaterialTheme.typography.titleMedium)
                        Text(usbProbeState.device.displayId, color = Slate)
                        Button(onClick = onConnectUsb) { Text("打开预览") }
                    }
                    is UsbProbeState.PermissionPending -> {
                        CircularProgressIndicator(Modifier.size(28.dp))
                        Text("等待系统授权", color = Ink)
                        Text("允许 FRIENDKAM 访问 USB 设备", color = Slate)
                    }
                    is UsbProbeState.Opening -> {
                        CircularProgressIndicator(Modifier.size(28.dp))
                        Text("正在打开预览", color = Ink)
                        Text(usbProbeState.device.modelDescription, color = Slate)
                    }
                    is UsbProbeState.Ready -> {
                        StatusHeader(Icons.Default.CameraAlt, "设备已连接")
                        Text(usbProbeState.device.modelDescription, style = MaterialTheme.typography.titleMedium)
                        // The native report is shown as it was received, in the small body style.
                        Text(usbProbeState.nativeReport, color = Slate, style = MaterialTheme.typography.bodySmall)
                        Button(onClick = onConnectUsb) { Text("打开预览") }
                    }
                    is UsbProbeState.Error -> {
                        StatusHeader(Icons.Default.ErrorOutline, "连接遇到问题", Danger)
                        Text(usbProbeState.message, color = Ink)
                        // A blank recovery hint is left out rather than shown as an empty line.
                        if (usbProbeState.recovery.isNotBlank()) Text(usbProbeState.recovery, color = Slate)
                        Button(onClick = onConnectUsb) { Text("重新检测") }
                    }
                    is UsbProbeState.Previewing -> Text("正在预览")
                }
            }
        }
        if (showDisconnectTest) {
            OutlinedButton(onClick = onDisconnectTest) { Text("测试传输中拔出") }
        }
    }
}

/**
 * Puts the icon and title on one vertically centred row. The tint defaults to MintDeep, and the
 * error state passes Danger.
 */
@Composable
private fun StatusHeader(icon: ImageVector, title: String, tint: Color = MintDeep) {
    Row(
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // No content description, because the title beside the icon already says what it means.
        Icon(icon, contentDescription = null, tint = tint)
        Text(title, style = MaterialTheme.typography.titleMedium, color = Ink)
    }
}
