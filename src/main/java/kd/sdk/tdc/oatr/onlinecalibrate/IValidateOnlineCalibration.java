/*
 * Runs one check per person, given the activity id, session id and person id.
 */
package kd.sdk.tdc.oatr.onlinecalibrate;

/**
 * 扩展点：在线校准人员校验，返回非空即为该人员的校验提示
 */
public interface IValidateOnlineCalibration {
    String validateCalibrationPerson(long activityId, long calSessionId, long personId);
}
