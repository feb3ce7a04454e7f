/*
 * Decides which import templates need their mid table regenerated, then runs one async task per
 * template to regenerate it. generate holds a distributed lock while init fills the id list and
 * the lookup maps, and doGenerate creates, saves and runs InitAsyncTask records in this thread. In
 * single mode the given template id is used directly. Otherwise every template is checked; unless
 * all generation is requested, a template is selected when its entity metadata is newer than its
 * mid table, the template entity changed within twelve hours of that, or its generate key differs
 * from the latest recorded one. An instance carries state for one generate call, because init only
 * appends to the list and the maps.
 */
package kd.hdtc.hrdm.business.task.exec;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.metadata.AbstractMetadata;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.asynctask.IAsyncTaskDomanService;
import kd.hdtc.hrdm.business.domain.common.entity.IInitMetadataEntityService;
import kd.hdtc.hrdm.business.domain.importtemp.IImportTempDomainService;
import kd.hdtc.hrdm.business.domain.midtable.middle.bo.MetadataBo;
import kd.hdtc.hrdm.business.domain.midtable.middle.util.MetadataUtils;
import kd.hdtc.hrdm.business.task.InitAsyncTask;
import kd.hdtc.hrdm.common.constants.AsyncTaskSceneConstants;
import kd.hdtc.hrdm.common.util.DateUtils;
import kd.hr.hbp.common.util.HRDateTimeUtils;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 中间表自动构建生成任务类
 */
public class MidTableAutoGenerateExecTask {

    private static Log LOG = LogFactory.getLog(MidTableAutoGenerateExecTask.class);

    /**
     * Template ids whose mid tables will be regenerated. The id constructor fills it in single
     * mode, and init fills it otherwise.
     */
    private List<Long> needGenMidTableIdList = Lists.newArrayList();

    private boolean single;

    private boolean allGenerate;

    /**
     * Latest metadata modify time per entity number, including hrdm_initmidtpl. It is loaded only
     * for selective runs.
     */
    private Map<String, Date> entityLastestModifyTimeMap = Maps.newHashMap();

    /**
     * Modify date of the hrdm_initmidtpl extension metadata, or the load time if that metadata
     * cannot be loaded.
     */
    private Date templateModifyDate;

    /**
     * Existing mid table metadata keyed by mid table number. Its modify date serves as the table's
     * generation time.
     */
    private Map<String, MetadataBo> metadataBoMap = Maps.newHashMap();

    // k = 模板id, v = 报表表名
    private Map<Long, String> templateIdMidTableMapping = Maps.newHashMap();

    // k = 报表表名， v = 生成字段key
    private Map<String, String> templateGenerateKeyMap;

    // k = 报表表名， v = 生成字段key
    private Map<String, String> latestGenerateKeyMap;

    private StringBuilder errorBuilder = new StringBuilder();

    /**
     * Label passed to every created task; the id constructor replaces it with its own label.
     */
    private String operateType = ResManager.loadKDString("定时任务", "MidTableAutoGenerateExecTask_2", "hdtc-hrdm-business");

    private IInitMetadataEntityService initMetadataService = ServiceFactory.getService(IInitMetadataEntityService.class);

    private IImportTempDomainService importTempDomainService = ServiceFactory.getService(IImportTempDomainService.class);

    private IAsyncTaskDomanService asyncTaskDomanService = ServiceFactory.getService(IAsyncTaskDomanService.class);

    public MidTableAutoGenerateExecTask() {
    }

    public MidTableAutoGenerateExecTask(boolean allGenerate) {
        this.allGenerate = allGenerate;
    }

    /**
     * Single mode skips every change check in init and regenerates exactly this template.
     */
    public MidTableAutoGenerateExecTask(Long id) {
        this.single = true;
        this.operateType = ResManager.loadKDString("快速处理", "MidTableAutoGenerateExecTask_3", "hdtc-hrdm-business");
        this.needGenMidTableIdList.add(id);
    }

