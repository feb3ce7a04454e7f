// Stand-in for a sibling-module API: the timeline configuration. An entity is managed on a
// timeline when its main designer item says "Timeline": true.
package kd.hr.hbp.business.service.timeline;

import java.util.Map;

import kd.bos.stub.Types;

public class TimelineService {

    private static final TimelineService INSTANCE = new TimelineService();

    public static TimelineService getInstance() {
        return INSTANCE;
    }

    /** The entity's timeline configuration (its main designer item), or null. */
    public Object getEntityConfig(String entityNumber) {
        Map<String, Object> main = Types.mainItem(entityNumber);
        return main != null && Boolean.TRUE.equals(main.get("Timeline")) ? main : null;
    }
}
