/*
 * Exercises the PKCS#12 file commands: PKI02 signs a form with the key in a .p12 file, and PKI12
 * writes its certificate line. Each is run through main and through its class. Helpers run a
 * command inside a temporary folder and return the result file read as MS932 text, which is
 * compared with TestFiles.OK or with an error prefix.
 */
package jp.co.renriza.paytax.pki;

import static jp.co.renriza.paytax.pki.TestFiles.*;
import static org.junit.Assert.*;

import java.io.File;
import java.security.Signature;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The PKCS#12 jobs, on a sample file of type G (and the type Z card for a wrong type). */
public class PKCS12Test {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private String pki02(String xml, String p12, String password) throws Exception {
        File result = new File(tmp.getRoot(), "result.txt");
        // PKI02 takes the form, the .p12 file and its password first, then the output and result
        // paths, the two ids and the schema.
        PKI02_00.main(new String[] {xml, p12, password, new File(tmp.getRoot(), "signed.xml").getPath(),
            result.getPath(), "Data1", "SIG1", SCHEMA});
        return text(result, "MS932");
    }

    private String pki12(String p12, String csv) throws Exception {
        File result = new File(tmp.getRoot(), "result.txt");
        // The password is fixed at 1234 in this helper, so tests vary only the file and the output
        // path.
        PKI12_00.main(new String[] {p12, "1234", csv, result.getPath()});
        return text(result, "MS932");
    }

    @Test
    public void pki02SignsTheForm() throws Exception {
        assertEquals(OK, pki02(FORM, G_P12, "1234"));
        File out = new File(tmp.getRoot(), "signed.xml");
        assertTrue(verifies(out));
        assertTrue(text(out, "UTF-8").contains("<Signature_DATE>" + today() + "</Signature_DATE>"));
    }

    @Test
    public void pki12WritesTheCertificateLineWithItsExtensions() throws Exception {
        File csv = new File(tmp.getRoot(), "cert.csv");
        assertEquals(OK, pki12(G_P12, csv.getPath()));
        String[] f = fields(csv);
        // Column 9 holds the subject name parts joined by spaces, 12 the issuer text, and 13 and
        // 14 values taken from the certificate's extensions.
        assertEquals("G", f[0]);
        assertEquals("JP Tokyo-to Chiyoda-ku Sample Trading Co.Ltd. G Yamada Taro", f[9]);
        assertEquals("The Japan Chamber of Commerce and Industry Business Certification Service Type 1", f[12]);
        assertEquals("Sample Trading Co.Ltd. Yamada Taro", f[13]);
        assertEquals("Tokyo-to Chiyoda-ku", f[14]);
    }

    @Test
    public void pki12_02GivesTheCertificate() throws Exception {
        PKI12_02 pki = new PKI12_02();
        pki.perform(PKIUtil.readFile(G_P12), "1234");
        assertEquals(0, pki.getResult());
        assertEquals(certificate(G_P12), pki.getX509Certificate());
    }

    @Test
    public void pki02_01SignsGivenBytes() throws Exception {
        // PKI02_01 signs the given bytes as they are. Its value must verify as SHA1withRSA over
        // those same bytes, so the caller does no hashing.
        byte[] signedInfo = "<SignedInfo/>".getBytes("UTF-8");
        PKI02_01 pki = new PKI02_01();
        pki.perform(signedInfo, PKIUtil.readFile(G_P12), "1234");
        assertEquals(0, pki.getResult());
        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initVerify(certificate(G_P12));
        sig.update(signedInfo);
        assertTrue(sig.verify(pki.getSignatureValue()));
    }

    @Test
    public void missingInputsAWrongPasswordAndAWrongTypeAreRefused() throws Exception {
        // Each failure has its own prefix: -1,-1 for an unreadable form, -1,-2 for an unreadable
        // .p12, -3 for a wrong password, -1,-6 for an empty output path, and -1,-7 for a type Z
        // certificate.
        assertTrue(pki02("no-such.xml", G_P12, "1234").startsWith("-1,-1,\"DOC_READ_ERROR\""));
        assertTrue(pki02(FORM, "no-such.p12", "1234").startsWith("-1,-2,\"CERT_READ_ERROR\""));
        assertTrue(pki02(FORM, G_P12, "wrong").startsWith("-3,-1,"));
        assertTrue(pki12(G_P12, "").startsWith("-1,-6,\"REF_WRITE_ERROR\""));
        assertTrue(pki12(Z_P12, new File(tmp.getRoot(), "cert.csv").getPath()).startsWith("-1,-7,\"ISSURE_UNKNOWN_ERROR\""));
    }
}
