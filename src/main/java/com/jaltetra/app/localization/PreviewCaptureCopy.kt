/*
 * Translates fixed Chinese interface and error strings from the preview, capture,
 * image-enhancement, camera-control and error flows into German, French, Japanese, Korean, Italian
 * or Spanish. Four source lists hold the Chinese texts. Four maps hold, for each language, lists
 * whose positions match those sources one-to-one, and localized zips them into a single lookup
 * table per language when the object is first initialized. translate tries that exact table first
 * and then falls back to translateDynamic. translateDynamic recognises a few Chinese sentence
 * templates that carry a variable part and rebuilds the sentence in the target language around
 * that part. covers reports whether either path would produce text, and requiredExactSources
 * exposes the union of all fixed sources.
 */
package com.jaltetra.app.localization

/**
 * Every table is an immutable val built once, in declaration order, when the object is first
 * accessed. Nothing is reassigned or mutated afterwards, so every caller reads the same finished
 * maps, and each lookup is a map read followed by at most six regex matches and one string
 * comparison.
 */
internal object PreviewCaptureCopy {

    /**
     * Holds 22 Chinese source texts for live preview, recording, photo saving, video-format
     * switching, fullscreen and freeze states. Position is the contract. Index 11 here (保存中) pairs
     * with index 11 of every list in previewTranslations, which is Wird gespeichert in German.
     * Inserting, removing or reordering an entry here needs the same change in all six language
     * lists. Otherwise localized either fails its size check or pairs texts with the wrong sources
     * without any error.
     */
    private val previewSources = listOf(
        "实时预览已启动",
        "预览中",
        "正在安全关闭预览",
        "正在显示摄像头画面",
        "请保持摄像头与手机连接。",
        "正在开始录像…",
        "正在保存录像…",
        "录像已保存到相册",
        "正在保存照片…",
        "硬件按键拍照中",
        "已保存到相册",
        "保存中",
        "视频规格",
        "分辨率、帧率与摄像头输出格式由设备实时读取。切换时画面会短暂重连。",
        "正在切换视频规格…",
        "请先停止录像，再切换视频规格。",
        "当前规格",
        "退出全屏",
        "重新冻结画面",
        "恢复实时画面",
        "正在冻结画面",
        "打开文件",
    )

    /**
     * Maps each supported language to its 22 preview translations, in exactly the order of
     * previewSources. Each of the six languages must have a key here, because exactByLanguage
     * fetches it with getValue. getValue throws NoSuchElementException for a missing key, and that
     * exception escapes object initialization.
     */
    private val previewTranslations: Map<AppLanguagePreference, List<String>> = mapOf(
        AppLanguagePreference.German to listOf(
            "Live-Ansicht aktiv",
            "Live",
            "Vorschau wird sicher geschlossen",
            "Kamerabild wird vorbereitet",
            "Kamera mit dem Smartphone verbunden lassen.",
            "Aufnahme wird gestartet…",
            "Aufnahme wird gespeichert…",
            "Video in der Galerie gespeichert",
            "Foto wird gespeichert…",
            "Aufnahme über Kamerataste…",
            "In der Galerie gespeichert",
            "Wird gespeichert",
            "Videoformat",
            "Auflösung, Bildrate und Ausgabeformat werden direkt von der Kamera gelesen. Beim Wechsel wird die Live-Ansicht kurz neu verbunden.",
            "Videoformat wird gewechselt…",
            "Aufnahme vor dem Formatwechsel beenden.",
            "Aktuelles Format",
            "Vollbild beenden",
            "Erneut einfrieren",
            "Live-Ansicht fortsetzen",
            "Bild wird eingefroren",
            "Dateien öffnen"
        ),
        AppLanguagePreference.French to listOf(
            "Vue en direct active",
            "En direct",
            "Fermeture sécurisée de l’aperçu",
            "Préparation de l’image de la caméra",
            "Gardez la caméra connectée au téléphone.",
            "Démarrage de l’enregistrement…",
            "Enregistrement de la vidéo…",
            "Vidéo enregistrée dans la galerie",
            "Enregistrement de la photo…",
            "Capture via le bouton de la caméra…",
            "Enregistré dans la galerie",
            "Enregistrement",
            "Format vidéo",
            "La résolution, la fréquence d’images et le format de sortie sont lus directement depuis la caméra. La vue en direct se reconnecte brièvement lors d’un changement.",
            "Changement de format vidéo…",
            "Arrêtez l’enregistrement avant de changer de format.",
            "Format actuel",
            "Quitter le plein écran",
            "Figer à nouveau",
            "Reprendre la vue en direct",
            "Capture de l’image fixe",
            "Ouvrir les fichiers"
        ),
        AppLanguagePreference.Japanese to listOf(
            "ライブビューを開始しました",
            "ライブ",
            "プレビューを安全に終了しています",
            "カメラ映像を準備しています",
            "カメラをスマートフォンに接続したままにしてください。",
            "録画を開始しています…",
            "動画を保存しています…",
            "動画をギャラリーに保存しました",
            "写真を保存しています…",
            "カメラボタンで撮影しています…",
            "ギャラリーに保存しました",
            "保存中",
            "動画形式",
            "解像度、フレームレート、出力形式はカメラから直接取得します。切り替え時はライブビューが一時的に再接続されます。",
            "動画形式を切り替えています…",
            "形式を切り替える前に録画を停止してください。",
            "現在の形式",
            "全画面表示を終了",
            "もう一度フリーズ",
            "ライブビューを再開",
            "画面をフリーズしています",
            "ファイルを開く"
        ),
        AppLanguagePreference.Korean to listOf(
            "실시간 보기가 시작됨",
            "실시간",
            "미리보기를 안전하게 종료하는 중",
            "카메라 화면을 준비하는 중",
            "카메라와 휴대전화를 연결된 상태로 유지하세요.",
            "녹화를 시작하는 중…",
            "동영상을 저장하는 중…",
            "동영상을 갤러리에 저장했습니다",
            "사진을 저장하는 중…",
            "카메라 버튼으로 촬영하는 중…",
            "갤러리에 저장했습니다",
            "저장 중",
            "동영상 형식",
            "해상도, 프레임 속도 및 출력 형식은 카메라에서 직접 읽습니다. 형식을 변경하면 실시간 화면이 잠시 다시 연결됩니다.",
            "동영상 형식을 변경하는 중…",
            "형식을 변경하기 전에 녹화를 중지하세요.",
            "현재 형식",
            "전체 화면 종료",
            "다시 고정",
            "실시간 화면 재개",
            "화면을 고정하는 중",
            "파일 열기"
        ),
        AppLanguagePreference.Italian to listOf(
            "Vista in tempo reale attiva",
            "In diretta",
            "Chiusura sicura dell’anteprima",
            "Preparazione dell’immagine della fotocamera",
            "Mantieni la fotocamera collegata al telefono.",
            "Avvio della registrazione…",
            "Salvataggio del video…",
            "Video salvato nella galleria",
            "Salvataggio della foto…",
            "Scatto tramite il pulsante della fotocamera…",
            "Salvato nella galleria",
            "Salvataggio",
            "Formato video",
            "Risoluzione, frequenza fotogrammi e formato di uscita vengono letti direttamente dalla fotocamera. La vista in tempo reale si riconnette brevemente quando cambi formato.",
            "Cambio del formato video…",
            "Interrompi la registrazione prima di cambiare formato.",
            "Formato attuale",
            "Esci da schermo intero",
            "Blocca di nuovo",
            "Riprendi la vista in tempo reale",
            "Blocco dell’immagine",
            "Apri file"
        ),
        AppLanguagePreference.Spanish to listOf(
            "Vista en directo activa",
            "En directo",
            "Cerrando la vista previa de forma segura",
            "Preparando la imagen de la cámara",
            "Mantén la cámara conectada al teléfono.",
            "Iniciando la grabación…",
            "Guardando el vídeo…",
            "Vídeo guardado en la galería",
            "Guardando la foto…",
            "Capturando con el botón de la cámara…",
            "Guardado en la galería",
            "Guardando",
            "Formato de vídeo",
            "La resolución, la velocidad de fotogramas y el formato de salida se leen directamente de la cámara. La vista en directo se reconecta brevemente al cambiar de formato.",
            "Cambiando el formato de vídeo…",
            "Detén la grabación antes de cambiar de formato.",
            "Formato actual",
            "Salir de pantalla completa",
            "Congelar de nuevo",
            "Reanudar la vista en directo",
            "Congelando la imagen",
            "Abrir archivos"
        ),
    )

