/*
 * Translates fixed Simplified Chinese interface text (about-page labels, help questions and
 * answers, privacy and terms sections) into German, French, Japanese, Korean, Italian or Spanish.
 * One ordered source list is paired, index by index, with one ordered list per language. Those
 * pairs are built once, when the object is first used, into a per-language lookup map. A lookup
 * first tries an exact string match in that map. Only on a miss does it test the string against
 * the single versioned tagline pattern and rebuild that tagline in the target language around the
 * captured text. Nothing is written after initialization; every call only reads the lists and maps
 * built then.
 */
package com.jaltetra.app.localization

/**
 * Holds no per-call state. Its first use runs the property initializers from top to bottom, so
 * exactByLanguage has to stay declared after sources and the six language lists it reads. The size
 * check inside exactByLanguage also runs at that moment, not at lookup time. On the JVM a failed
 * check there surfaces as an ExceptionInInitializerError on the first access, and later accesses
 * to the object then fail as well.
 */
internal object SettingsCopy {

    /**
     * Source strings, which are the lookup keys. A caller must pass text identical to an entry,
     * including full-width punctuation, the spaces around the middle dots and the embedded
     * newline, or the exact lookup misses and returns null. Position matters as much as content:
     * entry i pairs with entry i of every language list. Adding, removing or moving an entry
     * therefore means making the same edit at the same position in all six lists. The order is
     * short labels and two one-line summaries, four question/answer pairs, the effective-date
     * label and its date, nine headings each followed by its body, then three longer about-page
     * values.
     */
    private val sources = listOf(
        "关于", "版本", "支持设备", "媒体格式", "处理方式", "照片和视频保存在本机媒体库",
        "照片 JPG · 视频 MP4 · 报告 PDF", "如何连接摄像头？",
        "通过支持 OTG 的转接头连接 UVC 摄像头，等待首页显示设备型号，然后点击“打开预览”。首次使用时，请在 Android 系统窗口中允许 FRIENDKAM 访问该 USB 设备。",
        "为什么没有出现预览？",
        "确认手机已开启 OTG、连接器供电稳定，并重新插拔摄像头。若系统授权窗口出现，请选择允许；仍无法使用时，可改用摄像头支持的 MJPEG 或 640×480 YUYV 规格。",
        "照片、视频和报告保存在哪里？",
        "照片与视频保存在手机媒体库中的 FRIENDKAM 目录，可在“文件”中查看和分享；生成的 PDF 报告保存在应用内“报告记录”，可预览、分享或删除。",
        "耳镜或动物内窥结果能否用于诊断？",
        "不能。FRIENDKAM 用于采集和记录可见影像，不提供医疗或兽医诊断。出现疼痛、出血、异物或其他异常时，请停止操作并咨询具备资质的专业人员。",
        "生效日期", "2026 年 10 月 9 日", "数据处理方式",
        "当前版本不要求注册账户，也不将 USB 摄像头画面、照片、视频、报告或设备标识上传至 FRIENDKAM 服务器。影像处理与报告生成在设备本地完成。",
        "设备权限",
        "应用仅在提供对应功能时请求摄像头、USB 设备、通知、音频或旧版 Android 存储权限。USB 授权由 Android 系统管理；拒绝非必要权限不会影响与该权限无关的功能。",
        "保存、删除与分享",
        "照片和视频由 Android 媒体库管理，报告保存在应用私有目录。你可以在应用内删除内容；只有在你主动点击分享并选择目标应用后，所选文件才会交由该应用处理。卸载应用会移除应用私有目录中的报告记录。",
        "第三方与联系", "当前版本不包含广告或行为分析服务。隐私问题可通过 Google Play 应用详情页公布的开发者联系方式提出。",
        "接受条款", "使用 FRIENDKAM 即表示你同意遵守本条款以及适用法律。若不同意，请停止使用应用。",
        "产品用途",
        "FRIENDKAM 用于连接兼容的 USB UVC 摄像头，进行实时观察、拍照、录像、标注和报告整理。设备兼容性、可用分辨率和帧率会受摄像头、手机、转接器与供电条件影响。",
        "专业与安全限制",
        "应用不是医疗、兽医诊断或校准测量设备。请勿将未经专业确认的影像结论作为诊断、维修安全放行或高风险决策的唯一依据；使用耳镜或内窥镜时应避免造成身体、动物或设备损伤。",
        "用户内容",
        "你负责合法获取、保存和分享拍摄内容，并在涉及他人、客户或病例信息时取得必要授权。删除前请自行备份重要文件。",
        "条款变更",
        "如功能或数据处理方式发生重要变化，我们会更新本页面及生效日期。",
        "符合 UVC 标准的 USB 摄像头，包括内窥镜、耳镜和显微镜产品形态。实际可用能力取决于设备描述符与手机 USB Host 支持。",
        "照片：JPG\n视频：MP4\n检测报告：PDF",
        "USB 传输、预览、拍摄和报告生成均在当前 Android 设备上完成。",
    )

