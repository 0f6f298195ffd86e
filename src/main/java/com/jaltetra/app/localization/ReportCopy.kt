/*
 * Translates the report screens' Chinese interface text into German, French, Japanese, Korean,
 * Italian or Spanish, keyed by the exact Chinese source string. translate first looks the source
 * up in a per-language map built from the entry table. If that misses, it tries a chain of
 * whole-string patterns that capture counts, page numbers, titles or file names and rebuild the
 * sentence in the target language. covers answers the same yes/no question by running the same two
 * steps, and requiredExactSources exposes every table key in table order. Every dynamic sentence
 * picks its language through choose, which accepts exactly six preferences.
 */
package com.jaltetra.app.localization

import kotlin.text.Regex

/**
 * As an object it is initialized once, on first access, with properties set top to bottom:
 * entries, then requiredExactSources, then exactByLanguage. After that nothing is reassigned, so
 * lookups only read fixed maps.
 */
internal object ReportCopy {
    /**
     * Each row gives the Chinese key first, then the German, French, Japanese, Korean, Italian and
     * Spanish text by position. Swapping two columns compiles but files text under the wrong
     * language. A key must equal the caller's string character for character, including spaces
     * around slashes, full-width punctuation and the ellipsis character. Keys should be unique:
     * the per-language maps keep the last row for a repeated key, and requiredExactSources keeps
     * it once.
     */
    private val entries = listOf(
        Entry("检测报告", "Inspektionsberichte", "Rapports d’inspection", "検査レポート", "검사 보고서", "Rapporti di ispezione", "Informes de inspección"),
        Entry("报告记录", "Berichtsverlauf", "Historique des rapports", "レポート履歴", "보고서 기록", "Cronologia rapporti", "Historial de informes"),
        Entry("报告模板", "Berichtsvorlage", "Modèle de rapport", "レポートテンプレート", "보고서 템플릿", "Modello di rapporto", "Plantilla de informe"),
        Entry("选择报告模板", "Berichtsvorlage auswählen", "Choisir un modèle de rapport", "レポートテンプレートを選択", "보고서 템플릿 선택", "Scegli il modello di rapporto", "Elegir plantilla de informe"),
        Entry("当前模板", "Aktuelle Vorlage", "Modèle actuel", "現在のテンプレート", "현재 템플릿", "Modello attuale", "Plantilla actual"),
        Entry("8 个专业模板，选择后仍可编辑全部文字", "8 professionelle Vorlagen · Alle Texte bleiben bearbeitbar", "8 modèles professionnels · Tous les textes restent modifiables", "8種類の専門テンプレート・選択後も全項目を編集可能", "전문 템플릿 8개 · 선택 후에도 모든 텍스트 편집 가능", "8 modelli professionali · Tutti i testi restano modificabili", "8 plantillas profesionales · Todo el texto seguirá siendo editable"),
        Entry("报告标题", "Berichtstitel", "Titre du rapport", "レポートタイトル", "보고서 제목", "Titolo del rapporto", "Título del informe"),
        Entry("检测人员", "Prüfer", "Inspecteur", "検査担当者", "검사 담당자", "Ispettore", "Inspector"),
        Entry("检测地点", "Prüfort", "Lieu d’inspection", "検査場所", "검사 장소", "Luogo dell’ispezione", "Lugar de inspección"),
        Entry("检测记录", "Inspektionsnotizen", "Notes d’inspection", "検査記録", "검사 기록", "Note di ispezione", "Notas de inspección"),
        Entry("检测影像", "Inspektionsbilder", "Images d’inspection", "検査画像", "검사 이미지", "Immagini di ispezione", "Imágenes de inspección"),
        Entry("从 FRIENDKAM 图片库选择", "Aus der JALTETRA-Bibliothek auswählen", "Choisir dans la bibliothèque JALTETRA", "LUMASCOPEライブラリから選択", "JALTETRA 라이브러리에서 선택", "Scegli dalla libreria JALTETRA", "Elegir de la biblioteca de JALTETRA"),
        Entry("图片库暂无照片", "Keine Fotos in der JALTETRA-Bibliothek", "Aucune photo dans la bibliothèque JALTETRA", "LUMASCOPEライブラリに写真がありません", "JALTETRA 라이브러리에 사진이 없습니다", "Nessuna foto nella libreria JALTETRA", "No hay fotos en la biblioteca de JALTETRA"),
        Entry("从手机或云盘导入", "Vom Gerät oder Cloud-Speicher importieren", "Importer depuis l’appareil ou le cloud", "端末またはクラウドから読み込む", "기기 또는 클라우드에서 가져오기", "Importa dal dispositivo o dal cloud", "Importar del dispositivo o la nube"),
        Entry("图注", "Bildunterschrift", "Légende", "画像説明", "이미지 설명", "Didascalia", "Leyenda"),
        Entry("生成并保存报告", "Bericht erstellen und speichern", "Générer et enregistrer le rapport", "レポートを生成して保存", "보고서 생성 및 저장", "Genera e salva il rapporto", "Generar y guardar informe"),
        Entry("正在生成报告…", "Bericht wird erstellt…", "Génération du rapport…", "レポートを生成中…", "보고서 생성 중…", "Generazione del rapporto…", "Generando informe…"),
        Entry("报告已生成", "Bericht erstellt", "Rapport généré", "レポートを生成しました", "보고서가 생성되었습니다", "Rapporto generato", "Informe generado"),
        Entry("报告生成失败", "Bericht konnte nicht erstellt werden", "Impossible de générer le rapport", "レポートを生成できませんでした", "보고서를 생성하지 못했습니다", "Impossibile generare il rapporto", "No se pudo generar el informe"),
        Entry("导出 PDF 副本", "PDF-Kopie exportieren", "Exporter une copie PDF", "PDFコピーを書き出す", "PDF 사본 내보내기", "Esporta una copia PDF", "Exportar copia en PDF"),
        Entry("正在导出…", "Wird exportiert…", "Exportation…", "書き出し中…", "내보내는 중…", "Esportazione…", "Exportando…"),
        Entry("报告已导出", "Bericht exportiert", "Rapport exporté", "レポートを書き出しました", "보고서를 내보냈습니다", "Rapporto esportato", "Informe exportado"),
        Entry("报告导出失败", "Bericht konnte nicht exportiert werden", "Impossible d’exporter le rapport", "レポートを書き出せませんでした", "보고서를 내보내지 못했습니다", "Impossibile esportare il rapporto", "No se pudo exportar el informe"),
        Entry("无法创建报告文件", "Berichtsdatei konnte nicht erstellt werden", "Impossible de créer le fichier du rapport", "レポートファイルを作成できません", "보고서 파일을 만들 수 없습니다", "Impossibile creare il file del rapporto", "No se pudo crear el archivo del informe"),
        Entry("报告标题不能为空", "Der Berichtstitel darf nicht leer sein", "Le titre du rapport ne peut pas être vide", "レポートタイトルを空にすることはできません", "보고서 제목은 비워 둘 수 없습니다", "Il titolo del rapporto non può essere vuoto", "El título del informe no puede estar vacío"),
        Entry("无法打开检测影像", "Inspektionsbild konnte nicht geöffnet werden", "Impossible d’ouvrir l’image d’inspection", "検査画像を開けません", "검사 이미지를 열 수 없습니다", "Impossibile aprire l’immagine di ispezione", "No se pudo abrir la imagen de inspección"),
        Entry("无法解码检测影像", "Inspektionsbild konnte nicht dekodiert werden", "Impossible de décoder l’image d’inspection", "検査画像をデコードできません", "검사 이미지를 디코딩할 수 없습니다", "Impossibile decodificare l’immagine di ispezione", "No se pudo decodificar la imagen de inspección"),
        Entry("请填写报告标题", "Geben Sie einen Berichtstitel ein", "Saisissez un titre de rapport", "レポートタイトルを入力してください", "보고서 제목을 입력하세요", "Inserisci il titolo del rapporto", "Introduce un título para el informe"),
        Entry("请至少选择一张检测图片", "Wählen Sie mindestens ein Inspektionsbild aus", "Sélectionnez au moins une image d’inspection", "検査画像を1枚以上選択してください", "검사 이미지를 한 장 이상 선택하세요", "Seleziona almeno un’immagine di ispezione", "Selecciona al menos una imagen de inspección"),
        Entry("清除填写内容", "Eingaben löschen", "Effacer les saisies", "入力内容を消去", "입력 내용 지우기", "Cancella i dati inseriti", "Borrar datos introducidos"),
        Entry("清除所有填写内容？", "Alle Eingaben löschen?", "Effacer toutes les saisies ?", "入力内容をすべて消去しますか？", "입력 내용을 모두 지울까요?", "Cancellare tutti i dati inseriti?", "¿Borrar todos los datos introducidos?"),
        Entry("文字、图注和已选影像将被清除，当前模板会保留。此操作无法撤销。", "Text, Bildunterschriften und ausgewählte Bilder werden gelöscht. Die aktuelle Vorlage bleibt erhalten. Dies kann nicht rückgängig gemacht werden.", "Les textes, légendes et images sélectionnées seront effacés. Le modèle actuel sera conservé. Cette action est irréversible.", "文字、画像説明、選択した画像を消去します。現在のテンプレートは保持されます。この操作は元に戻せません。", "텍스트, 이미지 설명 및 선택한 이미지가 삭제됩니다. 현재 템플릿은 유지됩니다. 이 작업은 취소할 수 없습니다.", "Testo, didascalie e immagini selezionate verranno cancellati. Il modello attuale verrà mantenuto. L’operazione è irreversibile.", "Se borrarán el texto, las leyendas y las imágenes seleccionadas. Se conservará la plantilla actual. Esta acción no se puede deshacer."),
        Entry("清除", "Löschen", "Effacer", "消去", "지우기", "Cancella", "Borrar"),
        Entry("已清除填写内容", "Eingaben gelöscht", "Saisies effacées", "入力内容を消去しました", "입력 내용을 지웠습니다", "Dati inseriti cancellati", "Datos introducidos borrados"),
        Entry("选择检测影像", "Inspektionsbilder auswählen", "Sélectionner les images d’inspection", "検査画像を選択", "검사 이미지 선택", "Seleziona immagini di ispezione", "Seleccionar imágenes de inspección"),
        Entry("暂无可用于报告的照片", "Keine Fotos für diesen Bericht verfügbar", "Aucune photo disponible pour ce rapport", "レポートに使用できる写真がありません", "보고서에 사용할 사진이 없습니다", "Nessuna foto disponibile per il rapporto", "No hay fotos disponibles para este informe"),
        Entry("影像上移", "Bild nach oben", "Déplacer l’image vers le haut", "画像を上へ移動", "이미지 위로 이동", "Sposta l’immagine in alto", "Mover imagen arriba"),
        Entry("影像下移", "Bild nach unten", "Déplacer l’image vers le bas", "画像を下へ移動", "이미지 아래로 이동", "Sposta l’immagine in basso", "Mover imagen abajo"),
        Entry("移除影像", "Bild entfernen", "Retirer l’image", "画像を削除", "이미지 제거", "Rimuovi immagine", "Quitar imagen"),
        Entry("返回报告编辑", "Zurück zur Berichtsbearbeitung", "Retour à l’édition du rapport", "レポート編集に戻る", "보고서 편집으로 돌아가기", "Torna alla modifica del rapporto", "Volver a editar el informe"),
        Entry("返回报告记录", "Zurück zum Berichtsverlauf", "Retour à l’historique des rapports", "レポート履歴に戻る", "보고서 기록으로 돌아가기", "Torna alla cronologia rapporti", "Volver al historial de informes"),
        Entry("删除报告？", "Bericht löschen?", "Supprimer le rapport ?", "レポートを削除しますか？", "보고서를 삭제할까요?", "Eliminare il rapporto?", "¿Eliminar informe?"),
        Entry("删除报告", "Bericht löschen", "Supprimer le rapport", "レポートを削除", "보고서 삭제", "Elimina rapporto", "Eliminar informe"),
        Entry("分享报告", "Bericht teilen", "Partager le rapport", "レポートを共有", "보고서 공유", "Condividi rapporto", "Compartir informe"),
        Entry("暂无历史报告", "Noch keine Berichte", "Aucun rapport", "レポート履歴はありません", "보고서 기록이 없습니다", "Nessun rapporto", "No hay informes"),
        Entry("还没有报告记录", "Noch keine Berichte", "Aucun rapport pour le moment", "レポートはまだありません", "아직 보고서가 없습니다", "Ancora nessun rapporto", "Todavía no hay informes"),
        Entry("完成报告编辑并生成后，会按时间保存在这里。", "Erstellte Berichte werden hier nach Datum gespeichert.", "Les rapports générés seront enregistrés ici par date.", "生成したレポートは日時順にここへ保存されます。", "생성한 보고서는 시간순으로 여기에 저장됩니다.", "I rapporti generati saranno salvati qui in ordine cronologico.", "Los informes generados se guardarán aquí por fecha."),
        Entry("影像不可用或已被删除", "Bild nicht verfügbar oder gelöscht", "Image indisponible ou supprimée", "画像を利用できないか、削除されています", "이미지를 사용할 수 없거나 삭제되었습니다", "Immagine non disponibile o eliminata", "Imagen no disponible o eliminada"),
        Entry("影像说明", "Bildbeschreibung", "Description de l’image", "画像説明", "이미지 설명", "Descrizione dell’immagine", "Descripción de la imagen"),
        Entry("未填写检测结论", "Keine Inspektionsergebnisse eingetragen", "Aucun résultat d’inspection renseigné", "検査結果は未入力です", "검사 결과가 입력되지 않았습니다", "Nessun risultato di ispezione inserito", "No se han indicado resultados de inspección"),
        Entry("未填写图注", "Keine Bildunterschrift", "Aucune légende", "画像説明は未入力です", "이미지 설명이 없습니다", "Nessuna didascalia", "Sin leyenda"),
        Entry("导入影像", "Importiertes Bild", "Image importée", "読み込んだ画像", "가져온 이미지", "Immagine importata", "Imagen importada"),
        Entry("综合检测", "Allgemeine Inspektion", "Inspection générale", "総合検査", "종합 검사", "Ispezione generale", "Inspección general"),
        Entry("车辆内窥检测报告", "Fahrzeug-Endoskopiebericht", "Rapport d’inspection endoscopique du véhicule", "車両内視鏡検査レポート", "차량 내시경 검사 보고서", "Rapporto di ispezione endoscopica del veicolo", "Informe de inspección endoscópica del vehículo"),
        Entry("记录检测部位、异常现象、风险判断与维修建议。", "Inspektionsbereich, sichtbare Auffälligkeiten, Risikobewertung und Reparaturempfehlungen dokumentieren.", "Consignez la zone inspectée, les anomalies visibles, l’évaluation des risques et les recommandations de réparation.", "検査部位、異常所見、リスク評価、整備提案を記録します。", "검사 부위, 이상 현상, 위험 판단 및 정비 권고를 기록합니다.", "Documenta l’area ispezionata, le anomalie visibili, la valutazione dei rischi e le raccomandazioni di riparazione.", "Documenta la zona inspeccionada, las anomalías visibles, la evaluación de riesgos y las recomendaciones de reparación."),
        Entry("车辆与委托信息", "Fahrzeug- und Auftragsdaten", "Véhicule et donneur d’ordre", "車両・依頼情報", "차량 및 의뢰 정보", "Dati del veicolo e del committente", "Datos del vehículo y del cliente"),
        Entry("客户 / 委托方", "Kunde / Auftraggeber", "Client / Donneur d’ordre", "顧客 / 依頼者", "고객 / 의뢰인", "Cliente / Committente", "Cliente / Solicitante"),
        Entry("车型", "Fahrzeugmodell", "Modèle du véhicule", "車種", "차종", "Modello del veicolo", "Modelo del vehículo"),
        Entry("里程", "Kilometerstand", "Kilométrage", "走行距離", "주행 거리", "Chilometraggio", "Kilometraje"),
        Entry("检测结论", "Inspektionsergebnis", "Résultats de l’inspection", "検査結果", "검사 결과", "Esito dell’ispezione", "Resultados de la inspección"),
        Entry("补充说明 / 维修建议", "Zusätzliche Hinweise / Reparaturempfehlungen", "Notes complémentaires / Recommandations de réparation", "補足 / 整備提案", "추가 설명 / 정비 권고", "Note aggiuntive / Raccomandazioni di riparazione", "Notas adicionales / Recomendaciones de reparación"),
        Entry("发动机", "Motor", "Moteur", "エンジン", "엔진", "Motore", "Motor"),
        Entry("发动机内窥检测报告", "Motor-Endoskopiebericht", "Rapport d’inspection endoscopique du moteur", "エンジン内視鏡検査レポート", "엔진 내시경 검사 보고서", "Rapporto di ispezione endoscopica del motore", "Informe de inspección endoscópica del motor"),
        Entry("建议记录缸号、活塞顶、缸壁、气门及积碳情况。", "Zylinder, Kolbenboden, Zylinderwand, Ventile und Ablagerungen dokumentieren.", "Consignez le cylindre, la tête de piston, la paroi, les soupapes et les dépôts de carbone.", "気筒番号、ピストン冠面、シリンダー壁、バルブ、カーボン堆積を記録します。", "실린더 번호, 피스톤 상부, 실린더 벽, 밸브 및 카본 침착을 기록합니다.", "Documenta cilindro, cielo del pistone, parete, valvole e depositi carboniosi.", "Documenta cilindro, corona del pistón, pared, válvulas y depósitos de carbonilla."),
        Entry("车辆与发动机信息", "Fahrzeug- und Motordaten", "Véhicule et moteur", "車両・エンジン情報", "차량 및 엔진 정보", "Dati del veicolo e del motore", "Datos del vehículo y del motor"),
        Entry("车型 / 发动机型号", "Fahrzeug / Motortyp", "Véhicule / Type de moteur", "車種 / エンジン型式", "차종 / 엔진 모델", "Veicolo / Modello motore", "Vehículo / Modelo de motor"),
        Entry("VIN / 发动机号", "FIN / Motornummer", "VIN / Numéro de moteur", "VIN / エンジン番号", "VIN / 엔진 번호", "VIN / Numero motore", "VIN / Número de motor"),
        Entry("里程 / 缸号", "Kilometerstand / Zylinder", "Kilométrage / Cylindre", "走行距離 / 気筒番号", "주행 거리 / 실린더 번호", "Chilometraggio / Cilindro", "Kilometraje / Cilindro"),
        Entry("内窥检测结论", "Endoskopieergebnis", "Résultats endoscopiques", "内視鏡検査結果", "내시경 검사 결과", "Esito dell’endoscopia", "Resultados endoscópicos"),
        Entry("维修建议", "Reparaturempfehlungen", "Recommandations de réparation", "整備提案", "정비 권고", "Raccomandazioni di riparazione", "Recomendaciones de reparación"),
        Entry("底盘管路", "Fahrwerk und Leitungen", "Châssis et conduites", "シャーシ・配管", "섀시 및 배관", "Telaio e tubazioni", "Chasis y conductos"),
        Entry("底盘与管路检测报告", "Inspektionsbericht für Fahrwerk und Leitungen", "Rapport d’inspection du châssis et des conduites", "シャーシ・配管検査レポート", "섀시 및 배관 검사 보고서", "Rapporto di ispezione di telaio e tubazioni", "Informe de inspección de chasis y conductos"),
        Entry("建议记录渗漏、锈蚀、裂纹、磨损位置及严重程度。", "Position und Schweregrad von Leckagen, Korrosion, Rissen und Verschleiß dokumentieren.", "Consignez l’emplacement et la gravité des fuites, de la corrosion, des fissures et de l’usure.", "漏れ、腐食、亀裂、摩耗の位置と程度を記録します。", "누출, 부식, 균열 및 마모의 위치와 심각도를 기록합니다.", "Documenta posizione e gravità di perdite, corrosione, crepe e usura.", "Documenta la ubicación y gravedad de fugas, corrosión, grietas y desgaste."),
        Entry("车辆与检测对象", "Fahrzeug und Prüfobjekt", "Véhicule et élément inspecté", "車両・検査対象", "차량 및 검사 대상", "Veicolo e oggetto ispezionato", "Vehículo y objeto inspeccionado"),
        Entry("车型 / 部件", "Fahrzeug / Bauteil", "Véhicule / Composant", "車種 / 部品", "차종 / 부품", "Veicolo / Componente", "Vehículo / Componente"),
        Entry("VIN / 部件编号", "FIN / Bauteilnummer", "VIN / Référence du composant", "VIN / 部品番号", "VIN / 부품 번호", "VIN / Codice componente", "VIN / Número de componente"),
        Entry("里程 / 检测位置", "Kilometerstand / Prüfposition", "Kilométrage / Zone inspectée", "走行距離 / 検査位置", "주행 거리 / 검사 위치", "Chilometraggio / Area ispezionata", "Kilometraje / Zona inspeccionada"),
        Entry("汽修内窥镜", "Kfz-Endoskop", "Endoscope automobile", "自動車整備用内視鏡", "자동차 정비 내시경", "Endoscopio automobilistico", "Endoscopio automotriz"),
        Entry("汽车内窥镜检测报告", "Kfz-Endoskopie-Inspektionsbericht", "Rapport d’inspection par endoscope automobile", "自動車内視鏡検査レポート", "자동차 내시경 검사 보고서", "Rapporto di ispezione con endoscopio automobilistico", "Informe de inspección con endoscopio automotriz"),
        Entry("记录检测总成、具体部位、可见缺陷、严重程度与处理建议。", "Baugruppe, genaue Prüfposition, sichtbare Mängel, Schweregrad und Maßnahmen dokumentieren.", "Consignez l’ensemble, la zone précise, les défauts visibles, leur gravité et les actions recommandées.", "対象アセンブリ、詳細部位、可視欠陥、重大度、対処案を記録します。", "검사 어셈블리, 세부 부위, 육안 결함, 심각도 및 조치 권고를 기록합니다.", "Documenta gruppo, area esatta, difetti visibili, gravità e interventi consigliati.", "Documenta el conjunto, la zona exacta, los defectos visibles, su gravedad y las acciones recomendadas."),
        Entry("车型 / 检测总成", "Fahrzeug / Baugruppe", "Véhicule / Ensemble", "車種 / 対象アセンブリ", "차종 / 검사 어셈블리", "Veicolo / Gruppo", "Vehículo / Conjunto"),
        Entry("VIN / 工单号", "FIN / Auftragsnummer", "VIN / Ordre de travail", "VIN / 作業指示番号", "VIN / 작업 지시 번호", "VIN / Ordine di lavoro", "VIN / Orden de trabajo"),
        Entry("里程 / 检测部位", "Kilometerstand / Prüfbereich", "Kilométrage / Zone inspectée", "走行距離 / 検査部位", "주행 거리 / 검사 부위", "Chilometraggio / Area ispezionata", "Kilometraje / Zona inspeccionada"),
        Entry("动物内窥镜", "Veterinärendoskop", "Endoscope vétérinaire", "動物用内視鏡", "동물용 내시경", "Endoscopio veterinario", "Endoscopio veterinario"),
        Entry("动物内窥检查报告", "Veterinär-Endoskopiebericht", "Rapport d’observation endoscopique vétérinaire", "動物内視鏡観察レポート", "동물 내시경 관찰 보고서", "Rapporto di osservazione endoscopica veterinaria", "Informe de observación endoscópica veterinaria"),
        Entry("记录动物种类、检查部位、可见组织状态及建议；本报告不能替代执业兽医诊断。", "Tierart, Untersuchungsbereich, sichtbaren Gewebezustand und Empfehlungen dokumentieren. Dieser Bericht ersetzt keine tierärztliche Diagnose.", "Consignez l’espèce, la zone examinée, l’état visible des tissus et les recommandations. Ce rapport ne remplace pas un diagnostic vétérinaire.", "動物種、検査部位、確認できる組織の状態、提案を記録します。本レポートは獣医師の診断に代わるものではありません。", "동물 종, 검사 부위, 관찰 가능한 조직 상태 및 권고를 기록합니다. 이 보고서는 수의사의 진단을 대신할 수 없습니다.", "Documenta specie, area esaminata, stato visibile dei tessuti e raccomandazioni. Il rapporto non sostituisce una diagnosi veterinaria.", "Documenta la especie, la zona examinada, el estado visible del tejido y las recomendaciones. Este informe no sustituye un diagnóstico veterinario."),
        Entry("动物与就诊信息", "Tier- und Behandlungsdaten", "Animal et consultation", "動物・受診情報", "동물 및 진료 정보", "Dati dell’animale e della visita", "Datos del animal y de la consulta"),
        Entry("动物主人 / 送检方", "Tierhalter / Einsender", "Propriétaire / Prescripteur", "飼い主 / 依頼元", "보호자 / 의뢰 기관", "Proprietario / Mittente", "Propietario / Remitente"),
        Entry("动物名称 / 品种", "Tiername / Rasse", "Nom / Race", "動物名 / 品種", "동물 이름 / 품종", "Nome / Razza", "Nombre / Raza"),
        Entry("病历号 / 芯片号", "Aktenzeichen / Chip-ID", "Dossier / Puce électronique", "カルテ番号 / マイクロチップID", "진료 기록 번호 / 마이크로칩 ID", "Cartella clinica / Microchip", "Historia clínica / Microchip"),
        Entry("年龄 / 检查部位", "Alter / Untersuchungsbereich", "Âge / Zone examinée", "年齢 / 検査部位", "나이 / 검사 부위", "Età / Area esaminata", "Edad / Zona examinada"),
        Entry("观察记录", "Beobachtungsbefund", "Observations", "観察記録", "관찰 기록", "Osservazioni", "Observaciones"),
        Entry("后续建议", "Weitere Empfehlungen", "Recommandations de suivi", "今後の提案", "후속 권고", "Raccomandazioni successive", "Recomendaciones de seguimiento"),
        Entry("家用内窥镜", "Haushalts-Inspektionskamera", "Caméra d’inspection domestique", "家庭用内視鏡", "가정용 내시경", "Telecamera d’ispezione domestica", "Cámara de inspección doméstica"),
        Entry("家用内窥检查报告", "Bericht der Haushalts-Inspektionskamera", "Rapport d’inspection domestique", "家庭用内視鏡検査レポート", "가정용 내시경 검사 보고서", "Rapporto di ispezione domestica", "Informe de inspección doméstica"),
        Entry("记录管道、墙体、设备等检查位置、异常现象与处理建议。", "Prüfpositionen an Rohren, Wänden oder Geräten sowie Auffälligkeiten und Maßnahmen dokumentieren.", "Consignez la zone inspectée dans les conduites, murs ou équipements, les anomalies et les actions recommandées.", "配管、壁内、設備などの検査位置、異常、対処案を記録します。", "배관, 벽체, 장비 등의 검사 위치, 이상 현상 및 조치 권고를 기록합니다.", "Documenta l’area ispezionata in tubazioni, pareti o apparecchiature, le anomalie e gli interventi consigliati.", "Documenta la zona inspeccionada en tuberías, paredes o equipos, las anomalías y las acciones recomendadas."),
        Entry("检查对象信息", "Daten zum Prüfobjekt", "Objet de l’inspection", "検査対象情報", "검사 대상 정보", "Dati dell’oggetto ispezionato", "Datos del objeto inspeccionado"),
        Entry("使用人 / 委托方", "Anwender / Auftraggeber", "Utilisateur / Donneur d’ordre", "使用者 / 依頼者", "사용자 / 의뢰인", "Utilizzatore / Committente", "Usuario / Solicitante"),
        Entry("对象 / 设备", "Objekt / Gerät", "Objet / Équipement", "対象 / 設備", "대상 / 장비", "Oggetto / Apparecchiatura", "Objeto / Equipo"),
        Entry("位置 / 编号", "Position / Kennung", "Emplacement / Identifiant", "位置 / 番号", "위치 / 번호", "Posizione / ID", "Ubicación / ID"),
        Entry("检查部位 / 深度", "Prüfbereich / Tiefe", "Zone inspectée / Profondeur", "検査部位 / 深さ", "검사 부위 / 깊이", "Area ispezionata / Profondità", "Zona inspeccionada / Profundidad"),
        Entry("处理建议", "Empfohlene Maßnahmen", "Action recommandée", "対処案", "조치 권고", "Intervento consigliato", "Acción recomendada"),
        Entry("耳镜检查", "Otoskopische Untersuchung", "Examen otoscopique", "耳鏡検査", "이경 검사", "Esame otoscopico", "Examen otoscópico"),
        Entry("耳镜观察记录", "Otoskopischer Beobachtungsbericht", "Compte rendu d’observation otoscopique", "耳鏡観察記録", "이경 관찰 기록", "Referto di osservazione otoscopica", "Registro de observación otoscópica"),
        Entry("记录左右耳、耳道与鼓膜可见情况；本记录不能替代专业医疗诊断。", "Sichtbaren Zustand von Ohrseite, Gehörgang und Trommelfell dokumentieren. Dies ersetzt keine ärztliche Diagnose.", "Consignez l’oreille examinée, le conduit auditif et l’état visible du tympan. Ce compte rendu ne remplace pas un diagnostic médical.", "左右の耳、外耳道、鼓膜の確認できる状態を記録します。本記録は医療診断に代わるものではありません。", "좌우 귀, 외이도 및 고막의 관찰 가능한 상태를 기록합니다. 이 기록은 의료 진단을 대신할 수 없습니다.", "Documenta il lato, il condotto uditivo e lo stato visibile del timpano. Il referto non sostituisce una diagnosi medica.", "Documenta el oído examinado, el conducto auditivo y el estado visible del tímpano. Este registro no sustituye un diagnóstico médico."),
        Entry("受检信息", "Patientendaten", "Informations sur le sujet", "受検者情報", "검사 대상 정보", "Dati del soggetto", "Datos del sujeto"),
        Entry("受检者 / 监护人", "Patient / Erziehungsberechtigter", "Sujet / Tuteur", "受検者 / 保護者", "검사 대상자 / 보호자", "Soggetto / Tutore", "Sujeto / Tutor"),
        Entry("检查侧别 / 部位", "Seite / Untersuchungsbereich", "Côté / Zone examinée", "検査側 / 部位", "검사 측 / 부위", "Lato / Area esaminata", "Lado / Zona examinada"),
        Entry("档案号", "Aktennummer", "Numéro de dossier", "記録番号", "기록 번호", "Numero di cartella", "Número de expediente"),
        Entry("症状 / 持续时间", "Symptome / Dauer", "Symptômes / Durée", "症状 / 継続期間", "증상 / 지속 기간", "Sintomi / Durata", "Síntomas / Duración"),
        Entry("注意事项 / 就医建议", "Hinweise / Ärztliche Abklärung", "Précautions / Suivi médical", "注意事項 / 受診の提案", "주의 사항 / 진료 권고", "Precauzioni / Consulto medico", "Precauciones / Consulta médica"),
        Entry("显微观察", "Mikroskopische Beobachtung", "Observation microscopique", "顕微鏡観察", "현미경 관찰", "Osservazione microscopica", "Observación microscópica"),
        Entry("显微观察报告", "Mikroskopischer Beobachtungsbericht", "Rapport d’observation microscopique", "顕微鏡観察レポート", "현미경 관찰 보고서", "Rapporto di osservazione microscopica", "Informe de observación microscópica"),
        Entry("记录样本来源、制备方式、倍率、光源以及主要形态特征。", "Probenherkunft, Präparation, Vergrößerung, Beleuchtung und wesentliche Merkmale dokumentieren.", "Consignez l’origine de l’échantillon, sa préparation, le grossissement, l’éclairage et les principales caractéristiques morphologiques.", "試料の由来、調製方法、倍率、光源、主な形態的特徴を記録します。", "시료 출처, 준비 방법, 배율, 광원 및 주요 형태학적 특징을 기록합니다.", "Documenta provenienza e preparazione del campione, ingrandimento, illuminazione e principali caratteristiche morfologiche.", "Documenta el origen y la preparación de la muestra, el aumento, la iluminación y las principales características morfológicas."),
        Entry("样本与观察条件", "Probe und Beobachtungsbedingungen", "Échantillon et conditions d’observation", "試料・観察条件", "시료 및 관찰 조건", "Campione e condizioni di osservazione", "Muestra y condiciones de observación"),
        Entry("送检方 / 项目", "Einsender / Projekt", "Demandeur / Projet", "依頼元 / プロジェクト", "의뢰 기관 / 프로젝트", "Mittente / Progetto", "Remitente / Proyecto"),
        Entry("样本名称", "Probenname", "Nom de l’échantillon", "試料名", "시료명", "Nome del campione", "Nombre de la muestra"),
        Entry("样本编号", "Probennummer", "Identifiant de l’échantillon", "試料番号", "시료 번호", "ID campione", "ID de la muestra"),
        Entry("放大倍率 / 光源", "Vergrößerung / Beleuchtung", "Grossissement / Éclairage", "倍率 / 光源", "배율 / 광원", "Ingrandimento / Illuminazione", "Aumento / Iluminación"),
        Entry("观察结果", "Beobachtungsergebnisse", "Résultats de l’observation", "観察結果", "관찰 결과", "Risultati dell’osservazione", "Resultados de la observación"),
        Entry("补充说明", "Zusätzliche Hinweise", "Notes complémentaires", "補足", "추가 설명", "Note aggiuntive", "Notas adicionales"),
    )

