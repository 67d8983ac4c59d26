// Stand-in for the host platform: the base of the handlers a job's progress form calls when the user clicks it.
package kd.bos.schedule.form;

public abstract class AbstractTaskClick {
    public void click(JobFormInfo jobFormInfo) {
    }
}
