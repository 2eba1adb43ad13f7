/*
 * Computes SHA-256 digests of files and input streams as lowercase hex strings, and compares a
 * stream's digest with an expected value. Both digest methods read in 8 KB chunks. Any failure,
 * including a missing algorithm or an I/O error, becomes a DmwBizException with a localized
 * message and the original exception as cause.
 */
package kd.imsc.dmw.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

import kd.bos.dataentity.resource.ResManager;
import kd.imsc.dmw.errorcode.DmwBizException;

import org.apache.commons.codec.binary.Hex;

public class Sha256Util {

    /**
     * SHA-256 码
     */
    public static final String SHA_256 = "SHA-256";

    /**
     * 判断数据流的校验和是否一致
     *
     * @param inputStream
     * @param sign
     * @return
     */
    public static boolean signCheckForInputStream(InputStream inputStream, String sign) {
        // A null or empty sign returns false without reading the stream. Otherwise the stream is
        // read to its end and compared case-sensitively with lowercase hex, so an uppercase
        // expected value never matches.
        return inputStream != null
                && sign != null
                && !"".equals(sign)
                && sign.equals(inStreamToSha256(inputStream));
    }

    /**
     * 获取文件的sha256签名
     *
     * @param file
     * @return
     */
    public static String fileToSha256(File file) {
        // try-with-resources closes the file stream even when reading fails.
        try (FileInputStream fileInputStream = new FileInputStream(file)) {
            MessageDigest sha256 = MessageDigest.getInstance(SHA_256);

            byte[] buffer = new byte[1024 * 8];
            int length;
            while ((length = fileInputStream.read(buffer)) != -1) {
                sha256.update(buffer, 0, length);
            }
            byte[] digest = sha256.digest();
            return new String(Hex.encodeHex(digest));
        } catch (Exception e) {
            String msgTpl = ResManager.loadKDString("获取文件%s的sha256签名失败。", "Sha256Util_0",
                    "sys-ricc-common", new Object[0]);
            throw new DmwBizException(String.format(msgTpl, file.getName()), e);
        }
    }

    /**
     * 通过sha256算法获取输入流的签名
     *
     * @param in inputStream
     * @return 数据流的sha256签名
     */
    public static String inStreamToSha256(InputStream in) {
        // Reads from the stream's current position to its end and leaves the stream open. The
        // caller must close it and cannot read it again without reset support.
        try {
            MessageDigest sha256 = MessageDigest.getInstance(SHA_256);
            byte[] buffer = new byte[1024 * 8];
            int length;
            while ((length = in.read(buffer)) != -1) {
                sha256.update(buffer, 0, length);
            }
            byte[] digest = sha256.digest();
            return new String(Hex.encodeHex(digest));
        } catch (Exception e) {
            String msg = ResManager.loadKDString("获取输入流的sha256签名失败。", "Sha256Util_1",
                    "sys-ricc-common", new Object[0]);
            throw new DmwBizException(msg,e);
        }
    }
}
