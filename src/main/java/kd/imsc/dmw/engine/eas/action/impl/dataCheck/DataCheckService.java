/*
 * Runs the data check for each company in the semicolon-separated companyNumber filter, over
 * mid-table rows whose fversion equals the current request's trace id. It first counts the rows
 * for all companies to set the context's total quantity. For each company it reads that company's
 * distinct periods and runs a DataCheckPeriodService for each one in ascending order. It then
 * marks the check result 100% done and saves it.
 */
package kd.imsc.dmw.engine.eas.action.impl.dataCheck;

import java.util.ArrayList;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.imsc.dmw.engine.eas.core.config.DataCheckConfig;
import kd.imsc.dmw.engine.eas.core.context.DataCheckContext;
import kd.imsc.dmw.mservice.DataCheckServiceImpl;
import kd.imsc.dmw.utils.OperationUtils;
import kd.imsc.dmw.utils.StringUtil;

public class DataCheckService {

    private final DataCheckContext context;

    public DataCheckService(DataCheckContext context) {
        this.context = context;
    }

    @SuppressWarnings("rawtypes")
    public void execute() {
        // 数据校验配置参数集合
        DataCheckConfig dataCheckConfig = DataCheckConfig.build(context);

        // 参数处理
        String forg = (String)context.getFilterParams().get("companyNumber");
        // 要实现多公司的
        String[] splitCompanys = forg.split(";");
        // Must be set before getDataCheckSize, which reads the trace id back from the context as
        // the version parameter.
        String traceId = RequestContext.get().getTraceId();
        context.setTraceId(traceId);

        // 根据多公司和版本查询总体的中间表抽数大小
        Long dataCheckSize = getDataCheckSize(splitCompanys);
        context.setTotalQty(dataCheckSize);

        // 循环多公司,根据公司找期间
        for (String splitCompany : splitCompanys) {
            // 中间表期间集合
            List<String> periodList = new ArrayList<>(16);
            // Grouping gives one row per period, and ordering runs the periods in ascending string
            // order.
            String sqlMid = "select fperiod from t_dmw_datacheck where forg = ? and fversion = ? group by fperiod order by fperiod";
            try (DataSet idDataSet = DB.queryDataSet(DataCheckServiceImpl.class.getName(), DBRoute.of("imsc"),
                sqlMid, new Object[]{splitCompany, traceId})) {
                while (idDataSet.hasNext()) {
                    Row next = idDataSet.next();
                    periodList.add(next.getString("fperiod"));
                }
            }

            // 循环后台版本期间执行校验
            for (String period : periodList) {
                DataCheckPeriodService periodService = new DataCheckPeriodService(splitCompany, period, dataCheckConfig,
                    context);
                periodService.execute();
            }
        }

        // 更新状态数据 进度暂时用字段
        DynamicObject checkResult = context.getCheckResult();
        checkResult.set("checkprogress", "100%");
        checkResult.set("checkstatus", "C");
        if (StringUtil.isNotEmpty(context.getErrorMsg())) {
            checkResult.set("checkstatus", "D");
            checkResult.set("checkfaildesc_tag", context.getErrorMsg());
        }
        OperationUtils.OperateSingleDynamic("save", "dmw_checkresult", checkResult);

    }

    /**
     * 传入公司和版本查询抽数数据
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private Long getDataCheckSize(String[] splitCompanys) {
        // Builds one placeholder per company with the version last; {"A","B"} gives "forg in (?,?)
        // and fversion = ?" with parameters [A, B, traceId].
        List<Object> sqlParams = new ArrayList<>(splitCompanys.length + 1);
        StringBuilder placeholders = new StringBuilder();
        for (String company : splitCompanys) {
            if (placeholders.length() > 0) {
                placeholders.append(',');
            }
            placeholders.append('?');
            sqlParams.add(company);
        }
        sqlParams.add(context.getTraceId());
        String sql = "select count(1) as qty from t_dmw_datacheck where forg in ("
            + placeholders + ") and fversion = ?";

        // The callback returns the qty of the first row, or 0 when the query returns no rows.
        Long qty = (Long)DB.query(DBRoute.of("imsc"), sql, sqlParams.toArray(), r -> {
            while (r.next()) {
                return r.getLong("qty");
            }
            return 0L;
        });
        return qty;
    }

}