    /**
     * Holds 39 source texts for the enhancement toggle, the three multi-frame capture modes, their
     * progress and result notices, and the statistics panel labels. Lookups compare whole strings
     * character for character. Resolution figures such as 640×480, the × sign, the en dash in 5–8
     * and full-width punctuation are all part of the key, so editing any of them in a caller's
     * text breaks the match unless this list changes too.
     */
    private val aiSources = listOf(
        "开启画质增强",
        "关闭画质增强",
        "专业影像计算",
        "实时画质增强",
        "同尺寸保真恢复",
        "同尺寸保真恢复，不改变预览分辨率",
        "仅在 640×480 规格下可用",
        "支持 640×480 及以下规格",
        "AI 多帧精融",
        "AI 多帧精融 Pro",
        "AI 多帧精融 Pro+",
        "拍照时采集并对齐 5 帧，融合降噪并恢复细节",
        "自适应采集 5–8 帧，亚像素对齐并融合恢复细节",
        "精选最多 12 帧，强化细节融合；首次拍照自动评估性能",
        "需要 640×480 及以下规格和足够的设备性能",
        "当前规格暂不支持，最高支持 1280×960",
        "AI 多帧精融中…",
        "AI 精融 Pro 处理中…",
        "AI 精融 Pro+ 处理中…",
        "AI 精融照片已保存",
        "AI 精融 Pro+ 照片已保存",
        "Pro+ 已安全降级为 Pro 完成。",
        "Pro+ 已完成；当前设备后续自动使用 Pro。",
        "AI 精融未完成，已保存清晰单帧。",
        "查看画质增强详情",
        "画质增强中",
        "毫秒/帧",
        "画质增强",
        "同尺寸实时恢复正在应用于预览画面",
        "处理规格",
        "增强级别",
        "标准",
        "处理方式",
        "细节恢复 · 智能降噪",
        "平均处理耗时",
        "峰值处理耗时",
        "已增强帧数",
        "处理异常",
        "增强数据每秒更新；效果会随摄像头、光线与场景变化。",
    )

