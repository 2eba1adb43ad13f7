package kd.imsc.dmw.engine.eas.action.impl.migrate.isccaller;

import java.util.ArrayList;
import java.util.List;

import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;

/**
 * Makes the caller of each scheme to migrate: a data copy trigger or a service flow, by the
 * scheme type. Only multi-scheme entries (execute type "1") start a scheme; field ("0") and manual
 * ("2") entries have none to start, so they get no caller.
 */
public class IscSchemeCallerFactory {

    private IscSchemeCallerFactory() {
    }

    public static List<AbstractIscScheme> getSchemeCaller(List<MigrateIscSchemeConfig> configs,
            MigrateContext context) {
        List<AbstractIscScheme> callers = new ArrayList<>(configs.size());
        for (MigrateIscSchemeConfig config : configs) {
            if (!"1".equals(config.getExecuteType()) || config.getObj() == null) {
                continue;
            }
            if ("isc_data_copy_trigger".equals(config.getSchemeType())) {
                callers.add(new IscDataCopyTrigger(config.getExecuteType(), config.getSchemeType(), config, context));
            } else if ("isc_service_flow".equals(config.getSchemeType())) {
                callers.add(new IscServiceFlow(config.getExecuteType(), config.getSchemeType(), config, context));
            }
        }
        return callers;
    }
}