    /**
     * German translations, aligned by position with sources. Position 0, "Info", answers "关于";
     * position 7, "Wie verbinde ich eine Kamera?", answers "如何连接摄像头？". The formats entry near the
     * end keeps the same three-line, newline-separated layout as its source. Each value is
     * returned exactly as written, so the typographic quotes „…“ and the × sign reach the caller
     * unchanged.
     */
    private val german = listOf(
        "Info", "Version", "Unterstützte Geräte", "Medienformate", "Verarbeitung",
        "Fotos und Videos werden in der Medienbibliothek des Geräts gespeichert",
        "Fotos JPG · Videos MP4 · Berichte PDF", "Wie verbinde ich eine Kamera?",
        "Schließen Sie die UVC-Kamera über einen OTG-fähigen Adapter an. Warten Sie, bis das Kameramodell auf der Startseite angezeigt wird, und tippen Sie dann auf „Vorschau“. Erlauben Sie FRIENDKAM bei der ersten Verwendung im Android-Systemdialog den Zugriff auf das USB-Gerät.",
        "Warum wird keine Vorschau angezeigt?",
        "Prüfen Sie, ob OTG aktiviert ist und der Adapter stabil mit Strom versorgt wird, und schließen Sie die Kamera erneut an. Wählen Sie im Systemdialog „Zulassen“. Falls weiterhin kein Bild erscheint, verwenden Sie ein von der Kamera unterstütztes MJPEG-Format oder YUYV mit 640×480.",
        "Wo werden Fotos, Videos und Berichte gespeichert?",
        "Fotos und Videos werden im Ordner „FRIENDKAM“ der Medienbibliothek gespeichert und können unter „Dateien“ angezeigt und geteilt werden. Erstellte PDF-Berichte finden Sie im „Berichtsverlauf“; dort können sie angezeigt, geteilt oder gelöscht werden.",
        "Können Otoskop- oder Tierendoskop-Aufnahmen zur Diagnose verwendet werden?",
        "Nein. FRIENDKAM erfasst und dokumentiert sichtbare Bilder, stellt jedoch keine medizinische oder tierärztliche Diagnose. Beenden Sie die Anwendung bei Schmerzen, Blutungen, Fremdkörpern oder anderen Auffälligkeiten und wenden Sie sich an qualifiziertes Fachpersonal.",
        "Gültig ab", "9. Oktober 2026", "Datenverarbeitung",
        "Diese Version erfordert kein Benutzerkonto und überträgt weder USB-Kamerabilder noch Fotos, Videos, Berichte oder Gerätekennungen an FRIENDKAM-Server. Bildverarbeitung und Berichtserstellung erfolgen lokal auf dem Gerät.",
        "Geräteberechtigungen",
        "Die App fordert Kamera-, USB-Geräte-, Benachrichtigungs-, Audio- oder Speicherberechtigungen älterer Android-Versionen nur für die jeweilige Funktion an. Android verwaltet die USB-Berechtigung. Das Ablehnen optionaler Berechtigungen beeinträchtigt keine unabhängigen Funktionen.",
        "Speichern, Löschen und Teilen",
        "Fotos und Videos werden von der Android-Medienbibliothek verwaltet; Berichte liegen im privaten App-Verzeichnis. Inhalte können in der App gelöscht werden. Dateien werden erst an eine andere App übergeben, wenn Sie aktiv „Teilen“ wählen und eine Ziel-App auswählen. Beim Deinstallieren werden die Berichte im privaten App-Verzeichnis entfernt.",
        "Drittanbieter und Kontakt",
        "Diese Version enthält keine Werbung oder Dienste zur Verhaltensanalyse. Verwenden Sie bei Datenschutzfragen die Kontaktdaten des Entwicklers im Google-Play-Eintrag der App.",
        "Annahme der Bedingungen",
        "Mit der Nutzung von FRIENDKAM stimmen Sie diesen Bedingungen und den geltenden Gesetzen zu. Wenn Sie nicht zustimmen, verwenden Sie die App nicht weiter.",
        "Verwendungszweck",
        "FRIENDKAM verbindet kompatible USB-UVC-Kameras für Live-Beobachtung, Foto- und Videoaufnahmen, Markierungen und Berichtserstellung. Gerätekompatibilität, verfügbare Auflösungen und Bildraten hängen von Kamera, Smartphone, Adapter und Stromversorgung ab.",
        "Fachliche und sicherheitsbezogene Grenzen",
        "Die App ist weder ein Medizinprodukt noch ein tierärztliches Diagnosegerät oder kalibriertes Messinstrument. Verwenden Sie nicht fachlich bestätigte Bildbefunde nicht als alleinige Grundlage für Diagnosen, sicherheitskritische Reparaturfreigaben oder andere risikoreiche Entscheidungen. Vermeiden Sie bei der Verwendung von Otoskopen oder Endoskopen Verletzungen von Menschen oder Tieren sowie Schäden an Geräten.",
        "Nutzerinhalte",
        "Sie sind dafür verantwortlich, Aufnahmen rechtmäßig zu erstellen, zu speichern und zu teilen und erforderliche Einwilligungen einzuholen, wenn Informationen zu Personen, Kunden oder Fällen enthalten sind. Sichern Sie wichtige Dateien vor dem Löschen.",
        "Änderungen der Bedingungen",
        "Bei wesentlichen Änderungen an Funktionen oder Datenverarbeitung aktualisieren wir diese Seite und das Gültigkeitsdatum.",
        "UVC-konforme USB-Kameras, einschließlich Endoskopen, Otoskopen und Mikroskopen. Die tatsächlich verfügbaren Funktionen hängen von den Gerätedeskriptoren und der USB-Host-Unterstützung des Smartphones ab.",
        "Fotos: JPG\nVideos: MP4\nInspektionsberichte: PDF",
        "USB-Übertragung, Live-Ansicht, Aufnahme und Berichtserstellung erfolgen vollständig auf diesem Android-Gerät.",
    )

