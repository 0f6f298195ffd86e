/*
 * Holds fixed wording for each kind of inspection report. Each constant supplies a display label,
 * a default title, a guidance hint and captions for the subject section and its customer, subject,
 * identifier, measurement, conclusion and notes fields. The entries hold only text, so one
 * constant captions the same set of fields.
 */
package com.jaltetra.app.media

/**
 * All ten properties are required and have no defaults, so a new entry must supply every caption;
 * every value is a fixed Chinese literal.
 */
enum class InspectionReportTemplate(
    val label: String,
    val defaultTitle: String,
    val inspectionHint: String,
    val subjectSectionTitle: String,
    val customerLabel: String,
    val subjectLabel: String,
    val identifierLabel: String,
    val measurementLabel: String,
    val conclusionLabel: String,
    val notesLabel: String,
) {
    /**
     * General is the generic vehicle layout, with plain VIN and mileage captions.
     */
    General(
        label = "综合检测",
        defaultTitle = "车辆内窥检测报告",
        inspectionHint = "记录检测部位、异常现象、风险判断与维修建议。",
        subjectSectionTitle = "车辆与委托信息",
        customerLabel = "客户 / 委托方",
        subjectLabel = "车型",
        identifierLabel = "VIN",
        measurementLabel = "里程",
        conclusionLabel = "检测结论",
        notesLabel = "补充说明 / 维修建议",
    ),
    /**
     * Engine pairs the vehicle fields with the engine model, engine number and cylinder number.
     */
    Engine(
        label = "发动机",
        defaultTitle = "发动机内窥检测报告",
        inspectionHint = "建议记录缸号、活塞顶、缸壁、气门及积碳情况。",
        subjectSectionTitle = "车辆与发动机信息",
        customerLabel = "客户 / 委托方",
        subjectLabel = "车型 / 发动机型号",
        identifierLabel = "VIN / 发动机号",
        measurementLabel = "里程 / 缸号",
        conclusionLabel = "内窥检测结论",
        notesLabel = "维修建议",
    ),
    /**
     * Chassis moves the subject and identifier captions to a component and its number.
     */
    Chassis(
        label = "底盘管路",
        defaultTitle = "底盘与管路检测报告",
        inspectionHint = "建议记录渗漏、锈蚀、裂纹、磨损位置及严重程度。",
        subjectSectionTitle = "车辆与检测对象",
        customerLabel = "客户 / 委托方",
        subjectLabel = "车型 / 部件",
        identifierLabel = "VIN / 部件编号",
        measurementLabel = "里程 / 检测位置",
        conclusionLabel = "检测结论",
        notesLabel = "维修建议",
    ),
    /**
     * AutomotiveEndoscope uses a work order number alongside the VIN.
     */
    AutomotiveEndoscope(
        label = "汽修内窥镜",
        defaultTitle = "汽车内窥镜检测报告",
        inspectionHint = "记录检测总成、具体部位、可见缺陷、严重程度与处理建议。",
        subjectSectionTitle = "车辆与检测对象",
        customerLabel = "客户 / 委托方",
        subjectLabel = "车型 / 检测总成",
        identifierLabel = "VIN / 工单号",
        measurementLabel = "里程 / 检测部位",
        conclusionLabel = "检测结论",
        notesLabel = "维修建议",
    ),
    /**
     * VeterinaryEndoscope replaces the vehicle fields with the animal owner, breed and case or
     * chip number; its hint states that it cannot replace a licensed vet's diagnosis.
     */
    VeterinaryEndoscope(
        label = "动物内窥镜",
        defaultTitle = "动物内窥检查报告",
        inspectionHint = "记录动物种类、检查部位、可见组织状态及建议；本报告不能替代执业兽医诊断。",
        subjectSectionTitle = "动物与就诊信息",
        customerLabel = "动物主人 / 送检方",
        subjectLabel = "动物名称 / 品种",
        identifierLabel = "病历号 / 芯片号",
        measurementLabel = "年龄 / 检查部位",
        conclusionLabel = "观察记录",
        notesLabel = "后续建议",
    ),
    /**
     * HomeEndoscope captions an object, its location and depth rather than a vehicle.
     */
    HomeEndoscope(
        label = "家用内窥镜",
        defaultTitle = "家用内窥检查报告",
        inspectionHint = "记录管道、墙体、设备等检查位置、异常现象与处理建议。",
        subjectSectionTitle = "检查对象信息",
        customerLabel = "使用人 / 委托方",
        subjectLabel = "对象 / 设备",
        identifierLabel = "位置 / 编号",
        measurementLabel = "检查部位 / 深度",
        conclusionLabel = "检查结论",
        notesLabel = "处理建议",
    ),
    /**
     * Otoscope's hint likewise says it cannot replace a professional medical diagnosis.
     */
    Otoscope(
        label = "耳镜检查",
        defaultTitle = "耳镜观察记录",
        inspectionHint = "记录左右耳、耳道与鼓膜可见情况；本记录不能替代专业医疗诊断。",
        subjectSectionTitle = "受检信息",
        customerLabel = "受检者 / 监护人",
        subjectLabel = "检查侧别 / 部位",
        identifierLabel = "档案号",
        measurementLabel = "症状 / 持续时间",
        conclusionLabel = "观察记录",
        notesLabel = "注意事项 / 就医建议",
    ),
    /**
     * Microscope labels the measurement field with magnification and light source.
     */
    Microscope(
        label = "显微观察",
        defaultTitle = "显微观察报告",
        inspectionHint = "记录样本来源、制备方式、倍率、光源以及主要形态特征。",
        subjectSectionTitle = "样本与观察条件",
        customerLabel = "送检方 / 项目",
        subjectLabel = "样本名称",
        identifierLabel = "样本编号",
        measurementLabel = "放大倍率 / 光源",
        conclusionLabel = "观察结果",
        notesLabel = "补充说明",
    ),
    ;
}
