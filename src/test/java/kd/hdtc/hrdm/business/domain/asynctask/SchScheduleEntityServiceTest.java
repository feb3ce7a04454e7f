/*
 * Runs executeMiddleJob three times and checks the version records after each run. The first run
 * records one version and queues one async task, and a second run with the same version adds no
 * record. After the hrdm.hr.version property is set to 2.0.0, the newest record by createtime
 * holds that version.
 */
package kd.hdtc.hrdm.business.domain.asynctask;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import kd.bos.threads.PendingWork;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.asynctask.entity.ISchScheduleEntityService;
import kd.hdtc.hrdm.business.testdata.SampleData;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class SchScheduleEntityServiceTest {

    private final HRBaseServiceHelper versions = new HRBaseServiceHelper("hrdm_verrecord");

    @Test
    void aNewInstalledVersionIsRecordedAndRebuildsTheMidTables() {
        // A person template on the shared mid table gives the job a mid table to rebuild.
        SampleData.personTemplate(SampleData.MID_TABLE);
        ISchScheduleEntityService service = ServiceFactory.getService(ISchScheduleEntityService.class);

        service.executeMiddleJob();
        assertTrue(PendingWork.awaitIdle(60_000L));
        assertEquals(1, versions.query("hrversion", null).length);
        assertEquals(1, new HRBaseServiceHelper("hrdm_asynchtask").query("status", null).length);

        service.executeMiddleJob();
        assertTrue(PendingWork.awaitIdle(60_000L));
        assertEquals(1, versions.query("hrversion", null).length);

        System.setProperty("hrdm.hr.version", "2.0.0");
        service.executeMiddleJob();
        assertTrue(PendingWork.awaitIdle(60_000L));
        // Records are loaded newest first by createtime, so element 0 is the one written by the
        // last run.
        assertEquals("2.0.0", versions.load("hrversion,createtime", null, "createtime desc")[0].getString("hrversion"));
    }
}