    /**
     * French translations, in the same order as sources. Values are returned verbatim, so the
     * curly apostrophes, the « » quotes and the spacing before ? and : are part of what callers
     * receive. Changing that punctuation changes only the output, never the lookup, because the
     * keys are always the Chinese sources.
     */
    private val french = listOf(
        "À propos", "Version", "Appareils compatibles", "Formats multimédias", "Traitement",
        "Les photos et vidéos sont enregistrées dans la bibliothèque multimédia de l’appareil",
        "Photos JPG · Vidéos MP4 · Rapports PDF", "Comment connecter une caméra ?",
        "Connectez la caméra UVC à l’aide d’un adaptateur compatible OTG. Attendez que le modèle de la caméra s’affiche sur l’écran d’accueil, puis appuyez sur « Aperçu ». Lors de la première utilisation, autorisez FRIENDKAM à accéder au périphérique USB dans la fenêtre système Android.",
        "Pourquoi aucun aperçu ne s’affiche-t-il ?",
        "Vérifiez que l’OTG est activé et que l’adaptateur est correctement alimenté, puis reconnectez la caméra. Si la fenêtre d’autorisation apparaît, choisissez « Autoriser ». Si le problème persiste, sélectionnez un format MJPEG pris en charge par la caméra ou le format YUYV 640×480.",
        "Où sont enregistrés les photos, vidéos et rapports ?",
        "Les photos et vidéos sont enregistrées dans le dossier « FRIENDKAM » de la bibliothèque multimédia et peuvent être consultées ou partagées depuis « Fichiers ». Les rapports PDF sont conservés dans « Historique des rapports », où ils peuvent être prévisualisés, partagés ou supprimés.",
        "Les images d’otoscope ou d’endoscope vétérinaire peuvent-elles servir au diagnostic ?",
        "Non. FRIENDKAM capture et consigne des images visibles, mais ne fournit aucun diagnostic médical ou vétérinaire. En cas de douleur, de saignement, de corps étranger ou d’autre anomalie, cessez l’utilisation et consultez un professionnel qualifié.",
        "Date d’entrée en vigueur", "9 octobre 2026", "Traitement des données",
        "Cette version ne nécessite aucun compte et ne transmet aux serveurs FRIENDKAM ni images de caméra USB, ni photos, vidéos, rapports ou identifiants d’appareil. Le traitement des images et la génération des rapports sont effectués localement sur l’appareil.",
        "Autorisations de l’appareil",
        "L’application demande les autorisations relatives à la caméra, au périphérique USB, aux notifications, à l’audio ou au stockage des anciennes versions d’Android uniquement pour fournir la fonction correspondante. Android gère l’autorisation USB. Le refus d’une autorisation facultative n’affecte pas les fonctions indépendantes.",
        "Enregistrement, suppression et partage",
        "Les photos et vidéos sont gérées par la bibliothèque multimédia Android, tandis que les rapports sont stockés dans le dossier privé de l’application. Vous pouvez supprimer du contenu dans l’application. Les fichiers sélectionnés ne sont transmis à une autre application qu’après avoir choisi « Partager » puis l’application destinataire. La désinstallation supprime les rapports du dossier privé de l’application.",
        "Services tiers et contact",
        "Cette version ne contient ni publicité ni service d’analyse comportementale. Pour toute question relative à la confidentialité, utilisez les coordonnées du développeur publiées sur la fiche Google Play de l’application.",
        "Acceptation des conditions",
        "En utilisant FRIENDKAM, vous acceptez les présentes conditions ainsi que les lois applicables. Si vous n’êtes pas d’accord, cessez d’utiliser l’application.",
        "Utilisation prévue",
        "FRIENDKAM se connecte aux caméras USB UVC compatibles pour l’observation en direct, la prise de photos, l’enregistrement vidéo, l’annotation et la préparation de rapports. La compatibilité, les résolutions et les fréquences d’images disponibles dépendent de la caméra, du téléphone, de l’adaptateur et de l’alimentation.",
        "Limites professionnelles et de sécurité",
        "L’application n’est ni un dispositif médical, ni un outil de diagnostic vétérinaire, ni un instrument de mesure étalonné. N’utilisez pas des conclusions d’image non confirmées par un professionnel comme seule base d’un diagnostic, d’une validation de réparation critique ou de toute autre décision à haut risque. Utilisez les otoscopes et endoscopes avec précaution afin d’éviter toute blessure ou détérioration.",
        "Contenu utilisateur",
        "Vous êtes responsable de la capture, de l’enregistrement et du partage licites des contenus, ainsi que de l’obtention des autorisations nécessaires lorsqu’ils concernent une personne, un client ou un dossier. Sauvegardez les fichiers importants avant de les supprimer.",
        "Modification des conditions",
        "En cas de modification importante des fonctions ou du traitement des données, nous mettrons à jour cette page et sa date d’entrée en vigueur.",
        "Caméras USB conformes à la norme UVC, notamment les endoscopes, otoscopes et microscopes. Les fonctions réellement disponibles dépendent des descripteurs de l’appareil et de la prise en charge USB Host du téléphone.",
        "Photos : JPG\nVidéos : MP4\nRapports d’inspection : PDF",
        "Le transfert USB, l’affichage en direct, la capture et la génération des rapports sont entièrement réalisés sur cet appareil Android.",
    )

