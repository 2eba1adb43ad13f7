/*
 * Lets form plug-ins open other pages. Both openF7Page overloads build a list parameter through
 * listShowParameter and turn it into a modal lookup with preselected rows and a close callback.
 * They show it from the plug-in's own view, so the picked rows go back to that plug-in.
 * formShowParameter and listShowParameter wrap ShowParameterUtils, and addF7Listener registers the
 * plug-in on base data pickers. The label setters write text and, through StyleUtils, colours.
 */
package kd.imsc.dmw.utils;

import java.util.List;
import java.util.Map;

import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Label;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

/**
 * Opening pages and pickers from a form plug-in, and setting its labels.
 */
public class FormUtil {

    private FormUtil() {
    }

    /**
     * Opens the picker f7FormId over billFormId's list as a modal window, with the ids preselected;
     * the picked rows come back to the plug-in's closedCallBack under closeActionId.
     */
    public static void openF7Page(AbstractFormPlugin plugin, String billFormId, String f7FormId, String closeActionId,
                                  List<Object> selectedIds, boolean multiSelect) {
        // A null filter means the list is not narrowed.
        openF7Page(plugin, billFormId, f7FormId, closeActionId, null, selectedIds, multiSelect);
    }

    /**
     * As the other openF7Page, the list showing only the rows the filter (when not null) lets
     * through.
     */
    public static void openF7Page(AbstractFormPlugin plugin, String billFormId, String f7FormId, String closeActionId,
                                  QFilter filter, List<Object> selectedIds, boolean multiSelect) {
        // billFormId is the entity listed and f7FormId becomes the list form. No page id or filter
        // list is given here; the single filter is set below.
        ListShowParameter parameter = listShowParameter(billFormId, null, ShowType.Modal, f7FormId, null);
        // Lookup mode makes the list a picker, so rows are chosen and returned instead of opened.
        parameter.setLookUp(true);
        parameter.setMultiSelect(multiSelect);
        if (filter != null) {
            parameter.getListFilterParameter().setFilter(filter);
        }
        // selectedIds must not be null; an empty list opens with nothing preselected.
        parameter.setSelectedRows(selectedIds.toArray());
        // closeActionId is what the plug-in's closedCallBack compares to tell this picker apart
        // from others it opens.
        parameter.setCloseCallBack(new CloseCallBack(plugin, closeActionId));
        plugin.getView().showForm(parameter);
    }

    /**
     * Makes the plug-in the listener of the picker of each of these base data fields.
     */
    public static <T extends AbstractFormPlugin & BeforeF7SelectListener> void addF7Listener(T plugin, String... keys) {
        for (String key : keys) {
            // Each key must name a base data field on the view; any other control fails the cast
            // to BasedataEdit.
            BasedataEdit edit = plugin.getView().getControl(key);
            // T is bound to both types, so the same object is the form plug-in and the listener
            // called before each of these pickers opens.
            edit.addBeforeF7SelectListener(plugin);
        }
    }

    /**
     * The parameter that opens the form with these custom parameters.
     */
    public static FormShowParameter formShowParameter(String formId, ShowType showType,
                                                      Map<String, Object> customParams) {
        // No page id is passed, so ShowParameterUtils gets null for it.
        FormShowParameter parameter = ShowParameterUtils.getFormShowParameter(formId, null, showType);
        parameter.setCustomParams(customParams);
        return parameter;
    }

    /**
     * The parameter that opens billFormId's list (in the list form formId when not null) showing
     * the rows the filters (when not null) let through.
     */
    public static ListShowParameter listShowParameter(String billFormId, String pageId, ShowType showType,
                                                      String formId, List<QFilter> qFilters) {
        // The page id and show type go to ShowParameterUtils; formId only replaces the list form
        // when given.
        ListShowParameter parameter = ShowParameterUtils.getListShowParameter(billFormId, pageId, showType);
        if (formId != null) {
            parameter.setFormId(formId);
        }
        if (qFilters != null) {
            parameter.getListFilterParameter().setQFilters(qFilters);
        }
        return parameter;
    }

    public static void setLabValue(IFormView view, String key, String text) {
        // The key must name a Label control, or the cast fails.
        Label label = view.getControl(key);
        label.setText(text);
    }

    /**
     * Sets a label's text, background colour and text colour.
     */
    public static void setLabelStyle(IFormView view, String key, String text, String backColor, String foreColor) {
        setLabValue(view, key, text);
        // The font size is passed as "", which StyleUtils leaves out, so the label keeps its font
        // size.
        StyleUtils.setContainerStyle(view, key, backColor, "", foreColor);
    }
}
