/*
 * Translates fixed Chinese interface strings into English. An exact-match table is consulted
 * first. If the string is absent, a chain of whole-string regular expressions rebuilds messages
 * that embed counts, names, times or dates. Some patterns feed their captured text back into
 * translate, so a composite string such as a label plus a count is translated piece by piece,
 * while other captures are copied through untouched. Month and day captures become English month
 * names through a small helper, and text that matches nothing comes back unchanged, so callers
 * always receive a usable string.
 */
package com.jaltetra.app.localization

/**
 * The object is internal, so AppLanguage reaches translate while the table stays private. The
 * LongLine suppression covers the long literal entries below.
 */
@Suppress("LongLine")
internal object EnglishCopy {
    /**
     * Whole-string lookup table from Chinese source text to English, including embedded newlines
     * such as the two-line headline. Keys must match the caller's text character for character,
     * spaces and full-width punctuation included. The table is built with mapOf, so a key listed
     * twice keeps its last pair; the repeated keys here carry identical English text, so lookups
     * are unaffected.
     */
    private val exact = mapOf(
        "相机" to "Camera",
        "文件" to "Files",
        "报告" to "Reports",
        "设置" to "Settings",
        "让细节，\n自然显现。" to "See every detail,\nclearly.",
        "连接你的 USB 摄像头，获得专注、清晰且没有多余干扰的实时画面。" to
            "Connect your USB camera for a clear, focused live view without distractions.",
        "为精密观察而设计" to "Designed for precision viewing",
        "适用设备" to "Compatible devices",
        "内窥镜" to "Endoscope",
        "耳镜" to "Otoscope",
        "显微镜" to "Microscope",
        "开始之前" to "Before you begin",
        "连接 OTG 转接头与摄像头" to "Connect the OTG adapter and camera",
        "允许 FRIENDKAM 访问 USB 设备" to "Allow FRIENDKAM to access the USB device",
        "开始查看、拍照或录像" to "Start viewing, taking photos, or recording",
        "等待连接" to "Waiting for a camera",
        "正在查找" to "Searching",
        "正在查找摄像头" to "Searching for a camera",
        "正在查找 USB 摄像头" to "Searching for a USB camera",
        "设备已连接" to "Camera connected",
        "已发现 UVC 摄像头" to "UVC camera detected",
        "UVC 摄像头" to "UVC camera",
        "连接设备" to "Connect camera",
        "打开预览" to "Preview",
        "打开摄像头预览" to "Preview",
        "正在打开" to "Opening",
        "正在打开预览" to "Opening preview",
        "等待授权" to "Permission required",
        "等待系统授权" to "Waiting for system permission",
        "连接遇到问题" to "Connection issue",
        "重新检测" to "Try again",
        "测试传输中拔出" to "Test unplug during transfer",
        "实时预览" to "Live view",
        "正在预览" to "Live view",
        "实时预览已启动" to "Live view active",
        "预览中" to "Live",
        "UVC 已连接" to "UVC connected",
        "关闭预览" to "Close preview",
        "正在安全关闭预览" to "Closing preview safely",
        "正在显示摄像头画面" to "Preparing live view",
        "请保持摄像头与手机连接。" to "Keep the camera connected to your phone.",
        "拍照" to "Take photo",
        "开始录像" to "Start recording",
        "停止录像" to "Stop recording",
        "正在开始录像…" to "Starting recording…",
        "正在保存录像…" to "Saving recording…",
        "录像已保存到相册" to "Video saved to gallery",
        "正在保存照片…" to "Saving photo…",
        "硬件按键拍照中" to "Capturing from camera button",
        "已保存到相册" to "Saved to gallery",
        "保存中" to "Saving",
        "分辨率与格式" to "Resolution & format",
        "视频规格" to "Video format",
        "分辨率、帧率与摄像头输出格式由设备实时读取。切换时画面会短暂重连。" to
            "Resolution, frame rate, and output format are read directly from the camera. The live view briefly reconnects when you switch formats.",
        "正在切换视频规格…" to "Switching video format…",
        "请先停止录像，再切换视频规格。" to
            "Stop recording before changing the video format.",
        "当前规格" to "Current format",
        "旋转画面 90 度" to "Rotate 90°",
        "全屏显示" to "Enter full screen",
        "退出全屏" to "Exit full screen",
        "冻结画面" to "Freeze frame",
        "重新冻结画面" to "Freeze again",
        "恢复实时画面" to "Resume live view",
        "正在冻结画面" to "Freezing frame",
        "开启画质增强" to "Enable image enhancement",
        "关闭画质增强" to "Disable image enhancement",
        "打开 AI Lab" to "Open AI Lab",
        "专业影像计算" to "Professional computational imaging",
        "实时画质增强" to "Real-time image enhancement",
        "同尺寸保真恢复" to "Same-size faithful restoration",
        "同尺寸保真恢复，不改变预览分辨率" to
            "Faithful same-size restoration without changing preview resolution",
        "仅在 640×480 规格下可用" to "Available only at 640×480",
        "支持 640×480 及以下规格" to "Available at resolutions up to 640×480",
        "AI 多帧精融" to "AI Precision Stack",
        "AI 多帧精融 Pro" to "AI Precision Stack Pro",
        "AI 多帧精融 Pro+" to "AI Precision Stack Pro+",
        "拍照时采集并对齐 5 帧，融合降噪并恢复细节" to
            "Captures and aligns 5 frames for fused denoising and detail recovery",
        "自适应采集 5–8 帧，亚像素对齐并融合恢复细节" to
            "Adaptively captures 5–8 frames with subpixel alignment and detail fusion",
        "精选最多 12 帧，强化细节融合；首次拍照自动评估性能" to
            "Selects up to 12 frames for enhanced detail fusion; performance is assessed on the first capture",
        "需要 640×480 及以下规格和足够的设备性能" to
            "Requires a format up to 640×480 and sufficient device performance",
        "当前规格暂不支持，最高支持 1280×960" to
            "Unavailable at this format; supports up to 1280×960",
        "AI 多帧精融中…" to "AI Precision Stack processing…",
        "AI 精融 Pro 处理中…" to "AI Precision Stack Pro processing…",
        "AI 精融 Pro+ 处理中…" to "AI Precision Stack Pro+ processing…",
        "AI 精融照片已保存" to "AI Precision Stack photo saved",
        "AI 精融 Pro+ 照片已保存" to "AI Precision Stack Pro+ photo saved",
        "Pro+ 已安全降级为 Pro 完成。" to
            "Pro+ safely completed using Pro mode.",
        "Pro+ 已完成；当前设备后续自动使用 Pro。" to
            "Pro+ completed. This device will use Pro for future captures.",
        "AI 精融未完成，已保存清晰单帧。" to
            "AI Precision Stack could not complete. A clear single frame was saved instead.",
        "查看画质增强详情" to "View image enhancement details",
        "画质增强中" to "Enhancing image",
        "毫秒/帧" to "ms/frame",
        "画质增强" to "Image enhancement",
        "同尺寸实时恢复正在应用于预览画面" to
            "Same-size real-time restoration is active in the live view",
        "处理规格" to "Input format",
        "增强级别" to "Enhancement level",
        "标准" to "Standard",
        "处理方式" to "Processing",
        "细节恢复 · 智能降噪" to "Detail recovery · Smart denoising",
        "平均处理耗时" to "Average processing time",
        "峰值处理耗时" to "Peak processing time",
        "已增强帧数" to "Enhanced frames",
        "处理异常" to "Processing errors",
        "增强数据每秒更新；效果会随摄像头、光线与场景变化。" to
            "Enhancement data updates every second. Results vary by camera, lighting, and scene.",
        "设备参数" to "Camera controls",
        "UVC 图像参数" to "UVC image controls",
        "透明面板保留实时画面。松开滑杆后写入设备。" to
            "The translucent panel keeps the live view visible. Changes are applied when you release the slider.",
        "当前摄像头没有公开亮度、对比度、饱和度或锐度控制。" to
            "This camera does not expose brightness, contrast, saturation, or sharpness controls.",
        "亮度" to "Brightness",
        "对比度" to "Contrast",
        "饱和度" to "Saturation",
        "锐度" to "Sharpness",
        "默认" to "Default",
        "最近" to "Recent",
        "最近项目" to "Recent items",
        "照片" to "Photos",
        "视频" to "Videos",
        "关闭后返回实时预览" to "Close to return to the live view",
        "正在整理文件" to "Organizing files",
        "正在读取 FRIENDKAM 拍摄的照片与视频" to "Loading photos and videos captured with FRIENDKAM",
        "暂时无法读取文件" to "Unable to load files",
        "无法读取媒体库" to "Unable to access the media library",
        "重试" to "Try again",
        "拍照或录像后，内容会自动保存在这里" to "Photos and videos will appear here automatically.",
        "前往相机" to "Open camera",
        "打开文件" to "Open files",
        "还没有拍摄内容" to "No captures yet",
        "还没有照片" to "No photos yet",
        "还没有视频" to "No videos yet",
        "重命名" to "Rename",
        "分享" to "Share",
        "删除" to "Delete",
        "编辑文件名称" to "Rename file",
        "文件名称" to "File name",
        "文件名称已更新" to "File name updated",
        "文件名称未更新" to "File name was not updated",
        "无法修改文件名称" to "Unable to rename file",
        "所选照片和视频将从设备中永久删除，此操作无法撤销。" to
            "The selected photos and videos will be permanently deleted from this device. This cannot be undone.",
        "无法删除文件" to "Unable to delete files",
        "全选" to "Select all",
        "取消全选" to "Clear all",
        "时间未知" to "Date unavailable",
        "照片无法打开" to "Unable to open photo",
        "视频无法播放" to "Unable to play video",
        "正在打开照片" to "Opening photo",
        "正在打开视频" to "Opening video",
        "播放视频" to "Play video",
        "暂停视频" to "Pause video",
        "取消" to "Cancel",
        "完成" to "Done",
        "保存" to "Save",
        "保存中" to "Saving",
        "撤销" to "Undo",
        "重做" to "Redo",
        "画笔" to "Pen",
        "橡皮" to "Eraser",
        "文字" to "Text",
        "测量" to "Measure",
        "白色" to "White",
        "红色" to "Red",
        "橙色" to "Orange",
        "黄色" to "Yellow",
        "绿色" to "Green",
        "蓝色" to "Blue",
        "添加文字" to "Add text",
        "输入要显示在冻结画面上的标注内容" to "Enter the annotation to display on the frozen frame",
        "标注内容" to "Annotation text",
        "添加" to "Add",
        "编辑图片生成失败，请重试。" to "Unable to create the edited image. Try again.",
        "小范围擦除笔迹；触碰文字或测量线可删除整个对象" to
            "Erase strokes precisely. Tap a text label or measurement line to remove the entire object.",
        "像素测量" to "Pixel measurement",
        "毫米测量" to "Millimeter measurement",
        "未标定，不显示实际尺寸" to "Not calibrated; real-world dimensions are unavailable",
        "当前画面已标定" to "Current frame calibrated",
        "用当前线标定" to "Calibrate with current line",
        "重新标定" to "Recalibrate",
        "用当前测量线标定" to "Calibrate using current measurement line",
        "请让当前测量线准确覆盖已知标尺，再输入它代表的实际长度。" to
            "Align the current measurement line precisely with a known reference, then enter its actual length.",
        "标定仅适用于当前冻结画面；倍率、焦距或工作距离变化后需要重新标定。" to
            "Calibration applies only to this frozen frame. Recalibrate after changing magnification, focus, or working distance.",
        "实际长度（mm）" to "Actual length (mm)",
        "请输入大于 0 的长度" to "Enter a length greater than 0",
        "完成标定" to "Calibrate",
        "检测报告" to "Inspection reports",
        "报告记录" to "Report history",
        "报告模板" to "Report template",
        "选择报告模板" to "Choose report template",
        "当前模板" to "Current template",
        "8 个专业模板，选择后仍可编辑全部文字" to
            "8 professional templates · All text remains editable",
        "报告标题" to "Report title",
        "检测人员" to "Inspector",
        "检测地点" to "Inspection location",
        "检测记录" to "Inspection notes",
        "检测影像" to "Inspection images",
        "从 FRIENDKAM 图片库选择" to "Choose from FRIENDKAM",
        "图片库暂无照片" to "No photos in the FRIENDKAM library",
        "从手机或云盘导入" to "Import from device or cloud storage",
        "图注" to "Caption",
        "生成并保存报告" to "Generate and save report",
        "正在生成报告…" to "Generating report…",
        "报告已生成" to "Report generated",
        "需要处理" to "Action required",
        "报告生成失败" to "Unable to generate report",
        "导出 PDF 副本" to "Export PDF copy",
        "正在导出…" to "Exporting…",
        "报告已导出" to "Report exported",
        "报告导出失败" to "Unable to export report",
        "无法创建报告文件" to "Unable to create the report file",
        "报告标题不能为空" to "Report title cannot be empty",
        "无法打开检测影像" to "Unable to open the inspection image",
        "无法解码检测影像" to "Unable to decode the inspection image",
        "请填写报告标题" to "Enter a report title",
        "请至少选择一张检测图片" to "Select at least one inspection image",
        "选择检测影像" to "Select inspection images",
        "暂无可用于报告的照片" to "No photos are available for this report",
        "删除报告？" to "Delete report?",
        "删除报告" to "Delete report",
        "分享报告" to "Share report",
        "暂无历史报告" to "No report history",
        "还没有报告记录" to "No reports yet",
        "完成报告编辑并生成后，会按时间保存在这里。" to
            "Generated reports are saved here in chronological order.",
        "影像上移" to "Move image up",
        "影像下移" to "Move image down",
        "移除影像" to "Remove image",
        "导入影像" to "Imported image",
        "清除填写内容" to "Clear entered information",
        "清除所有填写内容？" to "Clear all entered information?",
        "文字、图注和已选影像将被清除，当前模板会保留。此操作无法撤销。" to
            "Text, captions, and selected images will be cleared. The current template will be kept. This cannot be undone.",
        "清除" to "Clear",
        "已清除填写内容" to "Entered information cleared",
        "综合检测" to "General inspection",
        "车辆内窥检测报告" to "Vehicle Borescope Inspection Report",
        "记录检测部位、异常现象、风险判断与维修建议。" to
            "Document the inspection area, visible anomalies, risk assessment, and repair recommendations.",
        "车辆与委托信息" to "Vehicle and client details",
        "客户 / 委托方" to "Customer / Client",
        "车型" to "Vehicle model",
        "里程" to "Mileage",
        "检测结论" to "Inspection findings",
        "补充说明 / 维修建议" to "Additional notes / Repair recommendations",
        "发动机" to "Engine",
        "发动机内窥检测报告" to "Engine Borescope Inspection Report",
        "建议记录缸号、活塞顶、缸壁、气门及积碳情况。" to
            "Document the cylinder number, piston crown, cylinder wall, valves, and carbon deposits.",
        "车辆与发动机信息" to "Vehicle and engine details",
        "车型 / 发动机型号" to "Vehicle / Engine model",
        "VIN / 发动机号" to "VIN / Engine number",
        "里程 / 缸号" to "Mileage / Cylinder number",
        "内窥检测结论" to "Borescope findings",
        "维修建议" to "Repair recommendations",
        "底盘管路" to "Chassis & lines",
        "底盘与管路检测报告" to "Chassis and Line Inspection Report",
        "建议记录渗漏、锈蚀、裂纹、磨损位置及严重程度。" to
            "Document the location and severity of leaks, corrosion, cracks, and wear.",
        "车辆与检测对象" to "Vehicle and inspected component",
        "车型 / 部件" to "Vehicle / Component",
        "VIN / 部件编号" to "VIN / Component ID",
        "里程 / 检测位置" to "Mileage / Inspection area",
        "汽修内窥镜" to "Automotive borescope",
        "汽车内窥镜检测报告" to "Automotive Borescope Inspection Report",
        "记录检测总成、具体部位、可见缺陷、严重程度与处理建议。" to
            "Document the assembly, exact inspection area, visible defects, severity, and recommended action.",
        "车型 / 检测总成" to "Vehicle / Assembly",
        "VIN / 工单号" to "VIN / Work order",
        "里程 / 检测部位" to "Mileage / Inspection area",
        "动物内窥镜" to "Veterinary endoscope",
        "动物内窥检查报告" to "Veterinary Endoscopic Observation Report",
        "记录动物种类、检查部位、可见组织状态及建议；本报告不能替代执业兽医诊断。" to
            "Document the species, examination area, visible tissue condition, and recommendations. This report does not replace diagnosis by a licensed veterinarian.",
        "动物与就诊信息" to "Animal and visit details",
        "动物主人 / 送检方" to "Owner / Referring party",
        "动物名称 / 品种" to "Animal name / Breed",
        "病历号 / 芯片号" to "Medical record / Microchip ID",
        "年龄 / 检查部位" to "Age / Examination area",
        "观察记录" to "Observation findings",
        "后续建议" to "Follow-up recommendations",
        "家用内窥镜" to "Home inspection camera",
        "家用内窥检查报告" to "Home Inspection Camera Report",
        "记录管道、墙体、设备等检查位置、异常现象与处理建议。" to
            "Document the inspected pipe, wall cavity, or equipment area, visible anomalies, and recommended action.",
        "检查对象信息" to "Inspection subject",
        "使用人 / 委托方" to "Operator / Client",
        "对象 / 设备" to "Subject / Equipment",
        "位置 / 编号" to "Location / ID",
        "检查部位 / 深度" to "Inspection area / Depth",
        "检查结论" to "Inspection findings",
        "处理建议" to "Recommended action",
        "耳镜检查" to "Otoscope examination",
        "耳镜观察记录" to "Otoscope Observation Record",
        "记录左右耳、耳道与鼓膜可见情况；本记录不能替代专业医疗诊断。" to
            "Document the visible condition of the left or right ear, ear canal, and eardrum. This record does not replace professional medical diagnosis.",
        "受检信息" to "Subject details",
        "受检者 / 监护人" to "Subject / Guardian",
        "检查侧别 / 部位" to "Side / Examination area",
        "档案号" to "Record number",
        "症状 / 持续时间" to "Symptoms / Duration",
        "注意事项 / 就医建议" to "Precautions / Medical follow-up",
        "显微观察" to "Microscopic observation",
        "显微观察报告" to "Microscopic Observation Report",
        "记录样本来源、制备方式、倍率、光源以及主要形态特征。" to
            "Document the sample source, preparation method, magnification, illumination, and key morphological features.",
        "样本与观察条件" to "Sample and observation conditions",
        "送检方 / 项目" to "Submitting party / Project",
        "样本名称" to "Sample name",
        "样本编号" to "Sample ID",
        "放大倍率 / 光源" to "Magnification / Illumination",
        "观察结果" to "Observations",
        "补充说明" to "Additional notes",
        "通用" to "General",
        "语言" to "Language",
        "跟随系统" to "Follow system",
        "英语" to "English",
        "应用语言" to "App language",
        "当前语言" to "Current language",
        "选择语言后，FRIENDKAM 将立即重新载入。" to
            "FRIENDKAM reloads immediately after you select a language.",
        "拍摄与文件" to "Capture & files",
        "文件存储" to "File storage",
        "照片和视频保存在本机媒体库" to "Photos and videos are saved to the device media library",
        "文件格式" to "File formats",
        "照片 JPG · 视频 MP4 · 报告 PDF" to "Photos JPG · Videos MP4 · Reports PDF",
        "水印" to "Watermark",
        "关闭" to "Off",
        "时间水印" to "Date & time",
        "自定义水印" to "Custom",
        "水印会显示在实时预览，并写入新拍摄的照片和视频。" to
            "The watermark appears in the live view and is embedded in new photos and videos.",
        "启用水印" to "Enable watermark",
        "拍摄输出将保留当前水印" to "New captures will include the current watermark",
        "照片和视频不添加水印" to "Photos and videos will not include a watermark",
        "水印内容" to "Watermark content",
        "类型" to "Type",
        "时间" to "Date & time",
        "自定义" to "Custom",
        "自定义内容" to "Custom text",
        "请输入水印内容" to "Enter watermark text",
        "字体颜色" to "Text color",
        "薄荷绿" to "Mint",
        "琥珀黄" to "Amber",
        "珊瑚红" to "Coral",
        "水印位置" to "Watermark position",
        "左上" to "Top left",
        "右上" to "Top right",
        "左下" to "Bottom left",
        "右下" to "Bottom right",
        "已选择" to "Selected",
        "帮助与支持" to "Help & support",
        "FAQ" to "FAQ",
        "连接、授权与拍摄" to "Connection, permissions, and capture",
        "法律" to "Legal",
        "隐私政策" to "Privacy policy",
        "本地处理与权限说明" to "On-device processing and permissions",
        "服务条款" to "Terms of service",
        "使用范围与责任说明" to "Intended use and responsibilities",
        "关于" to "About",
        "FRIENDKAM" to "FRIENDKAM",
        "版本" to "Version",
        "支持设备" to "Supported devices",
        "媒体格式" to "Media formats",
        "处理方式" to "Processing",
        "就绪 · USB 2.0" to "Ready · USB 2.0",
        "已连接" to "Connected",
        "如何连接摄像头？" to "How do I connect a camera?",
        "通过支持 OTG 的转接头连接 UVC 摄像头，等待首页显示设备型号，然后点击“打开预览”。首次使用时，请在 Android 系统窗口中允许 FRIENDKAM 访问该 USB 设备。" to
            "Connect the UVC camera through an OTG-compatible adapter. When the camera model appears on the Camera screen, tap “Preview.” The first time you connect it, allow FRIENDKAM to access the USB device in the Android system dialog.",
        "为什么没有出现预览？" to "Why is the live view not displayed?",
        "确认手机已开启 OTG、连接器供电稳定，并重新插拔摄像头。若系统授权窗口出现，请选择允许；仍无法使用时，可改用摄像头支持的 MJPEG 或 640×480 YUYV 规格。" to
            "Make sure OTG is enabled, the adapter has stable power, and reconnect the camera. Allow access if Android displays a USB permission dialog. If the issue continues, select an MJPEG format supported by the camera or 640×480 YUYV.",
        "照片、视频和报告保存在哪里？" to "Where are photos, videos, and reports saved?",
        "照片与视频保存在手机媒体库中的 FRIENDKAM 目录，可在“文件”中查看和分享；生成的 PDF 报告保存在应用内“报告记录”，可预览、分享或删除。" to
            "Photos and videos are saved in the FRIENDKAM folder in your device media library and can be viewed or shared from Files. Generated PDF reports are stored in Report history, where you can preview, share, or delete them.",
        "耳镜或动物内窥结果能否用于诊断？" to
            "Can otoscope or veterinary endoscope images be used for diagnosis?",
        "不能。FRIENDKAM 用于采集和记录可见影像，不提供医疗或兽医诊断。出现疼痛、出血、异物或其他异常时，请停止操作并咨询具备资质的专业人员。" to
            "No. FRIENDKAM captures and records visible images; it does not provide medical or veterinary diagnosis. Stop using the device and consult a qualified professional if there is pain, bleeding, a foreign object, or any other abnormal condition.",
        "生效日期" to "Effective date",
        "2026 年 10 月 9 日" to "October 9, 2026",
        "数据处理方式" to "How data is processed",
        "当前版本不要求注册账户，也不将 USB 摄像头画面、照片、视频、报告或设备标识上传至 FRIENDKAM 服务器。影像处理与报告生成在设备本地完成。" to
            "This version does not require an account and does not upload USB camera footage, photos, videos, reports, or device identifiers to FRIENDKAM servers. Image processing and report generation are performed on your device.",
        "设备权限" to "Device permissions",
        "应用仅在提供对应功能时请求摄像头、USB 设备、通知、音频或旧版 Android 存储权限。USB 授权由 Android 系统管理；拒绝非必要权限不会影响与该权限无关的功能。" to
            "The app requests camera, USB device, notification, audio, or legacy Android storage permissions only when required for the corresponding feature. Android manages USB authorization. Denying an optional permission does not affect unrelated features.",
        "保存、删除与分享" to "Storage, deletion, and sharing",
        "照片和视频由 Android 媒体库管理，报告保存在应用私有目录。你可以在应用内删除内容；只有在你主动点击分享并选择目标应用后，所选文件才会交由该应用处理。卸载应用会移除应用私有目录中的报告记录。" to
            "Android's media library manages photos and videos, while reports are stored in the app's private directory. You can delete content within the app. Selected files are provided to another app only after you choose Share and select that app. Uninstalling FRIENDKAM removes reports stored in its private directory.",
        "第三方与联系" to "Third parties and contact",
        "当前版本不包含广告或行为分析服务。隐私问题可通过 Google Play 应用详情页公布的开发者联系方式提出。" to
            "This version contains no advertising or behavioral analytics services. For privacy questions, use the developer contact information published on the app's Google Play listing.",
        "接受条款" to "Acceptance of terms",
        "使用 FRIENDKAM 即表示你同意遵守本条款以及适用法律。若不同意，请停止使用应用。" to
            "By using FRIENDKAM, you agree to these terms and applicable laws. If you do not agree, stop using the app.",
        "产品用途" to "Intended use",
        "FRIENDKAM 用于连接兼容的 USB UVC 摄像头，进行实时观察、拍照、录像、标注和报告整理。设备兼容性、可用分辨率和帧率会受摄像头、手机、转接器与供电条件影响。" to
            "FRIENDKAM connects to compatible USB UVC cameras for live viewing, photography, video recording, annotation, and report preparation. Compatibility, available resolutions, and frame rates depend on the camera, phone, adapter, and power conditions.",
        "专业与安全限制" to "Professional and safety limitations",
        "应用不是医疗、兽医诊断或校准测量设备。请勿将未经专业确认的影像结论作为诊断、维修安全放行或高风险决策的唯一依据；使用耳镜或内窥镜时应避免造成身体、动物或设备损伤。" to
            "The app is not a medical device, veterinary diagnostic device, or calibrated measuring instrument. Do not rely solely on unverified image findings for diagnosis, safety-critical repair approval, or other high-risk decisions. Use otoscopes and endoscopes carefully to avoid injury to people, animals, or equipment.",
        "用户内容" to "User content",
        "你负责合法获取、保存和分享拍摄内容，并在涉及他人、客户或病例信息时取得必要授权。删除前请自行备份重要文件。" to
            "You are responsible for lawfully capturing, storing, and sharing content and for obtaining any required consent when it contains information about another person, customer, or case. Back up important files before deleting them.",
        "条款变更" to "Changes to these terms",
        "如功能或数据处理方式发生重要变化，我们会更新本页面及生效日期。" to
            "If features or data-processing practices change materially, we will update this page and its effective date.",
        "符合 UVC 标准的 USB 摄像头，包括内窥镜、耳镜和显微镜产品形态。实际可用能力取决于设备描述符与手机 USB Host 支持。" to
            "USB cameras that comply with the UVC standard, including endoscopes, otoscopes, and microscopes. Available capabilities depend on the camera descriptors and the phone's USB Host support.",
        "照片：JPG\n视频：MP4\n检测报告：PDF" to
            "Photos: JPG\nVideos: MP4\nInspection reports: PDF",
        "USB 传输、预览、拍摄和报告生成均在当前 Android 设备上完成。" to
            "USB transfer, live viewing, capture, and report generation are performed on this Android device.",
        "未填写检测结论" to "No inspection findings entered",
        "影像不可用或已被删除" to "Image unavailable or deleted",
        "未填写图注" to "No caption entered",
        "影像说明" to "Image notes",
        "返回报告编辑" to "Back to report editor",
        "返回报告记录" to "Back to report history",
        "返回设置" to "Back to settings",
        "返回实时预览" to "Back to live view",
        "返回文件" to "Back to files",
        "退出文件选择" to "Exit file selection",
        "选择文件" to "Select file",
        "切换选择" to "Toggle selection",
        "USB 摄像头实时预览区域" to "USB camera live view",
        "已冻结的摄像头画面" to "Frozen camera frame",
        "冻结画面画笔编辑区域" to "Frozen-frame drawing area",
        "冻结画面局部擦除区域" to "Frozen-frame eraser area",
        "冻结画面文字移动区域" to "Frozen-frame text positioning area",
        "冻结画面测量区域" to "Frozen-frame measurement area",
        "媒体查看器切换" to "Media viewer transition",
        "主页面切换" to "Main screen transition",
        "缩略图淡入" to "Thumbnail fade-in",
        "FRIENDKAM 正在录像" to "FRIENDKAM is recording",
        "USB 摄像头保持连接中" to "USB camera connected",
        "录像状态" to "Recording status",
        "显示 USB 摄像头录像的运行状态" to "Shows the status of USB camera recording",
        "当前进程已有未完成录像" to "A recording is already in progress",
        "无法创建录像目录" to "Unable to create the recording folder",
        "MediaStore 无法创建录像" to "MediaStore could not create the recording",
        "无法记录待完成录像" to "Unable to register the pending recording",
        "MediaStore 无法打开录像文件" to "MediaStore could not open the recording file",
        "MediaStore 无法发布录像" to "MediaStore could not publish the recording",
        "没有检测到 USB 摄像头。" to "No USB camera was detected.",
        "请确认摄像头已通过 OTG 转接头连接，然后重新检测。" to
            "Make sure the camera is connected through an OTG adapter, then try again.",
        "尚未获得相机权限。" to "Camera permission has not been granted.",
        "请允许相机权限后再次连接 USB 摄像头。" to
            "Allow camera permission, then reconnect the USB camera.",
        "设备在授权完成前已断开。" to "The camera was disconnected before permission was granted.",
        "设备在检测过程中已断开。" to "The camera was disconnected during detection.",
        "请重新插入摄像头后再试。" to "Reconnect the camera and try again.",
        "尚未获得 USB 设备访问权限。" to "USB device access has not been granted.",
        "请重新检测，并在系统提示中选择允许。" to
            "Try again and select Allow in the Android system prompt.",
        "传输中拔出测试失败。" to "The unplug-during-transfer test failed.",
        "请确认摄像头仍已连接后重新验证。" to
            "Make sure the camera is still connected, then test again.",
        "USB 通道检测失败。" to "USB transport verification failed.",
        "请检查 OTG 连接后重新检测。" to "Check the OTG connection and try again.",
        "请重新连接摄像头后再试。" to "Reconnect the camera and try again.",
        "等待完整画面超时，请保持设备连接后重试。" to
            "Timed out while waiting for a complete frame. Keep the camera connected and try again.",
        "照片保存失败，请重试。" to "Unable to save the photo. Try again.",
        "编辑图片保存失败，请重试。" to "Unable to save the edited image. Try again.",
        "冻结画面失败，请重试。" to "Unable to freeze the frame. Try again.",
        "切换后的规格不支持画质增强，已自动关闭。" to
            "Image enhancement is unavailable for the selected profile and has been disabled.",
        "画质增强仅支持 640×480，请先切换到该分辨率。" to
            "Image enhancement requires 640×480. Switch to that resolution first.",
        "画质增强支持 640×480 及以下分辨率，请先切换规格。" to
            "Image enhancement supports resolutions up to 640×480. Select a compatible profile first.",
        "当前手机无法稳定运行画质增强，已保持原始画面。" to
            "This phone cannot run image enhancement reliably. The original image remains active.",
        "当前手机无法稳定保持画质增强，已自动恢复原始画面。" to
            "This phone cannot sustain image enhancement. The original image has been restored.",
        "参数调整失败，设备可能不支持当前值。" to
            "Unable to apply this setting. The camera may not support the selected value.",
        "录像服务启动失败，请重试。" to "Unable to start the recording service. Try again.",
        "录像启动失败，请重试。" to "Unable to start recording. Try again.",
        "录像保存失败，请重试。" to "Unable to save the recording. Try again.",
        "文件名不能为空" to "File name cannot be empty",
        "媒体文件不是照片" to "The selected media file is not a photo",
        "无法打开照片" to "Unable to open the photo",
        "无法读取照片尺寸" to "Unable to read the photo dimensions",
        "无法解码照片" to "Unable to decode the photo",
        "MediaStore 无法读取 FRIENDKAM 文件" to "MediaStore could not read FRIENDKAM files",
        "当前手机无法完整接收此规格的图像，请降低分辨率。" to
            "This phone cannot receive complete frames at this format. Select a lower resolution.",
        "请重新启动应用；如果仍然失败，请保留日志以便诊断。" to
            "Restart the app. If the issue continues, retain the logs for diagnosis.",
        "所有候选 H.264 编码器均启动失败" to "None of the available H.264 encoders could be started",
    )

