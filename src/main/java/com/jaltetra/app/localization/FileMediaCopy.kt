/*
 * Translates the app's Chinese file-and-media UI strings into German, French, Japanese, Korean,
 * Italian or Spanish. Fixed strings come from one table of rows, which is turned once into a
 * lookup map per language. Strings that carry counts, labels or dates are matched against
 * regular-expression templates, and their captured parts are placed into a translated template.
 * Every template result passes through choose, which only handles those six languages. translate
 * and covers use the same two steps, so a string is reported as covered exactly when translate
 * would return a value for it.
 */
package com.jaltetra.app.localization

internal object FileMediaCopy {
    /**
     * One row of the table: a Chinese source string and its six translations, in the same field
     * order as choose's parameters.
     */
    private data class Entry(
        val source: String,
        val de: String,
        val fr: String,
        val ja: String,
        val ko: String,
        val it: String,
        val es: String,
    )

    /**
     * The source table. Each source string is the lookup key, so two rows with the same source
     * would leave only the last row's translations in the maps built below.
     */
    private val entries = listOf(
        Entry("文件", "Dateien", "Fichiers", "ファイル", "파일", "File", "Archivos"),
        Entry("最近", "Zuletzt", "Récents", "最近", "최근", "Recenti", "Recientes"),
        Entry("最近项目", "Zuletzt verwendet", "Éléments récents", "最近の項目", "최근 항목", "Elementi recenti", "Elementos recientes"),
        Entry("照片", "Fotos", "Photos", "写真", "사진", "Foto", "Fotos"),
        Entry("视频", "Videos", "Vidéos", "動画", "동영상", "Video", "Vídeos"),
        Entry("编辑文件名称", "Dateinamen bearbeiten", "Modifier le nom du fichier", "ファイル名を編集", "파일 이름 편집", "Modifica nome file", "Editar nombre del archivo"),
        Entry("文件名称", "Dateiname", "Nom du fichier", "ファイル名", "파일 이름", "Nome file", "Nombre del archivo"),
        Entry("文件名称已更新", "Dateiname aktualisiert", "Nom du fichier mis à jour", "ファイル名を更新しました", "파일 이름을 변경했습니다", "Nome file aggiornato", "Nombre del archivo actualizado"),
        Entry("文件名称未更新", "Dateiname wurde nicht geändert", "Le nom du fichier n’a pas été modifié", "ファイル名は変更されませんでした", "파일 이름이 변경되지 않았습니다", "Il nome file non è stato modificato", "El nombre del archivo no se ha actualizado"),
        Entry("无法修改文件名称", "Datei konnte nicht umbenannt werden", "Impossible de renommer le fichier", "ファイル名を変更できません", "파일 이름을 변경할 수 없습니다", "Impossibile rinominare il file", "No se pudo cambiar el nombre del archivo"),
        Entry(
            "所选照片和视频将从设备中永久删除，此操作无法撤销。",
            "Die ausgewählten Fotos und Videos werden dauerhaft vom Gerät gelöscht. Dies kann nicht rückgängig gemacht werden.",
            "Les photos et vidéos sélectionnées seront définitivement supprimées de l’appareil. Cette action est irréversible.",
            "選択した写真と動画を端末から完全に削除します。この操作は元に戻せません。",
            "선택한 사진과 동영상이 기기에서 영구적으로 삭제됩니다. 이 작업은 취소할 수 없습니다.",
            "Le foto e i video selezionati verranno eliminati definitivamente dal dispositivo. L’operazione è irreversibile.",
            "Las fotos y los vídeos seleccionados se eliminarán permanentemente del dispositivo. Esta acción no se puede deshacer.",
        ),
        Entry("无法删除文件", "Dateien konnten nicht gelöscht werden", "Impossible de supprimer les fichiers", "ファイルを削除できません", "파일을 삭제할 수 없습니다", "Impossibile eliminare i file", "No se pudieron eliminar los archivos"),
        Entry("正在整理文件", "Dateien werden vorbereitet", "Préparation des fichiers", "ファイルを整理中", "파일 정리 중", "Preparazione dei file", "Organizando archivos"),
        Entry("正在读取 FRIENDKAM 拍摄的照片与视频", "FRIENDKAM-Fotos und -Videos werden geladen", "Chargement des photos et vidéos FRIENDKAM", "FRIENDKAMで撮影した写真と動画を読み込み中", "FRIENDKAM 사진 및 동영상 불러오는 중", "Caricamento di foto e video FRIENDKAM", "Cargando fotos y vídeos de FRIENDKAM"),
        Entry("暂时无法读取文件", "Dateien können derzeit nicht geladen werden", "Impossible de charger les fichiers pour le moment", "現在ファイルを読み込めません", "현재 파일을 불러올 수 없습니다", "Impossibile caricare i file al momento", "No se pueden cargar los archivos en este momento"),
        Entry("无法读取媒体库", "Medienbibliothek konnte nicht gelesen werden", "Impossible de lire la bibliothèque multimédia", "メディアライブラリを読み込めません", "미디어 라이브러리를 읽을 수 없습니다", "Impossibile leggere la libreria multimediale", "No se pudo leer la biblioteca multimedia"),
        Entry("重试", "Erneut versuchen", "Réessayer", "再試行", "다시 시도", "Riprova", "Reintentar"),
        Entry("拍照或录像后，内容会自动保存在这里", "Fotos und Videos werden automatisch hier gespeichert", "Les photos et vidéos seront automatiquement enregistrées ici", "撮影した写真と動画は自動的にここへ保存されます", "촬영한 사진과 동영상은 여기에 자동 저장됩니다", "Foto e video verranno salvati automaticamente qui", "Las fotos y los vídeos se guardarán aquí automáticamente"),
        Entry("前往相机", "Zur Kamera", "Ouvrir la caméra", "カメラへ", "카메라로 이동", "Vai alla fotocamera", "Ir a la cámara"),
        Entry("返回实时预览", "Zurück zur Live-Ansicht", "Retour à l’aperçu en direct", "ライブビューに戻る", "실시간 보기로 돌아가기", "Torna all’anteprima dal vivo", "Volver a la vista en directo"),
        Entry("关闭后返回实时预览", "Schließen, um zur Live-Ansicht zurückzukehren", "Fermez pour revenir à l’aperçu en direct", "閉じるとライブビューに戻ります", "닫으면 실시간 보기로 돌아갑니다", "Chiudi per tornare all’anteprima dal vivo", "Cierra para volver a la vista en directo"),
        Entry("退出文件选择", "Dateiauswahl schließen", "Quitter la sélection de fichiers", "ファイル選択を終了", "파일 선택 종료", "Esci dalla selezione file", "Salir de la selección de archivos"),
        Entry("全选", "Alle auswählen", "Tout sélectionner", "すべて選択", "전체 선택", "Seleziona tutto", "Seleccionar todo"),
        Entry("取消全选", "Auswahl aufheben", "Tout désélectionner", "すべての選択を解除", "전체 선택 해제", "Deseleziona tutto", "Deseleccionar todo"),
        Entry("切换选择", "Auswahl umschalten", "Basculer la sélection", "選択を切り替え", "선택 전환", "Cambia selezione", "Cambiar selección"),
        Entry("选择文件", "Datei auswählen", "Sélectionner le fichier", "ファイルを選択", "파일 선택", "Seleziona file", "Seleccionar archivo"),
        Entry("还没有拍摄内容", "Noch keine Aufnahmen", "Aucune capture pour le moment", "撮影した項目はまだありません", "아직 촬영한 항목이 없습니다", "Ancora nessuna acquisizione", "Todavía no hay capturas"),
        Entry("还没有照片", "Noch keine Fotos", "Aucune photo pour le moment", "写真はまだありません", "아직 사진이 없습니다", "Ancora nessuna foto", "Todavía no hay fotos"),
        Entry("还没有视频", "Noch keine Videos", "Aucune vidéo pour le moment", "動画はまだありません", "아직 동영상이 없습니다", "Ancora nessun video", "Todavía no hay vídeos"),
        Entry("时间未知", "Zeit unbekannt", "Date inconnue", "日時不明", "시간 정보 없음", "Data sconosciuta", "Fecha desconocida"),
        Entry("返回文件", "Zurück zu Dateien", "Retour aux fichiers", "ファイルに戻る", "파일로 돌아가기", "Torna ai file", "Volver a Archivos"),
        Entry("正在打开照片", "Foto wird geöffnet", "Ouverture de la photo", "写真を開いています", "사진 여는 중", "Apertura della foto", "Abriendo foto"),
        Entry("照片无法打开", "Foto konnte nicht geöffnet werden", "Impossible d’ouvrir la photo", "写真を開けません", "사진을 열 수 없습니다", "Impossibile aprire la foto", "No se pudo abrir la foto"),
        Entry("正在打开视频", "Video wird geöffnet", "Ouverture de la vidéo", "動画を開いています", "동영상 여는 중", "Apertura del video", "Abriendo vídeo"),
        Entry("视频无法播放", "Video kann nicht wiedergegeben werden", "Impossible de lire la vidéo", "動画を再生できません", "동영상을 재생할 수 없습니다", "Impossibile riprodurre il video", "No se pudo reproducir el vídeo"),
        Entry("缩略图淡入", "Miniaturbild einblenden", "Fondu de la miniature", "サムネイルのフェードイン", "썸네일 페이드 인", "Dissolvenza miniatura", "Fundido de miniatura"),
        Entry("播放视频", "Video wiedergeben", "Lire la vidéo", "動画を再生", "동영상 재생", "Riproduci video", "Reproducir vídeo"),
        Entry("暂停视频", "Video pausieren", "Mettre la vidéo en pause", "動画を一時停止", "동영상 일시정지", "Metti in pausa", "Pausar vídeo"),
        Entry("打开文件", "Datei öffnen", "Ouvrir le fichier", "ファイルを開く", "파일 열기", "Apri file", "Abrir archivo"),
        Entry("重命名", "Umbenennen", "Renommer", "名前を変更", "이름 변경", "Rinomina", "Cambiar nombre"),
        Entry("MediaStore 无法读取 FRIENDKAM 文件", "MediaStore konnte die FRIENDKAM-Dateien nicht lesen", "MediaStore n’a pas pu lire les fichiers FRIENDKAM", "MediaStoreでFRIENDKAMファイルを読み込めません", "MediaStore에서 FRIENDKAM 파일을 읽을 수 없습니다", "MediaStore non ha potuto leggere i file FRIENDKAM", "MediaStore no pudo leer los archivos de FRIENDKAM"),
        Entry("媒体文件不是照片", "Die Mediendatei ist kein Foto", "Le fichier multimédia n’est pas une photo", "メディアファイルは写真ではありません", "미디어 파일이 사진이 아닙니다", "Il file multimediale non è una foto", "El archivo multimedia no es una foto"),
        Entry("文件名不能为空", "Der Dateiname darf nicht leer sein", "Le nom du fichier ne peut pas être vide", "ファイル名を空にすることはできません", "파일 이름은 비워 둘 수 없습니다", "Il nome file non può essere vuoto", "El nombre del archivo no puede estar vacío"),
        Entry("无法打开照片", "Foto konnte nicht geöffnet werden", "Impossible d’ouvrir la photo", "写真を開けません", "사진을 열 수 없습니다", "Impossibile aprire la foto", "No se pudo abrir la foto"),
        Entry("无法读取照片尺寸", "Fotogröße konnte nicht gelesen werden", "Impossible de lire les dimensions de la photo", "写真のサイズを取得できません", "사진 크기를 읽을 수 없습니다", "Impossibile leggere le dimensioni della foto", "No se pudieron leer las dimensiones de la foto"),
        Entry("无法解码照片", "Foto konnte nicht dekodiert werden", "Impossible de décoder la photo", "写真をデコードできません", "사진을 디코딩할 수 없습니다", "Impossibile decodificare la foto", "No se pudo decodificar la foto"),
    )

