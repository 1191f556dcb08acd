/*
 * Checks reading and verifying signed forms, and building a signature tag in two steps.
 * signedByTwo signs the sample form with a PKCS#12 file, then signs that output again with the
 * card, giving two signatures under one holder. PKI21 lists each signature's certificate and saves
 * it as a DER file, and PKI31 verifies the signatures. PKI51 gives the SignedInfo bytes and
 * digest, an outside signer signs them, and PKI52 builds the tag that xmlsec then checks.
 */
package jp.co.renriza.paytax.pki;

import static jp.co.renriza.paytax.pki.TestFiles.*;
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.utils.Constants;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/** Reading and verifying signed forms, and the signature-tag options of PKI51 and PKI52. */
public class SignedFormTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** The sample form signed by two signers: a PKCS#12 file (type G), then the CryptoAPI card (type Z). */
    private File signedByTwo() throws Exception {
        File first = new File(tmp.getRoot(), "first.xml");
        File second = new File(tmp.getRoot(), "second.xml");
        File result = new File(tmp.getRoot(), "sign.txt");
        // The card signs the first signer's output, so the order of these two commands sets the
        // order of the signatures in the form.
        PKI02_00.main(new String[] {FORM, G_P12, "1234", first.getPath(), result.getPath(), "Data1", "SIG1", SCHEMA});
        PKI03_00.main(new String[] {first.getPath(), second.getPath(), result.getPath(), "Data1", "SIG1", SCHEMA, "Z", "-103", "0"});
        return second;
    }

    private String pki21(String xml, String holder, String base) throws Exception {
        File result = new File(tmp.getRoot(), "result.txt");
        // PKI21 takes the form, the inquiry CSV, the result file, the holder id, the schema, and a
        // base path for certificate files.
        PKI21_00.main(new String[] {xml, new File(tmp.getRoot(), "inquiry.csv").getPath(), result.getPath(),
            holder, SCHEMA, base});
        return text(result, "MS932");
    }

    private PKI31_01 pki31(byte[] xml, String holder) {
        PKI31_01 pki = new PKI31_01();
        pki.perform(xml, holder, SCHEMA);
        return pki;
    }

    @Test
    public void pki21ListsOneCertificatePerSignature() throws Exception {
        String base = new File(tmp.getRoot(), "cert").getPath();
        assertEquals(OK, pki21(signedByTwo().getPath(), "SIG1", base));
        // The inquiry file is UTF-16LE. Any byte order mark is removed before splitting, giving
        // one line per signature.
        String[] lines = text(new File(tmp.getRoot(), "inquiry.csv"), "UTF-16LE").replace("\uFEFF", "").trim().split("\r?\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("G\t"));
        assertTrue(lines[1].startsWith("Z\t"));
        // Each certificate is saved at the base path plus its type and 1-based position, for
        // example certG1.der for the first and certZ2.der for the second.
        assertArrayEquals(certificate(G_P12).getEncoded(), PKIUtil.readFile(base + "G1.der"));
        assertArrayEquals(certificate(Z_P12).getEncoded(), PKIUtil.readFile(base + "Z2.der"));
    }

    @Test
    public void pki21RefusesAHolderWithoutSignaturesOrAnUnknownOne() throws Exception {
        // A holder with no signatures, an id that names a non-signature element, and an unknown id
        // each give a different result.
        assertTrue(pki21(FORM, "SIG1", "").startsWith("-1,-255,\"Signature Tag is not exist\""));
        assertTrue(pki21(FORM, "Data1", "").startsWith("-1,-255,\"Tag name is not Signature\""));
        assertTrue(pki21(FORM, "SIG9", "").startsWith("-2,"));
    }

    @Test
    public void pki31VerifiesEverySignatureAndCatchesAChange() throws Exception {
        byte[] signed = PKIUtil.readFile(signedByTwo().getPath());
        PKI31_01 pki = pki31(signed, "SIG1");
        assertTrue(pki.getVerification());
        assertTrue(Arrays.equals(new boolean[] {true, true}, pki.getCheck()));
        // Changing 10000 to 99999 alters the signed content, so both signatures must now fail.
        pki = pki31(new String(signed, "UTF-8").replace("10000", "99999").getBytes("UTF-8"), "SIG1");
        assertTrue(Arrays.equals(new boolean[] {false, false}, pki.getCheck()));
    }

    @Test
    public void pki31ReportsNoSignatureAndAnUnknownHolder() throws Exception {
        byte[] form = PKIUtil.readFile(FORM);
        assertFalse(pki31(form, "SIG1").getVerification());
        PKI31_01 pki = pki31(form, "SIG9");
        assertFalse(pki.getVerification());
        // getResult returns an array, and its first entry is -1 for an unknown holder.
        assertEquals(-1, pki.getResult()[0]);
    }

    @Test
    public void pki51AndPki52BuildAnEnvelopedDsigTagThatVerifies() throws Exception {
        byte[] xml = ("<FORM><CONTENTS id=\"Data1\"><AMOUNT>10000</AMOUNT>"
            + "<SIGNATURE id=\"SIG1\"/></CONTENTS><ATT_INF id=\"ATT_INF\"/></FORM>").getBytes("UTF-8");
        PKI51 pki51 = new PKI51();
        // The transform and prefix are set alike on PKI51 and PKI52, because the SignedInfo signed
        // from the first must match the tag built by the second.
        pki51.setAlgorithm(PKI51.TRANSFORM_ENVELOPED);
        pki51.setPrefix(PKI51.ATTR_DSIG);
        pki51.perform(xml, "Data1", SCHEMA);
        assertEquals(0, pki51.getResult());
        PKI02_01 signer = new PKI02_01();
        // The SignedInfo bytes from PKI51 are signed directly with the .p12 key.
        signer.perform(pki51.getSignedInfo(), PKIUtil.readFile(G_P12), "1234");
        X509Certificate cert = certificate(G_P12);

        PKI52 pki52 = new PKI52();
        pki52.setAlgorithm(PKI51.TRANSFORM_ENVELOPED);
        pki52.setPrefix(PKI51.ATTR_DSIG);
        pki52.addSignatureID("S1");
        // The Id S1 goes on the Signature element, and setNonAttribute keeps ATT_DATA out of the
        // tag, as the assertions below show.
        pki52.setNonAttribute();
        pki52.perform(xml, "Data1", "SIG1", SCHEMA, pki51.getDigestValue(), cert, signer.getSignatureValue());
        assertEquals(0, pki52.getResult());
        String tag = new String(pki52.getSignTag(), "UTF-8");
        assertTrue(tag.contains("<dsig:Signature Id=\"S1\" xmlns:dsig=\"http://www.w3.org/2000/09/xmldsig#\">"));
        assertTrue(tag.contains("<dsig:Transform Algorithm=\"" + PKI51.TRANSFORM_ENVELOPED + "\"/>"));
        assertFalse(tag.contains("ds:") || tag.contains("ATT_DATA"));

        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(pki52.getSignTag()));
        ((Element) doc.getElementsByTagName("CONTENTS").item(0)).setIdAttribute("id", true);
        Element sig = (Element) doc.getElementsByTagNameNS(Constants.SignatureSpecNS, "Signature").item(0);
        // checkSignatureValue checks the SignedInfo signature and its references against the
        // certificate's public key.
        assertTrue(new XMLSignature(sig, "").checkSignatureValue(cert));
    }
}
