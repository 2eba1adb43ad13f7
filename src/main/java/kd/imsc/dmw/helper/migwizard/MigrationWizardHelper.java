/*
 * Lets the migration wizard open an outside web address from its form view.
 */
package kd.imsc.dmw.helper.migwizard;

import kd.bos.form.IFormView;

/**
 * Pages of the migration wizard.
 */
public class MigrationWizardHelper {

    private MigrationWizardHelper() {
    }

    /**
     * Opens the web page in a new window of the user's browser.
     */
    public static void openWebsite(IFormView view, String url) {
        view.openUrl(url);
    }
}