    /**
     * Exact table text always wins over pattern text. For example, French with "清除" returns
     * "Effacer" from the map, and French with "影像 4" misses the map and falls to the patterns,
     * giving "Image 4". Null means neither step matched. For a preference with no map, the exact
     * step yields null. Any matching pattern then reaches choose and throws IllegalStateException,
     * while a non-matching source returns null.
     */
    fun translate(preference: AppLanguagePreference, source: String): String? =
        exactByLanguage[preference]?.get(source) ?: translateDynamic(preference, source)

    /**
     * The `== true` turns a missing language map into false rather than null. When the key is
     * absent, this runs the whole pattern chain and builds the translated string just to test it
     * for null. It therefore behaves the same as translate, including the exception for an
     * unsupported preference whose source matches a pattern.
     */
    internal fun covers(preference: AppLanguagePreference, source: String): Boolean =
        exactByLanguage[preference]?.containsKey(source) == true ||
            translateDynamic(preference, source) != null

    /**
     * The set is filled from the entry table in row order, and a repeated key collapses to its
     * first position. Pattern-built sentences are not in it, so it lists only literal keys. It is
     * initialized after entries, which it reads at object setup.
     */
    internal val requiredExactSources: Set<String> = entries.mapTo(linkedSetOf()) { it.source }

