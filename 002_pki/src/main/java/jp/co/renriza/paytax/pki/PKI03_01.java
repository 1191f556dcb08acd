/*
 * Produces an XML signature element, or a bare signature over a supplied hash, with a CSP handle
 * chosen by a mode byte, and reports PKIException failures through result and error fields. The
 * XML path runs perform, then setSign, then PKI51 for the digest and the hash to sign, then
 * getCertificate for the signer certificate and signature value, then X509Ref and PKI_Resource for
 * the certificate type check, and finally PKI52 for the signature tag. The hash path runs perform
 * straight into getCertificate. The getters only read what the last perform left, and release
 * frees a handle kept by an earlier call.
 */
package jp.co.renriza.paytax.pki;

import java.security.cert.X509Certificate;

/**
 * 署名ユーティリティ.
 * PKI51・PKI52を使用して、XML署名データ(署名タグ)を生成する。
 */
public class PKI03_01 {

    /** 署名者証明書(DER形式) */
    private byte[] btCertif = null;

    /** 署名値(ハッシュ値に対する署名値) */
    private byte[] btSign = null;

    /**
     * Hash handle created in getCertificate; it is kept in a field so the set-value, sign and
     * destroy steps and their cleanUp calls all use the same handle.
     */
    private CryptoAPI.Handle hHash = null;

    /** 署名タグ */
    private byte[] btSignTag = null;

    /** 処理結果 */
    private int iResult = 0;

    /** エラー詳細情報 */
    private String strErrInfo = null;

    /** エラー情報 (表示用) */
    private String errInfoShort = null;

    /**
     * モード.<br>
     * 0x99(既定)……ハンドルを取得し、使用後に解放する。
     * bit1……ハンドルを取得する。
     * bit0……使用後にハンドルを解放する。<br>
     */
    private byte btMode = (byte) 0x99;

    /**
     * CSPに対するハンドル.
     */
    private CryptoAPI.Handle hHandle = null;

    /** PKI51のエラー */
    private boolean blErrPKI51 = false;

    /** PKI52のエラー */
    private boolean blErrPKI52 = false;

    /**
     * 署名ユーティリティ処理.
     *
     * インスタンス変数の初期化処理を行う。
     * パラメータチェックを行い、問題がなければPKI51クラスを使用して、ハッシュ値(署名対象)を取得する。
     * 次に署名値を作成し、PKI52を使用して、署名タグを取得する。
     *
     * @param btXmlFile XMLデータ（署名用）
     * @param strTargetId 署名対象のid
     * @param strSignId 署名のid
     * @param strSchema スキーマファイル
     * @param strCertMode 証明書取得方法(カード／ソフト)
     * @param btModeFlg モード
     * @param iPHandle ハンドル
     */
    public void perform(byte[] btXmlFile, String strTargetId, String strSignId, String strSchema, String strCertMode,
            byte btModeFlg, int iPHandle) {

        // Every PKIException from the null checks or from setSign becomes iResult plus both error
        // texts; the null checks run before any CSP call, so a null argument opens no handle.
        try {
            // インスタンス変数の初期化
            btMode = btModeFlg;
            blErrPKI51 = false;
            blErrPKI52 = false;
            // The passed handle is used as is when the mode lets getCertificate skip acquiring;
            // otherwise getCertificate replaces it with a newly acquired one.
            hHandle = new CryptoAPI.Handle(iPHandle);

            // パラメータ非Nullチェック
            if (btXmlFile == null) {
                throw new PKIException(-1, "PKI03_01.perform()");
            }
            if (strTargetId == null) {
                throw new PKIException(-8, "PKI03_01.perform()");
            }
            if (strSignId == null) {
                throw new PKIException(-8, "PKI03_01.perform()");
            }
            if (strCertMode == null) {
                throw new PKIException(-7, "PKI03_01.perform()");
            }

            // 電子署名生成処理(署名値生成)
            this.setSign(btXmlFile, strTargetId, strSignId, strSchema, strCertMode);
            // When PKI51 or PKI52 returned a negative result, setSign has already copied that code
            // and its texts into the fields, so returning here keeps them instead of the success
            // values below.
            if (blErrPKI51 || blErrPKI52) {
                return; // 異常終了時は処理中断。エラー情報は設定済み。
            }

        } catch (PKIException e) {
            // PKIExceptionの発生した場合は、そのインスタンスから必要な情報を取得する。
            iResult = e.getErrCode();
            strErrInfo = PKIUtil.makeErrDetail(e);
            errInfoShort = PKIUtil.makeErrInfo(e);
            return;
        }

        // 正常終了
        iResult = 0;
        strErrInfo = "";
        errInfoShort = "";
    }

