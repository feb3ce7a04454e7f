// Stand-in for the platform API.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
