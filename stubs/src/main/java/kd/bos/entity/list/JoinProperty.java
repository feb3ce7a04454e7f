// Stand-in for the platform API.
package kd.bos.entity.list;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

/** A property that a query entity takes from a joined entity. */
public class JoinProperty extends DynamicProperty {
}
