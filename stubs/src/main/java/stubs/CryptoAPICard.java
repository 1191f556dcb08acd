/*
 * Stand-in for the native CryptoAPI bridge (a JNI library over Windows CryptoAPI and the IC-card
 * providers, which cannot be had here). The JNI functions in src/main/c/cryptoapi.c hand each
 * native call of jp.co.renriza.paytax.pki.CryptoAPI on to the method of the same name here. Any
 * provider name or id opens the card: the PKCS#12 file named by the system property
 * "cryptoapi.card", its PIN by "cryptoapi.card.pin". Handles are ints, 0 on failure with the reason
 * kept for getLastError; hash, set-hash, destroy and release return the code, 0 on success; value
 * calls return the count of bytes written.
 */
package stubs;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.security.KeyStore;
import java.util.Enumeration;

public final class CryptoAPICard {

    private static final int NO_CARD = -2146435056;
    private static final int WRONG_PIN = -2146434965;
    private static final int BAD_PROVIDER = -2146893823;
    private static final int BAD_HASH = -2146893822;
    private static final int BAD_KEY = -2146893821;
    private static final int HASH_FINISHED = -2146893812;
    private static final int UNEXPECTED = 99;

    private static int lastError = 0;

    private CryptoAPICard() {
    }

    private static int fail(int code) {
        lastError = code;
        return 0;
    }

    private static int copy(byte[] from, byte[] to) {
        System.arraycopy(from, 0, to, 0, from.length);
        return from.length;
    }

    /** Reads the PKCS#12 with the password (MS932 bytes) and writes it anew; 0 when it cannot. */
    static int convertP12(byte[] src, byte[] pass, byte[] dst) {
        try {
            char[] password = new String(pass, "MS932").toCharArray();
            KeyStore in = KeyStore.getInstance("PKCS12");
            in.load(new ByteArrayInputStream(src), password);
            KeyStore out = KeyStore.getInstance("PKCS12");
            out.load(null, null);
            for (Enumeration<String> e = in.aliases(); e.hasMoreElements();) {
                String alias = e.nextElement();
                out.setEntry(alias, in.getEntry(alias, new KeyStore.PasswordProtection(password)),
                        new KeyStore.PasswordProtection(password));
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            out.store(bytes, password);
            return copy(bytes.toByteArray(), dst);
        } catch (Exception e) {
            return fail(UNEXPECTED);
        }
    }

    static int getLastError() {
        return lastError;
    }

    static int cryptAcquireContext(int providerId) {
        try {
            return Card.put(Card.open("cryptoapi.card"));
        } catch (FileNotFoundException e) {
            return fail(NO_CARD);
        } catch (Exception e) {
            return fail(WRONG_PIN);
        }
    }

    static int cryptAcquireContextByName(byte[] providerName) {
        return cryptAcquireContext(0);
    }

    static int cryptGetUserKey(int prov) {
        Card card = Card.get(prov, Card.class);
        return card == null ? fail(BAD_PROVIDER) : Card.put(card.newKey());
    }

    static int cryptGetCertificateValue(int key, byte[] cert) {
        Card.Key k = Card.get(key, Card.Key.class);
        try {
            return k == null ? fail(BAD_KEY) : copy(k.card.cert.getEncoded(), cert);
        } catch (Exception e) {
            return fail(UNEXPECTED);
        }
    }

    static int cryptCreateHash(int prov) {
        Card card = Card.get(prov, Card.class);
        try {
            return card == null ? fail(BAD_PROVIDER) : Card.put(card.newHash());
        } catch (Exception e) {
            return fail(UNEXPECTED);
        }
    }

    static int cryptHashData(int hash, byte[] data) {
        Card.Hash h = Card.get(hash, Card.Hash.class);
        if (h == null) return BAD_HASH;
        if (h.value != null) return HASH_FINISHED;
        h.md.update(data);
        return 0;
    }

    static int cryptGetHashValue(int hash, byte[] value) {
        Card.Hash h = Card.get(hash, Card.Hash.class);
        return h == null ? fail(BAD_HASH) : copy(h.finish(), value);
    }

    static int cryptSetHashValue(int hash, byte[] data) {
        Card.Hash h = Card.get(hash, Card.Hash.class);
        if (h == null) return BAD_HASH;
        h.value = data.clone();
        return 0;
    }

    /** The signature comes back little-endian, as the native library gives it. */
    static int cryptSignHash(int hash, byte[] sign) {
        Card.Hash h = Card.get(hash, Card.Hash.class);
        if (h == null) return fail(BAD_HASH);
        try {
            byte[] s = h.card.sign(h.finish());
            for (int i = 0; i < s.length; i++) {
                sign[i] = s[s.length - 1 - i];
            }
            return s.length;
        } catch (Exception e) {
            return fail(UNEXPECTED);
        }
    }

    static int cryptDestroyHash(int hash) {
        return Card.remove(hash, Card.Hash.class) ? 0 : BAD_HASH;
    }

    static int cryptDestroyKey(int key) {
        return Card.remove(key, Card.Key.class) ? 0 : BAD_KEY;
    }

    static int cryptReleaseContext(int prov) {
        return Card.remove(prov, Card.class) ? 0 : BAD_PROVIDER;
    }
}
