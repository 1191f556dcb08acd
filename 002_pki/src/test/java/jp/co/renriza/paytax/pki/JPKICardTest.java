/*
 * Covers the JPKI card commands: PKI01 signs a form, and PKI11 writes or returns the card
 * certificate, both through main and through their classes. Tests clear the jpki.card system
 * property, or point it at another sample file, and restore it in finally blocks. Result files
 * carry a status line and a handle line. The tests also check that the signed output verifies, its
 * signing date, error codes, and the detail written beside the result file.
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

/** The JPKI card jobs, through the JPKI stand-in and its sample card. */
public class JPKICardTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void pki01SignsTheFormAndHandsBackTheAcquiredHandle() throws Exception {
        File out = new File(tmp.getRoot(), "signed.xml");
        File result = new File(tmp.getRoot(), "result.txt");
        // The last two arguments are the mode and the handle; mode 2 here leaves the acquired
        // handle open and reports it on the second result line.
        PKI01_00.main(new String[] {FORM, out.getPath(), result.getPath(), "Data1", "SIG1", SCHEMA, "2", "0"});
        String[] lines = lines(result);
        assertEquals(OK, lines[0]);
        // The handle line starts with two characters before the number, as 1, does in 1,0, so
        // substring(2) yields the number.
        int handle = Integer.parseInt(lines[1].substring(2));
        assertTrue(handle != 0);
        assertTrue(verifies(out));
        // The signed form must carry today's date, as TestFiles.today() formats it, inside
        // Signature_DATE.
        assertTrue(text(out, "UTF-8").contains("<Signature_DATE>" + today() + "</Signature_DATE>"));
    }

    @Test
    public void pki11WritesTheCardCertificateLine() throws Exception {
        File csv = new File(tmp.getRoot(), "cert.csv");
        File result = new File(tmp.getRoot(), "result.txt");
        PKI11_00.main(new String[] {csv.getPath(), result.getPath(), "-103", "0"});
        assertArrayEquals(new String[] {OK, "1,0"}, lines(result));
        String[] f = fields(csv);
        assertEquals("K", f[0]);
        // Column 0 is the type, 10 the key algorithm OID, 12 the issuer text, and 13 and 14 the
        // name and address read from the card certificate.
        assertEquals("1.2.840.113549.1.1.1", f[10]);
        assertEquals("JPKI JPKI for digital signature", f[12]);
        assertEquals("山田　太郎", f[13]);
        assertEquals("東京都千代田区霞が関一丁目１番１号", f[14]);
        assertEquals("419800401", f[18]);
        assertEquals("1", f[19]);
    }

    @Test
    public void pki11_02GivesTheCardCertificate() throws Exception {
        PKI11_02 pki = new PKI11_02();
        pki.perform((byte) -103, 0);
        assertEquals(0, pki.getResult());
        assertEquals(certificate(JPKI_P12), pki.getX509Certificate());
    }

    @Test
    public void pki01_01SignsAGivenHash() throws Exception {
        byte[] data = "署名対象".getBytes("UTF-8");
        PKI01_01 pki = new PKI01_01();
        // The signature over a caller-made SHA-1 hash must verify as SHA1withRSA over the original
        // data against the card's certificate.
        pki.perform(MessageDigest.getInstance("SHA-1").digest(data), (byte) -103, 0);
        assertEquals(0, pki.getResult());
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(certificate(JPKI_P12));
        sig.update(data);
        assertTrue(sig.verify(pki.getSignatureValue()));
    }

    @Test
    public void aReusedSignerReportsItsOwnLaterFailure() throws Exception {
        byte[] form = PKIUtil.readFile(FORM);
        PKI01_01 pki = new PKI01_01();
        // The same object is used twice. The unknown target id gives -1, and the later call with
        // mode 0 and a handle that was never acquired must report its own -4, not the earlier
        // result.
        pki.perform(form, "NoSuchId", "SIG1", SCHEMA, (byte) -103, 0);
        assertEquals(-1, pki.getResult());
        pki.perform(form, "Data1", "SIG1", SCHEMA, (byte) 0, 12345);
        assertEquals(-4, pki.getResult());
    }

    @Test
    public void releaseFreesAKeptHandleOnce() throws Exception {
        PKI11_02 kept = new PKI11_02();
        // Mode 2 keeps the handle, so one release gives 0 and a second release of the same handle
        // gives -4.
        kept.perform((byte) 2, 0);
        PKI01_01 pki = new PKI01_01();
        pki.release(kept.getHandle());
        assertEquals(0, pki.getResult());
        pki.release(kept.getHandle());
        assertEquals(-4, pki.getResult());
    }

    @Test
    public void noCardGivesMinus4WithItsDetail() throws Exception {
        File result = new File(tmp.getRoot(), "result.txt");
        // With no card, the result line carries -4,-3 and the exception detail. The exception's
        // name is also written, in MS932, to the result path plus .err.
        String card = System.clearProperty("jpki.card");
        try {
            PKI11_00.main(new String[] {new File(tmp.getRoot(), "cert.csv").getPath(), result.getPath(), "-103", "0"});
        } finally {
            System.setProperty("jpki.card", card);
        }
        assertTrue(lines(result)[0].startsWith("-4,-3,\"cryptAcquireContext <SCARD_E_NO_SMARTCARD:"));
        assertTrue(text(new File(result.getPath() + ".err"), "MS932").contains("JPKICryptJNIException"));
    }

    @Test
    public void aMissingFormOrTargetIdIsRefused() throws Exception {
        File out = new File(tmp.getRoot(), "signed.xml");
        File result = new File(tmp.getRoot(), "result.txt");
        // A missing form gives DOC_READ_ERROR and an unknown target id gives TAG_ID_ERROR; neither
        // writes a signed output file.
        PKI01_00.main(new String[] {"no-such.xml", out.getPath(), result.getPath(), "Data1", "SIG1", SCHEMA, "-103", "0"});
        assertTrue(lines(result)[0].startsWith("-1,-1,\"DOC_READ_ERROR\""));
        PKI01_00.main(new String[] {FORM, out.getPath(), result.getPath(), "NoSuchId", "SIG1", SCHEMA, "-103", "0"});
        assertTrue(lines(result)[0].startsWith("-1,-8,\"TAG_ID_ERROR\""));
        assertFalse(out.exists());
    }

    @Test
    public void pki11RefusesACertificateOtherThanK() throws Exception {
        File result = new File(tmp.getRoot(), "result.txt");
        // Pointing jpki.card at the type Z sample gives a certificate other than K, which PKI11
        // refuses with -7.
        String card = System.setProperty("jpki.card", Z_P12);
        try {
            PKI11_00.main(new String[] {new File(tmp.getRoot(), "cert.csv").getPath(), result.getPath(), "-103", "0"});
        } finally {
            System.setProperty("jpki.card", card);
        }
        assertTrue(lines(result)[0].startsWith("-1,-7,\"ISSURE_UNKNOWN_ERROR\""));
    }
}
