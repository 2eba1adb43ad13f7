package kd.bos.form.plugin.impt;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;
import kd.bos.mvc.SessionManager;
import kd.bos.mvc.form.FormView;

/**
 * Stand-in for the platform's form service ("bos", "bos", "FormService"): the app of a form, and
 * the actions a client sends to a page opened in the background (its config made by
 * FormConfigFactory, which here opens the view). Actions are a JSON array of
 * {@code {"key", "methodName", "args", "postData"}}: "loadData" finds the page loaded when its
 * config was made (nothing to load when it did not open), "itemClick" clicks the toolbar "key"'s item args[0] with operation args[1].
 */
public class FormService {

    /** The app of a form: the number its id begins with, before the first "_" ("dmw_x" is "dmw"). */
    public String getAppId(String formId) {
        int at = formId == null ? -1 : formId.indexOf('_');
        return at < 0 ? formId : formId.substring(0, at);
    }

    /** Runs the actions on the open page, in order; returns the client actions, here none ("[]"). */
    public String batchInvokeAction(String pageId, String actions) {
        FormView view = (FormView) SessionManager.getCurrent().getView(pageId);
        for (Object item : JSON.parseArray(actions)) {
            JSONObject action = (JSONObject) item;
            String method = action.getString("methodName");
            JSONArray args = action.getJSONArray("args");
            if ("itemClick".equals(method)) {
                if (view == null) {
                    throw new KDException(new ErrorCode("bos.page.notfound", "No open page %s"), pageId);
                }
                view.itemClick(action.getString("key"), args.getString(0), args.size() > 1 ? args.getString(1) : null);
            } else if (!"loadData".equals(method)) {
                throw new KDException(new ErrorCode("bos.action.unknown", "No action %s"), method);
            }
        }
        return "[]";
    }
}
