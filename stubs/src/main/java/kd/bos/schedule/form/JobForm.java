// Stand-in for the host platform: the scheduler: runs the job's task class at once with the job's parameters; the click class must exist.
package kd.bos.schedule.form;

import kd.bos.context.RequestContext;
import kd.bos.form.IFormView;
import kd.bos.schedule.executor.AbstractTask;

public final class JobForm {
    private JobForm() {
    }

    public static void dispatch(JobFormInfo jobFormInfo, IFormView view) {
        try {
            if (jobFormInfo.getClickClassName() != null) {
                Class.forName(jobFormInfo.getClickClassName());
            }
            AbstractTask task = (AbstractTask) Class.forName(jobFormInfo.getJobInfo().getTaskClassname())
                    .getDeclaredConstructor().newInstance();
            task.execute(RequestContext.get(), jobFormInfo.getJobInfo().getParams());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot run job " + jobFormInfo.getJobInfo().getName(), e);
        }
    }
}