    /**
     * Maps each language to its 39 enhancement translations, aligned by index with aiSources.
     * Positions 8 to 10 render the Chinese mode names as AI Precision Stack, Pro and Pro+ in every
     * language, so those three values are identical across languages. Values may repeat because
     * only the Chinese keys have to be distinct.
     */
    private val aiTranslations: Map<AppLanguagePreference, List<String>> = mapOf(
        AppLanguagePreference.German to listOf(
            "Bildoptimierung aktivieren",
            "Bildoptimierung deaktivieren",
            "Professionelle rechnergestützte Bildgebung",
            "Echtzeit-Bildoptimierung",
            "Originalgetreue Wiederherstellung bei gleicher Größe",
            "Originalgetreue Wiederherstellung ohne Änderung der Vorschauauflösung",
            "Nur bei 640×480 verfügbar",
            "Verfügbar bis einschließlich 640×480",
            "AI Precision Stack",
            "AI Precision Stack Pro",
            "AI Precision Stack Pro+",
            "Erfasst und richtet 5 Bilder aus, reduziert Rauschen und stellt Details wieder her",
            "Erfasst adaptiv 5–8 Bilder, richtet sie subpixelgenau aus und führt Details zusammen",
            "Wählt bis zu 12 Bilder für eine stärkere Detailfusion aus; die Leistung wird bei der ersten Aufnahme geprüft",
            "Erfordert höchstens 640×480 und ausreichende Geräteleistung",
            "Für dieses Format nicht verfügbar; unterstützt bis 1280×960",
            "AI Precision Stack verarbeitet…",
            "AI Precision Stack Pro verarbeitet…",
            "AI Precision Stack Pro+ verarbeitet…",
            "AI-Precision-Stack-Foto gespeichert",
            "AI-Precision-Stack-Pro+-Foto gespeichert",
            "Pro+ wurde sicher im Pro-Modus abgeschlossen.",
            "Pro+ abgeschlossen; dieses Gerät verwendet künftig automatisch Pro.",
            "AI Precision Stack konnte nicht abgeschlossen werden. Ein klares Einzelbild wurde gespeichert.",
            "Details zur Bildoptimierung",
            "Bild wird optimiert",
            "ms/Bild",
            "Bildoptimierung",
            "Die Echtzeit-Wiederherstellung wird auf die Live-Ansicht angewendet",
            "Eingabeformat",
            "Optimierungsstufe",
            "Standard",
            "Verarbeitung",
            "Detailwiederherstellung · Intelligente Rauschminderung",
            "Mittlere Verarbeitungszeit",
            "Maximale Verarbeitungszeit",
            "Optimierte Bilder",
            "Verarbeitungsfehler",
            "Die Daten werden jede Sekunde aktualisiert. Das Ergebnis hängt von Kamera, Licht und Motiv ab.",
        ),
        AppLanguagePreference.French to listOf(
            "Activer l’amélioration d’image",
            "Désactiver l’amélioration d’image",
            "Imagerie computationnelle professionnelle",
            "Amélioration d’image en temps réel",
            "Restauration fidèle à taille identique",
            "Restauration fidèle sans modifier la résolution de l’aperçu",
            "Disponible uniquement en 640×480",
            "Disponible jusqu’à 640×480 inclus",
            "AI Precision Stack",
            "AI Precision Stack Pro",
            "AI Precision Stack Pro+",
            "Capture et aligne 5 images pour réduire le bruit et restaurer les détails",
            "Capture 5 à 8 images de façon adaptative, les aligne au sous-pixel et fusionne les détails",
            "Sélectionne jusqu’à 12 images pour renforcer les détails ; les performances sont évaluées à la première capture",
            "Nécessite une résolution maximale de 640×480 et des performances suffisantes",
            "Indisponible pour ce format ; prise en charge jusqu’à 1280×960",
            "Traitement AI Precision Stack…",
            "Traitement AI Precision Stack Pro…",
            "Traitement AI Precision Stack Pro+…",
            "Photo AI Precision Stack enregistrée",
            "Photo AI Precision Stack Pro+ enregistrée",
            "Pro+ a été finalisé en toute sécurité en mode Pro.",
            "Pro+ terminé ; cet appareil utilisera automatiquement Pro à l’avenir.",
            "AI Precision Stack n’a pas pu aboutir. Une image unique nette a été enregistrée.",
            "Détails de l’amélioration d’image",
            "Amélioration de l’image",
            "ms/image",
            "Amélioration d’image",
            "La restauration en temps réel est appliquée à la vue en direct",
            "Format d’entrée",
            "Niveau d’amélioration",
            "Standard",
            "Traitement",
            "Restauration des détails · Réduction intelligente du bruit",
            "Temps de traitement moyen",
            "Temps de traitement maximal",
            "Images améliorées",
            "Erreurs de traitement",
            "Les données sont actualisées chaque seconde. Le résultat varie selon la caméra, l’éclairage et la scène.",
        ),
        AppLanguagePreference.Japanese to listOf(
            "画質向上を有効化",
            "画質向上を無効化",
            "プロ向けコンピュテーショナルイメージング",
            "リアルタイム画質向上",
            "同一サイズ高忠実度復元",
            "プレビュー解像度を変えずに同一サイズで忠実に復元",
            "640×480 のみ対応",
            "640×480 以下に対応",
            "AI Precision Stack",
            "AI Precision Stack Pro",
            "AI Precision Stack Pro+",
            "5 枚を撮影して位置合わせし、ノイズを低減して細部を復元します",
            "5～8 枚を自動撮影し、サブピクセル位置合わせで細部を融合します",
            "最大 12 枚から良好な画像を選んで細部を強化します。初回撮影時に性能を評価します",
            "640×480 以下の形式と十分な端末性能が必要です",
            "現在の形式には対応していません。最大 1280×960 に対応します",
            "AI Precision Stack 処理中…",
            "AI Precision Stack Pro 処理中…",
            "AI Precision Stack Pro+ 処理中…",
            "AI Precision Stack 写真を保存しました",
            "AI Precision Stack Pro+ 写真を保存しました",
            "Pro+ を安全に Pro モードで完了しました。",
            "Pro+ が完了しました。今後この端末では自動的に Pro を使用します。",
            "AI Precision Stack を完了できなかったため、鮮明な単一画像を保存しました。",
            "画質向上の詳細",
            "画質向上処理中",
            "ms/フレーム",
            "画質向上",
            "同一サイズのリアルタイム復元をライブビューに適用しています",
            "入力形式",
            "強化レベル",
            "標準",
            "処理方式",
            "細部復元 · スマートノイズ低減",
            "平均処理時間",
            "最大処理時間",
            "強化済みフレーム",
            "処理エラー",
            "データは毎秒更新されます。効果はカメラ、照明、被写体によって異なります。",
        ),
        AppLanguagePreference.Korean to listOf(
            "화질 향상 켜기",
            "화질 향상 끄기",
            "전문 컴퓨테이셔널 이미징",
            "실시간 화질 향상",
            "동일 크기 고품질 복원",
            "미리보기 해상도를 바꾸지 않고 동일한 크기로 충실하게 복원",
            "640×480에서만 사용 가능",
            "640×480 이하에서 사용 가능",
            "AI Precision Stack",
            "AI Precision Stack Pro",
            "AI Precision Stack Pro+",
            "5프레임을 촬영하고 정렬하여 노이즈를 줄이고 디테일을 복원합니다",
            "5~8프레임을 자동으로 촬영하고 서브픽셀 정렬로 디테일을 융합합니다",
            "최대 12프레임을 선별해 디테일을 강화하며, 첫 촬영 시 성능을 평가합니다",
            "640×480 이하 형식과 충분한 기기 성능이 필요합니다",
            "현재 형식은 지원하지 않습니다. 최대 1280×960까지 지원합니다",
            "AI Precision Stack 처리 중…",
            "AI Precision Stack Pro 처리 중…",
            "AI Precision Stack Pro+ 처리 중…",
            "AI Precision Stack 사진을 저장했습니다",
            "AI Precision Stack Pro+ 사진을 저장했습니다",
            "Pro+가 안전하게 Pro 모드로 완료되었습니다.",
            "Pro+ 완료. 이 기기는 이후 자동으로 Pro를 사용합니다.",
            "AI Precision Stack을 완료하지 못해 선명한 단일 프레임을 저장했습니다.",
            "화질 향상 세부 정보",
            "화질 향상 중",
            "ms/프레임",
            "화질 향상",
            "동일 크기 실시간 복원이 미리보기에 적용되고 있습니다",
            "입력 형식",
            "향상 수준",
            "표준",
            "처리 방식",
            "디테일 복원 · 스마트 노이즈 감소",
            "평균 처리 시간",
            "최대 처리 시간",
            "향상된 프레임",
            "처리 오류",
            "데이터는 1초마다 갱신됩니다. 결과는 카메라, 조명 및 장면에 따라 달라집니다.",
        ),
        AppLanguagePreference.Italian to listOf(
            "Attiva miglioramento immagine",
            "Disattiva miglioramento immagine",
            "Imaging computazionale professionale",
            "Miglioramento immagine in tempo reale",
            "Ripristino fedele alle stesse dimensioni",
            "Ripristino fedele senza modificare la risoluzione dell’anteprima",
            "Disponibile solo a 640×480",
            "Disponibile fino a 640×480 incluso",
            "AI Precision Stack",
            "AI Precision Stack Pro",
            "AI Precision Stack Pro+",
            "Acquisisce e allinea 5 fotogrammi per ridurre il rumore e recuperare i dettagli",
            "Acquisisce in modo adattivo 5–8 fotogrammi, li allinea a livello subpixel e fonde i dettagli",
            "Seleziona fino a 12 fotogrammi per rafforzare i dettagli; le prestazioni vengono valutate al primo scatto",
            "Richiede un formato fino a 640×480 e prestazioni sufficienti del dispositivo",
            "Non disponibile per questo formato; supportato fino a 1280×960",
            "Elaborazione AI Precision Stack…",
            "Elaborazione AI Precision Stack Pro…",
            "Elaborazione AI Precision Stack Pro+…",
            "Foto AI Precision Stack salvata",
            "Foto AI Precision Stack Pro+ salvata",
            "Pro+ è stato completato in sicurezza in modalità Pro.",
            "Pro+ completato; questo dispositivo userà automaticamente Pro in futuro.",
            "AI Precision Stack non è stato completato. È stato salvato un singolo fotogramma nitido.",
            "Dettagli miglioramento immagine",
            "Miglioramento dell’immagine",
            "ms/fotogramma",
            "Miglioramento immagine",
            "Il ripristino in tempo reale viene applicato alla vista dal vivo",
            "Formato di ingresso",
            "Livello di miglioramento",
            "Standard",
            "Elaborazione",
            "Recupero dettagli · Riduzione intelligente del rumore",
            "Tempo medio di elaborazione",
            "Tempo massimo di elaborazione",
            "Fotogrammi migliorati",
            "Errori di elaborazione",
            "I dati vengono aggiornati ogni secondo. Il risultato varia in base a fotocamera, luce e scena.",
        ),
        AppLanguagePreference.Spanish to listOf(
            "Activar mejora de imagen",
            "Desactivar mejora de imagen",
            "Imagen computacional profesional",
            "Mejora de imagen en tiempo real",
            "Restauración fiel al mismo tamaño",
            "Restauración fiel sin cambiar la resolución de la vista previa",
            "Disponible solo a 640×480",
            "Disponible hasta 640×480 inclusive",
            "AI Precision Stack",
            "AI Precision Stack Pro",
            "AI Precision Stack Pro+",
            "Captura y alinea 5 fotogramas para reducir el ruido y recuperar detalles",
            "Captura de forma adaptativa entre 5 y 8 fotogramas, los alinea a nivel de subpíxel y fusiona los detalles",
            "Selecciona hasta 12 fotogramas para reforzar los detalles; el rendimiento se evalúa en la primera captura",
            "Requiere un formato de hasta 640×480 y un rendimiento suficiente del dispositivo",
            "No disponible para este formato; admite hasta 1280×960",
            "Procesando AI Precision Stack…",
            "Procesando AI Precision Stack Pro…",
            "Procesando AI Precision Stack Pro+…",
            "Foto de AI Precision Stack guardada",
            "Foto de AI Precision Stack Pro+ guardada",
            "Pro+ ha finalizado de forma segura en modo Pro.",
            "Pro+ completado; este dispositivo utilizará Pro automáticamente en futuras capturas.",
            "AI Precision Stack no pudo completarse. Se guardó un único fotograma nítido.",
            "Detalles de la mejora de imagen",
            "Mejorando la imagen",
            "ms/fotograma",
            "Mejora de imagen",
            "La restauración en tiempo real se está aplicando a la vista en directo",
            "Formato de entrada",
            "Nivel de mejora",
            "Estándar",
            "Procesamiento",
            "Recuperación de detalles · Reducción inteligente de ruido",
            "Tiempo medio de procesamiento",
            "Tiempo máximo de procesamiento",
            "Fotogramas mejorados",
            "Errores de procesamiento",
            "Los datos se actualizan cada segundo. El resultado varía según la cámara, la iluminación y la escena.",
        ),
    )

