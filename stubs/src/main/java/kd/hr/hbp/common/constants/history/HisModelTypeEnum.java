// Stand-in for a sibling-module API.
package kd.hr.hbp.common.constants.history;

/** How the versions of a history-model entity follow each other. */
public enum HisModelTypeEnum {
    NO_INTERRUPTION_NO_OVERLAP, INTERRUPTION_NO_OVERLAP
}