    /**
     * 電子署名作成ユーティリティ処理.
     * @param signedHash 署名対象のハッシュ値
     * @param certMode 証明書取得方法
     * @param btModeFlg モード
     * @param handle ハンドル
     */
    public void perform(byte[] signedHash, String certMode, byte btModeFlg, int handle) {

        // Signs an already computed hash with no PKI51, X509Ref or PKI52 step, so afterwards only
        // getSignatureValue, getHandle and the result getters reflect this call; btSignTag is not
        // touched.
        try {

            // インスタンス変数の初期化
            btMode = btModeFlg;
            hHandle = new CryptoAPI.Handle(handle);

            // パラメータ非Nullチェック
            if (null == signedHash) {
                // Unlike the other checks, a null hash is reported with a text key rather than a
                // numeric code.
                throw new PKIException("SignedHash-is-null", "PKI03_01.perform()",
                        "PKI03_01.perform()");
            }
            if (null == certMode) {
                throw new PKIException(-7, "PKI03_01.perform()");
            }

            // 電子署名生成処理(証明書取得)
            this.getCertificate(signedHash, certMode);

        } catch (PKIException e) {
            // PKIExceptionの発生した場合は、そのインスタンスから必要な情報を取得する。
            iResult = e.getErrCode();
            strErrInfo = PKIUtil.makeErrDetail(e);
            errInfoShort = PKIUtil.makeErrInfo(e);
            return;
        }

        // 正常終了
        iResult = 0;
        strErrInfo = "";
        errInfoShort = "";
    }

    /**
     * ハンドル解放処理.
     * @param handle ハンドル
     */
    public void release(int handle) {

        // The int is wrapped as the handle to free, for example one returned by getHandle after a
        // call with mode 0x02.
        hHandle = new CryptoAPI.Handle(handle);

        // Crypt API呼び出し。開放に失敗した場合はSignExceptionが出力される。
        try {
            CryptoAPI.cryptReleaseContext(hHandle);

        } catch (SignException e) {
            // Release failure uses -5 like the other CSP steps; only iResult and strErrInfo are
            // set here, so errInfoShort keeps its earlier value.
            PKIException pkie =
                    new PKIException(-5, e.getMessage(), "CryptoAPI.cryptReleaseContext()",
                            "PKI03_01.getCertificate()", e);
            iResult = pkie.getErrCode();
            strErrInfo = PKIUtil.makeErrDetail(pkie);
            return;
        }

        // 正常終了
        iResult = 0;
        strErrInfo = "";
    }

