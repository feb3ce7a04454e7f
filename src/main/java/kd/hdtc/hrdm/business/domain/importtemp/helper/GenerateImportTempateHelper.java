/*
 * Builds an HR import template for one intermediate table record and registers it through
 * HRImExptTemplateServiceHelper. generateHrImportTemplate first stores the record, its entity
 * number, its field tree and a number-keyed map of its entries in instance fields, because the
 * later steps read these fields instead of taking parameters. If the record already names a
 * template, the entity's templates are disabled and those whose number starts with the entity
 * prefix are deleted. addHRTemplate then sets the header, buildHRImport walks the tree so
 * structFieldConfig can append one config per column, and on success the template number is
 * written back to the record.
 */
package kd.hdtc.hrdm.business.domain.importtemp.helper;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.commonfield.DateRangeField;
import kd.bos.metadata.entity.commonfield.TimeRangeField;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.hdtc.hrdbs.business.common.ServiceFactory;
import kd.hdtc.hrdbs.business.entity.IBaseCommonDomainService;
import kd.hdtc.hrdbs.common.util.CollectionUtils;
import kd.hdtc.hrdbs.common.util.platform.MetadataUtils;
import kd.hdtc.hrdm.business.domain.midtable.middle.bo.ImportTreeEntryBo;
import kd.hdtc.hrdm.common.exception.KDHrdmException;
import kd.hdtc.hrdm.common.util.ConvertUtils;
import kd.hr.hbp.business.util.OrgServiceUtil;
import kd.hr.hbp.common.util.HRStringUtils;
import kd.hr.hies.api.HRImExptTemplateServiceHelper;
import kd.hr.hies.api.dto.EntityFieldConfig;
import kd.hr.hies.api.dto.HRTemplate;

/**
 * 根据中间表生成导入模板
 */
public class GenerateImportTempateHelper {

    /**
     * Suffix for the companion column added after a base-data field imported by number; field org
     * yields org and orga.
     */
    private static final String CHAR_A = "a";

    private static Log LOG = LogFactory.getLog(GenerateImportTempateHelper.class);

    /**
     * 模板的说明
     */
    private final String instruction = ResManager.loadKDString("1.请将鼠标移到标题行查看字段录入要求；"
            + "\n2.带星号（*）的字段为必录字段。",
            "MidTableGenerateTaskServiceImpl_0", "hdtc-hrdm-business", new Object[0]);

    /**
     * 导入模板
     */
    private final String importTemp =
            ResManager.loadKDString("导入模版", "MidTableGenerateTaskServiceImpl_1", "hdtc-hrdm-business", new Object[0]);

    /**
     * 中间表相关配置
     */
    private List<EntityFieldConfig> entityFieldConfigs = new ArrayList<>();

    /**
     * Intermediate table entity number; it is set in generateHrImportTemplate and used as entity
     * and parent entity of every field config.
     */
    private String entityId;

    /**
     * 中间表树形分录，key为字段编码
     */
    private Map<String, DynamicObject> treeEntryMap;

    private ImportTreeEntryBo importTreeEntryBo;

    /**
     * Record being processed; getTreeEntryMap reads its tree entries, so it must be assigned
     * before that map is built.
     */
    private DynamicObject midTblTemp;

    /**
     * Used here only to list existing template numbers in hies_diaetplconf.
     */
    protected final IBaseCommonDomainService iBaseCommonDomainService =
            (IBaseCommonDomainService) ServiceFactory.getService(IBaseCommonDomainService.class);