    public void generate() {

        // The lock covers both init and doGenerate, so two runs do not select templates and create
        // tasks at the same time; try-with-resources releases it on return or on an exception.
        try (DLock dLock = DLock.create("hdtc.hrdm.MidTableAutoGenerateExecTask")) {
            dLock.lock();
            this.init();
            this.doGenerate();
        }
    }

    private void doGenerate() {
        // An empty list is only logged; the loops below then do nothing.
        if (needGenMidTableIdList.isEmpty()) {
            LOG.info(ResManager.loadKDString("无需重新生成缓存表。", "MidTableAutoGenerateExecTask_0", "hdtc-hrdm-business"));
        }

        // 生成
        List<DynamicObject> dynamicObjectList = Lists.newArrayListWithExpectedSize(this.needGenMidTableIdList.size());

        for (Long id : this.needGenMidTableIdList) {
            // The generate key is looked up by the template's mid table name; a template without one
            // gets "", as in needGen.
            String generateKey = this.templateGenerateKeyMap.getOrDefault(this.templateIdMidTableMapping.get(id), "");
            DynamicObject dynamicObject = asyncTaskDomanService.createTask(ImmutableMap.of("templateId", id, "generateKey", generateKey),
                    this.templateIdMidTableMapping.get(id), this.operateType, AsyncTaskSceneConstants.SCENE_MIDTABLE_GENERATE);
            dynamicObjectList.add(dynamicObject);
        }
        // All task records are saved together, so every task is stored before the first one runs.
        asyncTaskDomanService.save(dynamicObjectList);

        for (DynamicObject dy : dynamicObjectList) {
            // Each task runs in this thread while the lock is held. The map holds only
            // asyncTaskId, so InitAsyncTask takes the single-task path and does not bump
            // retrytimes.
            new InitAsyncTask().execute(null, ImmutableMap.of("asyncTaskId", dy.getLong("id")));
        }
    }

    private void init() {
        // Single mode reads only the given templates' mid table names and generate keys. Metadata
        // and modify times are not loaded because needGen is not called.
        if (this.isSingle()) {
            DynamicObject[] templateDys = importTempDomainService.getMidTableField(this.needGenMidTableIdList);
            for (DynamicObject dy : templateDys) {
                templateIdMidTableMapping.put(dy.getLong("id"), dy.getString("intermediatetable"));
            }
            initTemplateGenerateKey(templateDys);
            return;
        }

        LOG.info("all generate: {}", allGenerate);
        DynamicObject[] dyArr = importTempDomainService.getAllTemplateJudgeInfo();

        // 非全量构建
        if (!allGenerate) {
            // Modify times and the latest generate keys are needed only when templates are judged
            // one by one.
            this.doNeedGenInit(dyArr);
        }
        this.initCommonInfo(dyArr);

        // Only selected templates get a mapping entry, so doGenerate sees only the chosen ids.
        for (DynamicObject dynamicObject : dyArr) {
            if (this.needGen(dynamicObject)) {
                this.needGenMidTableIdList.add(dynamicObject.getLong("id"));
                this.templateIdMidTableMapping.put(dynamicObject.getLong("id"), dynamicObject.getString("intermediatetable"));
            }
        }
    }

    private void initCommonInfo(DynamicObject[] dyArr) {
        initMidTableMetadata(dyArr);
        initTemplateGenerateKey(dyArr);
    }

    private void doNeedGenInit(DynamicObject[] dyArr) {
        this.initEntityLastestModifyTime(dyArr);

        this.initTemplateModifyDate();

        this.latestGenerateKeyMap = asyncTaskDomanService.getLastestGenerateKey();
    }

    private void initTemplateGenerateKey(DynamicObject[] dyArr) {
        List<Long> templateIdList = Stream.of(dyArr).map(it -> it.getLong("id")).collect(Collectors.toList());
        this.templateGenerateKeyMap = this.importTempDomainService.getGenerateFieldTemplateKey(templateIdList);
    }

    private void initMidTableMetadata(DynamicObject[] dyArr) {
        Set<String> midTableNumberSet = Stream.of(dyArr)
                .map(it -> it.getString("intermediatetable"))
                .filter(Objects::nonNull)
                .collect(Collectors.toSet());
        this.metadataBoMap = this.initMetadataService.getMetadataBoMap(midTableNumberSet);
    }

