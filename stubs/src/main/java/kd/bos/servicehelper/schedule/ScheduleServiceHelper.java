// Stand-in for the platform API.
package kd.bos.servicehelper.schedule;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.schedule.api.JobInfo;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.threads.PendingWork;

public class ScheduleServiceHelper {

    private static final Log LOG = LogFactory.getLog(ScheduleServiceHelper.class);

    // Runs the job's task on a background daemon thread as the job's user; returns the job id.
    public static String dispatch(JobInfo jobInfo) {
        String jobId = jobInfo.getId() != null ? jobInfo.getId() : UUID.randomUUID().toString();
        String className = jobInfo.getTaskClassname();
        Map<String, Object> params = jobInfo.getParams() == null ? new HashMap<>() : new HashMap<>(jobInfo.getParams());
        RequestContext context = new RequestContext(jobInfo.getRunByUserId(), RequestContext.get().getLang());
        // Unlike the platform, which hands the job to its scheduling service, this stub runs the
        // task in this same process on a daemon thread it starts itself.
        Runnable job = PendingWork.track(() -> {
            try {
                AbstractTask task = TypesContainer.createInstance(className);
                task.execute(RequestContext.get(), params);
            } catch (Throwable t) {
                LOG.error("job " + jobId + " (" + className + ") failed", t);
            }
        }, context, null);
        Thread thread = new Thread(job, "schedule-" + jobId);
        thread.setDaemon(true);
        thread.start();
        return jobId;
    }
}
