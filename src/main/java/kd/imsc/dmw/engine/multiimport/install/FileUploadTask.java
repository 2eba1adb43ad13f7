/*
 * Callable that uploads one local file to the platform's attachment file service and returns the
 * value the upload call gives back. The stored path is built from the current request's tenant and
 * account, the app and form ids, a fresh random id and a sanitized copy of the file name. Any
 * failure surfaces as a DmwImptException with code 2001.
 */
package kd.imsc.dmw.engine.multiimport.install;

import java.io.File;
import java.io.FileInputStream;
import java.util.UUID;
import java.util.concurrent.Callable;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.util.FileNameUtils;
import kd.imsc.dmw.errorcode.DmwImptException;

/**
 * 用户文件上传异步接口
 */
public class FileUploadTask implements Callable<String> {

    private String appId;

    private String formId;

    private String fileName;

    private File uploadFile;

    public FileUploadTask(String appId, String formId, String fileName, File uploadFile) {
        this.appId = appId;
        this.formId = formId;
        this.fileName = fileName;
        this.uploadFile = uploadFile;
    }

    @Override
    public String call() throws DmwImptException {
        String tenantId = RequestContext.get().getTenantId();
        String accountId = RequestContext.get().getAccountId();
        // The hyphen-free random id makes each upload path distinct, even for repeated uploads of
        // the same file name.
        String uuid = UUID.randomUUID().toString().replace("-", "");
        FileService fileService = FileServiceFactory.getAttachmentFileService();
        // Try-with-resources closes the input stream whether the upload succeeds or fails.
        try (FileInputStream in = new FileInputStream(uploadFile)) {
            // Only the stored path uses the sanitized name. The FileItem below keeps the original
            // name.
            String path = FileNameUtils.getAttachmentFileName(tenantId, accountId, this.appId, this.formId, uuid, replaceSpeSymbol(fileName));
            FileItem fi = new FileItem(this.fileName, path, in);
            return fileService.upload(fi);
        } catch (Exception e) {
            String msgTpl = String.format(ResManager.loadKDString("“%1$s”文件上传失败exception（%2$s）。", "FileUploadTask_0", "imsc-dmw-platform", new Object[0]), this.fileName, e.getClass().getName());
            throw new DmwImptException(msgTpl, e, 2001);
        }
    }

    /**
     * Each entry of AttachmentServiceHelper.SPECIAL_SYMBOLS found in the string is replaced
     * everywhere by an underscore.
     */
    private String replaceSpeSymbol(String str) {
        for (int i = 0; i < AttachmentServiceHelper.SPECIAL_SYMBOLS.length; i++) {
            if (str.contains(AttachmentServiceHelper.SPECIAL_SYMBOLS[i])) {
                str = str.replace(AttachmentServiceHelper.SPECIAL_SYMBOLS[i], "_");
            }
        }
        return str;
    }

}