    /**
     * Builds one source-to-translation map per supported language when the object loads. Any
     * preference outside these six keys finds no map, so the exact lookups in translate and covers
     * get null for it.
     */
    private val exactByLanguage = mapOf(
        AppLanguagePreference.German to entries.associate { it.source to it.de },
        AppLanguagePreference.French to entries.associate { it.source to it.fr },
        AppLanguagePreference.Japanese to entries.associate { it.source to it.ja },
        AppLanguagePreference.Korean to entries.associate { it.source to it.ko },
        AppLanguagePreference.Italian to entries.associate { it.source to it.it },
        AppLanguagePreference.Spanish to entries.associate { it.source to it.es },
    )

    /**
     * Holds every source string from the table, with repeats collapsed. mapTo fills a
     * LinkedHashSet, so the table's order is kept.
     */
    private val requiredExactSources = entries.mapTo(mutableSetOf(), Entry::source)

    /**
     * The exact table is tried first, so a string that is both in the table and matches a template
     * uses the table text. For example, 打开文件 returns 'Datei öffnen' instead of going through the
     * 打开 template. The result is null when neither step matches.
     */
    fun translate(preference: AppLanguagePreference, source: String): String? =
        exactByLanguage[preference]?.get(source) ?: translateDynamic(preference, source)