    /**
     * Japanese translations. Several source lines here carry two or three entries, and the last
     * line packs the formats entry together with the processing sentence. Positions must therefore
     * be counted by entry, not by line, when aligning this list with sources. Only the total count
     * is verified, by the check in exactByLanguage.
     */
    private val japanese = listOf(
        "アプリ情報", "バージョン", "対応機器", "メディア形式", "処理方法",
        "写真と動画は端末のメディアライブラリに保存されます", "写真 JPG・動画 MP4・レポート PDF",
        "カメラを接続するには？",
        "OTG対応アダプターを使ってUVCカメラを接続します。ホーム画面にカメラの機種名が表示されたら、「プレビュー」をタップしてください。初回使用時は、Androidのシステム画面でFRIENDKAMによるUSB機器へのアクセスを許可します。",
        "プレビューが表示されないのはなぜですか？",
        "スマートフォンのOTGが有効で、アダプターへの給電が安定していることを確認し、カメラを接続し直してください。システムの許可画面が表示された場合は「許可」を選択します。改善しない場合は、カメラが対応するMJPEG形式または640×480 YUYV形式に切り替えてください。",
        "写真、動画、レポートはどこに保存されますか？",
        "写真と動画は端末のメディアライブラリ内の「FRIENDKAM」フォルダーに保存され、「ファイル」から閲覧・共有できます。生成したPDFレポートはアプリ内の「レポート履歴」に保存され、プレビュー、共有、削除ができます。",
        "耳鏡や動物用内視鏡の画像を診断に使用できますか？",
        "使用できません。FRIENDKAMは可視画像の撮影と記録を行うもので、医療または獣医療上の診断は提供しません。痛み、出血、異物、その他の異常がある場合は使用を中止し、資格を持つ専門家に相談してください。",
        "発効日", "2026年10月9日", "データの処理方法",
        "現在のバージョンはアカウント登録を必要とせず、USBカメラ映像、写真、動画、レポート、端末識別子をFRIENDKAMのサーバーへ送信しません。画像処理とレポート生成は端末内で行われます。",
        "端末の権限",
        "本アプリは、各機能の提供に必要な場合に限り、カメラ、USB機器、通知、音声、または旧バージョンAndroidのストレージ権限を要求します。USBの許可はAndroidが管理します。任意の権限を拒否しても、その権限に関係しない機能には影響しません。",
        "保存、削除、共有",
        "写真と動画はAndroidのメディアライブラリで管理され、レポートはアプリ専用領域に保存されます。コンテンツはアプリ内で削除できます。選択したファイルが他のアプリに渡されるのは、「共有」をタップして共有先を選択した場合のみです。アプリをアンインストールすると、専用領域のレポート記録は削除されます。",
        "第三者サービスとお問い合わせ",
        "現在のバージョンには広告や行動分析サービスは含まれていません。プライバシーに関するお問い合わせは、Google Playのアプリ詳細ページに掲載されている開発者連絡先をご利用ください。",
        "規約への同意",
        "FRIENDKAMを使用することで、本規約および適用される法令に同意したものとみなされます。同意できない場合は、アプリの使用を中止してください。",
        "利用目的",
        "FRIENDKAMは、対応するUSB UVCカメラに接続し、ライブ観察、写真撮影、動画録画、注釈、レポート作成を行うためのアプリです。機器の互換性、利用可能な解像度、フレームレートは、カメラ、スマートフォン、アダプター、給電状況によって異なります。",
        "専門用途および安全上の制限",
        "本アプリは医療機器、獣医療診断機器、または校正済み測定器ではありません。専門家が確認していない画像所見を、診断、安全性に関わる修理承認、その他の高リスクな判断の唯一の根拠にしないでください。耳鏡や内視鏡の使用時は、人、動物、機器を傷つけないよう注意してください。",
        "ユーザーコンテンツ",
        "撮影内容を適法に取得、保存、共有し、他者、顧客、症例に関する情報を含む場合に必要な同意を得る責任はユーザーにあります。重要なファイルは削除前にバックアップしてください。",
        "規約の変更",
        "機能またはデータ処理方法に重要な変更がある場合は、本ページと発効日を更新します。",
        "UVC規格に準拠したUSBカメラ（内視鏡、耳鏡、顕微鏡など）に対応します。実際に利用できる機能は、機器のディスクリプターとスマートフォンのUSBホスト対応状況によって異なります。",
        "写真：JPG\n動画：MP4\n検査レポート：PDF", "USB転送、ライブ表示、撮影、レポート生成は、すべてこのAndroid端末上で処理されます。",
    )

