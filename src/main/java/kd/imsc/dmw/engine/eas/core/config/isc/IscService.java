/*
 * Declares the calls a migration engine makes to the integration platform: SQL queries, flow runs,
 * updates and paged reads into DataSets. The connect hooks default to doing nothing or returning
 * null, so implementers override only what they support.
 */
package kd.imsc.dmw.engine.eas.core.config.isc;

import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.DataType;
import kd.imsc.dmw.engine.eas.core.model.IscDataResult;

/**
 * ISC中台数据交互统一入口
 */
public interface IscService {


    default void getConnect() {
      
    }
    default Map<String,Object> testConnect() {
        return null;
    }
    Object executeQuerySql(String sql, long limit);

    /**
     * 执行集成云服务流
     */
    Object executeFlow(String flowNum, Map<String,Object> params);
    @Deprecated
    IscDataResult executeUpdateSql(String sql);

    DataSet pageQuery(String sql, Map<String, DataType> dataType);

    DataSet pageQuery(String pageTemplateSql, String countSql, long batchSize, Map<String, DataType> dataType);

}
