package com.jaltetra.app.localization

/**
 * Fixed translations of the frozen-image editor copy, keyed by the Simplified Chinese source text,
 * including color labels and calibration dialog strings.
 */
object FrozenEditorCopy {
    /**
     * Holds one source string and its seven target-language renderings. Entries are built with
     * positional arguments, so each row must list them in this field order or a rendering lands
     * under the wrong language with no error.
     */
    private data class Entry(
        val source: String,
        val zhTw: String,
        val de: String,
        val fr: String,
        val ja: String,
        val ko: String,
        val it: String,
        val es: String
    )

    /**
     * This is the single table that both the exact-lookup maps and the required-source set are
     * derived from, so adding a row here makes it translatable and required in every language at
     * once.
     */
    private val entries = listOf(
        Entry("白色", "白色", "Weiß", "Blanc", "白", "흰색", "Bianco", "Blanco"),
        Entry("红色", "紅色", "Rot", "Rouge", "赤", "빨간색", "Rosso", "Rojo"),
        Entry("橙色", "橙色", "Orange", "Orange", "オレンジ", "주황색", "Arancione", "Naranja"),
        Entry("黄色", "黃色", "Gelb", "Jaune", "黄", "노란색", "Giallo", "Amarillo"),
        Entry("绿色", "綠色", "Grün", "Vert", "緑", "초록색", "Verde", "Verde"),
        Entry("蓝色", "藍色", "Blau", "Bleu", "青", "파란색", "Blu", "Azul"),
        Entry("用当前测量线标定", "用目前測量線校正", "Mit aktueller Messlinie kalibrieren", "Étalonner avec la ligne de mesure actuelle", "現在の計測線で校正", "현재 측정선으로 보정", "Calibra con la linea di misura corrente", "Calibrar con la línea de medición actual"),
        Entry(
            "请让当前测量线准确覆盖已知标尺，再输入它代表的实际长度。",
            "請讓目前測量線準確覆蓋已知標尺，再輸入它代表的實際長度。",
            "Richten Sie die aktuelle Messlinie exakt an einer Referenz bekannter Länge aus und geben Sie anschließend deren tatsächliche Länge ein.",
            "Alignez précisément la ligne de mesure actuelle sur une référence de longueur connue, puis saisissez sa longueur réelle.",
            "現在の計測線を既知の基準長に正確に合わせ、実際の長さを入力してください。",
            "현재 측정선을 길이를 알고 있는 기준에 정확히 맞춘 다음 실제 길이를 입력하세요.",
            "Allinea con precisione la linea di misura corrente a un riferimento di lunghezza nota, quindi inserisci la lunghezza reale.",
            "Alinea con precisión la línea de medición actual con una referencia de longitud conocida e introduce su longitud real."
        ),
        Entry(
            "标定仅适用于当前冻结画面；倍率、焦距或工作距离变化后需要重新标定。",
            "校正僅適用於目前凍結畫面；倍率、焦距或工作距離變更後需要重新校正。",
            "Die Kalibrierung gilt nur für dieses Standbild. Kalibrieren Sie nach Änderungen an Vergrößerung, Fokus oder Arbeitsabstand erneut.",
            "L’étalonnage ne s’applique qu’à cette image figée. Réétalonnez après toute modification du grossissement, de la mise au point ou de la distance de travail.",
            "校正はこの静止画像にのみ適用されます。倍率、ピント、作動距離を変更した場合は再校正してください。",
            "보정은 현재 고정 화면에만 적용됩니다. 배율, 초점 또는 작업 거리가 바뀌면 다시 보정하세요.",
            "La calibrazione si applica solo a questa immagine bloccata. Ripeti la calibrazione dopo aver cambiato ingrandimento, messa a fuoco o distanza di lavoro.",
            "La calibración solo se aplica a esta imagen congelada. Vuelve a calibrar si cambian el aumento, el enfoque o la distancia de trabajo."
        ),
        Entry("实际长度（mm）", "實際長度（mm）", "Tatsächliche Länge (mm)", "Longueur réelle (mm)", "実際の長さ（mm）", "실제 길이(mm)", "Lunghezza reale (mm)", "Longitud real (mm)"),
        Entry("请输入大于 0 的长度", "請輸入大於 0 的長度", "Geben Sie eine Länge größer als 0 ein", "Saisissez une longueur supérieure à 0", "0より大きい長さを入力してください", "0보다 큰 길이를 입력하세요", "Inserisci una lunghezza maggiore di 0", "Introduce una longitud mayor que 0"),
        Entry("完成标定", "完成校正", "Kalibrieren", "Étalonner", "校正を完了", "보정 완료", "Completa calibrazione", "Completar calibración"),
        Entry("取消", "取消", "Abbrechen", "Annuler", "キャンセル", "취소", "Annulla", "Cancelar"),
        Entry("添加文字", "新增文字", "Text hinzufügen", "Ajouter du texte", "テキストを追加", "텍스트 추가", "Aggiungi testo", "Añadir texto"),
        Entry("输入要显示在冻结画面上的标注内容", "輸入要顯示在凍結畫面上的標註內容", "Geben Sie die Anmerkung ein, die im Standbild angezeigt werden soll", "Saisissez l’annotation à afficher sur l’image figée", "静止画像に表示する注釈を入力してください", "고정 화면에 표시할 주석 내용을 입력하세요", "Inserisci l’annotazione da visualizzare sull’immagine bloccata", "Introduce la anotación que se mostrará en la imagen congelada"),
        Entry("标注内容", "標註內容", "Anmerkung", "Texte de l’annotation", "注釈テキスト", "주석 내용", "Testo dell’annotazione", "Texto de la anotación"),
        Entry("添加", "新增", "Hinzufügen", "Ajouter", "追加", "추가", "Aggiungi", "Añadir"),
        Entry("已冻结的摄像头画面", "已凍結的攝影機畫面", "Eingefrorenes Kamerabild", "Image de la caméra figée", "静止したカメラ画像", "고정된 카메라 화면", "Immagine della fotocamera bloccata", "Imagen congelada de la cámara"),
        Entry("冻结画面画笔编辑区域", "凍結畫面畫筆編輯區域", "Zeichenbereich des Standbilds", "Zone de dessin de l’image figée", "静止画像の描画領域", "고정 화면 그리기 영역", "Area di disegno dell’immagine bloccata", "Área de dibujo de la imagen congelada"),
        Entry("冻结画面局部擦除区域", "凍結畫面局部擦除區域", "Radierbereich des Standbilds", "Zone de gomme de l’image figée", "静止画像の消しゴム領域", "고정 화면 지우개 영역", "Area gomma dell’immagine bloccata", "Área de borrado de la imagen congelada"),
        Entry("冻结画面文字移动区域", "凍結畫面文字移動區域", "Textpositionierungsbereich des Standbilds", "Zone de positionnement du texte de l’image figée", "静止画像のテキスト配置領域", "고정 화면 텍스트 위치 조정 영역", "Area di posizionamento del testo dell’immagine bloccata", "Área de colocación de texto de la imagen congelada"),
        Entry("冻结画面测量区域", "凍結畫面測量區域", "Messbereich des Standbilds", "Zone de mesure de l’image figée", "静止画像の計測領域", "고정 화면 측정 영역", "Area di misurazione dell’immagine bloccata", "Área de medición de la imagen congelada"),
        Entry("编辑图片生成失败，请重试。", "無法產生編輯後的圖片，請重試。", "Das bearbeitete Bild konnte nicht erstellt werden. Versuchen Sie es erneut.", "Impossible de créer l’image modifiée. Réessayez.", "編集済み画像を作成できませんでした。もう一度お試しください。", "편집한 이미지를 만들 수 없습니다. 다시 시도하세요.", "Impossibile creare l’immagine modificata. Riprova.", "No se pudo crear la imagen editada. Inténtalo de nuevo."),
        Entry("撤销", "復原", "Rückgängig", "Annuler l’action", "元に戻す", "실행 취소", "Annulla azione", "Deshacer"),
        Entry("重做", "重做", "Wiederholen", "Rétablir", "やり直す", "다시 실행", "Ripeti", "Rehacer"),
        Entry("小范围擦除笔迹；触碰文字或测量线可删除整个对象", "小範圍擦除筆跡；觸碰文字或測量線可刪除整個物件", "Striche präzise radieren. Durch Berühren einer Beschriftung oder Messlinie wird das gesamte Objekt gelöscht.", "Effacez les traits avec précision. Touchez un texte ou une ligne de mesure pour supprimer l’objet entier.", "線を部分的に消去します。テキストまたは計測線に触れると、そのオブジェクト全体を削除します。", "선을 정밀하게 지웁니다. 텍스트 또는 측정선을 터치하면 개체 전체가 삭제됩니다.", "Cancella i tratti con precisione. Tocca un testo o una linea di misura per eliminare l’intero oggetto.", "Borra los trazos con precisión. Toca un texto o una línea de medición para eliminar el objeto completo."),
        Entry("画笔", "畫筆", "Stift", "Stylo", "ペン", "펜", "Penna", "Lápiz"),
        Entry("橡皮", "橡皮擦", "Radierer", "Gomme", "消しゴム", "지우개", "Gomma", "Borrador"),
        Entry("文字", "文字", "Text", "Texte", "テキスト", "텍스트", "Testo", "Texto"),
        Entry("测量", "測量", "Messen", "Mesurer", "計測", "측정", "Misura", "Medir"),
        Entry("保存中", "儲存中", "Wird gespeichert", "Enregistrement", "保存中", "저장 중", "Salvataggio", "Guardando"),
        Entry("完成", "完成", "Fertig", "Terminé", "完了", "완료", "Fine", "Listo"),
        Entry("像素测量", "像素測量", "Pixelmessung", "Mesure en pixels", "ピクセル計測", "픽셀 측정", "Misurazione in pixel", "Medición en píxeles"),
        Entry("毫米测量", "毫米測量", "Millimetermessung", "Mesure en millimètres", "ミリメートル計測", "밀리미터 측정", "Misurazione in millimetri", "Medición en milímetros"),
        Entry("当前画面已标定", "目前畫面已校正", "Aktuelles Bild kalibriert", "Image actuelle étalonnée", "現在の画像は校正済みです", "현재 화면 보정 완료", "Immagine corrente calibrata", "Imagen actual calibrada"),
        Entry("未标定，不显示实际尺寸", "尚未校正，不顯示實際尺寸", "Nicht kalibriert; tatsächliche Maße werden nicht angezeigt", "Non étalonnée ; les dimensions réelles ne sont pas affichées", "未校正のため、実寸は表示されません", "보정되지 않아 실제 치수를 표시할 수 없습니다", "Non calibrata; le dimensioni reali non vengono visualizzate", "Sin calibrar; no se muestran las dimensiones reales"),
        Entry("重新标定", "重新校正", "Neu kalibrieren", "Réétalonner", "再校正", "다시 보정", "Ricalibra", "Volver a calibrar"),
        Entry("用当前线标定", "使用目前線段校正", "Mit aktueller Linie kalibrieren", "Étalonner avec la ligne actuelle", "現在の線で校正", "현재 선으로 보정", "Calibra con la linea corrente", "Calibrar con la línea actual")
    )

