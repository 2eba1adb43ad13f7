package kd.bos.mvc;

import kd.bos.form.FormShowParameter;
import kd.bos.mvc.form.FormView;

/**
 * Stand-in for the platform's factory of page configurations: it opens the page of the parameter
 * (without a parent), so that it is then found by its page id through the SessionManager.
 */
public class FormConfigFactory {
    private FormConfigFactory() {
    }

    public static void createConfig(FormShowParameter parameter) {
        FormView.open(parameter);
    }
}
