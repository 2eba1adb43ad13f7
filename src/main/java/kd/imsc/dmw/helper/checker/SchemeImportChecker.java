/*
 * Validates an imported scheme package before it is used: the parsed scheme JSON arrives as item1
 * and the attachment bytes, keyed by name, as item2. The checks run in a fixed order, and the
 * first failure throws DmwImptException. The scheme must be non-empty and hold a non-empty "t"
 * section. The attachment named by "t_n" must pass a SHA-256 signature check against the value
 * stored under that name. Finally "b.target" must be non-empty and every form id in it must
 * resolve to an import target. Returning normally means all checks held.
 */
package kd.imsc.dmw.helper.checker;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.errorcode.DmwImptException;
import kd.imsc.dmw.helper.TemplateMappingHelper;
import kd.imsc.dmw.utils.Sha256Util;

/**
 * 方案导入 数据校验类
 *
 */
public class SchemeImportChecker implements IDataChecker<Tuple<JSONObject, Map<String, byte[]>>> {

    @Override
    public void dataCheck(Tuple<JSONObject, Map<String, byte[]>> checkParams) throws DmwImptException {
        // A null tuple is rejected with the same error code as the data checks, so callers cannot
        // tell a wiring error from bad data by code alone.
        if (checkParams == null) {
            throw new DmwImptException(ResManager.loadKDString("数据检查器入参异常，请联系开发人员排查。",
                    "SchemeImportChecker_0", "imsc-dmw-platform", new Object[0]), 2001);
        }

        JSONObject schemeObj = checkParams.item1;
        if (schemeObj == null || schemeObj.isEmpty()) {
            throw new DmwImptException(ResManager.loadKDString("方案附件解析失敗，未解析到任何方案信息或者d.sch被修改。",
                    "SchemeImportChecker_1", "imsc-dmw-platform", new Object[0]), 2001);
        }

        JSONObject temObj = schemeObj.getJSONObject("t");
        if (temObj == null || temObj.isEmpty()) {
            throw new DmwImptException(ResManager.loadKDString("方案信息或者d.sch被修改。",
                    "SchemeImportChecker_2", "imsc-dmw-platform", new Object[0]), 2001);
        }
        Map<String, byte[]> byteMap = checkParams.item2;
        // 校验是否被修改
        String tName = temObj.getString("t_n");
        // The expected signature is stored under a key equal to the template name, e.g.
        // {"t_n":"x","x":"<hash>"} checks attachment "x" in byteMap against "<hash>".
        String md5 = temObj.getString(tName);

        // try-with-resources closes the stream, and an IOException while reading is rethrown as
        // DmwImptException with the cause attached.
        try (InputStream treeInputStream = new ByteArrayInputStream(byteMap.get(tName))) {
            boolean dataSha256Match = Sha256Util.signCheckForInputStream(treeInputStream, md5);
            if (!dataSha256Match) {
                throw new DmwImptException(ResManager.loadKDString("方案信息被修改或者方案模板附件被修改。",
                        "SchemeImportChecker_3", "imsc-dmw-platform", new Object[0]), 2001);

            }
        } catch (IOException e) {
            throw new DmwImptException(ResManager.loadKDString("方案信息内容校验发生异常。",
                    "SchemeImportChecker_7", "imsc-dmw-platform", new Object[0]), e, 2001);
        }

        JSONArray target = schemeObj.getJSONObject("b").getJSONArray("target");
        if (target == null || target.isEmpty()) {
            throw new DmwImptException(ResManager.loadKDString("方案信息无任何目标业务对象。",
                    "SchemeImportChecker_4", "imsc-dmw-platform", new Object[0]), 2001);
        }
        // Each target form id must map to an import-target record; the first unsupported id stops
        // the check and is put into the message.
        for (int i = 0; i < target.size(); i++) {
            String tFormId = target.getString(i);
            DynamicObject tDyObj = TemplateMappingHelper.getImportTargetDyByFormId(tFormId);
            if (tDyObj == null) {
                throw new DmwImptException(String.format(ResManager.loadKDString("方案信息中存在不支持%1$s的目标业务对象。",
                        "SchemeImportChecker_5", "imsc-dmw-platform", new Object[0]), tFormId), 2001);
            }
        }

    }


}
