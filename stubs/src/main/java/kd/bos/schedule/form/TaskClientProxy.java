package kd.bos.schedule.form;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.schedule.api.TaskInfo;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * Stand-in for the platform's background task panel of the client: the tasks sent to the
 * background, each with its form info, the view that sent it and the page showing its progress.
 * {@link #click} is the user's click on a task: it makes the form info's click class and calls it.
 */
public class TaskClientProxy {
    private static final Map<String, Entry> TASKS = new ConcurrentHashMap<>();

    private TaskClientProxy() {
    }

    public static boolean isExistTask(String taskId) {
        return TASKS.containsKey(taskId);
    }

    public static void addTask(IFormView view, JobFormInfo jobFormInfo, TaskInfo taskInfo) {
        TASKS.put(taskInfo.getId(), new Entry(view, jobFormInfo));
    }

    public static void setProgressPageId(String taskId, String pageId) {
        Entry entry = TASKS.get(taskId);
        if (entry != null) {
            entry.progressPageId = pageId;
        }
    }

    /** The user clicks the task in the background panel. */
    public static void click(String taskId) {
        Entry entry = TASKS.get(taskId);
        try {
            AbstractTaskClick click = (AbstractTaskClick) Class.forName(entry.jobFormInfo.getClickClassName())
                    .getConstructor().newInstance();
            IFormView main = entry.view;
            while (main.getParentView() != null) {
                main = main.getParentView();
            }
            click.init(main, entry.view.getParentView(), entry.jobFormInfo);
            click.click(new ClickEventArgs(taskId));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static final class Entry {
        private final IFormView view;
        private final JobFormInfo jobFormInfo;
        private String progressPageId;

        private Entry(IFormView view, JobFormInfo jobFormInfo) {
            this.view = view;
            this.jobFormInfo = jobFormInfo;
        }
    }
}
