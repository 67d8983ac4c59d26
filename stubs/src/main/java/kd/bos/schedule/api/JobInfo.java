// Stand-in for the host platform: a schedule job: the task class to run and its parameters.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {
    private String name;
    private String taskClassname;
    private Map<String, Object> params;

    /**
     * The id, app id, job type and run-language setters ignore their argument in this stub, while
     * the platform's job keeps these values for the scheduler.
     */
    public void setId(String id) {
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAppId(String appId) {
    }

    public void setJobType(JobType jobType) {
    }

    public void setRunByLang(Lang runByLang) {
    }

    public String getTaskClassname() {
        return taskClassname;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }
}