    /**
     * 生成导入模板
     */
    public void generateHrImportTemplate(DynamicObject midTblTemp) {
        this.midTblTemp = midTblTemp;
        // The template name is the record name followed by the localized import template suffix.
        String tempName = midTblTemp.getString("name") + importTemp;
        String tempNumber = midTblTemp.getString("importtempnumber");
        this.entityId = midTblTemp.getString("intermediatetable");
        // This prefix is also the final template number: entity hrdm_mid01 gets hrdm_mid01_IMPT.
        String numberPrefix = entityId + "_" + "IMPT";
        importTreeEntryBo = new ImportTreeEntryBo(midTblTemp.getDynamicObjectCollection("treeentryentity"));
        // Must run after midTblTemp is assigned above, because the map is built from its
        // treeentryentity rows.
        treeEntryMap = getTreeEntryMap();
        // 默认没有
        if (HRStringUtils.isEmpty(tempNumber)) {
            addHRTemplate(midTblTemp, numberPrefix, tempName);
            // 有已经生成的场景
        } else {
            // 查询出来所有的模板编号
            DynamicObject[] dys = iBaseCommonDomainService.queryByFilter("hies_diaetplconf", "number",
                    new QFilter("entity.id","=", entityId).toArray());
            // Keeps only numbers that begin with the prefix, so templates of the same entity that
            // have other numbers are not deleted.
            List<String> numberList =
                    Arrays.stream(dys).map((dyc) -> dyc.getString("number")).filter((number) -> number.startsWith(numberPrefix)).collect(
                            Collectors.toList());
            //禁用模板
            OperationResult operationResult = HRImExptTemplateServiceHelper.disableTemplate(Lists.newArrayList(entityId));
            //判断禁用是否成功
            if(!operationResult.isSuccess()){
                // A failed disable stops generation before anything is deleted or added; the
                // validation messages become the exception text.
                throw new KDHrdmException(
                        ConvertUtils.saveOpErrorConvert(operationResult.getValidateResult()).toString());
            }

            if (CollectionUtils.isEmpty(numberList)) {
                // Nothing matched the prefix, so the new template is only added.
                addHRTemplate(midTblTemp, numberPrefix, tempName);
            } else {
                //删除模板
                operationResult = HRImExptTemplateServiceHelper.deleteTemplate(numberList);
                if(!operationResult.isSuccess()){
                    // A failed delete also aborts, and the templates disabled above stay disabled.
                    throw new KDHrdmException(
                            ConvertUtils.saveOpErrorConvert(operationResult.getValidateResult()).toString());
                }
                addHRTemplate(midTblTemp, numberPrefix, tempName);
            }
        }
    }

    /**
     * 导入模板新增
     */
    private void addHRTemplate(DynamicObject midTblTemp, String tempNumber, String tempName) {
        // Header setup, field collection and attachment must happen in this order, because
        // templateFieldInit fills the entityFieldConfigs list that is attached next.
        HRTemplate hrTemplate = new HRTemplate();
        // 首先定义模板的配置
        hrTemplateInit(hrTemplate, tempName, tempNumber);
        // 导入模板的导入字段维护
        templateFieldInit();
        // This class never clears entityFieldConfigs, so every config added on this instance is
        // attached.
        hrTemplate.setEntityFieldConfigs(entityFieldConfigs);
        //添加模板
        OperationResult operationResult =
                HRImExptTemplateServiceHelper.addTemplate(Lists.newArrayList(hrTemplate));
        // importtempnumber is only set on the in-memory record; this class does not save the
        // record.
        if (operationResult.isSuccess()) {
            // 保存单据模板标识
            midTblTemp.set("importtempnumber", tempNumber);
        } else {
            // On failure the record keeps its previous importtempnumber.
            throw new KDHrdmException(
                    ConvertUtils.saveOpErrorConvert(operationResult.getValidateResult()).toString());
        }
    }

    /**
     * 初始化导入模板的字段配置
     */
    private void templateFieldInit() {
        // 获取中间表全部属性,包含导入模板主实体的
        Map<String, ? extends EntityItem<?>> midTblFieldMap =
                MetadataUtils.getAllEntityItems(entityId).stream().collect(
                        Collectors.toMap(item -> item.getKey(), item -> item, (oldValue, newValude) -> oldValue));
        // 根据导入属性递归构造配置map
        buildHRImport(importTreeEntryBo, midTblFieldMap);
        // 部分特殊字段特需处理添加
        // 添加采集源系统,采集源系统按编号导入
        structFieldConfig(false, "hrdmsourcesys", "number",
                new LocaleString());
        // 添加采集源系统主键id
        structFieldConfig(false, "id", null, new LocaleString());

    }

