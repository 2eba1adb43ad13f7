package kd.bos.servicehelper;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.url.UrlService;

/**
 * Stand-in for the platform's attachment service. An attachment is a row of the stand-in entity
 * {@code bos_attachment} (formid, interid: the data's key as text, attachmentpanel, name, path,
 * size, createtime) whose file the attachment file service holds at its path. Each attachment
 * comes back as a map: name, type (the name's extension), size, createtime, relativeUrl (the
 * path) and url ({@code <domain>/attachment/download.do?path=<path, URL-encoded>}).
 */
public class AttachmentServiceHelper {
    /** The characters a stored file name may not hold. */
    public static final String[] SPECIAL_SYMBOLS = {"/", "\\", ":", "*", "?", "\"", "<", ">", "|", "#", "%", "&"};

    private AttachmentServiceHelper() {
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey) {
        return getAttachments(formId, pkId, attachKey, false);
    }

    public static List<Map<String, Object>> getAttachments(String formId, Object pkId, String attachKey,
            boolean enableTempAccess) {
        List<Map<String, Object>> list = getAttachments(formId, new Object[]{pkId}, attachKey, enableTempAccess)
                .get(String.valueOf(pkId));
        return list == null ? new ArrayList<>() : list;
    }

    /** The attachments of each data, by its key as text (data without attachments are left out). */
    public static Map<String, List<Map<String, Object>>> getAttachments(String formId, Object[] pkIds,
            String attachKey, boolean enableTempAccess) {
        List<String> keys = new ArrayList<>();
        for (Object pkId : pkIds) {
            keys.add(String.valueOf(pkId));
        }
        Map<String, List<Map<String, Object>>> result = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_attachment",
                "interid,name,path,size,createtime", new QFilter[]{new QFilter("formid", "=", formId),
                        new QFilter("attachmentpanel", "=", attachKey), new QFilter("interid", "in", keys)},
                "createtime,id")) {
            Map<String, Object> attachment = new HashMap<>();
            String path = row.getString("path");
            attachment.put("name", row.getString("name"));
            attachment.put("type", row.getString("name").substring(row.getString("name").lastIndexOf('.') + 1));
            attachment.put("size", row.get("size"));
            attachment.put("createtime", row.get("createtime"));
            attachment.put("relativeUrl", path);
            attachment.put("url", UrlService.getDomainContextUrl() + "/attachment/download.do?path="
                    + URLEncoder.encode(path, StandardCharsets.UTF_8));
            result.computeIfAbsent(row.getString("interid"), k -> new ArrayList<>()).add(attachment);
        }
        return result;
    }
}