    /**
     * Holds the nine source texts of the UVC image-parameter panel: two titles, the hint about
     * applying a value when the slider is released, the notice for a camera without these
     * controls, the four parameter names and the default label.
     */
    private val controlSources = listOf(
        "设备参数",
        "UVC 图像参数",
        "透明面板保留实时画面。松开滑杆后写入设备。",
        "当前摄像头没有公开亮度、对比度、饱和度或锐度控制。",
        "亮度",
        "对比度",
        "饱和度",
        "锐度",
        "默认",
    )

    /**
     * Maps each language to its nine control-panel translations, aligned by index with
     * controlSources.
     */
    private val controlTranslations: Map<AppLanguagePreference, List<String>> = mapOf(
        AppLanguagePreference.German to listOf(
            "Kamerasteuerung",
            "UVC-Bildsteuerung",
            "Das transparente Bedienfeld lässt die Live-Ansicht sichtbar. Änderungen werden nach dem Loslassen des Reglers übernommen.",
            "Diese Kamera stellt keine Steuerung für Helligkeit, Kontrast, Sättigung oder Schärfe bereit.",
            "Helligkeit",
            "Kontrast",
            "Sättigung",
            "Schärfe",
            "Standard",
        ),
        AppLanguagePreference.French to listOf(
            "Commandes de la caméra",
            "Paramètres d’image UVC",
            "Le panneau translucide conserve la vue en direct. Les modifications sont appliquées lorsque vous relâchez le curseur.",
            "Cette caméra ne propose aucun réglage de luminosité, contraste, saturation ou netteté.",
            "Luminosité",
            "Contraste",
            "Saturation",
            "Netteté",
            "Par défaut",
        ),
        AppLanguagePreference.Japanese to listOf(
            "カメラ設定",
            "UVC 画像設定",
            "半透明パネルで映像を確認できます。スライダーを離すと設定がカメラに反映されます。",
            "このカメラは明るさ、コントラスト、彩度、シャープネスの調整に対応していません。",
            "明るさ",
            "コントラスト",
            "彩度",
            "シャープネス",
            "初期値",
        ),
        AppLanguagePreference.Korean to listOf(
            "카메라 제어",
            "UVC 이미지 설정",
            "반투명 패널에서 실시간 화면을 계속 볼 수 있습니다. 슬라이더를 놓으면 설정이 적용됩니다.",
            "이 카메라는 밝기, 대비, 채도 또는 선명도 제어를 제공하지 않습니다.",
            "밝기",
            "대비",
            "채도",
            "선명도",
            "기본값",
        ),
        AppLanguagePreference.Italian to listOf(
            "Controlli fotocamera",
            "Controlli immagine UVC",
            "Il pannello traslucido mantiene visibile la vista dal vivo. Le modifiche vengono applicate quando rilasci il cursore.",
            "Questa fotocamera non espone controlli per luminosità, contrasto, saturazione o nitidezza.",
            "Luminosità",
            "Contrasto",
            "Saturazione",
            "Nitidezza",
            "Predefinito",
        ),
        AppLanguagePreference.Spanish to listOf(
            "Controles de la cámara",
            "Controles de imagen UVC",
            "El panel translúcido mantiene visible la imagen en directo. Los cambios se aplican al soltar el control deslizante.",
            "Esta cámara no ofrece controles de brillo, contraste, saturación o nitidez.",
            "Brillo",
            "Contraste",
            "Saturación",
            "Nitidez",
            "Predeterminado",
        ),
    )

