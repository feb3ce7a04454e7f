/*
 * Deploys templates into working data for one multi-dimensional source version. deployTemplate
 * resolves the business subdivisions from the page, falling back to those owned by the chosen
 * groups, and loads the matching import-template and implementation-item templates. It then either
 * copies all of them and creates a deployment record, or copies only those not yet listed in the
 * existing record and updates that record. Copies are saved in batches, and each new import
 * template also starts an asynchronous intermediate-table generation task. The deployment record
 * keeps a JSON text of template keys already deployed, which is what makes repeated deployments
 * incremental.
 */
package kd.hdtc.hrdm.business.domain.shr.mulversion.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DataEntityBase;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.hdtc.hrdbs.business.entity.IBaseEntityService;
import kd.hdtc.hrdbs.common.util.platform.DynamicObjectUtils;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.implitem.entity.IImplItemEntityService;
import kd.hdtc.hrdm.business.domain.implitem.entity.IImplItemTplEntityService;
import kd.hdtc.hrdm.business.domain.importtemp.entity.IImportTempEntityService;
import kd.hdtc.hrdm.business.domain.importtemp.entity.IImportTempTplEntityService;
import kd.hdtc.hrdm.business.domain.shr.mulversion.IImplItemDeployDomainService;
import kd.hdtc.hrdm.business.domain.shr.mulversion.entity.IImplItemDeployEntityService;
import kd.hdtc.hrdm.business.factory.ThreadPoolFactory;
import kd.hdtc.hrdm.business.task.exec.MidTableAutoGenerateExecTask;
import kd.hdtc.hrdm.common.util.HrdmDynamicObjectUtils;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.util.HRStringUtils;

public class ImplItemDeployDomainServiceImpl implements IImplItemDeployDomainService {

    private static Log LOG = LogFactory.getLog(ImplItemDeployDomainServiceImpl.class);

    private final IImplItemDeployEntityService implItemDeployEntityService;

    private final IImportTempTplEntityService importTempTplEntityService;

    private final IImplItemTplEntityService implItemTplEntityService;

    private final IImportTempEntityService importTempEntityService;

    private final IImplItemEntityService implItemEntityService;

    /**
     * Entity services are looked up once from ServiceFactory and shared by every call on this
     * instance.
     */
    public ImplItemDeployDomainServiceImpl() {
        this.implItemDeployEntityService = ServiceFactory.getService(IImplItemDeployEntityService.class);
        this.importTempTplEntityService = ServiceFactory.getService(IImportTempTplEntityService.class);
        this.implItemTplEntityService = ServiceFactory.getService(IImplItemTplEntityService.class);
        this.importTempEntityService = ServiceFactory.getService(IImportTempEntityService.class);
        this.implItemEntityService = ServiceFactory.getService(IImplItemEntityService.class);
    }

    @Override
    public boolean existImplItemDeploy() {
        DynamicObject[] dys = this.implItemDeployEntityService.queryAllImplItemDeploy("id");
        // Only the id column is fetched because only the count matters; a null and an empty result
        // both mean no record exists.
        return dys != null && dys.length > 0 ? true : false;
    }

    @Override
    public void deployTemplate(DynamicObject pageData) {
        // 1.获取页面所选数据
        // 1.1.多维源版本
        DynamicObject sourceSysVersion = pageData.getDynamicObject("sourcesysversion");
        // The page must carry a source version, and its key scopes both the existing record lookup
        // and the template queries below.
        Object sourceSysVersionId = sourceSysVersion.getPkValue();
        // 1.2.业务细分
        Collection<Object> bizSubAreaIds = this.collectMulBaseDataIds(pageData.getDynamicObjectCollection("bizsubarea"));
        // 1.3.业务细分为空 按多维人力中心查已有的业务细分
        if (bizSubAreaIds.isEmpty()) {
            // Groups are used only when no subdivision was picked, so an explicit subdivision list
            // always wins over the group selection.
            Collection<Object> groupIds = this.collectMulBaseDataIds(pageData.getDynamicObjectCollection("group"));
            if (!groupIds.isEmpty()) {
                bizSubAreaIds = this.queryBizSubAreaIdsByGroups(groupIds);
            }
        }

        // Reached when neither subdivisions nor groups yield any key, or when the chosen groups
        // own no subdivisions; nothing is read or written then.
        if (bizSubAreaIds.isEmpty()) {
            // 没有业务细分时不部署
            return;
        }

        // 2.获取已有部署数据(多维源版本下唯一)
        DynamicObject existingDeploy = this.implItemDeployEntityService.queryBySourceSysVersion(sourceSysVersionId);
        // 3.查模板数据
        // 3.1.查模板导入模版模板
        DynamicObject[] tplImportTemps = this.importTempTplEntityService.queryByBizSubArea(bizSubAreaIds, sourceSysVersionId);
        // 3.2.查实施项模板
        DynamicObject[] tplImplItems = this.implItemTplEntityService.queryByBizSubArea(bizSubAreaIds, sourceSysVersionId);

        // The choice rests only on whether a record exists for the source version, not on the
        // subdivisions picked, so a later deployment with other subdivisions extends the same
        // record.
        if (existingDeploy != null) {
            // 场景2：存在 → 增量部署
            this.deployIncrement(pageData, existingDeploy, tplImportTemps, tplImplItems);
        } else {
            // 场景1：不存在 → 完全复制新增部署确认数据
            this.deployFully(pageData, tplImportTemps, tplImplItems);
        }
    }