    /**
     * 電子署名作成ユーティリティ処理（証明書・署名値取得）.
     *
     * 署名者の証明書を取得し、ハッシュ値に対する署名値を作成する。
     *
     * @param btHash ハッシュデータ
     * @param strCertMode 証明書取得方法
     * @throws PKIException 異常終了
     */
    private void getCertificate(byte[] btHash, String strCertMode) throws PKIException {

        // 証明書取得方法に対するCSP名称を取得する。
        String strType = PKI_Resource.getCspName(strCertMode);

        // モードが0x99またはbit1が立っている場合はハンドルを取得する。
        if (this.btMode == (byte) 0x99 || (this.btMode & 2) == 2) {
            // 0x99 is 1001 1001 in binary, so bit1 is clear and the default must be matched by
            // equality to acquire; 0x02 and 0x03 acquire through bit1, while 0x00 and 0x01 reuse
            // the handle given to perform.
            try {
                // 利用者DLLのハンドルを取得する。
                this.hHandle = CryptoAPI.cryptAcquireContext(strType);

            } catch (SignException e) {
                // 取得に失敗した場合PKIExceptionが発生する。
                throw new PKIException(-5, e.getMessage(), "CryptoAPI.cryptAcquireContext()",
                        "PKI03_01.getCertificate()", e);
            }
        }
        // 利用者DLLのハンドルから鍵ハンドルを取得する。
        // 以降で失敗した場合は、取得済みの鍵・ハッシュを破棄し、開放するモードならハンドルも開放する。
        boolean blRelease = this.btMode == (byte) 0x99 || (this.btMode & 1) == 1;
        CryptoAPI.Handle hKey = null;
        // 0x99 has bit0 set, so 0x99, 0x01 and 0x03 release the context at the end and on failure,
        // while 0x00 and 0x02 leave it open. From here each failure is thrown as the exception
        // PKIUtil.cleanUp returns, given blRelease, the context and whichever key or hash handle
        // is still open at that step, with null for the others.
        try {
            hKey = CryptoAPI.cryptGetUserKey(this.hHandle);

        } catch (SignException e) {
            // 取得に失敗した場合PKIExceptionが発生する。
            throw PKIUtil.cleanUp(new PKIException(-5, e.getMessage(), "CryptoAPI.cryptGetUserKey()",
                    "PKI03_01.getCertificate()", e), blRelease, this.hHandle, null, null);
        }
        // 鍵ハンドルから証明書をDER形式で取得する。
        try {
            // The certificate is kept as DER bytes for setSign to decode; the key handle is passed
            // to cleanUp on this failure because it is still open.
            this.btCertif = CryptoAPI.cryptGetCertificateValue(hKey);

        } catch (SignException e) {
            throw PKIUtil.cleanUp(new PKIException(-5, e.getMessage(), "CryptoAPI.cryptGetCertificateValue()",
                    "PKI03_01.getCertificate()", e), blRelease, this.hHandle, hKey, null);
        }
        // 取得した鍵ハンドルを破棄する。
        try {
            // The key handle is not needed once the certificate is read, so it is destroyed before
            // the hash object is created.
            CryptoAPI.cryptDestroyKey(hKey);

        } catch (SignException e) {
            throw PKIUtil.cleanUp(new PKIException(-5, e.getMessage(), "CryptoAPI.cryptDestroyKey()",
                    "PKI03_01.getCertificate()", e), blRelease, this.hHandle, null, null);
        }
        // ハッシュハンドルを取得する。
        try {
            // The hash object is given the precomputed value below rather than fed data, so btHash
            // must already be the hash to sign.
            this.hHash = CryptoAPI.cryptCreateHash(this.hHandle);
        } catch (SignException e) {
            throw PKIUtil.cleanUp(new PKIException(-5, e.getMessage(), "CryptoAPI.cryptCreateHash()",
                    "PKI03_01.getCertificate()", e), blRelease, this.hHandle, null, null);
        }

        try {
            // ダイジェストデータ(署名対象)をハッシュハンドルに設定する。
            CryptoAPI.cryptSetHashValue(this.hHash, btHash);
        } catch (SignException e) {
            throw PKIUtil.cleanUp(new PKIException(-5, e.getMessage(), "CryptoAPI.cryptSetHashValue()",
                    "PKI03_01.getCertificate()", e), blRelease, this.hHandle, null, this.hHash);
        }

        // デジタル署名を取得する。
        try {
            // cryptSignHash returns the signature over the value just set; it is kept in btSign
            // for PKI52 and getSignatureValue.
            btSign = CryptoAPI.cryptSignHash(this.hHash);
        } catch (SignException e) {
            throw PKIUtil.cleanUp(new PKIException(-5, e.getMessage(), "CryptoAPI.cryptSignHash()",
                    "PKI03_01.getCertificate()", e), blRelease, this.hHandle, null, this.hHash);
        }

        // ハッシュハンドルを破棄する。
        try {
            // Once this succeeds no key or hash handle is open, leaving only the context for the
            // release below.
            CryptoAPI.cryptDestroyHash(this.hHash);
        } catch (SignException e) {
            throw PKIUtil.cleanUp(new PKIException(-5, e.getMessage(), "CryptoAPI.cryptDestroyHash()",
                    "PKI03_01.getCertificate()", e), blRelease, this.hHandle, null, null);
        }

        // モードが0x99またはbit0が立っている場合は利用者DLLのハンドルを開放する。
        if (blRelease) {
            try {
                // A failure here is thrown without cleanUp, since no key or hash handle is open at
                // this point.
                CryptoAPI.cryptReleaseContext(this.hHandle);

            } catch (SignException e) {
                throw new PKIException(-5, e.getMessage(), "CryptoAPI.cryptReleaseContext()",
                        "PKI03_01.getCertificate()", e);
            }
        }
    }

