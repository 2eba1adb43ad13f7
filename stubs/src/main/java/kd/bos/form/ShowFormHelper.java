package kd.bos.form;

import kd.bos.list.ListShowParameter;

/**
 * Stand-in for the platform's helper that builds show parameters: an F7 (lookup) list of an entity.
 */
public class ShowFormHelper {
    private ShowFormHelper() {
    }

    public static ListShowParameter createShowListForm(String formId, boolean isMultiSelect, int f7Style,
        boolean isShowApproved) {
        // isShowApproved is ignored here, while the platform's helper uses it to list only
        // approved data.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(formId);
        parameter.setMultiSelect(isMultiSelect);
        parameter.setF7Style(f7Style);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }
}