    /**
     * Korean translations, index-aligned with sources. As in the Japanese list, the final line
     * holds two entries, the three-line formats text and the processing sentence. A newline inside
     * a value is part of a single entry and does not create a new position.
     */
    private val korean = listOf(
        "정보", "버전", "지원 기기", "미디어 형식", "처리 방식",
        "사진과 동영상은 기기의 미디어 라이브러리에 저장됩니다", "사진 JPG · 동영상 MP4 · 보고서 PDF",
        "카메라는 어떻게 연결하나요?",
        "OTG를 지원하는 어댑터로 UVC 카메라를 연결합니다. 홈 화면에 카메라 모델명이 표시되면 ‘미리보기’를 누르세요. 처음 사용할 때는 Android 시스템 창에서 FRIENDKAM의 USB 기기 액세스를 허용하세요.",
        "미리보기가 표시되지 않는 이유는 무엇인가요?",
        "스마트폰에서 OTG가 활성화되어 있고 어댑터 전원이 안정적인지 확인한 다음 카메라를 다시 연결하세요. 시스템 권한 창이 표시되면 ‘허용’을 선택하세요. 계속 사용할 수 없다면 카메라가 지원하는 MJPEG 형식이나 640×480 YUYV 형식으로 변경하세요.",
        "사진, 동영상 및 보고서는 어디에 저장되나요?",
        "사진과 동영상은 기기 미디어 라이브러리의 ‘FRIENDKAM’ 폴더에 저장되며 ‘파일’에서 확인하고 공유할 수 있습니다. 생성된 PDF 보고서는 앱의 ‘보고서 기록’에 저장되며 미리보기, 공유 또는 삭제할 수 있습니다.",
        "귀 내시경 또는 동물용 내시경 영상을 진단에 사용할 수 있나요?",
        "사용할 수 없습니다. FRIENDKAM는 육안 영상을 촬영하고 기록하지만 의료 또는 수의학적 진단을 제공하지 않습니다. 통증, 출혈, 이물질 또는 기타 이상이 있으면 사용을 중단하고 자격을 갖춘 전문가에게 문의하세요.",
        "시행일", "2026년 10월 9일", "데이터 처리 방식",
        "현재 버전은 계정 등록이 필요하지 않으며 USB 카메라 영상, 사진, 동영상, 보고서 또는 기기 식별자를 FRIENDKAM 서버에 업로드하지 않습니다. 이미지 처리와 보고서 생성은 기기에서 로컬로 수행됩니다.",
        "기기 권한",
        "앱은 해당 기능을 제공하는 데 필요한 경우에만 카메라, USB 기기, 알림, 오디오 또는 이전 Android 버전의 저장소 권한을 요청합니다. USB 권한은 Android 시스템에서 관리합니다. 선택 권한을 거부해도 관련 없는 기능에는 영향을 주지 않습니다.",
        "저장, 삭제 및 공유",
        "사진과 동영상은 Android 미디어 라이브러리에서 관리되고 보고서는 앱 전용 폴더에 저장됩니다. 앱에서 콘텐츠를 삭제할 수 있습니다. 선택한 파일은 사용자가 ‘공유’를 누르고 대상 앱을 선택한 경우에만 해당 앱으로 전달됩니다. 앱을 제거하면 앱 전용 폴더의 보고서 기록도 삭제됩니다.",
        "제3자 및 문의",
        "현재 버전에는 광고나 행동 분석 서비스가 포함되어 있지 않습니다. 개인정보 관련 문의는 Google Play 앱 상세 페이지에 게시된 개발자 연락처를 이용하세요.",
        "약관 동의",
        "FRIENDKAM를 사용하면 본 약관과 관련 법률을 준수하는 데 동의하는 것입니다. 동의하지 않으면 앱 사용을 중단하세요.",
        "사용 목적",
        "FRIENDKAM는 호환되는 USB UVC 카메라를 연결하여 실시간 관찰, 사진 촬영, 동영상 녹화, 주석 및 보고서 작성을 지원합니다. 기기 호환성, 사용 가능한 해상도 및 프레임 속도는 카메라, 스마트폰, 어댑터 및 전원 공급 상태에 따라 달라집니다.",
        "전문적 사용 및 안전 제한",
        "이 앱은 의료 기기, 수의학 진단 기기 또는 교정된 측정 장비가 아닙니다. 전문가가 확인하지 않은 영상 소견을 진단, 안전 관련 수리 승인 또는 기타 고위험 의사결정의 유일한 근거로 사용하지 마세요. 귀 내시경이나 내시경을 사용할 때 사람, 동물 또는 장비가 다치거나 손상되지 않도록 주의하세요.",
        "사용자 콘텐츠",
        "촬영 콘텐츠를 합법적으로 획득, 저장 및 공유하고 타인, 고객 또는 사례 정보가 포함된 경우 필요한 동의를 얻을 책임은 사용자에게 있습니다. 중요한 파일은 삭제하기 전에 백업하세요.",
        "약관 변경",
        "기능 또는 데이터 처리 방식에 중요한 변경이 있으면 본 페이지와 시행일을 업데이트합니다.",
        "내시경, 귀 내시경, 현미경 형태를 포함한 UVC 표준 USB 카메라를 지원합니다. 실제 사용 가능한 기능은 기기 디스크립터와 스마트폰의 USB 호스트 지원 여부에 따라 달라집니다.",
        "사진: JPG\n동영상: MP4\n검사 보고서: PDF", "USB 전송, 실시간 보기, 촬영 및 보고서 생성은 모두 현재 Android 기기에서 처리됩니다.",
    )

