// Stand-in for the platform API.
package kd.bos.entity.operate;

import java.util.Set;

import com.google.common.collect.ImmutableSet;

public class OperationTypeCache {

    /** Operation types that act on the form only, not on the entity's data. */
    private static final Set<String> FORM_OPERATIONS = ImmutableSet.of("new", "copy", "modify", "view", "refresh", "close", "print");

    public static boolean isEntityOperation(String type) {
        return type != null && !FORM_OPERATIONS.contains(type);
    }
}
