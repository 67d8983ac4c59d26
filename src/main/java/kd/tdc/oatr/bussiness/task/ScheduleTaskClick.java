package kd.tdc.oatr.bussiness.task;

import kd.bos.schedule.form.AbstractTaskClick;

/**
 * 盘点对象生成任务的进度界面点击处理：任务在后台执行，无需额外处理
 */
public class ScheduleTaskClick extends AbstractTaskClick {
}
