/*
 * Runs CryptoAPI's main self-check with standard output captured, then compares the printed values
 * with each other. A second test calls the handle functions directly to check that they refuse bad
 * calls. Output is swapped for a UTF-8 buffer and put back in a finally block, so later tests
 * print normally even if main throws.
 */
package jp.co.renriza.paytax.pki;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

/** The self-check, through the native stand-in and its sample card. */
public class CryptoAPITest {

    /**
     * Returns the text after the title, up to the end of that line, trimmed. The title must be
     * present in the output for the result to mean anything.
     */
    private static String line(String out, String title) {
        int i = out.indexOf(title);
        return out.substring(i + title.length(), out.indexOf('\n', i)).trim();
    }

    @Test
    public void selfCheckSignsTwiceAndVerifies() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        PrintStream stdout = System.out;
        System.setOut(new PrintStream(bytes, true, "UTF-8"));
        try {
            CryptoAPI.main(new String[0]);
        } finally {
            System.setOut(stdout);
        }
        String out = bytes.toString("UTF-8");
        assertTrue(out.contains("Subject: CN=Yamada Taro"));
        // The hash computed in Java must print the same as the one from the API. The signature
        // made over the data must also print the same as the one made over its hash.
        assertEquals(line(out, "JAVA-APIによるハッシュ値:"), line(out, "CryptAPIによるハッシュ値:"));
        assertEquals(line(out, "データ自身による署名値:"), line(out, "ハッシュ値による署名値:"));
        assertTrue(out.contains("verify:true"));
    }

    @Test
    public void unknownHandlesAndAFinishedHashAreRefused() throws Exception {
        CryptoAPI.Handle prov = CryptoAPI.cryptAcquireContext(ProviderType.JPKI_CRYPTO_SERVICE_PROVIDER);
        CryptoAPI.Handle hash = CryptoAPI.cryptCreateHash(prov);
        // Reading the hash value finishes the hash, so any further cryptHashData on it is refused
        // with the code asserted below.
        CryptoAPI.cryptGetHashValue(hash);
        try {
            CryptoAPI.cryptHashData(hash, new byte[1]);
            fail();
        } catch (SignException e) {
            assertEquals(-2146893812, e.getCode());
        }
        CryptoAPI.cryptDestroyHash(hash);
        // Once the context is released, its handle is unknown, and calls with it fail with the
        // invalid-provider message.
        CryptoAPI.cryptReleaseContext(prov);
        try {
            CryptoAPI.cryptGetUserKey(prov);
            fail();
        } catch (SignException e) {
            assertEquals("不正なプロバイダハンドルを指定しています。", e.getMessage());
        }
    }
}