    /**
     * Italian translations, one per source entry, in the same order. The « » quotes and
     * typographic apostrophes are returned exactly as written. Only the Chinese key of each pair
     * is ever compared against caller input.
     */
    private val italian = listOf(
        "Informazioni", "Versione", "Dispositivi supportati", "Formati multimediali", "Elaborazione",
        "Foto e video vengono salvati nella libreria multimediale del dispositivo", "Foto JPG · Video MP4 · Rapporti PDF",
        "Come si collega una fotocamera?",
        "Collega la fotocamera UVC tramite un adattatore compatibile con OTG. Attendi che nella schermata iniziale venga mostrato il modello della fotocamera, quindi tocca «Anteprima». Al primo utilizzo, consenti a FRIENDKAM di accedere al dispositivo USB nella finestra di sistema Android.",
        "Perché l’anteprima non viene visualizzata?",
        "Verifica che OTG sia attivo e che l’adattatore riceva un’alimentazione stabile, quindi ricollega la fotocamera. Se appare la finestra di autorizzazione, seleziona «Consenti». Se il problema persiste, scegli un formato MJPEG supportato dalla fotocamera oppure YUYV 640×480.",
        "Dove vengono salvati foto, video e rapporti?",
        "Foto e video vengono salvati nella cartella «FRIENDKAM» della libreria multimediale e possono essere visualizzati o condivisi da «File». I rapporti PDF generati vengono conservati in «Cronologia rapporti», dove possono essere visualizzati in anteprima, condivisi o eliminati.",
        "Le immagini di un otoscopio o di un endoscopio veterinario possono essere usate per una diagnosi?",
        "No. FRIENDKAM acquisisce e registra immagini visibili, ma non fornisce diagnosi mediche o veterinarie. In caso di dolore, sanguinamento, corpi estranei o altre anomalie, interrompi l’uso e consulta un professionista qualificato.",
        "Data di entrata in vigore", "9 ottobre 2026", "Trattamento dei dati",
        "Questa versione non richiede un account e non invia ai server FRIENDKAM immagini della fotocamera USB, foto, video, rapporti o identificativi del dispositivo. L’elaborazione delle immagini e la generazione dei rapporti avvengono localmente sul dispositivo.",
        "Autorizzazioni del dispositivo",
        "L’app richiede le autorizzazioni per fotocamera, dispositivo USB, notifiche, audio o archiviazione delle versioni Android precedenti solo quando sono necessarie alla funzione corrispondente. Android gestisce l’autorizzazione USB. Il rifiuto di un’autorizzazione facoltativa non influisce sulle funzioni non correlate.",
        "Salvataggio, eliminazione e condivisione",
        "Foto e video sono gestiti dalla libreria multimediale Android, mentre i rapporti sono archiviati nella cartella privata dell’app. Puoi eliminare i contenuti dall’app. I file selezionati vengono trasmessi a un’altra app solo dopo aver scelto «Condividi» e selezionato l’app di destinazione. La disinstallazione rimuove i rapporti dalla cartella privata dell’app.",
        "Terze parti e contatti",
        "Questa versione non contiene pubblicità né servizi di analisi comportamentale. Per domande sulla privacy, utilizza i recapiti dello sviluppatore pubblicati nella scheda Google Play dell’app.",
        "Accettazione dei termini",
        "Utilizzando FRIENDKAM accetti i presenti termini e le leggi applicabili. Se non accetti, interrompi l’uso dell’app.",
        "Uso previsto",
        "FRIENDKAM si collega a fotocamere USB UVC compatibili per osservazione in tempo reale, acquisizione di foto, registrazione video, annotazione e preparazione di rapporti. Compatibilità, risoluzioni e frequenze dei fotogrammi disponibili dipendono da fotocamera, smartphone, adattatore e alimentazione.",
        "Limiti professionali e di sicurezza",
        "L’app non è un dispositivo medico, uno strumento diagnostico veterinario o uno strumento di misura calibrato. Non utilizzare risultati visivi non confermati da un professionista come unica base per diagnosi, approvazioni di riparazioni critiche per la sicurezza o altre decisioni ad alto rischio. Usa otoscopi ed endoscopi con cautela per evitare lesioni a persone o animali e danni alle apparecchiature.",
        "Contenuti dell’utente",
        "Sei responsabile dell’acquisizione, conservazione e condivisione lecita dei contenuti e dell’ottenimento delle autorizzazioni necessarie quando includono informazioni su altre persone, clienti o casi. Esegui il backup dei file importanti prima di eliminarli.",
        "Modifiche ai termini",
        "In caso di modifiche sostanziali alle funzioni o al trattamento dei dati, aggiorneremo questa pagina e la data di entrata in vigore.",
        "Fotocamere USB conformi allo standard UVC, inclusi endoscopi, otoscopi e microscopi. Le funzioni effettivamente disponibili dipendono dai descrittori del dispositivo e dal supporto USB Host dello smartphone.",
        "Foto: JPG\nVideo: MP4\nRapporti di ispezione: PDF",
        "Il trasferimento USB, la visualizzazione in tempo reale, l’acquisizione e la generazione dei rapporti vengono eseguiti interamente su questo dispositivo Android.",
    )