    /**
     * Turns the table into one map per language, keyed by source text, built once when the object
     * is first accessed. Any preference not listed here has no map, so lookups for it return null.
     * If a source appeared twice in the table, associate would keep the later row's rendering.
     */
    private val exactByLanguage: Map<AppLanguagePreference, Map<String, String>> = mapOf(
        AppLanguagePreference.TraditionalChinese to entries.associate { it.source to it.zhTw },
        AppLanguagePreference.German to entries.associate { it.source to it.de },
        AppLanguagePreference.French to entries.associate { it.source to it.fr },
        AppLanguagePreference.Japanese to entries.associate { it.source to it.ja },
        AppLanguagePreference.Korean to entries.associate { it.source to it.ko },
        AppLanguagePreference.Italian to entries.associate { it.source to it.it },
        AppLanguagePreference.Spanish to entries.associate { it.source to it.es }
    )

    /**
     * The set is taken from the same rows as the language maps, so every member is a key in each
     * of the seven maps.
     */
    private val requiredExactSources: Set<String> = entries.map { it.source }.toSet()

    /**
     * Returns the translated string, or null when neither the exact table nor the color-label
     * pattern covers the source for this preference.
     */
    fun translate(preference: AppLanguagePreference, source: String): String? {
        // An exact match wins, so a source that both appears in the table and ends with the
        // annotation suffix uses the table rendering.
        exactByLanguage[preference]?.get(source)?.let { return it }
        // Falls back to building a composed label, for example "红色标注" under German gives
        // "Anmerkung in Rot".
        return translateColorAnnotation(preference, source)
    }

