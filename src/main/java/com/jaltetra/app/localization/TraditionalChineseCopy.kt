/*
 * Converts Simplified Chinese text to Traditional in two passes. The first replaces whole phrases
 * whose Traditional wording differs from a character-by-character mapping, such as 视频 to 影片. The
 * second maps each remaining character through a one-to-one table. The phrase pass must run first,
 * because once a phrase is replaced its characters are already Traditional and no longer match the
 * table's Simplified keys.
 */
package com.jaltetra.app.localization

internal object TraditionalChineseCopy {
    // Applied in order, so longer phrases must come before the phrases they contain.
    private val phrases = linkedMapOf(
        "摄像头" to "攝影機",
        "打开预览" to "開啟預覽",
        "打开" to "開啟",
        "视频" to "影片",
        "录像" to "錄影",
        "文件夹" to "資料夾",
        "文件" to "檔案",
        "设置" to "設定",
        "分辨率" to "解析度",
        "帧率" to "幀率",
        "点击" to "點選",
        "保存" to "儲存",
        "自定义" to "自訂",
        "关于" to "關於",
        "服务条款" to "服務條款",
        "隐私政策" to "隱私政策",
    )

    /**
     * Keys are Simplified characters; identical pairs leave that character as it is.
     */
    private val characters = mapOf(
        '让' to '讓', '细' to '細', '节' to '節', '自' to '自', '然' to '然',
        '显' to '顯', '现' to '現', '为' to '為', '精' to '精', '密' to '密',
        '观' to '觀', '察' to '察', '而' to '而', '设' to '設', '计' to '計',
        '适' to '適', '用' to '用', '备' to '備', '内' to '內', '窥' to '窺',
        '镜' to '鏡', '耳' to '耳', '微' to '微', '机' to '機', '报' to '報',
        '告' to '告', '语' to '語', '言' to '言', '跟' to '跟', '随' to '隨',
        '系' to '系', '统' to '統', '应' to '應', '当' to '當', '选' to '選',
        '择' to '擇', '后' to '後', '将' to '將', '立' to '立', '即' to '即',
        '重' to '重', '新' to '新', '载' to '載', '入' to '入', '通' to '通',
        '拍' to '拍', '摄' to '攝', '水' to '水', '印' to '印', '存' to '存',
        '储' to '儲', '格' to '格', '式' to '式', '帮' to '幫', '助' to '助',
        '支' to '支', '持' to '持', '法' to '法', '律' to '律', '隐' to '隱',
        '私' to '私', '政' to '政', '策' to '策', '服' to '服', '务' to '務',
        '条' to '條', '款' to '款', '于' to '於', '启' to '啟', '类' to '類',
        '型' to '型', '时' to '時', '间' to '間', '定' to '定', '义' to '義',
        '输' to '輸', '颜' to '顏', '色' to '色', '位' to '位', '置' to '置',
        '左' to '左', '右' to '右', '上' to '上', '下' to '下', '关' to '關',
        '闭' to '閉', '记' to '記', '录' to '錄', '模' to '模', '板' to '板',
        '等' to '等', '待' to '待', '连' to '連', '接' to '接', '查' to '查',
        '找' to '找', '正' to '正', '在' to '在', '已' to '已', '开' to '開',
        '预' to '預', '览' to '覽', '授' to '授', '权' to '權', '遇' to '遇',
        '问' to '問', '题' to '題', '检' to '檢', '测' to '測', '实' to '實',
        '关' to '關', '照' to '照', '录' to '錄', '像' to '像', '分' to '分',
        '辨' to '辨', '率' to '率', '旋' to '旋', '转' to '轉', '画' to '畫',
        '面' to '面', '全' to '全', '屏' to '屏', '冻' to '凍', '结' to '結',
        '删' to '刪', '除' to '除', '分' to '分', '享' to '享', '取' to '取',
        '消' to '消', '完' to '完', '成' to '成', '确' to '確', '文' to '文',
    )

    fun translate(source: String): String {
        // Each replacement acts on the previous result and covers every occurrence, so 打开文件 ends
        // as 開啟檔案.
        val phraseTranslated = phrases.entries.fold(source) { text, (sourcePhrase, translatedPhrase) ->
            text.replace(sourcePhrase, translatedPhrase)
        }
        // Characters without a mapping are kept unchanged.
        return buildString(phraseTranslated.length) {
            // Mapping is per UTF-16 char, so the output length equals the input length, matching
            // the builder's capacity. An empty source gives an empty string.
            phraseTranslated.forEach { character -> append(characters[character] ?: character) }
        }
    }
}
