/*
 * Gathers the app's file helpers: existence and zip-name checks on local paths, a guard on urls,
 * stack-trace text, and a new work folder path under AppConst.USER_HOME. It also grants the
 * current user a download of a url; the grant is kept in a distributed cache for a limited time.
 */
package kd.imsc.dmw.utils;

import com.alibaba.fastjson.JSON;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.imsc.dmw.consts.AppConst;
import kd.imsc.dmw.helper.ScheduleHelper;

/**
 * Local files, file urls and downloads of the app.
 */
public class FileUtils {

    /**
     * How long a download permission lasts, in seconds.
     */
    private static final int DOWNLOAD_PERMISSION_SECONDS = 5000;

    private FileUtils() {
    }

    public static boolean isFileExistWithFilePath(String filePath) {
        // An empty path is false without touching the file system; an existing directory also
        // counts as true.
        return StringUtil.isNotEmpty(filePath) && new File(filePath).exists();
    }

    /**
     * Whether the file name ends with ".zip", in any case.
     */
    public static boolean isFileZipFormatWithFileName(String fileName) {
        // The check ignores case, so "report.ZIP" is true, while "zip" with no dot is false.
        return fileName != null && fileName.toLowerCase().endsWith(".zip");
    }

    /**
     * The url, trimmed; throws when it is empty or leaves its folder ("..").
     */
    public static String checkUrl(String url) {
        // ".." is refused anywhere in the text, so a name such as "a..b.txt" is refused too. The
        // error message is a localized text with the url put in it.
        if (StringUtil.isEmpty(url) || url.contains("..")) {
            throw new KDBizException(String.format(ResManager.loadKDString("文件地址%s不合法。", "FileUtils_0",
                    "imsc-dmw-platform"), url));
        }
        return url.trim();
    }

    /**
     * The exception's stack trace, with its causes.
     */
    public static String getExceptionDetailInfo(Throwable e) {
        StringWriter writer = new StringWriter();
        // The trace, causes included, is written to memory only; nothing goes to standard error.
        e.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }

    /**
     * The next wait of a polling loop, as ScheduleHelper.getDynamicSleepSecond.
     */
    public static int getDynamicSleepSecond(int current, int max) {
        return ScheduleHelper.getDynamicSleepSecond(current, max);
    }

    /**
     * A new work folder path of its own under the app's local folder (not created).
     */
    public static String generateLocalPath() {
        // The folder name is a random UUID without its hyphens (32 hex characters), so concurrent
        // runs get different folders. checkAndCreateDir is what creates it.
        return String.join(File.separator, AppConst.USER_HOME, "dmw",
                UUID.randomUUID().toString().replace("-", ""));
    }

    /**
     * The folder, created with its parents when missing.
     */
    public static File checkAndCreateDir(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            // mkdirs creates every missing parent as well, so a deep path needs no other calls.
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Lets the current user download the file at url as the form's download, in the app: the
     * grant (form, app, user) is kept in the shared cache "dmw_download" under the url.
     */
    public static void addDownloadPermission(String formId, String url, String serviceAppId) {
        // The grant is stored as JSON text keyed by the url itself, so a second grant for the same
        // url replaces the first, including its user. The entry expires after 5000 seconds, about
        // 83 minutes.
        Map<String, Object> grant = new HashMap<>(3);
        grant.put("formId", formId);
        grant.put("appId", serviceAppId);
        grant.put("userId", RequestContext.get().getCurrUserId());
        CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("dmw_download")
                .put(url, JSON.toJSONString(grant), DOWNLOAD_PERMISSION_SECONDS);
    }
}
