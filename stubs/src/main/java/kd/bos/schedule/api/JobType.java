package kd.bos.schedule.api;

/**
 * Stand-in for the platform's job types; every job here runs at once on a background thread.
 */
public enum JobType {
    REALTIME,
    BIZ
}
