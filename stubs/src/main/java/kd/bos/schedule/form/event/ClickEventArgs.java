package kd.bos.schedule.form.event;

/**
 * Stand-in for the platform's event of a click on a task in the background panel.
 */
public class ClickEventArgs {
    private final String taskId;

    public ClickEventArgs(String taskId) {
        this.taskId = taskId;
    }

    public String getTaskId() {
        return taskId;
    }
}