    /**
     * 场景2：增量部署
     * <p>
     * 4.增量部署（存在已有部署确认数据）：
     * 4.1.解析部署记录，获取已部署的导入模版ID集合 + 实施项ID集合
     * 4.2.对比模板中的导入模版与已部署ID，找出新增的导入模版：深拷贝保存 + 触发生成中间表（MidTableAutoGenerateExecTask）
     * 4.3.对比模板中的实施项与已部署ID，找出新增的实施项：深拷贝保存
     * 4.4.更新部署记录：将新增的导入模版/实施项ID追加到已部署集合
     * 4.5.保存更新后的部署确认数据
     */
    private void deployIncrement(DynamicObject pageData, DynamicObject existingDeploy,
                                 DynamicObject[] tplImportTemps, DynamicObject[] tplImplItems) {
        // 4.1.解析部署记录，获取已部署的导入模版ID集合 + 实施项ID集合
        String deployRecordJson = HrdmDynamicObjectUtils.getBigText(existingDeploy, "deployrecord");
        // Both sets come from the same JSON text; an empty deployrecord gives empty sets, which
        // makes the steps below copy every template.
        Set<Long> deployedImportTempIds = this.parseDeployedIds(deployRecordJson, "importtemp");
        Set<Long> deployedImplItemIds = this.parseDeployedIds(deployRecordJson, "implitem");

        // 4.2.对比模板中的导入模版与已部署ID，找出新增的导入模版：深拷贝保存 + 触发生成中间表
        List<DynamicObject> importTempToCopy = Arrays.stream(tplImportTemps)
                .filter(d -> !deployedImportTempIds.contains(this.toLong(d.getPkValue())))
                .collect(Collectors.toList());
        // The returned keys belong to the new copies, not the templates, and are used only to
        // start table generation.
        Set<Long> newImportTempIds = this.copyAndSaveBatch(importTempToCopy, "hrdm_importtemp", importTempEntityService);
        this.triggerMidTableGenerate(newImportTempIds);

        // 4.3.对比模板中的实施项与已部署ID，找出新增的实施项：深拷贝保存
        List<DynamicObject> implItemToCopy = Arrays.stream(tplImplItems)
                .filter(d -> !deployedImplItemIds.contains(this.toLong(d.getPkValue())))
                .collect(Collectors.toList());
        // Implementation-item copies need no follow-up task, so the keys returned for them are not
        // kept.
        this.copyAndSaveBatch(implItemToCopy, "hrdm_implitem", implItemEntityService);

        // 4.4.更新部署记录：将新增的导入模版/实施项ID追加到已部署集合
        Set<Long> mergedImportTempIds = new LinkedHashSet<>(deployedImportTempIds);
        Arrays.stream(tplImportTemps).forEach(d -> mergedImportTempIds.add(this.toLong(d.getPkValue())));
        Set<Long> mergedImplItemIds = new LinkedHashSet<>(deployedImplItemIds);
        Arrays.stream(tplImplItems).forEach(d -> mergedImplItemIds.add(this.toLong(d.getPkValue())));

        // Writing the merged text back before saving means the next deployment skips everything
        // copied by this one.
        HrdmDynamicObjectUtils.setBigText(existingDeploy, "deployrecord",
                this.buildDeployRecordJson(mergedImportTempIds, mergedImplItemIds));

        // 同步追加多维人力中心和业务细分字段
        this.appendMulBaseDataField(pageData.getDynamicObjectCollection("group"),
                existingDeploy.getDynamicObjectCollection("group"));
        // Like the group merge just above, subdivisions are only appended, never replaced, so the
        // record accumulates every selection made across deployments.
        this.appendMulBaseDataField(pageData.getDynamicObjectCollection("bizsubarea"),
                existingDeploy.getDynamicObjectCollection("bizsubarea"));
        // 4.5.保存更新后的部署确认数据
        existingDeploy.set("modifier", RequestContext.get().getCurrUserId());
        // Only the modifier fields change here; creator and createtime keep the values set by the
        // first deployment.
        existingDeploy.set("modifytime", new Date());
        // Saved after all copies, so if a batch save throws, the record is left unchanged and the
        // same templates are offered again next time.
        this.implItemDeployEntityService.save(existingDeploy);
    }