    /**
     * 判断字段是否导入，并且是否有默认值，如果无导入，递归判断。
     *
     * @param importTreeEntryBo 中间表字段的树形结构对象
     * @param midTblFieldMap 中间表的字段map
     */
    private void buildHRImport(ImportTreeEntryBo importTreeEntryBo, Map<String, ? extends EntityItem<?>> midTblFieldMap) {
        // Each tree node wraps one treeentryentity row that describes a column of the intermediate
        // table.
        DynamicObject field = importTreeEntryBo.getDynamicObject();
        boolean isImport = field.getBoolean("isimport");
        // A node with a default value is treated like a non-imported one: it gets no config, but
        // its children are still visited.
        boolean emptyDefaultValue = HRStringUtils.isEmpty(field.getString("defaultvalue"));
        // 该字段是否导入并且没有默认值,如果都为false，说明该对象递归下去，不做导入模板的相关补充
        if (isImport && emptyDefaultValue) {
            boolean isMustInput = field.getBoolean("ismustinput");
            boolean isBaseData = field.getBoolean("isbasedata");
            String importProp = field.getString("importprop");
            // entitynumber is the column key that is checked against the intermediate table's
            // metadata.
            String fieldNumber = field.getString("entitynumber");
            String descriptionStr = field.getString("entitydescription");
            // Descriptions are wrapped every 30 characters before they are used as the import
            // hint.
            ILocaleString description = new LocaleString(handelLineBreak(descriptionStr));
            // 如果中间表字段中没有，则不是我们需求的。并进行日志打印
            if (!midTblFieldMap.containsKey(fieldNumber)) {
                LOG.info("The field:{} is not exist in {}", fieldNumber, entityId);
                // Returning here also skips the node's children, because recursion only happens in
                // the else branch.
                return;
            }
            // 如果该属性为基础资料，并且导入属性为编号，则需要添加另一个字段,末尾加a
            if (isBaseData) {
                // Field org with importprop number gets config org, with the node's must-input
                // flag and description, plus an optional orga with no description. Any other
                // import prop gets only org.
                if (HRStringUtils.equals(importProp, "number")) {
                    structFieldConfig(isMustInput, fieldNumber, null, description);
                    structFieldConfig(false, fieldNumber + CHAR_A, null, new LocaleString());
                } else {
                    structFieldConfig(isMustInput, fieldNumber, null, description);
                }
                // 其他场景
            } else {
                // 针对区间字段
                EntityItem<?> entityItem = midTblFieldMap.get(fieldNumber);
                // A date range column is configured as its separate start and end date keys
                // instead of its own key.
                if (entityItem instanceof DateRangeField) {
                    // 1.首先需要加入开始日期
                    structFieldConfig(isMustInput, ((DateRangeField)entityItem).getStartDateFieldKey(), null,
                            description);
                    // 2.其次加入结束日期字段，结束字段未配置时沿用开始字段的必录信息和描述
                    String endDateFieldKey = ((DateRangeField)entityItem).getEndDateFieldKey();
                    // When the end key has its own tree row, that row overrides the must-input
                    // flag and the description; its description is not wrapped the way the start's
                    // is.
                    DynamicObject endDateFieldDyc = treeEntryMap.get(endDateFieldKey);
                    if (endDateFieldDyc != null) {
                        isMustInput = endDateFieldDyc.getBoolean("ismustinput");
                        description = new LocaleString(endDateFieldDyc.getString("entitydescription"));
                    }
                    structFieldConfig(isMustInput, endDateFieldKey, null, description);
                }else if(entityItem instanceof TimeRangeField){
                    // 1.首先需要加入开始日期
                    structFieldConfig(isMustInput, ((TimeRangeField)entityItem).getStartDateFieldKey(), null,
                            description);
                    // 2.其次加入结束日期字段，结束字段未配置时沿用开始字段的必录信息和描述
                    String endDateFieldKey = ((TimeRangeField)entityItem).getEndDateFieldKey();
                    // Same start and end handling as the date range branch, using the time range's
                    // keys.
                    DynamicObject endDateFieldDyc = treeEntryMap.get(endDateFieldKey);
                    if (endDateFieldDyc != null) {
                        isMustInput = endDateFieldDyc.getBoolean("ismustinput");
                        description = new LocaleString(endDateFieldDyc.getString("entitydescription"));
                    }
                    structFieldConfig(isMustInput, endDateFieldKey, null, description);
                }else {
                    // 不是基础资料，且不是区间字段，直接取字段编码
                    structFieldConfig(isMustInput, fieldNumber, null, description);
                }
            }
        } else {
            // 遍历该属性的所有子属性
            for (ImportTreeEntryBo treeEntryBo : importTreeEntryBo.getChildList()) {
                // Children are visited depth first, so field configs are appended in tree order.
                buildHRImport(treeEntryBo, midTblFieldMap);
            }
        }
    }

