/*
 * Fills a repair form from a check log that arrives as a JSON string in the form's custom
 * parameters. afterCreateNewData parses the log into CheckItemLog and copies the error message
 * into two fields. It then calls buildEntry twice, so rows from the two data lists land in one
 * entry grid, marked A and B in the sourcesystem column.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import com.alibaba.fastjson.JSONObject;

import java.util.EventObject;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.engine.eas.core.log.CheckItemLog;
import kd.imsc.dmw.utils.CommonUtils;
import kd.imsc.dmw.utils.StringUtil;
import kd.imsc.imbd.formplugin.AbstractImbdDymicPlugin;

/**
 * 明细检查数据修复界面插件
 */

public class CheckDetailEditPlugin extends AbstractImbdDymicPlugin {

    @Override
    public void afterCreateNewData(EventObject e) {
        String checkLog = (String) this.getView().getFormShowParameter().getCustomParams().get("checkItemLog");
        // With no log, nothing is filled in and the form stays empty apart from the tip.
        if (StringUtil.isEmpty(checkLog)) {
            String msg = ResManager.loadKDString("检查项检查数据不存在。", "HandFixEditPlugin_0", "imsc-dmw-platform");
            this.getView().showTipNotification(msg);
            return;
        }
        CheckItemLog checkItemLog = JSONObject.parseObject(checkLog, CheckItemLog.class);
        String errMsg = (String) this.getView().getFormShowParameter().getCustomParams().get("errmsg");
        // errmsg gets the message passed through subDataDeal with 200, while errmsg_tag gets the
        // same message unchanged.
        this.getModel().setValue("errmsg", StringUtil.subDataDeal(errMsg, 200));
        this.getModel().setValue("errmsg_tag", errMsg);

        List<Map<String, Object>> fixSrcSysDataList = checkItemLog.getFixSrcSysDataList();
        this.buildEntry("A", fixSrcSysDataList);
        List<Map<String, Object>> fixXhSysDataList = checkItemLog.getFixXhSysDataList();
        this.buildEntry("B", fixXhSysDataList);
    }

    /**
     * Adds one row for each distinct pair of id and errortype; when CommonUtils.isNull reports the
     * list as absent, no rows are added.
     */
    private void buildEntry(String type, List<Map<String, Object>> fisDataList) {
        if (CommonUtils.isNull(fisDataList)) {
            return;
        }
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        // The set is local to one call, so duplicates are dropped only within one list; the same
        // pair in both the A and B lists gives two rows.
        Set<String> uniqueKeySet = new HashSet<>(8);
        for (Map<String, Object> map : fisDataList) {
            // Example: id 12 with errortype X gives the key 12X, and a later map with the same
            // pair adds no row.
            String uniqueKey = String.valueOf(map.get("id")) + map.get("errortype");
            if (!uniqueKeySet.contains(uniqueKey)) {
                DynamicObject row = entryEntity.addNew();
                row.set("id", map.get("id"));
                row.set("sourcesystem", type);
                row.set("errortype", map.get("errortype"));
                row.set("name", map.get("name"));
                row.set("number", map.get("number"));
                row.set("orgname", map.get("orgname"));
            }
            uniqueKeySet.add(uniqueKey);
        }
    }
}