    /**
     * 场景1：完全复制新增部署确认数据
     * <p>
     * 3.0.复制导入模版：深拷贝保存 + 触发生成中间表（MidTableAutoGenerateExecTask）
     * 3.1.复制实施项：深拷贝保存
     * 3.2.多维源版本：来自多维源版本
     * 3.3.多维人力中心：来自页面选择项
     * 3.4.业务细分：来自页面选择项
     * 3.5.复制保存部署确认数据
     */
    private void deployFully(DynamicObject pageData, DynamicObject[] tplImportTemps, DynamicObject[] tplImplItems) {
        // 3.0.复制导入模版：深拷贝保存 + 触发生成中间表
        Set<Long> newImportTempIds = this.copyAndSaveBatch(Arrays.asList(tplImportTemps),
                "hrdm_importtemp", this.importTempEntityService);
        // Generation tasks start as soon as the import templates are saved, before the
        // implementation items and the record are written.
        this.triggerMidTableGenerate(newImportTempIds);

        // 3.1.复制实施项：深拷贝保存
        this.copyAndSaveBatch(Arrays.asList(tplImplItems), "hrdm_implitem", this.implItemEntityService);

        // As in the incremental path, the record holds template keys rather than the keys of the
        // copies just made.
        Set<Long> tplImportTempIds = Arrays.stream(tplImportTemps)
                .map(d -> this.toLong(d.getPkValue()))
                .collect(Collectors.toCollection(LinkedHashSet::new));
        Set<Long> tplImplItemIds = Arrays.stream(tplImplItems)
                .map(d -> this.toLong(d.getPkValue()))
                .collect(Collectors.toCollection(LinkedHashSet::new));

        // 3.2.多维源版本：来自多维源版本
        DynamicObject sourceSysVersion = pageData.getDynamicObject("sourcesysversion");
        // 3.3.多维人力中心：来自页面选择项
        DynamicObjectCollection groupCol = pageData.getDynamicObjectCollection("group");
        // 3.4.业务细分：来自页面选择项
        DynamicObjectCollection bizSubAreaCol = pageData.getDynamicObjectCollection("bizsubarea");
        // 3.5.复制保存部署确认数据
        DynamicObject newDeploy = BusinessDataServiceHelper.newDynamicObject("hrdm_implitemdeploy");
        newDeploy.set("sourcesysversion", sourceSysVersion);
        // copyMulBaseDataField clears the new record's collections first, then adds one row per
        // page row.
        this.copyMulBaseDataField(groupCol, newDeploy.getDynamicObjectCollection("group"));
        this.copyMulBaseDataField(bizSubAreaCol, newDeploy.getDynamicObjectCollection("bizsubarea"));
        // 仅首次部署记录创建人信息
        newDeploy.set("creator", RequestContext.get().getCurrUserId());
        newDeploy.set("createtime", new Date());
        HrdmDynamicObjectUtils.setBigText(newDeploy, "deployrecord",
                this.buildDeployRecordJson(tplImportTempIds, tplImplItemIds));
        // The new record becomes the one found by queryBySourceSysVersion next time, which sends
        // later calls down the incremental path.
        this.implItemDeployEntityService.save(newDeploy);
    }

