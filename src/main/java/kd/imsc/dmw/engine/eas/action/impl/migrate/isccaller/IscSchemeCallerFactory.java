/*
 * Walks the scheme configs in order and returns one caller for each config that needs one. Each
 * caller gets the shared context and its own config. Entries that need no caller are skipped
 * without error, so the returned list can be shorter than the configs or empty.
 */
package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import java.util.ArrayList;
import java.util.List;

import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;

/**
 * Makes the caller of each scheme to migrate: a data copy trigger or a service flow, by the
 * scheme type. Only multi-scheme entries (execute type "1") start a scheme; a manual entry ("2")
 * gets a caller that hands it to the user, a field entry ("0") has nothing to run.
 */
public class IscSchemeCallerFactory {

    private IscSchemeCallerFactory() {
    }

    public static List<AbstractIscScheme> getSchemeCaller(List<MigrateIscSchemeConfig> configs,
            MigrateContext context) {
        // Sized for the worst case of one caller per config.
        List<AbstractIscScheme> callers = new ArrayList<>(configs.size());
        for (MigrateIscSchemeConfig config : configs) {
            // Manual entries are checked first, so they get a caller even when they have no scheme
            // object.
            if ("2".equals(config.getExecuteType())) {
                callers.add(new IscManualScheme(config.getExecuteType(), config.getSchemeType(), config, context));
                continue;
            }
            // Any other execute type, or a "1" entry without a scheme object, is skipped.
            if (!"1".equals(config.getExecuteType()) || config.getObj() == null) {
                continue;
            }
            // A scheme type that is neither trigger nor flow is skipped without a caller.
            if ("isc_data_copy_trigger".equals(config.getSchemeType())) {
                callers.add(new IscDataCopyTrigger(config.getExecuteType(), config.getSchemeType(), config, context));
            } else if ("isc_service_flow".equals(config.getSchemeType())) {
                callers.add(new IscServiceFlow(config.getExecuteType(), config.getSchemeType(), config, context));
            }
        }
        // The callers keep the configs' order, so the schemes run in the configured sequence.
        return callers;
    }
}
