package kd.bos.mvc;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.form.PageCache;

/**
 * Stand-in for the platform's session of open pages: the open views and the page caches by page
 * id. A page cache outlives its view, as the platform's does.
 */
public class SessionManager {
    private static final SessionManager CURRENT = new SessionManager();
    private final Map<String, IFormView> views = new ConcurrentHashMap<>();
    private final Map<String, IPageCache> pageCaches = new ConcurrentHashMap<>();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    public IFormView getView(String pageId) {
        return pageId == null ? null : views.get(pageId);
    }

    /** The open view of the page, here the same view (it keeps its plug-ins). */
    public IFormView getViewNoPlugin(String pageId) {
        return getView(pageId);
    }

    public IPageCache getPageCache(String pageId) {
        return pageCaches.computeIfAbsent(pageId, id -> new PageCache());
    }

    public void addView(String pageId, IFormView view) {
        views.put(pageId, view);
    }

    public void removeView(String pageId) {
        views.remove(pageId);
    }
}