    /**
     * Spanish translations, the last of the six lists. They must follow the same 38-entry order as
     * sources. Like the other lists, they are read only while exactByLanguage is built and are not
     * consulted directly by any lookup.
     */
    private val spanish = listOf(
        "Acerca de", "Versión", "Dispositivos compatibles", "Formatos multimedia", "Procesamiento",
        "Las fotos y los vídeos se guardan en la biblioteca multimedia del dispositivo", "Fotos JPG · Vídeos MP4 · Informes PDF",
        "¿Cómo se conecta una cámara?",
        "Conecta la cámara UVC mediante un adaptador compatible con OTG. Espera a que el modelo de la cámara aparezca en la pantalla de inicio y toca «Vista previa». La primera vez, permite que FRIENDKAM acceda al dispositivo USB en la ventana del sistema Android.",
        "¿Por qué no aparece la vista previa?",
        "Comprueba que OTG esté activado y que el adaptador reciba alimentación estable; después, vuelve a conectar la cámara. Si aparece la ventana de autorización, selecciona «Permitir». Si el problema continúa, elige un formato MJPEG compatible con la cámara o YUYV 640×480.",
        "¿Dónde se guardan las fotos, los vídeos y los informes?",
        "Las fotos y los vídeos se guardan en la carpeta «FRIENDKAM» de la biblioteca multimedia y pueden verse o compartirse desde «Archivos». Los informes PDF se guardan en «Historial de informes», donde pueden previsualizarse, compartirse o eliminarse.",
        "¿Se pueden usar imágenes de otoscopio o endoscopio veterinario para diagnosticar?",
        "No. FRIENDKAM captura y registra imágenes visibles, pero no proporciona diagnósticos médicos ni veterinarios. Si hay dolor, sangrado, un cuerpo extraño u otra anomalía, deja de usar el dispositivo y consulta a un profesional cualificado.",
        "Fecha de entrada en vigor", "9 de octubre de 2026", "Tratamiento de datos",
        "Esta versión no requiere una cuenta ni envía a los servidores de FRIENDKAM imágenes de la cámara USB, fotos, vídeos, informes o identificadores del dispositivo. El procesamiento de imágenes y la generación de informes se realizan localmente en el dispositivo.",
        "Permisos del dispositivo",
        "La aplicación solo solicita permisos de cámara, dispositivo USB, notificaciones, audio o almacenamiento de versiones anteriores de Android cuando son necesarios para la función correspondiente. Android gestiona la autorización USB. Rechazar un permiso opcional no afecta a las funciones no relacionadas.",
        "Guardado, eliminación y uso compartido",
        "Las fotos y los vídeos se gestionan mediante la biblioteca multimedia de Android, mientras que los informes se guardan en el directorio privado de la aplicación. Puedes eliminar contenido dentro de la aplicación. Los archivos seleccionados solo se entregan a otra aplicación después de elegir «Compartir» y seleccionar la aplicación de destino. Al desinstalar la aplicación se eliminan los informes del directorio privado.",
        "Terceros y contacto",
        "Esta versión no incluye publicidad ni servicios de análisis del comportamiento. Para consultas sobre privacidad, utiliza los datos de contacto del desarrollador publicados en la ficha de Google Play de la aplicación.",
        "Aceptación de los términos",
        "Al utilizar FRIENDKAM, aceptas estos términos y las leyes aplicables. Si no estás de acuerdo, deja de usar la aplicación.",
        "Uso previsto",
        "FRIENDKAM se conecta a cámaras USB UVC compatibles para visualización en directo, captura de fotos, grabación de vídeo, anotación y preparación de informes. La compatibilidad, las resoluciones y las frecuencias de imagen disponibles dependen de la cámara, el teléfono, el adaptador y la alimentación.",
        "Limitaciones profesionales y de seguridad",
        "La aplicación no es un dispositivo médico, una herramienta de diagnóstico veterinario ni un instrumento de medición calibrado. No utilices conclusiones visuales no confirmadas por un profesional como única base para diagnósticos, autorizaciones de reparaciones críticas para la seguridad u otras decisiones de alto riesgo. Usa otoscopios y endoscopios con cuidado para evitar lesiones y daños en los equipos.",
        "Contenido del usuario",
        "Eres responsable de obtener, guardar y compartir legalmente el contenido capturado y de conseguir las autorizaciones necesarias cuando incluya información sobre otras personas, clientes o casos. Haz una copia de seguridad de los archivos importantes antes de eliminarlos.",
        "Cambios en los términos",
        "Si cambian de forma importante las funciones o el tratamiento de datos, actualizaremos esta página y su fecha de entrada en vigor.",
        "Cámaras USB compatibles con el estándar UVC, incluidos endoscopios, otoscopios y microscopios. Las funciones disponibles dependen de los descriptores del dispositivo y de la compatibilidad USB Host del teléfono.",
        "Fotos: JPG\nVídeos: MP4\nInformes de inspección: PDF",
        "La transferencia USB, la visualización en directo, la captura y la generación de informes se realizan íntegramente en este dispositivo Android.",
    )