    /**
     * Uses the same two steps as translate, so it says true exactly when translate would return
     * non-null. With an unsupported preference, the exact part is false, and a matching template
     * still reaches choose and its error branch.
     */
    internal fun covers(preference: AppLanguagePreference, source: String): Boolean =
        exactByLanguage[preference]?.containsKey(source) == true || translateDynamic(preference, source) != null

    /**
     * Returns the shared set itself, typed as read-only, and not a copy.
     */
    internal fun getRequiredExactSources(): Set<String> = requiredExactSources

    // Handles source texts that embed counts, labels or dates.
    private fun translateDynamic(preference: AppLanguagePreference, source: String): String? {
        // Templates are tried in order, and the first full match wins. Because matchEntire needs
        // the whole string, the prefixed forms cannot clash, such as 单次最多分享 and 分享, or 已选择 and 选择.
        // The count form here comes before the general 已选择 (.+) form, so '已选择 5 项' becomes '5
        // ausgewählt' and not '5 项 ausgewählt'.
        Regex("""已选择 (\d+) 项""").matchEntire(source)?.let {
            // Captured digits are copied in as text and never parsed, so very long numbers cannot
            // overflow. The count is not used to pick a singular or plural form.
            val n = it.groupValues[1]
            return choose(preference, "$n ausgewählt", "$n sélectionnés", "${n}件選択", "${n}개 선택", "$n selezionati", "$n seleccionados")
        }
        Regex("""(\d+) 个项目""").matchEntire(source)?.let {
            val n = it.groupValues[1]
            return choose(preference, "$n Elemente", "$n éléments", "${n}件", "${n}개 항목", "$n elementi", "$n elementos")
        }
        // The full-width question mark is part of the pattern, so a source with an ASCII '?' does
        // not match this template.
        Regex("""删除 (\d+) 个文件？""").matchEntire(source)?.let {
            val n = it.groupValues[1]
            return choose(
                preference,
                "$n Dateien löschen?",
                "Supprimer $n fichiers ?",
                "ファイルを${n}件削除しますか？",
                "파일 ${n}개를 삭제할까요?",
                "Eliminare $n file?",
                "¿Eliminar $n archivos?",
            )
        }
        // The single (\d+) cannot take in a '/', so a partial result such as '已删除 2/5 个文件' fails
        // here and falls through to the next template.
        Regex("""已删除 (\d+) 个文件""").matchEntire(source)?.let {
            val n = it.groupValues[1]
            return choose(
                preference,
                "$n Dateien gelöscht",
                "$n fichiers supprimés",
                "ファイルを${n}件削除しました",
                "파일 ${n}개를 삭제했습니다",
                "$n file eliminati",
                "$n archivos eliminados",
            )
        }
        // The two numbers swap places in some languages. '已删除 2/5 个文件' gives '2 von 5 Dateien
        // gelöscht' in German and '5件中2件を削除しました' in Japanese.
        Regex("""已删除 (\d+)/(\d+) 个文件""").matchEntire(source)?.let {
            val deleted = it.groupValues[1]
            val total = it.groupValues[2]
            return choose(
                preference,
                "$deleted von $total Dateien gelöscht",
                "$deleted fichiers supprimés sur $total",
                "${total}件中${deleted}件を削除しました",
                "${total}개 중 ${deleted}개를 삭제했습니다",
                "$deleted file eliminati su $total",
                "$deleted de $total archivos eliminados",
            )
        }
        // The first capture is the share limit and the second is the current selection. '单次最多分享 9
        // 个文件，当前已选择 12 个' gives French 'Maximum 9 fichiers à la fois · 12 sélectionnés'.
        Regex("""单次最多分享 (\d+) 个文件，当前已选择 (\d+) 个""").matchEntire(source)?.let {
            val limit = it.groupValues[1]
            val selected = it.groupValues[2]
            return choose(
                preference,
                "Maximal $limit Dateien gleichzeitig · $selected ausgewählt",
                "Maximum $limit fichiers à la fois · $selected sélectionnés",
                "一度に共有できるのは最大${limit}件です・${selected}件選択中",
                "한 번에 최대 ${limit}개 공유 · ${selected}개 선택됨",
                "Massimo $limit file alla volta · $selected selezionati",
                "Máximo $limit archivos a la vez · $selected seleccionados",
            )
        }
        Regex("""分享 (\d+) 个文件""").matchEntire(source)?.let {
            val n = it.groupValues[1]
            return choose(preference, "$n Dateien teilen", "Partager $n fichiers", "ファイルを${n}件共有", "파일 ${n}개 공유", "Condividi $n file", "Compartir $n archivos")
        }
        // No space follows 打开, so any remainder counts as a label. The label is looked up in the
        // exact table and left untranslated if it is not there. For example, '打开视频' in German
        // looks up 视频 → 'Videos' and gives 'Videos öffnen'.
        Regex("""打开(.+)""").matchEntire(source)?.let {
            val label = exactByLanguage[preference]?.get(it.groupValues[1]) ?: it.groupValues[1]
            return choose(preference, "$label öffnen", "Ouvrir : $label", "${label}を開く", "$label 열기", "Apri $label", "Abrir $label")
        }
        // The captured remainder is inserted unchanged, with no table lookup, unlike the 打开
        // template above. Strings with a digit count and 项 never get here, because the earlier
        // count template already matched them.
        Regex("""已选择 (.+)""").matchEntire(source)?.let { return choose(preference, "${it.groupValues[1]} ausgewählt", "${it.groupValues[1]} sélectionné", "${it.groupValues[1]}を選択済み", "${it.groupValues[1]} 선택됨", "${it.groupValues[1]} selezionato", "${it.groupValues[1]} seleccionado") }
        Regex("""选择 (.+)""").matchEntire(source)?.let { return choose(preference, "${it.groupValues[1]} auswählen", "Sélectionner ${it.groupValues[1]}", "${it.groupValues[1]}を選択", "${it.groupValues[1]} 선택", "Seleziona ${it.groupValues[1]}", "Seleccionar ${it.groupValues[1]}") }
        // The prefix is tried as a date or time phrase and kept as-is if it is not one. '今天
        // 09:30拍摄的照片' in Spanish becomes 'Foto tomada Hoy 09:30'.
        Regex("""(.+)拍摄的照片""").matchEntire(source)?.let {
            val time = translateTemporal(preference, it.groupValues[1]) ?: it.groupValues[1]
            return choose(preference, "Foto, aufgenommen $time", "Photo prise $time", "${time}に撮影した写真", "$time 촬영한 사진", "Foto scattata $time", "Foto tomada $time")
        }
        // A source that matches no template above can still be a bare date or time phrase. If it
        // is not one either, this returns null.
        return translateTemporal(preference, source)
    }