    /**
     * Holds 26 user-facing error messages and recovery hints. A failure message and its follow-up
     * hint are separate entries, so each is looked up on its own. Most end with the full-width
     * full stop 。, which belongs to the key. The last entry has no closing punctuation, so a
     * caller that adds one no longer matches.
     */
    private val errorSources = listOf(
        "没有检测到 USB 摄像头。",
        "请确认摄像头已通过 OTG 转接头连接，然后重新检测。",
        "尚未获得相机权限。",
        "请允许相机权限后再次连接 USB 摄像头。",
        "设备在授权完成前已断开。",
        "设备在检测过程中已断开。",
        "请重新插入摄像头后再试。",
        "尚未获得 USB 设备访问权限。",
        "请重新检测，并在系统提示中选择允许。",
        "请重新连接摄像头后再试。",
        "等待完整画面超时，请保持设备连接后重试。",
        "照片保存失败，请重试。",
        "编辑图片保存失败，请重试。",
        "冻结画面失败，请重试。",
        "切换后的规格不支持画质增强，已自动关闭。",
        "画质增强仅支持 640×480，请先切换到该分辨率。",
        "画质增强支持 640×480 及以下分辨率，请先切换规格。",
        "当前手机无法稳定运行画质增强，已保持原始画面。",
        "当前手机无法稳定保持画质增强，已自动恢复原始画面。",
        "参数调整失败，设备可能不支持当前值。",
        "录像服务启动失败，请重试。",
        "录像启动失败，请重试。",
        "录像保存失败，请重试。",
        "当前手机无法完整接收此规格的图像，请降低分辨率。",
        "请重新启动应用；如果仍然失败，请保留日志以便诊断。",
        "所有候选 H.264 编码器均启动失败",
    )