    /**
     * 電子署名作成ユーティリティ処理（電子署名処理）.
     *
     * @param btTargetXml 署名対象のXML
     * @param strTargetId 署名対象
     * @param strSignId 署名id
     * @param strSchema スキーマファイル（ds部分）
     * @param strCertInMode 証明書取得方法
     * @throws PKIException 異常
     */
    private void setSign(byte[] btTargetXml, String strTargetId, String strSignId, String strSchema,
            String strCertInMode) throws PKIException {
        // 中継ユーティリティ1のインスタンスを生成する。
        PKI51 pki51 = new PKI51();
        // 中継ユーティリティ1を呼び出す。
        pki51.perform(btTargetXml, strTargetId, strSchema);
        // 中継ユーティリティ1の処理結果・エラー情報を取得する。
        iResult = pki51.getResult();
        // PKI51's result and texts are copied first so they stand as this object's result when
        // PKI51 fails; on success they are overwritten later by PKI52 or by perform.
        strErrInfo = pki51.getErrInfo();
        // 簡易エラー情報（表示用）を取得する。
        errInfoShort = pki51.getErrInfoShort();
        if (iResult < 0) {
            blErrPKI51 = true;
            return;
        }
        // 中継ユーティリティ1からダイジェスト値を取得する。
        byte[] btDig = pki51.getDigestValue();

        // 署名対象のハッシュ値を取得する。
        byte[] btSignedHash = pki51.getSignedHash();

        // PKI51 supplies two values: the digest goes to PKI52 for the signature element, and the
        // signed hash is what the CSP signs. A PKIException from getCertificate, decodeX509 or
        // checkCertMode is not caught here and reaches perform.
        this.getCertificate(btSignedHash, strCertInMode);

        // X509Certificateオブジェクトを生成する。
        X509Certificate x509 = null;
        // The DER certificate from the CSP is decoded so its type can be checked against the
        // requested mode before PKI52 builds the tag with it.
        x509 = PKIUtil.decodeX509(this.btCertif);

        // 中継ユーティリティ2のインスタンスを生成する
        X509Ref x509ref = new X509Ref();
        // 中継ユーティリティ2でX509Certificateオブジェクトのパースを行う。
        x509ref.perform(x509);
        // 証明書種別を取得する。
        String strCertType = x509ref.getCertType();
        // 証明書取得方法と証明書種別の整合性をチェックする。
        PKI_Resource.checkCertMode(strCertInMode, strCertType);

        // 中継ユーティリティ3のインスタンスを生成する。
        PKI52 pki52 = new PKI52();
        // 中継ユーティリティ3を実行する。
        pki52.perform(btTargetXml, strTargetId, strSignId, strSchema, btDig, x509, this.btSign);
        // 中継ユーティリティ3の処理結果・エラー情報を取得する。
        iResult = pki52.getResult();
        // PKI52's result and texts replace PKI51's; a negative code sets blErrPKI52 and leaves
        // btSignTag unchanged by this call.
        strErrInfo = pki52.getErrInfo();
        // 簡易エラー情報（表示用）を取得する。
        errInfoShort = pki52.getErrInfoShort();
        if (iResult < 0) {
            blErrPKI52 = true;
            return;
        }
        // 中継ユーティリティ3から署名タグを取得する。
        this.btSignTag = pki52.getSignTag();
    }

    /**
     * 署名タグ取得処理.
     * @return 署名タグ
     */
    public byte[] getSignTag() {
        // Null until an XML perform succeeds; a later failing call does not clear it.
        return this.btSignTag;
    }

    /**
     * 処理結果取得処理.<br>
     * 処理結果が正常か異常かを取得する
     * @return 処理結果
     */
    public int getResult() {
        // 0 after success and before any perform, otherwise the negative code of the failing step.
        return this.iResult;
    }

    /**
     * エラー詳細取得処理.<br>
     * 異常終了の場合はエラーの詳細情報を取得する
     * @return エラー情報(詳細)
     */
    public String getErrInfo() {
        return this.strErrInfo;
    }

    /**
     * エラー簡易情報取得処理.
     * 異常終了の場合はエラーの簡易情報を取得する
     * @return エラー情報(簡易)
     */
    public String getErrInfoShort() {
        return this.errInfoShort;
    }

    /**
     * ハンドル値返却処理.
     * モードのbit1が立っている場合、またはモードが0の場合は保持しているハンドルを返す。
     * それ以外の場合は0を返す。
     * @return ハンドル
     */
    public int getHandle() {
        if ((this.btMode & 2) == 2 || this.btMode == 0x00) {
            // Returns the handle only for bit1 set (0x02, 0x03) or mode 0x00; for the default 0x99
            // (1001 1001) and for 0x01 it returns 0.
            return this.hHandle.getHandle();
        } else {
            return 0;
        }
    }

    /**
     * 署名値返却処理.
     * ハッシュ値に対する署名値を返す。
     * @return 署名値
     */
    public byte[] getSignatureValue() {
        // Set by getCertificate on either perform path.
        return this.btSign;
    }
}