    // Translates source strings that embed counts, page numbers or titles.
    private fun translateDynamic(preference: AppLanguagePreference, source: String): String? = Regex(
        "已选 (\\d+)/(\\d+) 张，可调整顺序并逐张填写图注",
    ).matchEntire(source)?.let { match ->
        val selected = match.groupValues[1]
        // The patterns are joined with the elvis operator, so the first pattern whose matchEntire
        // succeeds produces the result and later ones are never tried. Because matchEntire must
        // cover the whole string, extra text before or after makes a pattern miss. Captured digits
        // stay as text and are never parsed, so "007" or very long numbers pass through unchanged.
        // Example: "已选 3/12 张，可调整顺序并逐张填写图注" gives selected "3" and total "12", and German yields
        // "3/12 ausgewählt · Reihenfolge und Bildunterschriften bearbeitbar".
        val total = match.groupValues[2]
        // Kotlin identifiers may contain CJK letters, so "$total枚" would parse as a variable named
        // total枚. The Japanese and Korean templates therefore wrap the variable in braces whenever
        // a letter follows it directly, as in "${total}枚" and "${total}장".
        choose(
            preference,
            "$selected/$total ausgewählt · Reihenfolge und Bildunterschriften bearbeitbar",
            "$selected/$total sélectionnées · Ordre et légendes modifiables",
            "$selected/${total}枚選択・並べ替えと画像説明を編集できます",
            "${selected}/${total}장 선택 · 순서와 이미지 설명을 편집할 수 있습니다",
            "$selected/$total selezionate · Ordine e didascalie modificabili",
            "$selected/$total seleccionadas · Puedes ordenar y editar las leyendas",
        )
    } ?: Regex("共 (\\d+) 份，点击可在应用内预览").matchEntire(source)?.let { match ->
        val count = match.groupValues[1]
        // This handles the history summary. Example: "共 5 份，点击可在应用内预览" gives count "5", which
        // becomes "5 rapporti · Tocca per visualizzare" in Italian and "보고서 5개 · 탭하여 앱에서 미리보기" in
        // Korean, where the count follows the noun.
        choose(
            preference,
            "$count Berichte · Zum Öffnen tippen",
            "$count rapports · Touchez pour prévisualiser",
            "${count}件・タップしてアプリ内で表示",
            "보고서 ${count}개 · 탭하여 앱에서 미리보기",
            "$count rapporti · Tocca per visualizzare",
            "$count informes · Toca para previsualizar",
        )
    } ?: Regex("(.+) · (\\d+) 张影像").matchEntire(source)?.let { match ->
        val type = exactByLanguage[preference]?.get(match.groupValues[1]) ?: match.groupValues[1]
        // This pattern sits above the "页 · " pattern, so a string matching both, such as "2 页 · X
        // · 3 张影像", is read here as type "2 页 · X". The greedy first group takes everything before
        // the last " · N 张影像". The previous line translates that prefix through the same exact map
        // when it is a key, such as "发动机", and otherwise keeps the raw text. Example: French with
        // "发动机 · 3 张影像" gives "Moteur · 3 images".
        val count = match.groupValues[2]
        // Only the count and the looked-up type vary. The Japanese form joins them with "・"
        // instead of " · ", and the same brace rule applies before 枚.
        choose(
            preference,
            "$type · $count Bilder",
            "$type · $count images",
            "${type}・画像${count}枚",
            "$type · 이미지 ${count}장",
            "$type · $count immagini",
            "$type · $count imágenes",
        )
    } ?: Regex("影像 (\\d+)").matchEntire(source)?.let { match ->
        numbered(preference, match.groupValues[1], "Bild", "Image", "画像", "이미지", "Immagine", "Imagen")
    } ?: Regex("报告第 (\\d+) 页").matchEntire(source)?.let { match ->
        page(preference, match.groupValues[1], failed = false)
    } ?: Regex("无法显示第 (\\d+) 页").matchEntire(source)?.let { match ->
        page(preference, match.groupValues[1], failed = true)
    } ?: Regex("已选 (\\d+)/(\\d+)").matchEntire(source)?.let { match ->
        val selected = match.groupValues[1]
        // Before this point, "影像 N" goes to numbered, and "报告第 N 页" and "无法显示第 N 页" go to page
        // with failed false and true. This short form only matches a bare "已选 N/M". The long
        // selection sentence never reaches it, because matchEntire rejects the trailing text.
        // Example: "已选 4/20" in Spanish gives "4/20 seleccionadas".
        val total = match.groupValues[2]
        // The next two patterns are told apart by the leading 已. "选择 X" cannot match "已选择 X" as a
        // whole string, so "已选择 X" calls selectedFile with selected true and "选择 X" calls it with
        // false. A space is required after 选择, so the table key "选择报告模板" would not match here even
        // without the exact lookup first.
        choose(preference, "$selected/$total ausgewählt", "$selected/$total sélectionnées", "$selected/${total}枚選択", "$selected/${total}장 선택", "$selected/$total selezionate", "$selected/$total seleccionadas")
    } ?: Regex("已选择 (.+)").matchEntire(source)?.let { match ->
        selectedFile(preference, match.groupValues[1], selected = true)
    } ?: Regex("选择 (.+)").matchEntire(source)?.let { match ->
        selectedFile(preference, match.groupValues[1], selected = false)
    } ?: Regex("一份报告最多选择 (\\d+) 张影像").matchEntire(source)?.let { match ->
        val count = match.groupValues[1]
        // This handles the selection limit message. The limit comes from the string and is copied
        // through. Example: "一份报告最多选择 20 张影像" gives German "Pro Bericht sind höchstens 20 Bilder
        // möglich". The earlier "选择 (.+)" pattern cannot catch this string, because the string
        // does not start with 选择.
        choose(
            preference,
            "Pro Bericht sind höchstens $count Bilder möglich",
            "Un rapport peut contenir jusqu’à $count images",
            "1件のレポートに選択できる画像は最大${count}枚です",
            "보고서 한 개에는 최대 ${count}장의 이미지를 선택할 수 있습니다",
            "È possibile selezionare al massimo $count immagini per rapporto",
            "Cada informe admite un máximo de $count imágenes",
        )
    } ?: Regex("共 (\\d+) 张检测影像 · 本报告由 FRIENDKAM 生成").matchEntire(source)?.let { match ->
        val count = match.groupValues[1]
        // This handles the report footer. Only the image count is captured. The product wording in
        // the pattern is literal, so the source must contain exactly that text to match, and each
        // output supplies its own fixed wording instead.
        choose(
            preference,
            "$count Inspektionsbilder · Erstellt mit JALTETRA",
            "$count images d’inspection · Généré par JALTETRA",
            "検査画像${count}枚・LUMASCOPEで生成",
            "검사 이미지 ${count}장 · LUMASCOPE에서 생성",
            "$count immagini di ispezione · Generato da JALTETRA",
            "$count imágenes de inspección · Generado por JALTETRA",
        )
    } ?: Regex("检测影像 (\\d+)/(\\d+)").matchEntire(source)?.let { match ->
        val index = match.groupValues[1]
        // This handles the per-image heading "检测影像 N/M". The earlier "影像 (\d+)" pattern cannot
        // take it, because that pattern must start at 影像 and end after the digits. Example: "检测影像
        // 2/5" becomes "Inspektionsbild 2/5" in German.
        val total = match.groupValues[2]
        // The "index/total" pair is copied verbatim in every language. No check ensures index
        // stays at or below total.
        choose(
            preference,
            "Inspektionsbild $index/$total",
            "Image d’inspection $index/$total",
            "検査画像 $index/$total",
            "검사 이미지 $index/$total",
            "Immagine di ispezione $index/$total",
            "Imagen de inspección $index/$total",
        )
    } ?: Regex("(\\d+) 页 · (.+)").matchEntire(source)?.let { match ->
        val pages = match.groupValues[1]
        // This handles a history row. The page count is captured first, and the title is
        // everything after the first " · ", so titles may themselves contain " · ". Unlike the
        // type in the image-count pattern, this title is not looked up and is inserted exactly as
        // given. Example: "12 页 · Engine check" gives "12 pages · Engine check" in French.
        val title = match.groupValues[2]
        // The braces around pages are needed before ページ and 페이지 for the same identifier reason as
        // above.
        choose(
            preference,
            "$pages Seiten · $title",
            "$pages pages · $title",
            "${pages}ページ・$title",
            "${pages}페이지 · $title",
            "$pages pagine · $title",
            "$pages páginas · $title",
        )
    } ?: Regex("“(.+)”将从本机永久删除，此操作无法撤销。").matchEntire(source)?.let { match ->
        val title = match.groupValues[1]
        // This handles the delete confirmation. The title is captured between the curly quotes “ ”
        // followed by the fixed tail. Because .+ is greedy, a title containing ” is still taken in
        // full up to the last one. Each language rewraps the title in its own quotes: „ “ for
        // German, « » for French, 「」 for Japanese and ‘ ’ for Korean.
        choose(
            preference,
            "„$title“ wird dauerhaft von diesem Gerät gelöscht. Dies kann nicht rückgängig gemacht werden.",
            "« $title » sera définitivement supprimé de cet appareil. Cette action est irréversible.",
            "「$title」を端末から完全に削除します。この操作は元に戻せません。",
            "‘$title’ 보고서를 기기에서 영구적으로 삭제합니다. 이 작업은 취소할 수 없습니다.",
            "“$title” verrà eliminato definitivamente dal dispositivo. L’operazione è irreversibile.",
            "“$title” se eliminará permanentemente de este dispositivo. Esta acción no se puede deshacer.",
        )
    } ?: Regex("删除 (.+)").matchEntire(source)?.let { match ->
        val title = match.groupValues[1]
        // This is the last link in the chain. If it also misses, the let is skipped and
        // translateDynamic returns null. Table keys such as "删除报告" have no space after 删除 and are
        // answered by the exact step before this point. Example: "删除 Report 7" gives "Eliminar
        // Report 7" in Spanish.
        choose(preference, "$title löschen", "Supprimer $title", "${title}を削除", "$title 삭제", "Elimina $title", "Eliminar $title")
    }

