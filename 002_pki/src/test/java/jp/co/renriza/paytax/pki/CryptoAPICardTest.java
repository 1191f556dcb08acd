/*
 * Runs the card commands PKI03 and PKI13 both through main and through their classes. The tests
 * check result lines, the written certificate line, signatures over forms and hashes, and how
 * handles are released. Helpers write the result file into a temporary folder and return its
 * lines, while TestFiles supplies the form, schema, sample certificates and the OK line.
 */
package jp.co.renriza.paytax.pki;

import static jp.co.renriza.paytax.pki.TestFiles.*;
import static org.junit.Assert.*;

import java.io.File;
import java.security.MessageDigest;
import java.security.Signature;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The IC-card jobs through CryptoAPI, with the native stand-in and its sample card (type Z). */
public class CryptoAPICardTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String[] pki03(File out, String certMode) throws Exception {
        File result = new File(tmp.getRoot(), "result.txt");
        // The certificate type and mode arguments are the only ones the tests vary; the mode is
        // passed as -103 unless a test needs another.
        PKI03_00.main(new String[] {FORM, out.getPath(), result.getPath(), "Data1", "SIG1", SCHEMA, certMode, "-103", "0"});
        return lines(result);
    }

    private String[] pki13(String certMode) throws Exception {
        File result = new File(tmp.getRoot(), "result.txt");
        PKI13_00.main(new String[] {new File(tmp.getRoot(), "cert.csv").getPath(), result.getPath(), certMode, "-103", "0"});
        return lines(result);
    }

    @Test
    public void pki03SignsTheForm() throws Exception {
        File out = new File(tmp.getRoot(), "signed.xml");
        // A successful signing writes the OK line followed by 1,0 as the second line.
        assertArrayEquals(new String[] {OK, "1,0"}, pki03(out, "Z"));
        assertTrue(verifies(out));
    }

    @Test
    public void pki13WritesTheCardCertificateLine() throws Exception {
        assertArrayEquals(new String[] {OK, "1,0"}, pki13("Z"));
        // The certificate line is read back as fields, and field 0 must be the type given on the
        // command line.
        String[] f = fields(new File(tmp.getRoot(), "cert.csv"));
        assertEquals("Z", f[0]);
        assertEquals("Yamada Taro", f[13]);
        assertEquals("0123456", f[17]);
        assertEquals("1", f[20]);
    }

    @Test
    public void pki13_02GivesTheCardCertificate() throws Exception {
        PKI13_02 pki = new PKI13_02();
        pki.perform("Z", (byte) -103, 0);
        assertEquals(0, pki.getResult());
        assertEquals(certificate(Z_P12), pki.getX509Certificate());
    }

    @Test
    public void pki03_01SignsAGivenHash() throws Exception {
        byte[] data = "署名対象".getBytes("UTF-8");
        PKI03_01 pki = new PKI03_01();
        // The hash is made here with SHA-1. The returned signature must verify as SHA1withRSA over
        // the original data against the sample card's certificate.
        pki.perform(MessageDigest.getInstance("SHA-1").digest(data), "Z", (byte) -103, 0);
        assertEquals(0, pki.getResult());
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(certificate(Z_P12));
        sig.update(data);
        assertTrue(sig.verify(pki.getSignatureValue()));
    }

    @Test
    public void aFailedSignatureStillReleasesTheContext() throws Exception {
        PKI03_01 pki = new PKI03_01();
        // A 300-byte hash with mode 3 makes signing fail with -5. The handle it used is already
        // released by then, so releasing it again also gives -5.
        pki.perform(new byte[300], "Z", (byte) 3, 0);
        assertEquals(-5, pki.getResult());
        PKI03_01 again = new PKI03_01();
        again.release(pki.getHandle());
        assertEquals(-5, again.getResult());
    }

    @Test
    public void releaseFreesAKeptHandleOnce() throws Exception {
        PKI13_02 kept = new PKI13_02();
        // With mode 2 the acquired handle stays open after the call, so the first release succeeds
        // and a second release of the same handle fails with -5.
        kept.perform("Z", (byte) 2, 0);
        PKI03_01 pki = new PKI03_01();
        pki.release(kept.getHandle());
        assertEquals(0, pki.getResult());
        pki.release(kept.getHandle());
        assertEquals(-5, pki.getResult());
    }

    @Test
    public void noCardGivesMinus5() throws Exception {
        // clearProperty returns the previous value, which the finally block restores so that later
        // tests find the card again.
        String card = System.clearProperty("cryptoapi.card");
        try {
            assertTrue(pki13("Z")[0].startsWith("-5,-1,\""));
        } finally {
            System.setProperty("cryptoapi.card", card);
        }
    }

    @Test
    public void aModeOutsideASignedByteIsReported() throws Exception {
        File result = new File(tmp.getRoot(), "result.txt");
        // 153 does not fit in a signed byte (-128 to 127), so the mode is rejected with -1,-255.
        PKI13_00.main(new String[] {new File(tmp.getRoot(), "cert.csv").getPath(), result.getPath(), "Z", "153", "0"});
        assertTrue(lines(result)[0].startsWith("-1,-255,"));
    }

    @Test
    public void anUnknownOrMismatchedCertModeGivesMinus7() throws Exception {
        File out = new File(tmp.getRoot(), "signed.xml");
        // Q is not a known type, and K is a type the card does not hold. Both give -7, and signing
        // then writes no output file.
        assertTrue(pki13("Q")[0].startsWith("-1,-7,\"ISSURE_UNKNOWN_ERROR\""));
        assertTrue(pki13("K")[0].startsWith("-1,-7,\"ISSURE_UNKNOWN_ERROR\""));
        assertTrue(pki03(out, "K")[0].startsWith("-1,-7,\"ISSURE_UNKNOWN_ERROR\""));
        assertFalse(out.exists());
    }
}
