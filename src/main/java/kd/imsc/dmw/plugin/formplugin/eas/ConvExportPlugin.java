/*
 * Names list export files by entity. beforeExportFile picks a localized base name for four known
 * entity names and falls back to a general name for any other. It then appends the current local
 * time and the xlsx extension.
 */
package kd.imsc.dmw.plugin.formplugin.eas;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.events.BeforeExportFileEvent;
import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 导出文件设置文件名
 */

public class ConvExportPlugin extends AbstractListPlugin {

    @Override
    public void beforeExportFile(BeforeExportFileEvent e) {
        LocalDateTime now = LocalDateTime.now();
        // The 14-digit timestamp stops at seconds, so two exports of the same entity within one
        // second get the same file name.
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        String formattedDateTime = now.format(formatter);
        String entityName = e.getMainEntityType().getName();
        String name;
        switch (entityName) {
            case "dmw_cash_convert":
                name = ResManager.loadKDString("现金流量项目通用映射转换关系。", "ConvExportPlugin_2", "imsc-dmw-platform");
                break;
            case "dmw_acc_convert":
                name = ResManager.loadKDString("会计科目通用映射转换关系。", "ConvExportPlugin_1", "imsc-dmw-platform");
                break;
            case "dmw_eas_org":
                name = ResManager.loadKDString("EAS组织", "ConvExportPlugin_3", "imsc-dmw-platform");
                break;
            case "dmw_eas_dimension":
                name = ResManager.loadKDString("EAS核算维度", "ConvExportPlugin_4", "imsc-dmw-platform");
                break;
            default:
                name = ResManager.loadKDString("通用映射转换关系", "ConvExportPlugin_0", "imsc-dmw-platform");
                break;
        }
        // Two of the resource names end in a full stop, and the timestamp is appended directly
        // after it with no separator.
        e.setFileName(name + formattedDateTime + ".xlsx");
    }
}
