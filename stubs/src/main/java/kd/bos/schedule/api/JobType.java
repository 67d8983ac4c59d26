// Stand-in for the host platform: how a schedule job runs.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME, BIZ
}
