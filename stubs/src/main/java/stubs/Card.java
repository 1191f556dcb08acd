/*
 * Stand-in for an IC card in a reader, shared by the JPKI and CryptoAPI stand-ins: the card is a
 * PKCS#12 file named by a system property, its PIN by the same property with ".pin" added.
 */
package stubs;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Map;

public final class Card {

    /** DER prefix of a SHA-1 DigestInfo, followed by the 20 bytes of the hash. */
    private static final byte[] SHA1_DIGEST_INFO = {
        0x30, 0x21, 0x30, 0x09, 0x06, 0x05, 0x2b, 0x0e, 0x03, 0x02, 0x1a, 0x05, 0x00, 0x04, 0x14
    };

    /** Handles of both stand-ins; they live as long as the JVM. */
    private static final Map<Integer, Object> HANDLES = new HashMap<Integer, Object>();
    private static int next = 0x100;

    public final X509Certificate cert;
    private final PrivateKey key;

    private Card(X509Certificate cert, PrivateKey key) {
        this.cert = cert;
        this.key = key;
    }

    /**
     * Reads the card named by the property. FileNotFoundException: no card in the reader; any other
     * failure: the PIN does not open it.
     */
    public static Card open(String property) throws IOException, GeneralSecurityException {
        String path = System.getProperty(property);
        if (path == null || path.length() == 0) {
            throw new FileNotFoundException("no card");
        }
        String pin = System.getProperty(property + ".pin", "");
        KeyStore ks = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(path);
        try {
            ks.load(in, pin.toCharArray());
        } finally {
            in.close();
        }
        String alias = ks.aliases().nextElement();
        return new Card((X509Certificate) ks.getCertificate(alias),
                (PrivateKey) ks.getKey(alias, pin.toCharArray()));
    }

    /** RSA PKCS#1 v1.5 signature of the SHA-1 DigestInfo of the hash, big-endian. */
    public byte[] sign(byte[] sha1) throws GeneralSecurityException {
        Signature sig = Signature.getInstance("NONEwithRSA");
        sig.initSign(key);
        sig.update(SHA1_DIGEST_INFO);
        sig.update(sha1);
        return sig.sign();
    }

    /** A key handle's object: the card it was taken from. */
    public static final class Key {
        public final Card card;
        Key(Card card) { this.card = card; }
    }

    /** A hash handle's object: SHA-1 over the data given, or a value set from outside. */
    public static final class Hash {
        public final Card card;
        public final MessageDigest md;
        public byte[] value;
        Hash(Card card) throws GeneralSecurityException {
            this.card = card;
            this.md = MessageDigest.getInstance("SHA-1");
        }
        public byte[] finish() {
            if (value == null) value = md.digest();
            return value;
        }
    }

    public Key newKey() { return new Key(this); }

    public Hash newHash() throws GeneralSecurityException { return new Hash(this); }

    public static synchronized int put(Object o) {
        HANDLES.put(++next, o);
        return next;
    }

    /** The object of the handle, or null when the handle is unknown or of another kind. */
    public static synchronized <T> T get(int handle, Class<T> kind) {
        Object o = HANDLES.get(handle);
        return kind.isInstance(o) ? kind.cast(o) : null;
    }

    /** Removes the handle; false when it is unknown or of another kind. */
    public static synchronized boolean remove(int handle, Class<?> kind) {
        return get(handle, kind) != null && HANDLES.remove(handle) != null;
    }
}