    /**
     * Maps each language to its 26 error translations, aligned by index with errorSources.
     * Different sources can share a translation. In French, Japanese, Korean, Italian and Spanish,
     * positions 6 and 9 carry the same text because the two Chinese hints differ only in wording.
     */
    private val errorTranslations: Map<AppLanguagePreference, List<String>> = mapOf(
        AppLanguagePreference.German to listOf(
            "Keine USB-Kamera erkannt.",
            "Kamera über einen OTG-Adapter verbinden und erneut suchen.",
            "Kameraberechtigung wurde nicht erteilt.",
            "Kameraberechtigung erteilen und die USB-Kamera erneut verbinden.",
            "Die Kamera wurde vor Abschluss der Berechtigung getrennt.",
            "Die Kamera wurde während der Erkennung getrennt.",
            "Kamera erneut anschließen und noch einmal versuchen.",
            "Zugriff auf das USB-Gerät wurde nicht erteilt.",
            "Erneut suchen und im Systemdialog Zulassen wählen.",
            "Kamera erneut verbinden und noch einmal versuchen.",
            "Zeitüberschreitung beim Warten auf ein vollständiges Bild. Verbindung prüfen und erneut versuchen.",
            "Foto konnte nicht gespeichert werden. Erneut versuchen.",
            "Bearbeitetes Bild konnte nicht gespeichert werden. Erneut versuchen.",
            "Bild konnte nicht eingefroren werden. Erneut versuchen.",
            "Das gewählte Format unterstützt keine Bildoptimierung; sie wurde deaktiviert.",
            "Die Bildoptimierung erfordert 640×480. Zuerst diese Auflösung auswählen.",
            "Die Bildoptimierung unterstützt Auflösungen bis 640×480. Zuerst ein passendes Format auswählen.",
            "Dieses Smartphone kann die Bildoptimierung nicht stabil ausführen. Das Originalbild bleibt aktiv.",
            "Dieses Smartphone kann die Bildoptimierung nicht stabil halten. Das Originalbild wurde wiederhergestellt.",
            "Einstellung konnte nicht angewendet werden. Die Kamera unterstützt den Wert möglicherweise nicht.",
            "Aufnahmedienst konnte nicht gestartet werden. Erneut versuchen.",
            "Aufnahme konnte nicht gestartet werden. Erneut versuchen.",
            "Aufnahme konnte nicht gespeichert werden. Erneut versuchen.",
            "Dieses Smartphone kann das gewählte Format nicht vollständig empfangen. Eine niedrigere Auflösung wählen.",
            "App neu starten. Falls das Problem bleibt, Protokolle für die Diagnose sichern.",
            "Keiner der verfügbaren H.264-Encoder konnte gestartet werden",
        ),
        AppLanguagePreference.French to listOf(
            "Aucune caméra USB détectée.",
            "Connectez la caméra via un adaptateur OTG, puis relancez la détection.",
            "L’autorisation d’utiliser la caméra n’a pas été accordée.",
            "Autorisez l’accès à la caméra, puis reconnectez la caméra USB.",
            "La caméra a été déconnectée avant la fin de l’autorisation.",
            "La caméra a été déconnectée pendant la détection.",
            "Reconnectez la caméra et réessayez.",
            "L’accès au périphérique USB n’a pas été autorisé.",
            "Relancez la détection et choisissez Autoriser dans la fenêtre système.",
            "Reconnectez la caméra et réessayez.",
            "Délai dépassé en attendant une image complète. Maintenez la caméra connectée et réessayez.",
            "Impossible d’enregistrer la photo. Réessayez.",
            "Impossible d’enregistrer l’image modifiée. Réessayez.",
            "Impossible de figer l’image. Réessayez.",
            "Le format sélectionné ne prend pas en charge l’amélioration d’image ; elle a été désactivée.",
            "L’amélioration d’image nécessite 640×480. Sélectionnez d’abord cette résolution.",
            "L’amélioration d’image prend en charge les résolutions jusqu’à 640×480. Sélectionnez d’abord un format compatible.",
            "Ce téléphone ne peut pas exécuter l’amélioration d’image de manière stable. L’image d’origine reste active.",
            "Ce téléphone ne peut pas maintenir l’amélioration d’image. L’image d’origine a été restaurée.",
            "Impossible d’appliquer ce réglage. La caméra ne prend peut-être pas en charge cette valeur.",
            "Impossible de démarrer le service d’enregistrement. Réessayez.",
            "Impossible de démarrer l’enregistrement. Réessayez.",
            "Impossible d’enregistrer la vidéo. Réessayez.",
            "Ce téléphone ne peut pas recevoir des images complètes dans ce format. Choisissez une résolution inférieure.",
            "Redémarrez l’application. Si le problème persiste, conservez les journaux pour le diagnostic.",
            "Aucun encodeur H.264 disponible n’a pu démarrer",
        ),
        AppLanguagePreference.Japanese to listOf(
            "USB カメラが検出されませんでした。",
            "OTG アダプター経由でカメラを接続し、もう一度検出してください。",
            "カメラの権限が許可されていません。",
            "カメラの権限を許可してから USB カメラを接続し直してください。",
            "権限の付与が完了する前にカメラが切断されました。",
            "検出中にカメラが切断されました。",
            "カメラを接続し直して、もう一度お試しください。",
            "USB 機器へのアクセスが許可されていません。",
            "もう一度検出し、システム画面で［許可］を選択してください。",
            "カメラを接続し直して、もう一度お試しください。",
            "完全な画像を待機中にタイムアウトしました。接続を維持して再試行してください。",
            "写真を保存できませんでした。もう一度お試しください。",
            "編集した画像を保存できませんでした。もう一度お試しください。",
            "画面をフリーズできませんでした。もう一度お試しください。",
            "切り替え後の形式は画質向上に対応していないため、無効にしました。",
            "画質向上には 640×480 が必要です。先に解像度を切り替えてください。",
            "画質向上は 640×480 以下に対応しています。先に対応形式へ切り替えてください。",
            "この端末では画質向上を安定して実行できないため、元の映像を表示します。",
            "この端末では画質向上を維持できないため、元の映像に戻しました。",
            "設定を適用できませんでした。カメラがこの値に対応していない可能性があります。",
            "録画サービスを開始できませんでした。もう一度お試しください。",
            "録画を開始できませんでした。もう一度お試しください。",
            "録画を保存できませんでした。もう一度お試しください。",
            "この端末では現在の形式の画像を完全に受信できません。解像度を下げてください。",
            "アプリを再起動してください。解決しない場合は診断用にログを保存してください。",
            "利用可能な H.264 エンコーダーを開始できませんでした",
        ),
        AppLanguagePreference.Korean to listOf(
            "USB 카메라가 감지되지 않았습니다.",
            "OTG 어댑터로 카메라를 연결한 후 다시 감지하세요.",
            "카메라 권한이 허용되지 않았습니다.",
            "카메라 권한을 허용한 후 USB 카메라를 다시 연결하세요.",
            "권한 승인이 완료되기 전에 카메라 연결이 해제되었습니다.",
            "감지 중 카메라 연결이 해제되었습니다.",
            "카메라를 다시 연결한 후 재시도하세요.",
            "USB 기기 접근 권한이 허용되지 않았습니다.",
            "다시 감지하고 시스템 안내에서 허용을 선택하세요.",
            "카메라를 다시 연결한 후 재시도하세요.",
            "완전한 프레임을 기다리다 시간이 초과되었습니다. 연결을 유지하고 재시도하세요.",
            "사진을 저장하지 못했습니다. 다시 시도하세요.",
            "편집한 이미지를 저장하지 못했습니다. 다시 시도하세요.",
            "화면을 고정하지 못했습니다. 다시 시도하세요.",
            "변경한 형식은 화질 향상을 지원하지 않아 자동으로 껐습니다.",
            "화질 향상은 640×480에서만 사용할 수 있습니다. 먼저 해당 해상도로 변경하세요.",
            "화질 향상은 640×480 이하를 지원합니다. 먼저 지원되는 형식으로 변경하세요.",
            "이 휴대전화에서는 화질 향상을 안정적으로 실행할 수 없어 원본 화면을 유지합니다.",
            "이 휴대전화에서는 화질 향상을 안정적으로 유지할 수 없어 원본 화면으로 복원했습니다.",
            "설정을 적용하지 못했습니다. 카메라가 현재 값을 지원하지 않을 수 있습니다.",
            "녹화 서비스를 시작하지 못했습니다. 다시 시도하세요.",
            "녹화를 시작하지 못했습니다. 다시 시도하세요.",
            "녹화를 저장하지 못했습니다. 다시 시도하세요.",
            "이 휴대전화에서는 현재 형식의 프레임을 완전히 수신할 수 없습니다. 해상도를 낮추세요.",
            "앱을 다시 시작하세요. 문제가 계속되면 진단을 위해 로그를 보관하세요.",
            "사용 가능한 H.264 인코더를 시작하지 못했습니다",
        ),
        AppLanguagePreference.Italian to listOf(
            "Nessuna fotocamera USB rilevata.",
            "Collega la fotocamera tramite un adattatore OTG e riprova.",
            "L’autorizzazione della fotocamera non è stata concessa.",
            "Consenti l’accesso alla fotocamera e ricollega la fotocamera USB.",
            "La fotocamera è stata scollegata prima del completamento dell’autorizzazione.",
            "La fotocamera è stata scollegata durante il rilevamento.",
            "Ricollega la fotocamera e riprova.",
            "L’accesso al dispositivo USB non è stato autorizzato.",
            "Riprova e seleziona Consenti nella finestra di sistema.",
            "Ricollega la fotocamera e riprova.",
            "Tempo scaduto in attesa di un fotogramma completo. Mantieni il collegamento e riprova.",
            "Impossibile salvare la foto. Riprova.",
            "Impossibile salvare l’immagine modificata. Riprova.",
            "Impossibile bloccare l’immagine. Riprova.",
            "Il formato selezionato non supporta il miglioramento immagine; la funzione è stata disattivata.",
            "Il miglioramento immagine richiede 640×480. Seleziona prima questa risoluzione.",
            "Il miglioramento immagine supporta risoluzioni fino a 640×480. Seleziona prima un formato compatibile.",
            "Questo telefono non può eseguire stabilmente il miglioramento immagine. Rimane attiva l’immagine originale.",
            "Questo telefono non può mantenere il miglioramento immagine. È stata ripristinata l’immagine originale.",
            "Impossibile applicare l’impostazione. La fotocamera potrebbe non supportare il valore selezionato.",
            "Impossibile avviare il servizio di registrazione. Riprova.",
            "Impossibile avviare la registrazione. Riprova.",
            "Impossibile salvare la registrazione. Riprova.",
            "Questo telefono non può ricevere fotogrammi completi in questo formato. Scegli una risoluzione inferiore.",
            "Riavvia l’app. Se il problema persiste, conserva i log per la diagnosi.",
            "Nessuno degli encoder H.264 disponibili è stato avviato",
        ),
        AppLanguagePreference.Spanish to listOf(
            "No se ha detectado ninguna cámara USB.",
            "Conecta la cámara mediante un adaptador OTG y vuelve a intentarlo.",
            "No se ha concedido el permiso de cámara.",
            "Concede el permiso de cámara y vuelve a conectar la cámara USB.",
            "La cámara se desconectó antes de completar la autorización.",
            "La cámara se desconectó durante la detección.",
            "Vuelve a conectar la cámara e inténtalo de nuevo.",
            "No se ha concedido acceso al dispositivo USB.",
            "Vuelve a detectar el dispositivo y selecciona Permitir en el aviso del sistema.",
            "Vuelve a conectar la cámara e inténtalo de nuevo.",
            "Se agotó el tiempo de espera de un fotograma completo. Mantén la cámara conectada y vuelve a intentarlo.",
            "No se pudo guardar la foto. Inténtalo de nuevo.",
            "No se pudo guardar la imagen editada. Inténtalo de nuevo.",
            "No se pudo congelar la imagen. Inténtalo de nuevo.",
            "El formato seleccionado no admite la mejora de imagen; se ha desactivado.",
            "La mejora de imagen requiere 640×480. Selecciona primero esa resolución.",
            "La mejora de imagen admite resoluciones de hasta 640×480. Selecciona primero un formato compatible.",
            "Este teléfono no puede ejecutar la mejora de imagen de forma estable. Se mantiene la imagen original.",
            "Este teléfono no puede mantener la mejora de imagen. Se ha restaurado la imagen original.",
            "No se pudo aplicar el ajuste. Es posible que la cámara no admita el valor seleccionado.",
            "No se pudo iniciar el servicio de grabación. Inténtalo de nuevo.",
            "No se pudo iniciar la grabación. Inténtalo de nuevo.",
            "No se pudo guardar la grabación. Inténtalo de nuevo.",
            "Este teléfono no puede recibir fotogramas completos con este formato. Selecciona una resolución inferior.",
            "Reinicia la aplicación. Si el problema continúa, conserva los registros para el diagnóstico.",
            "No se pudo iniciar ninguno de los codificadores H.264 disponibles",
        ),
    )