    /**
     * Built once from six language-to-list pairs. mapValues keeps the same six keys and turns each
     * list into a source-to-translation map, after the size check confirms the list has exactly as
     * many entries as sources. Any other preference value has no key here, so the outer lookup in
     * translate returns null for it and only the tagline pattern can still apply. Worked example:
     * the German inner map has 38 keys, and looking up "版本" gives "Version".
     */
    private val exactByLanguage: Map<AppLanguagePreference, Map<String, String>> = mapOf(
        AppLanguagePreference.German to (german), AppLanguagePreference.French to (french),
        AppLanguagePreference.Japanese to (japanese), AppLanguagePreference.Korean to (korean),
        AppLanguagePreference.Italian to (italian), AppLanguagePreference.Spanish to (spanish),
    ).mapValues { (_, translations) ->
        check(translations.size == sources.size) { "Settings translation size mismatch" }
        // zip pairs the two lists by position and stops at the shorter one. Without the size check
        // just above, a short list would silently leave its trailing sources untranslated instead
        // of failing. toMap keeps the last pair for a repeated key, so two identical source
        // strings would collapse into one key holding the later translation. Worked example:
        // sources[7], "如何连接摄像头？", pairs with german[7], "Wie verbinde ich eine Kamera?".
        sources.zip(translations).toMap()
    }

    /**
     * Every exact-match key as a set, visible to the rest of the module. It is derived from
     * sources rather than from the per-language maps, so it is the same for every language. It
     * leaves out the versioned tagline, which only the pattern in translate can handle. Being a
     * set, a repeated source would appear here only once.
     */
    internal val requiredExactSources = sources.toSet()

    // Exact lookup first, then the versioned tagline, keeping its version text.
    fun translate(preference: AppLanguagePreference, source: String): String? =
        exactByLanguage[preference]?.get(source) ?: Regex("FRIENDKAM (.+)  ·  USB 影像，重新设计")
            .matchEntire(source)
            ?.groupValues
            ?.get(1)
            ?.let { suffix ->
                choose(
                    preference,
                    "FRIENDKAM $suffix  ·  USB-Bildgebung neu gedacht",
                    "FRIENDKAM $suffix  ·  L’imagerie USB réinventée",
                    "FRIENDKAM $suffix  ·  USB映像を、もっとスマートに",
                    "FRIENDKAM $suffix  ·  새롭게 설계한 USB 영상",
                    "FRIENDKAM $suffix  ·  Imaging USB, ripensato",
                    "FRIENDKAM $suffix  ·  Imagen USB, reinventada",
                )
            }

    /**
     * True exactly when translate returns non-null. For the six mapped languages, that means every
     * string in requiredExactSources plus any string shaped like the tagline. For any other
     * preference value, an ordinary string gives false. A tagline-shaped string, however, reaches
     * choose and throws IllegalStateException rather than returning false. A caller probing an
     * unsupported language therefore needs to expect that exception.
     */
    internal fun covers(preference: AppLanguagePreference, source: String): Boolean {
        // translate's fallback matches the whole string against: the brand word, one space, a
        // captured run, two spaces, a middle dot, two spaces, and a fixed Chinese phrase. The
        // captured run is reinserted unchanged into the translated tagline. Because .+ must leave
        // room for that fixed tail, the capture takes everything between the brand word and the
        // tail, spaces included. A source with one space around the dot, or with extra text after
        // the phrase, fails matchEntire and yields null. Worked example: a captured run of "X Y"
        // with a French preference gives the brand word, "X Y", then "L’imagerie USB réinventée".
        return translate(preference, source) != null
    }

    /**
     * Returns one of six already-built strings by preference. All six are Strings, so swapping two
     * of them at the call in translate would still compile. The argument order there must
     * therefore follow this parameter order: de, fr, ja, ko, it, es. Every argument is built
     * before the pick, so all six interpolations run on each tagline lookup.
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
        // The branches here cover the same six languages as the keys of exactByLanguage. A
        // language added to one must also be added to the other. Otherwise, for that language,
        // exact text and the tagline would disagree about whether it is supported.
        AppLanguagePreference.German -> de
        AppLanguagePreference.French -> fr
        AppLanguagePreference.Japanese -> ja
        AppLanguagePreference.Korean -> ko
        AppLanguagePreference.Italian -> it
        // Spanish is the last supported branch. The else branch after it catches every other
        // preference value and throws IllegalStateException through error, with the preference in
        // the message. translate reaches that branch only when an unsupported preference is paired
        // with a tagline-shaped source.
        AppLanguagePreference.Spanish -> es
        else -> error("Unsupported settings language: $preference")
    }
}
