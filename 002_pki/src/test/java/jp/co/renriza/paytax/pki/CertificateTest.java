package jp.co.renriza.paytax.pki;

import static org.junit.Assert.*;

import java.io.FileInputStream;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.Test;

/** Certificate lines of every type, read through X509Ref as the programs read them. */
public class CertificateTest {

    /**
     * Each sample has nine extensions, more than any type's extension class once held, no
     * alternative names, and an authority key identifier whose issuer has fewer names than the
     * paths that read it.
     */
    @Test
    public void everyTypeReadsAnOrdinaryCertificateWithoutAlternativeNames() throws Exception {
        String types = "";
        for (Certificate c : CertificateFactory.getInstance("X.509")
                .generateCertificates(new FileInputStream("src/test/resources/certs.pem"))) {
            X509Ref ref = new X509Ref();
            ref.perform((X509Certificate) c);
            types += ref.getCertType();
            assertTrue(ref.getX509CSV().startsWith(ref.getCertType() + "\t"));
            assertEquals("", ref.getSubjectAltName());
            assertEquals("", ref.getSubjectAddress());
        }
        assertEquals("ACEGIJKLMNPSTXY", types);
    }
}