    /**
     * Holds one exact source-to-translation table per language, built eagerly by feeding each
     * language's four category lists to localized. This property must stay below the eight lists
     * above it, because Kotlin object properties initialize top to bottom. Moved higher, it would
     * read lists that are not yet assigned. A missing language key (getValue) or a count mismatch
     * (require in localized) throws during this initialization, so the first use of the object
     * fails instead of a later lookup quietly returning null.
     */
    private val exactByLanguage: Map<AppLanguagePreference, Map<String, String>> = mapOf(
        AppLanguagePreference.German to localized(
            previewTranslations.getValue(AppLanguagePreference.German),
            aiTranslations.getValue(AppLanguagePreference.German),
            controlTranslations.getValue(AppLanguagePreference.German),
            errorTranslations.getValue(AppLanguagePreference.German),
        ),
        AppLanguagePreference.French to localized(
            previewTranslations.getValue(AppLanguagePreference.French),
            aiTranslations.getValue(AppLanguagePreference.French),
            controlTranslations.getValue(AppLanguagePreference.French),
            errorTranslations.getValue(AppLanguagePreference.French),
        ),
        AppLanguagePreference.Japanese to localized(
            previewTranslations.getValue(AppLanguagePreference.Japanese),
            aiTranslations.getValue(AppLanguagePreference.Japanese),
            controlTranslations.getValue(AppLanguagePreference.Japanese),
            errorTranslations.getValue(AppLanguagePreference.Japanese),
        ),
        AppLanguagePreference.Korean to localized(
            previewTranslations.getValue(AppLanguagePreference.Korean),
            aiTranslations.getValue(AppLanguagePreference.Korean),
            controlTranslations.getValue(AppLanguagePreference.Korean),
            errorTranslations.getValue(AppLanguagePreference.Korean),
        ),
        AppLanguagePreference.Italian to localized(
            previewTranslations.getValue(AppLanguagePreference.Italian),
            aiTranslations.getValue(AppLanguagePreference.Italian),
            controlTranslations.getValue(AppLanguagePreference.Italian),
            errorTranslations.getValue(AppLanguagePreference.Italian),
        ),
        AppLanguagePreference.Spanish to localized(
            previewTranslations.getValue(AppLanguagePreference.Spanish),
            aiTranslations.getValue(AppLanguagePreference.Spanish),
            controlTranslations.getValue(AppLanguagePreference.Spanish),
            errorTranslations.getValue(AppLanguagePreference.Spanish),
        ),
    )

    /**
     * Holds the set of every fixed source string across the four categories, 96 entries when no
     * text repeats, since toSet would collapse a duplicate. It excludes the templates and the
     * fixed recording-constraint sentence handled by translateDynamic. A coverage check that
     * iterates this set therefore tests only the exact tables.
     */
    internal val requiredExactSources =
        (previewSources + aiSources + controlSources + errorSources).toSet()

    /**
     * Returns the translation of source for preference, or null when neither path knows it. The
     * exact table is tried first. Its values are never null, so the elvis falls through only when
     * the language has no table or the key is absent. For example, translate(German, "保存中") finds
     * index 11 and returns Wird gespeichert. translate(French, "无法切换到 1280×720") misses the table
     * and returns Impossible de passer au format 1280×720 from the first template.
     */
    fun translate(preference: AppLanguagePreference, source: String): String? =
        exactByLanguage[preference]?.get(source) ?: translateDynamic(preference, source)

    /**
     * Reports true exactly when translate would return a non-null string for the same arguments.
     * The exact-table check runs first and short-circuits, so the regex templates are evaluated
     * only for strings missing from the table. containsKey on a possibly missing table gives null,
     * and the == true comparison turns that into false.
     */
    internal fun covers(preference: AppLanguagePreference, source: String): Boolean =
        exactByLanguage[preference]?.containsKey(source) == true ||
            translateDynamic(preference, source) != null

    /**
     * Builds one language's exact table by pairing each source list with that language's list of
     * the same category. It is called only while exactByLanguage initializes, four times per
     * language.
     */
    private fun localized(
        preview: List<String>,
        ai: List<String>,
        controls: List<String>,
        errors: List<String>,
    ): Map<String, String> {
        // The four checks compare counts only, not meaning. A list with 21 preview entries stops
        // initialization with Preview translations are incomplete, but two swapped entries pass
        // and produce wrong pairs. These checks must run before the zips, because zip silently
        // truncates to the shorter list and would otherwise drop the trailing sources from the
        // table.
        require(preview.size == previewSources.size) { "Preview translations are incomplete" }
        require(ai.size == aiSources.size) { "AI Lab translations are incomplete" }
        require(controls.size == controlSources.size) { "Camera control translations are incomplete" }
        require(errors.size == errorSources.size) { "Capture error translations are incomplete" }
        // zip pairs texts by index, and + joins the four pair lists in the order preview,
        // enhancement, controls, errors. toMap keeps the last pair for a repeated key. If the same
        // Chinese text were added to two categories, the later category's translation would
        // replace the earlier one in the table.
        return (previewSources.zip(preview) + aiSources.zip(ai) +
            controlSources.zip(controls) + errorSources.zip(errors)).toMap()
    }

