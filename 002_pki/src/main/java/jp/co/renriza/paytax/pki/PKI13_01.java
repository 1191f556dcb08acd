/*
 * Fetches the certificate behind a CSP key and turns it into CSV text. perform stores the mode
 * byte and wraps the caller's handle. getCertificate may acquire a fresh context, reads the
 * certificate bytes of the user key and destroys the key. getCsvData then decodes those bytes,
 * builds the CSV with X509Ref and checks the certificate type against the requested mode. Outcomes
 * land in iResult, strErrInfo and errInfoShort, and getReference and getHandle are read after
 * perform.
 */
package jp.co.renriza.paytax.pki;

import java.security.cert.X509Certificate;

public class PKI13_01 {
    private String strReference;
    private int iResult = 0;
    private String strErrInfo = null;
    private String errInfoShort = null;
    /**
     * Flag 2 acquires a new context and keeps its handle for getHandle, and flag 1 releases the
     * context after use. The 0x99 default takes both the acquire branch and the release branch.
     */
    private byte btMode = (byte)0x99;
    private CryptoAPI.Handle hHandle = null;

    public void perform(String strCertMode, byte btModeFlg, int iPHandle) {

        try {
            this.btMode = btModeFlg;
            // The caller's number is used as the context only when the mode does not acquire one.
            // For example, mode 1 (1 & 2 is 0) reuses it, and because 1 & 1 is 1 it also releases
            // it at the end.
            this.hHandle = new CryptoAPI.Handle(iPHandle);

            byte[] btCertif = getCertificate(strCertMode);

            // Runs only after the key is destroyed and, where asked, the context released, so a
            // decoding or mode failure has nothing left to clean up.
            getCsvData(btCertif, strCertMode);
        } catch (PKIException e) {
            iResult = e.getErrCode();
            strErrInfo = PKIUtil.makeErrDetail(e);
            errInfoShort = PKIUtil.makeErrInfo(e);
            return;
        }

        iResult = 0;
        strErrInfo = "";
        errInfoShort = "";

    }

    private byte[] getCertificate(String strCertMode) throws PKIException {
        byte[] btCertif = null;

        String strType = PKI_Resource.getCspName(strCertMode);

        if (this.btMode == (byte)0x99 || (this.btMode & 2) == 2)
        {
            try {
                this.hHandle = CryptoAPI.cryptAcquireContext(strType);
            } catch (SignException e) {
                throw new PKIException(-5,  e.getMessage(),
                        "CryptoAPI.cryptAcquireContext()",
                        "PKI13_01.getCertificate()", e);
            }
         }

        CryptoAPI.Handle hKey = null;
        // On a failure from here on the key is destroyed and, in a releasing mode, the context too.
        boolean blRelease = this.btMode == (byte)0x99 || (this.btMode & 1) == 1;
        try {
            hKey = CryptoAPI.cryptGetUserKey(this.hHandle);
        } catch (SignException e) {
            throw PKIUtil.cleanUp(new PKIException(-5, e.getMessage(),
                    "CryptoAPI.cryptGetUserKey()",
                    "PKI13_01.getCertificate()", e), blRelease, this.hHandle, null, null);
        }
        try {
            btCertif = CryptoAPI.cryptGetCertificateValue(hKey);
        } catch (SignException e) {
            throw PKIUtil.cleanUp(new PKIException(-5, e.getMessage(),
                    "CryptoAPI.cryptGetCertificateValue()",
                    "PKI13_01.getCertificate()", e), blRelease, this.hHandle, hKey, null);
        }

        // The key handle came from the context, so it is destroyed before the context is released.
        try {
            CryptoAPI.cryptDestroyKey(hKey);
        } catch (SignException e) {
            throw PKIUtil.cleanUp(new PKIException(-5, e.getMessage(),
                    "CryptoAPI.cryptDestroyKey()",
                    "PKI13_01.getCertificate()", e), blRelease, this.hHandle, null, null);
        }

        // Mode 2 keeps the context open (2 & 1 is 0), so its handle can be handed back through
        // getHandle.
        if (blRelease) {
                try {
                    CryptoAPI.cryptReleaseContext(this.hHandle);
                } catch (SignException e) {
                    throw new PKIException(-5,
                            e.getMessage(),
                            "CryptoAPI.cryptReleaseContext()",
                            "PKI03_01.getCertificate()", e);
                }

        }

        return btCertif;
    }

    private void getCsvData(byte[] btCertif, String strCertInMode)
            throws PKIException {

        X509Certificate x509 = null;

        x509 = PKIUtil.decodeX509(btCertif);

        X509Ref x509ref = new X509Ref();
        x509ref.perform(x509);
        // The CSV text is stored before the mode check, so it stays set even when checkCertMode
        // throws.
        strReference = x509ref.getX509CSV();

        String strCertType = x509ref.getCertType();

        PKI_Resource.checkCertMode(strCertInMode, strCertType);
    }

    public String getReference() {
        return this.strReference;
    }

    public int getResult() {
        return this.iResult;
    }

    public String getErrInfo() {
        return this.strErrInfo;
    }

    public String getErrInfoShort() {
        return this.errInfoShort;
    }

    /**
     * Returns the context handle only when flag 2 is set. The 0x99 default gives 0, because the
     * byte widens to 0xFFFFFF99 and 0xFFFFFF99 & 2 is 0.
     */
    public int getHandle()  {
        if ((this.btMode & 2) == 2) {
            return  this.hHandle.getHandle();
        } else {
            return  0;
        }
    }
}