    /**
     * Mirrors translate step for step, so it is true exactly when translate would return non-null
     * for the same arguments. Any change to one lookup path must be made in both functions to keep
     * them in agreement.
     */
    internal fun covers(preference: AppLanguagePreference, source: String): Boolean =
        exactByLanguage[preference]?.containsKey(source) == true ||
            translateColorAnnotation(preference, source) != null

    /**
     * Returns the same precomputed set on every call, independent of language, listing the sources
     * that have an exact entry in every per-language map.
     */
    internal fun getRequiredExactSources(): Set<String> = requiredExactSources

    /** Translates a "<color>标注" label by translating its color part and wrapping it per language. */
    private fun translateColorAnnotation(preference: AppLanguagePreference, source: String): String? {
        // The whole source must end with the suffix and have at least one character before it. A
        // bare suffix or text continuing past the suffix, such as "标注内容", does not match and
        // yields null here. Because ".+" is greedy, everything before the final suffix becomes the
        // prefix.
        val match = Regex("(.+)标注").matchEntire(source) ?: return null
        // Group 1 is the prefix before the suffix, such as "蓝色" for "蓝色标注".
        val colorSource = match.groupValues[1]
        // The prefix is looked up in the same exact table, so it resolves only if it is itself an
        // exact source. An unmapped preference also stops here with null, which means the when
        // below is reached only for the seven mapped languages.
        val color = exactByLanguage[preference]?.get(colorSource) ?: return null
        // Each language places the translated color differently around its own word for
        // annotation, because word order differs between languages.
        return when (preference) {
            // The color is prepended directly with no separator, for example "綠色" followed by the
            // suffix gives "綠色標註".
            AppLanguagePreference.TraditionalChinese -> "${color}標註"
            // German puts the color after a preposition, for example "Anmerkung in Gelb".
            AppLanguagePreference.German -> "Anmerkung in $color"
            // French, Italian and Spanish share one pattern: the annotation word, a middle dot,
            // then the color, for example "Annotation · Bleu".
            AppLanguagePreference.French -> "Annotation · $color"
            // Japanese joins the color to the noun with a possessive particle, for example "赤の注釈".
            AppLanguagePreference.Japanese -> "${color}の注釈"
            // Korean places the color before the noun, separated by a space, for example "흰색 주석".
            AppLanguagePreference.Korean -> "$color 주석"
            // Uses the same dot-separated form as French, for example "Annotazione · Verde".
            AppLanguagePreference.Italian -> "Annotazione · $color"
            // Uses the same dot-separated form as French, for example "Anotación · Naranja".
            AppLanguagePreference.Spanish -> "Anotación · $color"
            else -> null
        }
    }
}
