/*
 * Checks that a SHA-256 signature made from a stream's bytes matches only the same bytes, that the
 * match is case sensitive and refuses an empty signature, and that a file that does not exist
 * raises DmwBizException.
 */
package kd.imsc.dmw.utils;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import kd.imsc.dmw.errorcode.DmwBizException;

class Sha256UtilTest {

    private static ByteArrayInputStream scheme(String text) {
        return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
    }

    @Test
    void signCheckAcceptsOnlyTheFileItsSignatureWasMadeFrom() {
        String sign = Sha256Util.inStreamToSha256(scheme("scheme v1"));
        assertTrue(Sha256Util.signCheckForInputStream(scheme("scheme v1"), sign));
        assertFalse(Sha256Util.signCheckForInputStream(scheme("scheme v2"), sign));
        // Upper-casing the signature makes the check fail, so the signature must be given in
        // exactly the case that inStreamToSha256 produces.
        assertFalse(Sha256Util.signCheckForInputStream(scheme("scheme v1"), sign.toUpperCase()));
        assertFalse(Sha256Util.signCheckForInputStream(scheme("scheme v1"), ""));
    }

    @Test
    void aMissingFileIsABusinessError() {
        assertThrows(DmwBizException.class, () -> Sha256Util.fileToSha256(new File("no-such-scheme.zip")));
    }
}