    /**
     * 处理过长的描述
     */
    private String handelLineBreak(String descriptionStr) {
        // Worked case: a 65-character description becomes 30 characters, a newline, 30 characters,
        // a newline and 5 characters.
        int maxLength = 30;
        StringBuilder sb = new StringBuilder();
        // An empty description skips the loop and returns an empty string.
        for (int i = 0; i < descriptionStr.length(); i += maxLength) {
            String part = descriptionStr.substring(i, Math.min(descriptionStr.length(), i + maxLength));
            sb.append(part).append("\n");
        }
        // 如果最后一个字符是换行符，则删除它
        if (sb.length() > 0 && sb.charAt(sb.length() - 1) == '\n') {
            // Drops the newline appended after the last chunk, so the text never ends with a line
            // break.
            sb.setLength(sb.length() - 1);
        }
        return sb.toString();
    }

    /**
     * 导入模板的配置初始化
     */
    private void hrTemplateInit(HRTemplate hrTemplate, String tempName, String tempNumber) {
        // 编号、名字
        hrTemplate.setNumber(tempNumber);
        hrTemplate.setName(new LocaleString(tempName));
        // 模板描述、模板类型
        hrTemplate.setInstruction(new LocaleString(instruction));
        hrTemplate.setEntitytype("SE");
        hrTemplate.setTmpltype("IMPT");
        // 实体、查询实体设置为中间表
        DynamicObject entity = BusinessDataServiceHelper.loadSingle(entityId, "bos_entityobject");
        // The intermediate table's entity object is loaded with its number as primary key and
        // serves as both entity and query entity.
        hrTemplate.setEntity(entity);
        hrTemplate.setQueryentity(entity);
        // 关联数据时分配策略
        hrTemplate.setAllocationpolicy("0");
        // 导入方式设置为：更新并新增
        hrTemplate.setImporttype("updateandnew");
        // 默认以ID作为主实体唯一性判断属性
        hrTemplate.setMainentityuniqueval("id");
        // 设置默认组织为行政组织根节点
        hrTemplate.setOrgfield(
                BusinessDataServiceHelper.loadSingle(OrgServiceUtil.getAdminRootOrgId(), "bos_adminorg"));
    }

    /**
     * 构造需要维护的字段
     *
     * @param isMustInput 是否为必填项
     * @param fieldNumber 字段编码
     * @param imptAttr 基础资料字段的导入属性
     */
    private void structFieldConfig(boolean isMustInput, String fieldNumber, String imptAttr,
            ILocaleString description) {
        // Every config uses the intermediate table as both entity and parent entity, so all
        // columns are head fields of that table.
        EntityFieldConfig fieldConfig = new EntityFieldConfig();
        // 实体为中间表
        fieldConfig.setEntityName(entityId);
        // 父实体，为主实体的
        fieldConfig.setParentEntityName(entityId);
        fieldConfig.setFieldnumber(fieldNumber);
        // 设置是否必录
        fieldConfig.setIsmustinput(isMustInput);
        // 查询属性，如果不为空添加，为空的在方法中，赋值为默认的
        if (HRStringUtils.isNotEmpty(imptAttr)) {
            // Only the hrdmsourcesys column passes an import attribute; for the others the
            // attribute is left unset.
            fieldConfig.setImptattr(imptAttr);
        }
        // 添加描述
        fieldConfig.setFieldimportdesc(description);
        // Appends to the instance list that addHRTemplate attaches to the template.
        entityFieldConfigs.add(fieldConfig);
    }

    /**
     * 构造中间表树形分录的map结构
     *
     * @return key  字段number
     *         value 树形字段对象
     */
    private Map<String, DynamicObject> getTreeEntryMap() {
        DynamicObjectCollection treeEntry = midTblTemp.getDynamicObjectCollection("treeentryentity");
        // Without tree entries an empty map is returned, so end-key lookups in buildHRImport find
        // nothing.
        if (treeEntry == null) {
            return Maps.newHashMap();
        }
        // If two rows share an entitynumber, the first one is kept.
        return treeEntry.stream().collect(
                Collectors.toMap(it -> it.getString("entitynumber"), Function.identity(),
                        (oldValue, newValude) -> oldValue));
    }

}