    /**
     * Handles Chinese sentences whose variable part comes from the device or settings, such as a
     * format name, frame size, camera name or zoom value. Templates are tried in a fixed order,
     * and the first one that matches decides the result. Even when that result is null for an
     * unsupported language, no later template is tried. The Regex objects are built anew on every
     * call.
     */
    private fun translateDynamic(preference: AppLanguagePreference, source: String): String? {
        // matchEntire succeeds only when the whole string fits the template, not a substring. The
        // greedy (.+) needs at least one character after the space, so the bare prefix with
        // nothing after it does not match here and continues to the next templates.
        val unsupportedSwitch = Regex("无法切换到 (.+)").matchEntire(source)
        if (unsupportedSwitch != null) {
            // Index 1 is the first capture group, while index 0 would be the whole match. The
            // captured target is inserted verbatim, untranslated, so a Chinese format label would
            // stay Chinese inside the translated sentence.
            val target = unsupportedSwitch.groupValues[1]
            // The else branch covers any preference outside the six languages. Because the when is
            // returned, such a preference ends translation with null right here instead of falling
            // through to the remaining templates.
            return when (preference) {
                AppLanguagePreference.German -> "Wechsel zu $target nicht möglich"
                AppLanguagePreference.French -> "Impossible de passer au format $target"
                AppLanguagePreference.Japanese -> "$target に切り替えられません"
                AppLanguagePreference.Korean -> "$target 형식으로 변경할 수 없습니다"
                AppLanguagePreference.Italian -> "Impossibile passare al formato $target"
                AppLanguagePreference.Spanish -> "No se puede cambiar al formato $target"
                else -> null
            }
        }
        // Matches the missing-encoder sentence and keeps the frame size. For example, 设备没有支持
        // 1920×1080 的 H.264 YUV420 编码器 with Korean yields 이 기기에는 1920×1080용 H.264 YUV420 인코더가
        // 없습니다. The Korean suffix 용 attaches directly to the captured size with no space.
        val missingEncoder = Regex("设备没有支持 (.+) 的 H.264 YUV420 编码器").matchEntire(source)
        if (missingEncoder != null) {
            val size = missingEncoder.groupValues[1]
            return when (preference) {
                AppLanguagePreference.German -> "Dieses Gerät besitzt keinen H.264-YUV420-Encoder für $size"
                AppLanguagePreference.French -> "Cet appareil ne dispose d’aucun encodeur H.264 YUV420 pour $size"
                AppLanguagePreference.Japanese -> "この端末には $size 用の H.264 YUV420 エンコーダーがありません"
                AppLanguagePreference.Korean -> "이 기기에는 ${size}용 H.264 YUV420 인코더가 없습니다"
                AppLanguagePreference.Italian -> "Il dispositivo non dispone di un encoder H.264 YUV420 per $size"
                AppLanguagePreference.Spanish -> "Este dispositivo no tiene un codificador H.264 YUV420 para $size"
                else -> null
            }
        }
        // Matches only strings that begin with the Chinese camera label and a space, followed by
        // at least one character. Exact-table errors that merely contain that label, such as 没有检测到
        // USB 摄像头。, do not start with it, and translate resolves them from the table before this
        // point anyway.
        val connected = Regex("USB 摄像头 (.+)").matchEntire(source)
        if (connected != null) {
            // The captured camera name is kept exactly as given, including any spaces inside it,
            // because (.+) takes everything to the end of the string.
            val name = connected.groupValues[1]
            return when (preference) {
                AppLanguagePreference.German -> "USB-Kamera $name"
                AppLanguagePreference.French -> "Caméra USB $name"
                AppLanguagePreference.Japanese -> "USB カメラ $name"
                AppLanguagePreference.Korean -> "USB 카메라 $name"
                AppLanguagePreference.Italian -> "Fotocamera USB $name"
                AppLanguagePreference.Spanish -> "Cámara USB $name"
                else -> null
            }
        }
        // The first group accepts only decimal digits, and the second takes the rest after the
        // full-width comma. For example, 2 倍缩放，当前 1.5× becomes 2× Zoom, aktuell 1.5× in German. A
        // source whose limit is not a whole number, such as 1.5 倍缩放, fails this template and
        // continues to the later checks.
        val zoomSupport = Regex("(\\d+) 倍缩放，当前 (.+)").matchEntire(source)
        if (zoomSupport != null) {
            val limit = zoomSupport.groupValues[1]
            // mode is inserted unchanged after the language's own wording for current value. The
            // French and Italian forms put a colon before it.
            val mode = zoomSupport.groupValues[2]
            return when (preference) {
                AppLanguagePreference.German -> "${limit}× Zoom, aktuell $mode"
                AppLanguagePreference.French -> "Zoom ${limit}×, valeur actuelle : $mode"
                AppLanguagePreference.Japanese -> "${limit}倍ズーム、現在 $mode"
                AppLanguagePreference.Korean -> "${limit}배 확대, 현재 $mode"
                AppLanguagePreference.Italian -> "Zoom ${limit}×, valore attuale: $mode"
                AppLanguagePreference.Spanish -> "Zoom ${limit}×, valor actual: $mode"
                else -> null
            }
        }
        // The closing 。 sits outside the group, so mode excludes it and each translation supplies
        // its own end punctuation. For example, a suggestion ending in 640×480 30fps。 gives
        // Italian … Formato consigliato: 640×480 30fps. Being greedy, the group would run to the
        // last 。 if mode itself contained one.
        val suggestedConstraint = Regex(
            "当前设备无法实时录制此规格，建议使用更稳定的规格：(.+)。",
        ).matchEntire(source)
        if (suggestedConstraint != null) {
            // Japanese and Korean place mode mid-sentence before a recommending verb, while the
            // other languages end the sentence with it.
            val mode = suggestedConstraint.groupValues[1]
            return when (preference) {
                AppLanguagePreference.German ->
                    "Dieses Gerät kann das aktuelle Format nicht in Echtzeit aufnehmen. Empfohlen: $mode."
                AppLanguagePreference.French ->
                    "Cet appareil ne peut pas enregistrer ce format en temps réel. Format recommandé : $mode."
                AppLanguagePreference.Japanese ->
                    "この端末では現在の形式をリアルタイム録画できません。安定した $mode を推奨します。"
                AppLanguagePreference.Korean ->
                    "이 기기에서는 현재 형식을 실시간으로 녹화할 수 없습니다. 안정적인 $mode 형식을 권장합니다."
                AppLanguagePreference.Italian ->
                    "Questo dispositivo non può registrare il formato attuale in tempo reale. Formato consigliato: $mode."
                AppLanguagePreference.Spanish ->
                    "Este dispositivo no puede grabar el formato actual en tiempo real. Formato recomendado: $mode."
                else -> null
            }
        }
        // This sentence has no variable part. It is compared with == rather than a regex, so only
        // this exact text matches. It is absent from requiredExactSources even though covers
        // returns true for it in the six languages.
        val genericConstraint = "当前设备无法实时录制此规格，请降低分辨率或帧率。"
        // Runs after the suggested-format template. The two cannot overlap: the template requires
        // the recommendation clause, and this text ends with a request to lower resolution or
        // frame rate instead.
        if (source == genericConstraint) {
            return when (preference) {
                AppLanguagePreference.German ->
                    "Dieses Gerät kann das aktuelle Format nicht in Echtzeit aufnehmen. Auflösung oder Bildrate reduzieren."
                AppLanguagePreference.French ->
                    "Cet appareil ne peut pas enregistrer ce format en temps réel. Réduisez la résolution ou la fréquence d’images."
                AppLanguagePreference.Japanese ->
                    "この端末では現在の形式をリアルタイム録画できません。解像度またはフレームレートを下げてください。"
                AppLanguagePreference.Korean ->
                    "이 기기에서는 현재 형식을 실시간으로 녹화할 수 없습니다. 해상도 또는 프레임 속도를 낮추세요."
                AppLanguagePreference.Italian ->
                    "Questo dispositivo non può registrare il formato attuale in tempo reale. Riduci la risoluzione o la frequenza fotogrammi."
                AppLanguagePreference.Spanish ->
                    "Este dispositivo no puede grabar el formato actual en tiempo real. Reduce la resolución o la velocidad de fotogramas."
                else -> null
            }
        }
        // Reached when no template matched. translate then returns null and covers reports false
        // for this source.
        return null
    }
}