    /**
     * 深拷贝+批量保存并返回新DynamicObject的ID集合
     *
     * @param sources 待复制的源数据集合
     * @param targetEntityName 目标实体名
     * @param targetService 保存用的实体服务
     * @return 新记录ID集合
     */
    private Set<Long> copyAndSaveBatch(List<DynamicObject> sources, String targetEntityName, IBaseEntityService targetService) {
        // An empty list returns an empty set without calling save, so callers may pass filtered
        // lists that ended up empty.
        if (sources == null || sources.isEmpty()) {
            return new LinkedHashSet<>();
        }

        List<DynamicObject> dynamicObjects = new ArrayList<>();
        sources.forEach(src -> {
            // Each template becomes a fresh object of the target entity filled by
            // DynamicObjectUtils.copy; the template objects themselves are never saved here.
            DynamicObject target = BusinessDataServiceHelper.newDynamicObject(targetEntityName);
            DynamicObjectUtils.copy(src, target);
            // Only implementation items get the intermediate-table link and audit fields;
            // import-template copies keep what the copy gave them.
            if (HRStringUtils.equals(targetEntityName, "hrdm_implitem")) {
                // 中间表配置按导入模板的中间表编码构造占位对象
                String midTblNumber = ((DynamicObject) src.get("initimporttemplat")).getString("intermediatetable");
                IDataEntityProperty middleTableConfProperty = src.getDataEntityType().getProperties().get("middletableconf");
                String entityNumber = ((BasedataProp) middleTableConfProperty).getBaseEntityId();
                DynamicObject fakeEntity = new HRBaseServiceHelper(entityNumber).generateEmptyDynamicObject();
                fakeEntity.set("id", midTblNumber);
                target.set("middletableconf", fakeEntity);
                // Creator and modifier are both the current user, and both times are taken at copy
                // time.
                long currUserId = RequestContext.get().getCurrUserId();
                target.set("creator", currUserId);
                target.set("createtime", new Date());
                target.set("modifier", currUserId);
                target.set("modifytime", new Date());
            }
            // Every copy of either entity is marked as not preset, whatever the template held.
            target.set("issyspreset", false);
            dynamicObjects.add(target);
        });
        // The whole batch goes to the target service in one save call.
        targetService.save(dynamicObjects.toArray(new DynamicObject[0]));
        // Keys are read from the copies after the save, in source order because of the
        // LinkedHashSet.
        return dynamicObjects.stream().map(d -> this.toLong(d.getPkValue())).collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 复制多维人力中心/业务细分的多选基础资料字段（先清空目标集合）
     */
    private void copyMulBaseDataField(DynamicObjectCollection sourceColl, DynamicObjectCollection targetColl) {
        // The target is cleared even when the source is null or empty, so an empty page selection
        // leaves an empty collection.
        targetColl.clear();
        if (sourceColl == null || sourceColl.isEmpty()) {
            return;
        }
        for (DynamicObject sourceItem : sourceColl) {
            // A row is added even when the source row has no fbasedataid, so the target always
            // gets as many rows as the source.
            DynamicObject newItem = targetColl.addNew();
            DynamicObject fbasedataid = sourceItem.getDynamicObject("fbasedataid");
            if (fbasedataid != null) {
                newItem.set("fbasedataid", fbasedataid);
            }
        }
    }

    /**
     * 将选中的多选基础资料追加到已有集合（去重）
     */
    private void appendMulBaseDataField(DynamicObjectCollection sourceColl, DynamicObjectCollection targetColl) {
        if (sourceColl == null || sourceColl.isEmpty()) {
            return;
        }
        // Keys already in the target are gathered first; rows without a base data object or
        // without a key are ignored.
        Set<Object> existingIds = targetColl.stream()
                .map(row -> row.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .filter(java.util.Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));

        for (DynamicObject sourceItem : sourceColl) {
            DynamicObject fbasedataid = sourceItem.getDynamicObject("fbasedataid");
            if (fbasedataid != null && !existingIds.contains(fbasedataid.getPkValue())) {
                DynamicObject newItem = targetColl.addNew();
                newItem.set("fbasedataid", fbasedataid);
                // Adding the key at once also drops repeats within the page selection itself: for
                // example, existing {A} and page {A,B,B} append a single B.
                existingIds.add(fbasedataid.getPkValue());
            }
        }
    }

    /**
     * 对新导入模板触发「生成中间表」异步任务，底层走 MidTableAutoGenerateExecTask 的 generate 逻辑
     */
    private void triggerMidTableGenerate(Set<Long> importTempIds) {
        // No keys means no log line and no tasks, which is the usual case when every import
        // template was already deployed.
        if (importTempIds == null || importTempIds.isEmpty()) {
            return;
        }
        LOG.info("begin generate mid table, the id is:{}", importTempIds.toString());
        // Each key becomes its own task on the shared pool, carrying the current request and
        // operation contexts; this method does not wait for the tasks to finish.
        ThreadExecutorService threadExecutorService = ThreadPoolFactory.getInstance().getThreadExecutorService();
        importTempIds.forEach(id -> threadExecutorService.execute(
                () -> new MidTableAutoGenerateExecTask(id).generate(),
                "hdtc.hrdm.init.commonhandle",
                RequestContext.get(), OperationContext.get()));
    }

    private Collection<Object> queryBizSubAreaIdsByGroups(Collection<Object> groupIds) {
        // Only id is loaded from hrdm_bizsubarea for subdivisions whose group is among the page's
        // groups; a null or empty result gives an empty set, which makes deployTemplate stop.
        QFilter qFilter = new QFilter("group", "in", groupIds);
        DynamicObject[] bizSubAreas = BusinessDataServiceHelper.load(
                "hrdm_bizsubarea", "id", qFilter.toArray());
        if (bizSubAreas == null || bizSubAreas.length == 0) {
            return new LinkedHashSet<>();
        }
        return Arrays.stream(bizSubAreas)
                .map(DataEntityBase::getPkValue)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 从多选基础资料字段收集ID集合（保持顺序 + 去重）
     */
    private Collection<Object> collectMulBaseDataIds(DynamicObjectCollection mulBaseDataCol) {
        // Null rows, rows without fbasedataid and objects without a key are skipped; the
        // LinkedHashSet keeps first-seen order and drops repeats.
        if (mulBaseDataCol == null || mulBaseDataCol.isEmpty()) {
            return new LinkedHashSet<>();
        }
        return mulBaseDataCol.stream()
                .map(row -> row.getDynamicObject("fbasedataid"))
                .filter(Objects::nonNull)
                .map(DataEntityBase::getPkValue)
                .filter(Objects::nonNull)
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 解析部署记录JSON，返回指定key的ID集合
     * <p>
     * 格式：{"importtemp":[...ID...],"implitem":[...ID...]}
     *
     * @param deployRecordJson 部署记录JSON字符串
     * @param key              要解析的key（importtemp / implitem）
     * @return 对应key的ID集合，JSON为空时返回空集合
     */
    private Set<Long> parseDeployedIds(String deployRecordJson, String key) {
        if (HRStringUtils.isEmpty(deployRecordJson)) {
            return new LinkedHashSet<>();
        }
        // Text that does not parse as a JSON object makes parseObject throw, which aborts the
        // incremental deployment before anything is copied.
        JSONObject json = JSONObject.parseObject(deployRecordJson);
        JSONArray array = json.getJSONArray(key);
        if (array == null || array.isEmpty()) {
            return new LinkedHashSet<>();
        }
        // Each element is converted through its string form, so numbers read back as Integer or
        // Long and numeric strings all become Long; a non-numeric entry throws
        // NumberFormatException.
        return array.stream()
                .map(o -> Long.valueOf(String.valueOf(o)))
                .collect(Collectors.toCollection(LinkedHashSet::new));
    }

    /**
     * 构建部署记录JSON
     *
     * @param importTempIds 已部署的导入模版ID集合
     * @param implItemIds   已部署的实施项ID集合
     * @return JSON字符串，格式：{"importtemp":[...],"implitem":[...]}
     */
    private String buildDeployRecordJson(Set<Long> importTempIds, Set<Long> implItemIds) {
        // For example, import templates {101,102} and items {201} map importtemp to [101,102] and
        // implitem to [201], the shape parseDeployedIds reads back.
        JSONObject json = new JSONObject();
        json.put("importtemp", importTempIds);
        json.put("implitem", implItemIds);
        return json.toJSONString();
    }

    /**
     * 转Long
     */
    private Long toLong(Object pkValue) {
        // Long keys are returned as they are; any other value, such as a String or Integer key, is
        // parsed from its string form and throws NumberFormatException if it is not numeric.
        if (pkValue instanceof Long) {
            return (Long) pkValue;
        }
        return Long.valueOf(String.valueOf(pkValue));
    }
}
