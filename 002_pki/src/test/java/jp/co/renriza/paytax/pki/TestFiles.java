package jp.co.renriza.paytax.pki;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Calendar;

/** Sample inputs of the tests, and reading back what the programs write. */
final class TestFiles {
    static final String FORM = "src/test/resources/form.xml";
    static final String SCHEMA = "src/test/resources/form.xsd";
    static final String G_P12 = "src/test/resources/shoko-g.p12";
    static final String JPKI_P12 = "../stubs/cards/jpki.p12";
    static final String Z_P12 = "../stubs/cards/zeirishi.p12";
    static final String OK = "0,\"\",\"\",\"\"";

    private TestFiles() {
    }

    static String text(File f, String charset) throws Exception {
        return new String(PKIUtil.readFile(f.getPath()), charset);
    }

    /** The lines of a result file. */
    static String[] lines(File result) throws Exception {
        return text(result, "MS932").split("\r?\n");
    }

    /** The unquoted fields of a certificate line (UTF-16LE with a byte-order mark). */
    static String[] fields(File csv) throws Exception {
        String[] f = text(csv, "UTF-16LE").replace("\uFEFF", "").trim().split("\t");
        for (int i = 0; i < f.length; i++) {
            f[i] = f[i].replaceAll("^\"|\"$", "");
        }
        return f;
    }

    /** PKI31_01 finds signatures under SIG1 and every one of them verifies. */
    static boolean verifies(File signed) throws Exception {
        PKI31_01 pki31 = new PKI31_01();
        pki31.perform(PKIUtil.readFile(signed.getPath()), "SIG1", SCHEMA);
        boolean all = pki31.getVerification();
        for (boolean b : pki31.getCheck()) {
            all &= b;
        }
        return all;
    }

    static String today() {
        return PKI53.getStrDateYYYYMMDD(Calendar.getInstance());
    }

    static X509Certificate certificate(String p12) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(new FileInputStream(p12), "1234".toCharArray());
        return (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
    }
}
