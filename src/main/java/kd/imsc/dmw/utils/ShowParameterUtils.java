/*
 * Builds show parameters for opening list, bill, form and report pages, setting the page id, the
 * form id and the open style's show type. Each method creates and returns a new parameter object
 * and leaves displaying it to the caller. The overloads that take a plugin and a map also register
 * a custom plugin and set custom parameters for the opened page.
 */
package kd.imsc.dmw.utils;

import java.util.Map;

import kd.bos.bill.BillShowParameter;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.list.ListShowParameter;
import kd.bos.report.ReportShowParameter;

/**
 * 获取BillShowParameter FormShowParameter工具类
 *
 */
public class ShowParameterUtils {

    private static final String FORM_NUMBER = "formnumber";

    /**
     * 返回列表ListShowParameter
     */
    public static ListShowParameter getListShowParameter(String formId, String pageId, ShowType showType) {
        // A list is tied to its bill form through setBillFormId, whereas the other builders use
        // setFormId.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setPageId(pageId);
        parameter.setBillFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }

    public static BillShowParameter getBillShowParameter(String formId, String pageId, ShowType showType) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPageId(pageId);
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }

    /**
     * Repeats the basic bill setup instead of calling the three-argument overload, so a change to
     * one must be copied to the other.
     */
    public static BillShowParameter getBillShowParameter(String formId, String pageId, ShowType showType, String plugin, Map<String, Object> map) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setPageId(pageId);
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        parameter.addCustPlugin(plugin);
        parameter.setCustomParams(map);
        return parameter;
    }

    public static FormShowParameter getFormShowParameter(String formId, String pageId, ShowType showType) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setPageId(pageId);
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }

    public static FormShowParameter getFormShowParameter(String formId, String pageId, ShowType showType, String plugin, Map<String, Object> map) {
        // Starts from the three-argument overload, so any setup added there also applies here.
        FormShowParameter parameter = getFormShowParameter(formId, pageId, showType);
        parameter.addCustPlugin(plugin);
        parameter.setCustomParams(map);
        return parameter;
    }

    /**
     * 返回报表ReportShowParameter
     */
    public static ReportShowParameter getReportShowParameter(String formId, String pageId, ShowType showType) {
        ReportShowParameter parameter = new ReportShowParameter();
        parameter.setPageId(pageId);
        parameter.setFormId(formId);
        parameter.getOpenStyle().setShowType(showType);
        return parameter;
    }


}
