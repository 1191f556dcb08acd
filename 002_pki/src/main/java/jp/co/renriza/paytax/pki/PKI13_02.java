/*
 * Reads the certificate held with a CSP key and keeps it as an X509Certificate. perform records
 * the mode byte and the caller's handle. getCertificate then acquires a context when asked, takes
 * the user key, fetches and decodes the certificate bytes, destroys the key and releases the
 * context when asked. Any PKIException is turned into result and errInfo, and the certificate and
 * the flag-2 handle are read afterwards through the getters.
 */
package jp.co.renriza.paytax.pki;

import java.security.cert.X509Certificate;

public class PKI13_02 {

    private int result = 0;
    private String errInfo = null;
    /**
     * Flag 2 acquires a new context and flag 1 releases it after use; 0x99 takes both branches in
     * getCertificate.
     */
    private byte mode = (byte)0x99;
    private CryptoAPI.Handle handle = null;
    private X509Certificate x509cert = null;

    public void perform(String strCertMode, byte btModeFlg, int iPHandle) {

        try {
            this.mode = btModeFlg;
            // Used as the context only when the mode does not acquire one.
            this.handle = new CryptoAPI.Handle(iPHandle);

            getCertificate(strCertMode);

        } catch (PKIException e) {
            this.result = e.getErrCode();
            this.errInfo = PKIUtil.makeErrDetail(e);
            return;
        }

        this.result = 0;
        this.errInfo = "";

    }

    private void getCertificate(String strCertMode) throws PKIException {

        String type = PKI_Resource.getCspName(strCertMode);

        if (this.mode == (byte)0x99 || (this.mode & 2) == 2) {
             try {
                this.handle = CryptoAPI.cryptAcquireContext(type);
            } catch (SignException e) {
                throw new PKIException(-5, e.getMessage(),
                       "CryptoAPI.cryptAcquireContext()",
                        "PKI13_02.getCertificate()", e);
            }
        }

        CryptoAPI.Handle key = null;
        // On a failure from here on the key is destroyed and, in a releasing mode, the context too.
        boolean blRelease = this.mode == (byte)0x99 || (this.mode & 1) == 1;
        try {
            key = CryptoAPI.cryptGetUserKey(handle);
        } catch (SignException e) {
            throw PKIUtil.cleanUp(new PKIException(-5, e.getMessage(),
                    "CryptoAPI.cryptGetUserKey()",
                    "PKI13_02.getCertificate()", e), blRelease, this.handle, null, null);
        }
        try {
            byte[] certif = CryptoAPI.cryptGetCertificateValue(key);
            // Decoding happens while the key is still held, so a decoding failure is caught below
            // and goes through cleanup together with the key.
            x509cert = PKIUtil.decodeX509(certif);

        } catch (SignException e) {
            throw PKIUtil.cleanUp(new PKIException(-5, e.getMessage(),
                    "CryptoAPI.cryptGetCertificateValue()",
                    "PKI13_02.getCertificate()", e), blRelease, this.handle, key, null);
        } catch (PKIException e) {
            // The decoding exception is passed on along with the context and key to be cleaned up.
            throw PKIUtil.cleanUp(e, blRelease, this.handle, key, null);
        }

        try {
            CryptoAPI.cryptDestroyKey(key);
         } catch (SignException e) {
            throw PKIUtil.cleanUp(new PKIException(-5, e.getMessage(),
                    "CryptoAPI.cryptDestroyKey()",
                    "PKI13_02.getCertificate()", e), blRelease, this.handle, null, null);
        }

        // With mode 2 (2 & 1 is 0) the context stays open, and getHandle returns it.
        if (blRelease) {
                try {
                    CryptoAPI.cryptReleaseContext(this.handle);
                } catch (SignException e) {
                    throw new PKIException(-5,
                            e.getMessage(),
                            "CryptoAPI.cryptReleaseContext()",
                            "PKI03_02.getCertificate()", e);
                }
        }

    }

    
    public int getResult() {
        return this.result;
    }

    public String getErrInfo() {
        return this.errInfo;
    }

    /**
     * The default 0x99 widens to 0xFFFFFF99, and 0xFFFFFF99 & 2 is 0, so the default returns 0.
     */
    public int getHandle()  {
        if ((this.mode & 2) == 2) {
            return  handle.getHandle();
        } else {
            return  0;
        }
    }
    public X509Certificate getX509Certificate() {
        return x509cert;
    }


    
    
}
