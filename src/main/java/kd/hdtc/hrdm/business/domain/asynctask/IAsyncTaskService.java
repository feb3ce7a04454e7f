/*
 * Declares a task step that runs with custom parameters and returns a boolean.
 */
package kd.hdtc.hrdm.business.domain.asynctask;

import java.util.Map;

public interface IAsyncTaskService {

    boolean exec(Map<String, Object> customParams);
}