    /**
     * The name is inserted unchanged. The selected flag chooses between the "already selected"
     * wording used for "已选择 X" and the "select" action wording used for "选择 X". Example: Japanese
     * with "已选择 IMG_01.jpg" gives "IMG_01.jpgを選択済み", and with "选择 IMG_01.jpg" gives
     * "IMG_01.jpgを選択".
     */
    private fun selectedFile(preference: AppLanguagePreference, name: String, selected: Boolean): String =
        if (selected) choose(
            preference,
            "$name ausgewählt",
            "$name sélectionnée",
            "${name}を選択済み",
            "$name 선택됨",
            "$name selezionata",
            "$name seleccionada",
        ) else choose(
            preference,
            "$name auswählen",
            "Sélectionner $name",
            "${name}を選択",
            "$name 선택",
            "Seleziona $name",
            "Seleccionar $name",
        )

    /**
     * This builds "<label> <number>" with a single space in every language, including Japanese and
     * Korean. The labels come from the caller in the same positional order as choose. In this
     * object its only caller is the "影像 N" pattern. Example: "影像 7" in Korean gives "이미지 7".
     */
    private fun numbered(
        preference: AppLanguagePreference,
        number: String,
        de: String,
        fr: String,
        ja: String,
        ko: String,
        it: String,
        es: String,
    ): String = choose(
        preference,
        "$de $number",
        "$fr $number",
        "$ja $number",
        "$ko $number",
        "$it $number",
        "$es $number",
    )