    private void initTemplateModifyDate() {
        // The extension metadata of hrdm_initmidtpl gives the time the template entity last
        // changed.
        String tempExtMetadata = this.initMetadataService.getExtMetaObject("hrdm_initmidtpl");
        LOG.info("tempExtMetadata: {}", tempExtMetadata);
        AbstractMetadata abstractMetadata = this.initMetadataService.loadMeta(tempExtMetadata);
        // If nothing loads, the current time is used. Nearly every mid table is then older than
        // that time plus twelve hours, so almost all are regenerated.
        this.templateModifyDate = Optional.ofNullable(abstractMetadata).map(AbstractMetadata::getModifyDate).orElseGet(() -> new Date());
        LOG.info("templateModifyDate: {}", templateModifyDate);
    }

    private void initEntityLastestModifyTime(DynamicObject[] dyArr) {
        Set<String> entityNumberSet = Stream.of(dyArr).map(it -> this.getEntityNumberByTempDyc(it)).filter(Objects::nonNull).collect(Collectors.toSet());
        // hrdm_initmidtpl is queried alongside the entities that the templates reference.
        entityNumberSet.add("hrdm_initmidtpl");
        this.entityLastestModifyTimeMap = this.initMetadataService.getMetadataLastestModifyTime(entityNumberSet);
    }

    private boolean needGen(DynamicObject dynamicObject) {
        if (this.allGenerate) {
            return true;
        }
        String midTableNumber = dynamicObject.getString("intermediatetable");
        // A mid table number that MetadataUtils.checkNumber rejects selects the template.
        if (!MetadataUtils.checkNumber(midTableNumber)) {
            LOG.info("midtable: {}, not generate", midTableNumber);
            return true;
        }
        String number = this.getEntityNumberByTempDyc(dynamicObject);
        // 模板未关联实体时跳过
        if (HRStringUtils.isEmpty(number)) {
            LOG.warn("midtable: ignore empty number, template number = {}", dynamicObject.getString("number"));
            return false;
        }
        // An entity number missing from the map skips the version comparison below.
        Date modifyDate = this.entityLastestModifyTimeMap.get(number);

        // A mid table with no metadata counts as generated at DateUtils.MIN_DATE_TIME, so any
        // known entity modify time makes it old.
        Date midTableGenerateTime = Optional.ofNullable(this.metadataBoMap.get(midTableNumber)).map(it -> it.getModifyDate()).orElse(DateUtils.MIN_DATE_TIME);

        if (!Objects.isNull(modifyDate) && midTableGenerateTime.compareTo(modifyDate) < 0) {
            LOG.info("midtable: {}, version old", dynamicObject.getString("intermediatetable"));
            return true;
        }

        // 模板有变化
        if (!Objects.isNull(this.templateModifyDate) && midTableGenerateTime.before(HRDateTimeUtils.addHour(this.templateModifyDate, 12L))) {
            LOG.info("midtable: {}, template changed, need regenerate, midtable generate time:{}", midTableNumber, midTableGenerateTime);
            return true;
        }

        // 生成字段key变化
        if (!this.templateGenerateKeyMap.getOrDefault(midTableNumber, "").equals(latestGenerateKeyMap.get(midTableNumber))) {
            LOG.info("midtable: {}, generate key changed, need regenerate", midTableNumber);
            return true;
        }

        return false;
    }

    private String getEntityNumberByTempDyc(DynamicObject dynamicObject) {
        // Returns the number of the template's entityobjscope, or null when the template or its
        // scope is absent.
        return Optional.ofNullable(dynamicObject)
                .filter(Objects::nonNull)
                .map(it -> it.getDynamicObject("entityobjscope"))
                .filter(Objects::nonNull)
                .map(it -> it.getString("number"))
                .orElseGet(() -> null);
    }


    /**
     * True only for an instance built with the id constructor.
     */
    public boolean isSingle() {
        return this.single;
    }
}
