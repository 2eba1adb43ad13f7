package kd.bos.schedule.form;

import kd.bos.form.IFormView;
import kd.bos.schedule.form.event.ClickEventArgs;

/**
 * Stand-in for the platform's base of the class called when the user clicks a task in the
 * background panel ({@link TaskClientProxy#click}). The main view is the top page of the view that
 * sent the task to the background, the parent view that view's parent.
 */
public abstract class AbstractTaskClick {
    private IFormView mainView;
    private IFormView parentView;
    private JobFormInfo jobFormInfo;

    void init(IFormView mainView, IFormView parentView, JobFormInfo jobFormInfo) {
        this.mainView = mainView;
        this.parentView = parentView;
        this.jobFormInfo = jobFormInfo;
    }

    public void click(ClickEventArgs e) {
    }

    public IFormView getMainView() {
        return mainView;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public JobFormInfo getJobFormInfo() {
        return jobFormInfo;
    }
}