    /**
     * The exact table wins first. The patterns below are then tried in written order and the first
     * whole-string match returns, so a more specific pattern must stay above any broader one that
     * would also match. Each Regex is built anew on every call. Patterns that pass a capture back
     * into translate recurse on a strictly shorter string, because each adds fixed characters
     * around the capture, so recursion always ends.
     */
    fun translate(source: String): String {
        // An exact hit bypasses every pattern. For example, "打开预览" yields "Preview" here and never
        // reaches the generic 打开 rule further down.
        exact[source]?.let { return it }
        // matchEntire anchors every pattern to the whole string, so a version label is rewritten
        // only when nothing precedes 版本. For example, "版本 X" becomes "Version X", and the captured
        // text is copied as is.
        Regex("版本 (.+)").matchEntire(source)?.let { return "Version ${it.groupValues[1]}" }
        // The two spaces on each side of the middle dot are literal, so the source must use
        // exactly that spacing to match. The captured part is kept verbatim.
        Regex("FRIENDKAM (.+)  ·  USB 影像，重新设计").matchEntire(source)?.let {
            return "FRIENDKAM ${it.groupValues[1]}  ·  USB imaging, reimagined"
        }
        // This rule must stay above the generic 已选择 (.+) rule below. Here "已选择 3 项" becomes "3
        // selected", whereas the broader rule would give "Selected 3 项".
        Regex("已选择 (\\d+) 项").matchEntire(source)?.let { return "${it.groupValues[1]} selected" }
        // The digits are copied into the English text, so "12 个项目" becomes "12 items".
        Regex("(\\d+) 个项目").matchEntire(source)?.let { return "${it.groupValues[1]} items" }
        // This rule sits above the general 删除 (.+) rule, which would otherwise turn "删除 4 个文件？"
        // into "Delete 4 个文件？". Here it becomes "Delete 4 files?".
        Regex("删除 (\\d+) 个文件？").matchEntire(source)?.let { return "Delete ${it.groupValues[1]} files?" }
        // \d+ cannot consume the slash, so partial-result text such as 2/5 never matches here and
        // falls through to the next rule.
        Regex("已删除 (\\d+) 个文件").matchEntire(source)?.let { return "Deleted ${it.groupValues[1]} files" }
        // Handles a partial deletion. "已删除 2/5 个文件" becomes "Deleted 2 of 5 files": the first
        // capture is the deleted count and the second is the total.
        Regex("已删除 (\\d+)/(\\d+) 个文件").matchEntire(source)?.let {
            return "Deleted ${it.groupValues[1]} of ${it.groupValues[2]} files"
        }
        // The two captures keep their roles: the first is the share limit and the second is the
        // current selection. So "单次最多分享 10 个文件，当前已选择 12 个" gives "You can share up to 10 files at
        // once. 12 are selected."
        Regex("单次最多分享 (\\d+) 个文件，当前已选择 (\\d+) 个").matchEntire(source)?.let {
            return "You can share up to ${it.groupValues[1]} files at once. ${it.groupValues[2]} are selected."
        }
        // "分享 3 个文件" becomes "Share 3 files". A bare "分享" has already been resolved by the exact
        // table.
        Regex("分享 (\\d+) 个文件").matchEntire(source)?.let {
            return "Share ${it.groupValues[1]} files"
        }
        // No space follows 打开, so the remainder is translated recursively and then lower-cased
        // with Kotlin's locale-independent lowercase. For example, "打开相机" looks up 相机 as "Camera"
        // and returns "Open camera". A remainder the table cannot translate is used in its
        // original form, lower-cased.
        Regex("打开(.+)").matchEntire(source)?.let {
            return "Open ${translate(it.groupValues[1]).lowercase()}"
        }
        // Text after 选择 and its space is copied untranslated. Entries such as 选择报告模板 never reach
        // this rule, because they are exact keys and have no space after 选择.
        Regex("选择 (.+)").matchEntire(source)?.let { return "Select ${it.groupValues[1]}" }
        // Catches the remaining 已选择 strings that are not an item count, since the numeric rule
        // above has already taken those. The remainder stays untranslated.
        Regex("已选择 (.+)").matchEntire(source)?.let { return "Selected ${it.groupValues[1]}" }
        // Generic delete label, placed after the numeric delete rules. "删除 X" becomes "Delete X"
        // with X unchanged.
        Regex("删除 (.+)").matchEntire(source)?.let { return "Delete ${it.groupValues[1]}" }
        // The greedy .+ takes everything before the fixed suffix and translates it recursively. A
        // prefix such as "今天 10:30" passes through the 今天 rule, so the result is "Photo captured
        // Today 10:30".
        Regex("(.+)拍摄的照片").matchEntire(source)?.let { return "Photo captured ${translate(it.groupValues[1])}" }
        // "3 倍缩放，当前 Y" becomes "3× zoom, current Y". Only the factor must be digits; the second
        // capture is free text kept as is.
        Regex("(\\d+) 倍缩放，当前 (.+)").matchEntire(source)?.let {
            return "${it.groupValues[1]}× zoom, current ${it.groupValues[2]}"
        }
        // Translates the prefix recursively. "文字标注" turns 文字 into "Text" and returns "Text
        // annotation". 标注内容 is an exact key, so this rule does not affect it.
        Regex("(.+)标注").matchEntire(source)?.let { return "${translate(it.groupValues[1])} annotation" }
        // The target after 无法切换到 and its space is copied unchanged into the English sentence.
        Regex("无法切换到 (.+)").matchEntire(source)?.let { return "Unable to switch to ${it.groupValues[1]}" }
        // The full-width colon is part of the pattern. The text after it is kept untranslated.
        Regex("libusb native 初始化失败：(.+)").matchEntire(source)?.let {
            return "Native libusb initialization failed: ${it.groupValues[1]}"
        }
        // The captured part sits between 支持 and the encoder wording in the source, and is placed
        // after "for" in the English sentence.
        Regex("设备没有支持 (.+) 的 H.264 YUV420 编码器").matchEntire(source)?.let {
            return "This device has no H.264 YUV420 encoder for ${it.groupValues[1]}"
        }
        // Requires a space after 摄像头. Exact keys such as USB 摄像头实时预览区域 are resolved earlier, and
        // they have no space at that point anyway.
        Regex("USB 摄像头 (.+)").matchEntire(source)?.let { return "USB camera ${it.groupValues[1]}" }
        // Suggestion variant. The capture before the final full-width period names the recommended
        // format and is inserted unchanged.
        Regex("当前设备无法实时录制此规格，建议使用更稳定的规格：(.+)。").matchEntire(source)?.let {
            return "This device cannot record this format in real time. Try the more stable ${it.groupValues[1]} format."
        }
        // This pattern has no captures and no regex metacharacters, so matchEntire acts as a plain
        // equality test here. It is the no-suggestion counterpart of the rule above.
        if (Regex("当前设备无法实时录制此规格，请降低分辨率或帧率。").matchEntire(source) != null) {
            return "This device cannot record this format in real time. Reduce the resolution or frame rate."
        }
        // "共 6 份，点击可在应用内预览" becomes "6 reports · Tap to preview in FRIENDKAM".
        Regex("共 (\\d+) 份，点击可在应用内预览").matchEntire(source)?.let {
            return "${it.groupValues[1]} reports · Tap to preview in FRIENDKAM"
        }
        // The leading label is translated recursively. The greedy .+ keeps everything up to the
        // last " · " before the count, so "发动机 · 3 张影像" gives "Engine · 3 images".
        Regex("(.+) · (\\d+) 张影像").matchEntire(source)?.let {
            return "${translate(it.groupValues[1])} · ${it.groupValues[2]} images"
        }
        // Page-count summary. Unlike the rule above, the text after the dot is copied without
        // translation, so "4 页 · X" becomes "4 pages · X".
        Regex("(\\d+) 页 · (.+)").matchEntire(source)?.let {
            return "${it.groupValues[1]} pages · ${it.groupValues[2]}"
        }
        // This rule and the two that follow accept only digits after the fixed prefix. "影像 2"
        // becomes "Image 2", while a non-numeric suffix falls through to later rules or to the
        // unchanged result.
        Regex("影像 (\\d+)").matchEntire(source)?.let { return "Image ${it.groupValues[1]}" }
        // "报告第 2 页" becomes "Report page 2".
        Regex("报告第 (\\d+) 页").matchEntire(source)?.let { return "Report page ${it.groupValues[1]}" }
        // The page number is copied into the English error text.
        Regex("无法显示第 (\\d+) 页").matchEntire(source)?.let { return "Unable to display page ${it.groupValues[1]}" }
        // Longer selection hint with both counts; "已选 2/9 张，…" becomes "2/9 selected · …". Because
        // matchEntire is used, the shorter 已选 rule below cannot match this full string, so the
        // order of the two rules does not change the result.
        Regex("已选 (\\d+)/(\\d+) 张，可调整顺序并逐张填写图注").matchEntire(source)?.let {
            return "${it.groupValues[1]}/${it.groupValues[2]} selected · Reorder images and add a caption to each one"
        }
        // Bare counter with nothing after the second number. For example, "已选 2/9" gives "2/9
        // selected".
        Regex("已选 (\\d+)/(\\d+)").matchEntire(source)?.let { return "${it.groupValues[1]}/${it.groupValues[2]} selected" }
        // The per-report image limit is copied into the English sentence unchanged.
        Regex("一份报告最多选择 (\\d+) 张影像").matchEntire(source)?.let {
            return "A report can contain up to ${it.groupValues[1]} images"
        }
        // Report footer. The image count is copied and the fixed attribution is rewritten in
        // English.
        Regex("共 (\\d+) 张检测影像 · 本报告由 FRIENDKAM 生成").matchEntire(source)?.let {
            return "${it.groupValues[1]} inspection images · Generated by FRIENDKAM"
        }
        // "检测影像 2/5" becomes "Inspection image 2/5". The exact key 检测影像 on its own maps to
        // "Inspection images" before this point.
        Regex("检测影像 (\\d+)/(\\d+)").matchEntire(source)?.let {
            return "Inspection image ${it.groupValues[1]}/${it.groupValues[2]}"
        }
        // The curly quotes are matched literally. The quoted file name inside them is kept exactly
        // and re-wrapped in the same quotes.
        Regex("“(.+)”将从本机永久删除，此操作无法撤销。").matchEntire(source)?.let {
            return "“${it.groupValues[1]}” will be permanently deleted from this device. This cannot be undone."
        }
        // Relative day label. The time after the space is copied, so "今天 09:15" becomes "Today
        // 09:15".
        Regex("今天 (.+)").matchEntire(source)?.let { return "Today ${it.groupValues[1]}" }
        // Same handling for 昨天: the copied remainder follows "Yesterday".
        Regex("昨天 (.+)").matchEntire(source)?.let { return "Yesterday ${it.groupValues[1]}" }
        // Month and day without a year. The month is parsed to Int for the name lookup while the
        // day stays text. A digit run too long for Int makes toInt throw NumberFormatException.
        Regex("(\\d+) 月 (\\d+) 日").matchEntire(source)?.let {
            return monthDay(it.groupValues[1].toInt(), it.groupValues[2])
        }
        // Groups 2 and 3 go to monthDay and the year follows a comma, so year Y, month 3 and day 5
        // read "March 5, Y". The month-day rule above needs the string to start with the month
        // digits, so a string with a year never matches it.
        Regex("(\\d+) 年 (\\d+) 月 (\\d+) 日").matchEntire(source)?.let {
            return "${monthDay(it.groupValues[2].toInt(), it.groupValues[3])}, ${it.groupValues[1]}"
        }
        // Fallback: anything not in the table and matching no rule is returned unchanged, English
        // text included. An empty string also ends here, since every pattern needs at least one
        // character.
        return source
    }

    /**
     * Formats a month number and day text as English "Month day". Because it is private, only the
     * two date rules above call it.
     */
    private fun monthDay(month: Int, day: String): String {
        // Index 0 is January, so month numbers are looked up at month - 1.
        val names = arrayOf(
            "January",
            "February",
            "March",
            "April",
            "May",
            "June",
            "July",
            "August",
            "September",
            "October",
            "November",
            "December",
        )
        // Months outside 1–12 find no name and fall back to the number itself. For day 5, month 13
        // yields "13 5" and month 0 yields "0 5".
        val name = names.getOrNull(month - 1) ?: month.toString()
        // The day keeps its original text, so leading zeros stay. Month 5 with day "07" gives "May
        // 07".
        return "$name $day"
    }
}
