package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.entity.EntityMetadataCache;

/**
 * Stand-in for the platform's cache of form configurations, read from the form's metadata: its
 * list form is the metadata's "listform", else the platform's standard list "bos_list".
 */
public class FormMetadataCache {
    private FormMetadataCache() {
    }

    /** The list configuration of a form, null when the form has no metadata. */
    public static FormConfig getListFormConfig(String formId) {
        JSONObject metadata = EntityMetadataCache.getMetadataJson(formId);
        if (metadata == null) {
            return null;
        }
        String listFormId = metadata.getString("listform");
        return new FormConfig(listFormId == null ? "bos_list" : listFormId);
    }
}
