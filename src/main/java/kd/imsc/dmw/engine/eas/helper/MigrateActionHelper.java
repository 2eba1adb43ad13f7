/*
 * Copies organisation and period filters from a migration context into a scheme's parameter map. A
 * group of keys is added only when its context value is non-empty, is not the wildcard "*", and
 * the config supports that dimension. Otherwise the map is left unchanged for that group.
 */
package kd.imsc.dmw.engine.eas.helper;

import java.util.Map;

import kd.imsc.dmw.engine.eas.core.config.MigrateIscSchemeConfig;
import kd.imsc.dmw.engine.eas.core.context.MigrateContext;
import kd.imsc.dmw.utils.StringUtil;

public class MigrateActionHelper {

	public static void setMigrateParam(MigrateContext context, MigrateIscSchemeConfig config, Map<String, Object> schemeParam) {
		// 组织维度
		String companyNum = context.getCompanyNumber();
		if(!"*".equals(companyNum) && StringUtil.isNotEmpty(companyNum) && config.isSupportOrgMig()) {
			schemeParam.put("org", context.getCompanyNumber()); // 符合条件的直接加入参数
			schemeParam.put("companyNumber", context.getCompanyNumber());
			schemeParam.put("companyNumberArray", context.getCompanyNumberArray());
		}
		// 期间维度
		String startDate = context.getFromDateNumber();
		if(!"*".equals(startDate) && StringUtil.isNotEmpty(startDate) && config.isSupportPeriodMig()) {
			// 传递业务期间参数
			schemeParam.put("period", context.getFromPeriodNumber());
			schemeParam.put("fromPeriodNumber", context.getFromPeriodNumber()); // 符合条件的直接加入参数
			schemeParam.put("fromBillDate", context.getFromDateNumber());
		}
	}
	
}
