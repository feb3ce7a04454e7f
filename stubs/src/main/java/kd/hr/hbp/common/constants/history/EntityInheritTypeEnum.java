// Stand-in for a sibling-module API.
package kd.hr.hbp.common.constants.history;

/** The history-model template an entity inherits. */
public enum EntityInheritTypeEnum {
    NO_INTERRUPTION_NO_OVERLAP, INTERRUPTION_NO_OVERLAP
}
