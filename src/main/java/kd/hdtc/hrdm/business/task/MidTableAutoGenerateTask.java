/*
 * Scheduled entry point that rebuilds mid tables. A need_generate_template_id that parses as a
 * long triggers a rebuild for that one template. Otherwise all_generate, read as a boolean string,
 * chooses between rebuilding every template and rebuilding only those judged out of date. Both
 * paths run through MidTableAutoGenerateExecTask.generate, and the elapsed time is logged.
 */
package kd.hdtc.hrdm.business.task;

import java.util.Map;
import java.util.Objects;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.executor.AbstractTask;
import kd.hdtc.hrdm.business.task.exec.MidTableAutoGenerateExecTask;
import kd.hr.hbp.common.util.HRStringUtils;

/**
 * 定时任务：部分中间表自动重新生成任务
 */
public class MidTableAutoGenerateTask extends AbstractTask {

    private static final Log LOG = LogFactory.getLog(MidTableAutoGenerateTask.class);

    private static final String ALL_GENERATE = "all_generate";

    private static final String NEED_GENERATE_TEMPLATE_ID = "need_generate_template_id";

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> params) throws KDException {

        LOG.info("midtable generate task start");
        // Boolean.parseBoolean gives false for a missing value, so the default is the selective
        // rebuild; a non-String value fails the cast.
        boolean allGenerate = Boolean.parseBoolean((String) params.get(ALL_GENERATE));
        // A null result means no single-template run was requested.
        Long id = parseNeedGenerateId(params);
        long startTime = System.currentTimeMillis();
        if (Objects.nonNull(id)) {
            new MidTableAutoGenerateExecTask(id).generate();
        } else {
            new MidTableAutoGenerateExecTask(allGenerate).generate();
        }

        LOG.info("task end, cost time {} ms", System.currentTimeMillis() - startTime);
    }

    private Long parseNeedGenerateId(Map<String, Object> params) {

        String idStr = (String) params.get(NEED_GENERATE_TEMPLATE_ID);
        if (HRStringUtils.isNotEmpty(idStr)) {
            try {
                // For example, "abc" fails Long.valueOf, is logged and yields null, so the run
                // falls back to the all_generate branch instead of stopping.
                return Long.valueOf(idStr);
            } catch (Exception ex) {
                LOG.error("parse id error, idStr : {}", idStr);
                return null;
            }

        }

        return null;
    }

}