    /**
     * Handles only whole-string date and time phrases. The text after 今天 or 昨天 is kept verbatim,
     * so '昨天 18:05' in Italian is 'Ieri 18:05'.
     */
    private fun translateTemporal(preference: AppLanguagePreference, source: String): String? {
        Regex("""今天 (.+)""").matchEntire(source)?.let { return choose(preference, "Heute ${it.groupValues[1]}", "Aujourd’hui ${it.groupValues[1]}", "今日 ${it.groupValues[1]}", "오늘 ${it.groupValues[1]}", "Oggi ${it.groupValues[1]}", "Hoy ${it.groupValues[1]}") }
        Regex("""昨天 (.+)""").matchEntire(source)?.let { return choose(preference, "Gestern ${it.groupValues[1]}", "Hier ${it.groupValues[1]}", "昨日 ${it.groupValues[1]}", "어제 ${it.groupValues[1]}", "Ieri ${it.groupValues[1]}", "Ayer ${it.groupValues[1]}") }
        // The month and day are reordered for each language. '3 月 14 日' becomes '14.3.' in German,
        // '14/3' in French, Italian and Spanish, and '3月14日' in Japanese. The year form below
        // cannot match this pattern, because matchEntire would need to cover the leading year.
        Regex("""(\d+) 月 (\d+) 日""").matchEntire(source)?.let {
            val month = it.groupValues[1]
            val day = it.groupValues[2]
            return choose(preference, "$day.$month.", "$day/$month", "${month}月${day}日", "${month}월 ${day}일", "$day/$month", "$day/$month")
        }
        // '2023 年 7 月 4 日' gives '4.7.2023' in German and '2023년 7월 4일' in Korean. Digits are
        // passed through without padding or checking.
        Regex("""(\d+) 年 (\d+) 月 (\d+) 日""").matchEntire(source)?.let {
            val year = it.groupValues[1]
            val month = it.groupValues[2]
            val day = it.groupValues[3]
            return choose(preference, "$day.$month.$year", "$day/$month/$year", "${year}年${month}月${day}日", "${year}년 ${month}월 ${day}일", "$day/$month/$year", "$day/$month/$year")
        }
        return null
    }

    /**
     * Picks the argument for the given language. Any other preference reaches the error branch and
     * throws IllegalStateException. Every template match in translateDynamic and translateTemporal
     * depends on this, so callers should pass only these six languages.
     */
    private fun choose(
        preference: AppLanguagePreference,
        de: String,
        fr: String,
        ja: String,
        ko: String,
        it: String,
        es: String,
    ): String = when (preference) {
        AppLanguagePreference.German -> de
        AppLanguagePreference.French -> fr
        AppLanguagePreference.Japanese -> ja
        AppLanguagePreference.Korean -> ko
        AppLanguagePreference.Italian -> it
        AppLanguagePreference.Spanish -> es
        else -> error("Unsupported file/media language: $preference")
    }
}
