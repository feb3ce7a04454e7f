/*
 * Starts the middle-table auto-generation task only when the HR version reported by the platform
 * differs from the last recorded one. executeMiddleJob asks isVersionChanged first. That method
 * checks a static cache, then takes a distributed lock and checks the newest stored hrdm_verrecord
 * row. insertVerRecord saves each new version and refreshes the cache, so later calls in this JVM
 * return early. Only a true result sends MidTableAutoGenerateTask to the shared thread pool.
 */
package kd.hdtc.hrdm.business.domain.asynctask.entity.impl;

import com.google.common.collect.Maps;

import java.util.Date;

import kd.bos.context.OperationContext;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dbversion.IndustryVersionInfo;
import kd.bos.dlock.DLock;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.dbversion.IndustryVersionServiceHelper;
import kd.bos.unifiedthreadpool.api.ThreadExecutorService;
import kd.hdtc.hrdbs.business.entity.AbstractBaseEntityService;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.asynctask.entity.ISchScheduleEntityService;
import kd.hdtc.hrdm.business.domain.asynctask.entity.IVerRecordEntityService;
import kd.hdtc.hrdm.business.factory.ThreadPoolFactory;
import kd.hdtc.hrdm.business.task.MidTableAutoGenerateTask;
import kd.hdtc.hrdm.common.constants.HRDMConstants;
import kd.hdtc.hrdm.common.util.HrdmObjectUtils;
import kd.hr.hbp.common.util.HRStringUtils;

public class SchScheduleEntityServiceImpl extends AbstractBaseEntityService implements ISchScheduleEntityService {

    private final String TXT_DESC = "txtdesc";

    private static Log LOG = LogFactory.getLog(SchScheduleEntityServiceImpl.class);

    private static String HDTC_HRDM_VER_RECORD = "hdtc.hrdm.verrecord";

    /**
     * A static cache shared by every instance in the JVM. It is null until loaded from the newest
     * record or set by insertVerRecord, and it is read before any lock is taken.
     */
    private static String hrVersion;

    private IVerRecordEntityService iVerRecordEntityService = ServiceFactory.getService(IVerRecordEntityService.class);

    public SchScheduleEntityServiceImpl() {
        super("sch_schedule");
    }

    @Override
    public void executeMiddleJob() {
        if (!isVersionChanged()) {
            return;
        }
        // 版本变化后异步执行中间表自动生成任务
        ThreadExecutorService threadExecutorService =
                ThreadPoolFactory.getInstance().getThreadExecutorService();
        // Runs asynchronously, so this method returns before generation ends. The task gets null
        // and an empty map, and the current request and operation contexts go to the pool thread.
        threadExecutorService.execute(() -> new MidTableAutoGenerateTask().execute(null, Maps.newHashMapWithExpectedSize(HRDMConstants.MAP_SIZE)),
                "hdtc.hrdm.init.commonhandle", RequestContext.get(), OperationContext.get());
    }

    private boolean isVersionChanged() {
        // With no version info there is nothing to compare, so no job starts.
        IndustryVersionInfo versionInfo = IndustryVersionServiceHelper.getVersion("constellation_hr", "kingdee");
        if (versionInfo == null) {
            LOG.info("do not get hrVersion!");
            return false;
        }
        String currentVersion = versionInfo.getVersion();
        // A lock-free fast path: a cached version equal to the current one means no change.
        if (HRStringUtils.equals(hrVersion, currentVersion)){
            return false;
        }
        // The lock covers both reading and inserting the record, so only one holder records a
        // given version. A caller that fails tryLock returns false at once without waiting, and
        // try-with-resources releases the lock.
        try (DLock dLock = DLock.create(HDTC_HRDM_VER_RECORD)) {
            if (!dLock.tryLock()) {
                LOG.warn("user do not get lock");
                return false;
            }
            // With an empty cache, for example after a restart, the newest record by createtime is
            // loaded. If no record exists at all, the current version is stored and counted as a
            // change, so the job also runs on first startup.
            if (HRStringUtils.isEmpty(hrVersion)){
                DynamicObject verRecord = iVerRecordEntityService.queryOne("hrversion", null, "createtime desc");
                if (HrdmObjectUtils.isEmpty(verRecord)){
                    insertVerRecord(currentVersion);
                    LOG.info("first startup hrVersion: {}", currentVersion);
                    return true;
                }
                hrVersion = verRecord.getString("hrversion");
                LOG.info("hrVersion reset cache: {}", hrVersion);
            }
            // Example: stored "A" and current "A" gives false; stored "A" and current "B" logs the
            // upgrade, inserts "B" and returns true.
            if (HRStringUtils.equals(hrVersion, currentVersion)){
                return false;
            }
            LOG.info("hrVersion upgrade,upgrade_before_version:{},upgrade_after_version:{}", hrVersion, currentVersion);
            insertVerRecord(currentVersion);
        }
        return true;
    }

    private void insertVerRecord(String currentVersion) {
        // Stamps the record with the current time, which the createtime-descending lookup uses to
        // find the newest version. The cache is set only after save, so a failed save leaves the
        // cache unchanged.
        DynamicObject verRecord = iVerRecordEntityService.generateEmptyDynamicObject();
        verRecord.set("hrversion", currentVersion);
        verRecord.set("createtime", new Date());
        iVerRecordEntityService.save(verRecord);
        LOG.info("version upgrade, insert new version record into t_hrdm_verrecord!");
        hrVersion = currentVersion;
    }
}