    /**
     * The failed flag separates the "cannot display page N" message from the plain page label.
     * Example: "报告第 3 页" gives "Berichtsseite 3", while "无法显示第 3 页" gives "Seite 3 kann nicht
     * angezeigt werden". The Japanese and Korean forms put the number before ページ or 페이지, so it is
     * braced.
     */
    private fun page(preference: AppLanguagePreference, number: String, failed: Boolean): String =
        if (failed) choose(
            preference,
            "Seite $number kann nicht angezeigt werden",
            "Impossible d’afficher la page $number",
            "${number}ページを表示できません",
            "${number}페이지를 표시할 수 없습니다",
            "Impossibile visualizzare la pagina $number",
            "No se puede mostrar la página $number",
        ) else choose(
            preference,
            "Berichtsseite $number",
            "Page $number du rapport",
            "レポート ${number}ページ",
            "보고서 ${number}페이지",
            "Pagina $number del rapporto",
            "Página $number del informe",
        )

    /**
     * Every dynamic sentence in this object resolves its language here. The parameters are
     * positional in the order de, fr, ja, ko, it, es, matching the Entry columns, so each call
     * must list its strings in that order. Any preference outside these six reaches error and
     * throws IllegalStateException, naming the preference in the message.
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
        // This when covers the same six languages as exactByLanguage, but separately. Adding a
        // language means adding a branch here, a column in Entry and a map there. Otherwise exact
        // text and pattern text would disagree about which languages are supported.
        AppLanguagePreference.German -> de
        AppLanguagePreference.French -> fr
        AppLanguagePreference.Japanese -> ja
        AppLanguagePreference.Korean -> ko
        AppLanguagePreference.Italian -> it
        AppLanguagePreference.Spanish -> es
        else -> error("Unsupported report language: $preference")
    }

    /**
     * This is one row of the entry table. source is the lookup key, and the remaining fields are
     * the translations in choose's parameter order. Every field is required, so a row cannot leave
     * a language out.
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
     * This holds one read-only map per language, from Chinese key to translation, built with
     * associate, which keeps the last row when a key repeats. Its initializer reads entries, so it
     * has to stay below that property in initialization order. The functions above can use it
     * despite its position, because they only run after the object has finished initializing. A
     * preference without an entry here gets null from the lookup, which sends translate on to the
     * pattern chain.
     */
    private val exactByLanguage: Map<AppLanguagePreference, Map<String, String>> = mapOf(
        AppLanguagePreference.German to entries.associate { it.source to it.de },
        AppLanguagePreference.French to entries.associate { it.source to it.fr },
        AppLanguagePreference.Japanese to entries.associate { it.source to it.ja },
        AppLanguagePreference.Korean to entries.associate { it.source to it.ko },
        AppLanguagePreference.Italian to entries.associate { it.source to it.it },
        AppLanguagePreference.Spanish to entries.associate { it.source to it.es },
    )
}
