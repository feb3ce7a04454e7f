/*
 * Follows one automatic task through integration and cleaning and reads each step's progress from
 * the processing service. The test generates the mid table, seeds three source persons, creates
 * the task and waits for both steps to finish. It then looks up the step detail rows by operation
 * code and asks the service for totals and finished counts.
 */
package kd.hdtc.hrdm.business.service.process;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.threads.PendingWork;
import kd.hdtc.hrdm.business.common.ServiceFactory;
import kd.hdtc.hrdm.business.domain.inittask.IInitTaskDomainService;
import kd.hdtc.hrdm.business.task.MidTableAutoGenerateTask;
import kd.hdtc.hrdm.business.testdata.SampleData;
import kd.hdtc.hrdm.common.bean.vo.TaskProcessingVO;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

class ProcessingServiceTest {

    @Test
    void progressOfTheIntegrationAndTheCleaningSteps() {
        DynamicObject template = SampleData.personTemplate(SampleData.MID_TABLE);
        Map<String, Object> params = new HashMap<>();
        params.put("need_generate_template_id", String.valueOf(template.getLong("id")));
        new MidTableAutoGenerateTask().execute(null, params);
        SampleData.sourcePerson("P001", "张三", "1", "");
        SampleData.sourcePerson("P002", "李四", "2", "");
        // The third person has gender "9", the value the cleaning in the parent-finish test leaves
        // at B2; the cleaning step still counts all three rows as finished.
        SampleData.sourcePerson("P003", "王五", "9", "");
        DynamicObject implItem = SampleData.implItem(template, "B");
        ServiceFactory.getService(IInitTaskDomainService.class).onceClickMigrateTask(SampleData.taskRows("1", implItem));
        // A longer wait, since integration and cleaning both run before the asserts.
        assertTrue(PendingWork.awaitIdle(120_000L));

        // Queries with no filter assume this is the only init task and the only one with these
        // step details.
        long taskId = new HRBaseServiceHelper("hrdm_inittask").queryOne("id", null).getLong("id");
        HRBaseServiceHelper details = new HRBaseServiceHelper("hrdm_taskexecinfodetail");
        DynamicObject integration = details.queryOne("operation", new QFilter("operation", "=", "A").toArray());
        DynamicObject cleaning = details.queryOne("operation", new QFilter("operation", "=", "B").toArray());

        // The service takes the task id and one step detail; integration reports "S" with all
        // three rows copied.
        TaskProcessingVO copied = ProcessingServiceFactory.getProcessingService().get(taskId, integration);
        assertEquals("S", copied.getExecResult());
        assertEquals(3L, copied.getTotal());
        assertEquals(3L, copied.getFinish());
        TaskProcessingVO cleaned = ProcessingServiceFactory.getProcessingService().get(taskId, cleaning);
        assertEquals(3L, cleaned.getTotal());
        assertEquals(3L, cleaned.getFinish());
    }
}
