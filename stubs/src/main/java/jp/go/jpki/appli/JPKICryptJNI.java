/*
 * Stand-in for the JPKI client software's Java API (that software, which reads the My Number card
 * through a reader, cannot be had here). The card is the PKCS#12 file named by the system property
 * "jpki.card", its PIN by "jpki.card.pin". Only the members the project calls are here.
 */
package jp.go.jpki.appli;

import java.io.FileNotFoundException;

import stubs.Card;

public class JPKICryptJNI {

    private static JPKICryptJNIException fail(String call, String code, String text) {
        return new JPKICryptJNIException(call + " <" + code + ": " + text + ">");
    }

    private static Card provider(String call, int prov) throws JPKICryptJNIException {
        Card card = Card.get(prov, Card.class);
        if (card == null) throw fail(call, "NTE_BAD_UID", "bad provider handle " + prov);
        return card;
    }

    private static Card.Hash hash(String call, int hash) throws JPKICryptJNIException {
        Card.Hash h = Card.get(hash, Card.Hash.class);
        if (h == null) throw fail(call, "NTE_BAD_HASH", "bad hash handle " + hash);
        return h;
    }

    public int cryptAcquireContext(int flags) throws JPKICryptJNIException {
        try {
            return Card.put(Card.open("jpki.card"));
        } catch (FileNotFoundException e) {
            throw fail("cryptAcquireContext", "SCARD_E_NO_SMARTCARD", "no card in the reader");
        } catch (Exception e) {
            throw fail("cryptAcquireContext", "SCARD_W_WRONG_CHV", "wrong PIN");
        }
    }

    public int cryptGetUserKey(int prov) throws JPKICryptJNIException {
        return Card.put(provider("cryptGetUserKey", prov).newKey());
    }

    public byte[] cryptGetCertificateValue(int key) throws JPKICryptJNIException {
        Card.Key k = Card.get(key, Card.Key.class);
        if (k == null) throw fail("cryptGetCertificateValue", "NTE_BAD_KEY", "bad key handle " + key);
        try {
            return k.card.cert.getEncoded();
        } catch (Exception e) {
            throw fail("cryptGetCertificateValue", "NTE_BAD_KEY", e.toString());
        }
    }

    public void cryptDestroyKey(int key) throws JPKICryptJNIException {
        if (!Card.remove(key, Card.Key.class)) throw fail("cryptDestroyKey", "NTE_BAD_KEY", "bad key handle " + key);
    }

    public int cryptCreateHash(int prov) throws JPKICryptJNIException {
        try {
            return Card.put(provider("cryptCreateHash", prov).newHash());
        } catch (java.security.GeneralSecurityException e) {
            throw fail("cryptCreateHash", "NTE_BAD_ALGID", e.toString());
        }
    }

    public void cryptSetHashValue(int hash, byte[] value) throws JPKICryptJNIException {
        hash("cryptSetHashValue", hash).value = value.clone();
    }

    public byte[] cryptSignHash(int hash) throws JPKICryptJNIException {
        Card.Hash h = hash("cryptSignHash", hash);
        try {
            return h.card.sign(h.finish());
        } catch (Exception e) {
            throw fail("cryptSignHash", "NTE_BAD_SIGNATURE", e.toString());
        }
    }

    public void cryptDestroyHash(int hash) throws JPKICryptJNIException {
        if (!Card.remove(hash, Card.Hash.class)) throw fail("cryptDestroyHash", "NTE_BAD_HASH", "bad hash handle " + hash);
    }

    public void cryptReleaseContext(int prov) throws JPKICryptJNIException {
        if (!Card.remove(prov, Card.class)) throw fail("cryptReleaseContext", "NTE_BAD_UID", "bad provider handle " + prov);
    }
}
