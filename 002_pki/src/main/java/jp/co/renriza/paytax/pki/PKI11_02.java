/*
 * Reads the certificate from the user DLL through JPKICryptJNI and keeps it both as DER bytes and
 * as an X509Certificate, reporting failures as a result code and a detail text. perform sets the
 * mode and handle and runs getCertificate, which acquires the DLL context when the mode says so,
 * reads the certificate through a temporary certificate handle, releases the context when the mode
 * says so, and decodes the bytes. Callers read getX509Certificate, getResult, getErrInfo and
 * getHandle after perform; no certificate type check is made and no short error text is kept.
 */
package jp.co.renriza.paytax.pki;

import java.security.cert.X509Certificate;

import jp.go.jpki.appli.JPKICryptJNI;
import jp.go.jpki.appli.JPKICryptJNIException;

/**
 * 電子証明書取得ユーティリティ.
 *
 * インスタンス変数を初期化する。<br>
 *
 * 引数にとったハンドルから利用者DLLを用いて証明書を取得する。
 *
 *
 */
public class PKI11_02 {

    /** 処理結果 */
    private int iResult = 0;

    /** エラー詳細情報 */
    private String strErrInfo = null;

    /** 証明書ハンドルより取得したDER形式の証明書 */
    private byte[] btCertif = null;

    /**
     * X509Certificateクラスのインスタンス.<br>
     * 証明書ハンドルより取得したDER形式の証明書をX509Certificate形式に変換したもの
     */
    private X509Certificate x509cert = null;

    /**
     * モード.<br>
     * 0x99(既定)……ハンドルを取得し、使用後に解放する。
     * bit1……ハンドルを取得する。
     * bit0……使用後にハンドルを解放する。<br>
     */
    private byte btMode = (byte) 0x99;

    /**
     * 利⽤者DLLに対するハンドル.
     */
    private int iHandle = 0;

    /**
     * 電子証明書取得処理.
     * @param btModeFlg モードフラグ
     * @param iPHandle ハンドル
     */
    public void perform(byte btModeFlg, int iPHandle) {

        // Result and detail are set inside the try only after getCertificate returns, so a
        // PKIException replaces them in the catch; a failing call leaves x509cert as an earlier
        // successful call set it.
        try {
            // インスタンス変数の初期化
            btMode = btModeFlg;
            iHandle = iPHandle;

            // 証明書の取得
            this.getCertificate();

            iResult = 0;
            strErrInfo = "";

        } catch (PKIException e) {
            // PKIExceptionの発生した場合は、そのインスタンスから必要な情報を取得する。
            iResult = e.getErrCode();
            strErrInfo = PKIUtil.makeErrDetail(e);
        }
    }

    /**
     * 証明書取得ユーティリティ処理.
     * {
     * 処理手順
     * 1.モードが0x99またはbit1が立っている場合、関数cryptAcquireContextを呼び出す。
     * 2.関数cryptGetUserKeyを呼び出す。
     * 3.関数cryptGetCertificateValueを呼び出す。
     * 4.関数cryptDestroyKeyを呼び出す。
     * 5.モードが0x99またはbit0が立っている場合、関数cryptReleaseContextを呼び出す。
     * 6.取得した証明書からX509Certificateを生成する。
     * }
     * @throws PKIException 異常
     */
    private void getCertificate() throws PKIException {

        // 利用者DLLのJNIインスタンスを生成する。
        JPKICryptJNI jpkiCrypt = new JPKICryptJNI();

        // 利用者DLLのハンドルを取得する。
        // モードが0x99またはbit1が立っている場合に取得する。
        if (this.btMode == (byte) 0x99 || (this.btMode & 2) == 2) {
            try {
                // 0x99 (1001 1001) has bit1 clear, so it acquires through the equality test; 0x02
                // and 0x03 acquire through bit1, and 0x00 or 0x01 keep the handle given to
                // perform.
                this.iHandle = jpkiCrypt.cryptAcquireContext(0);

            } catch (JPKICryptJNIException e) {
                throw new PKIException(-4,
                        e.getMessage(), "JPKICryptJNI.cryptAcquireContext()",
                        "PKI11_02.getCertificate()", e);
            }
        }

        // 利用者DLLのハンドルから証明書ハンドルを取得する。
        int iKey = 0;
        // 以降で失敗した場合は、証明書ハンドルを破棄し、開放するモードならハンドルも開放する。
        boolean blRelease = this.btMode == (byte) 0x99 || (this.btMode & 1) == 1;
        // Failures from here are thrown as the exception JPKIUtil.cleanUp returns, given
        // blRelease, the context handle and the certificate handle only while it is open, with 0
        // otherwise.
        try {
            iKey = jpkiCrypt.cryptGetUserKey(this.iHandle);
        } catch (JPKICryptJNIException e) {
            throw JPKIUtil.cleanUp(new PKIException(-4,
                    e.getMessage(), "JPKICryptJNI.cryptGetUserKey()",
                    "PKI11_02.getCertificate()", e), blRelease, this.iHandle, 0, 0);
        }

        // 証明書ハンドルから証明書を取得する
        try {
            this.btCertif = jpkiCrypt.cryptGetCertificateValue(iKey);
        } catch (JPKICryptJNIException e) {
            throw JPKIUtil.cleanUp(new PKIException(-4,
                    e.getMessage(), "JPKICryptJNI.cryptGetCertificateValue()",
                    "PKI11_02.getCertificate()", e), blRelease, this.iHandle, iKey, 0);
        }
        // 取得した証明書ハンドルを破棄する。
        try {
            // The certificate handle is destroyed right after the DER bytes are read, before the
            // context may be released.
            jpkiCrypt.cryptDestroyKey(iKey);
        } catch (JPKICryptJNIException e) {
            throw JPKIUtil.cleanUp(new PKIException(-4,
                    e.getMessage(), "JPKICryptJNI.cryptDestroyKey()",
                    "PKI11_02.getCertificate()", e), blRelease, this.iHandle, 0, 0);
        }

        // 利用者DLLのハンドルを開放する。
        // モードが0x99またはbit0が立っている場合
        if (blRelease) {
            try {
                // With 0x99, 0x01 or 0x03 the context is released here, while 0x00 and 0x02 leave
                // it open; decoding runs after this and touches no DLL handle.
                jpkiCrypt.cryptReleaseContext(this.iHandle);
            } catch (JPKICryptJNIException e) {
                throw new PKIException(-4,
                        e.getMessage(), "JPKICryptJNI.cryptReleaseContext()",
                        "PKI11_02.getCertificate()", e);
            }
        }

        // X509Certificateオブジェクトを生成する。
        this.x509cert = PKIUtil.decodeX509(this.btCertif);
    }

    /**
     * 処理結果取得処理.
     * @return 処理結果
     */
    public int getResult() {
        return iResult;
    }

    /**
     * エラー詳細取得処理.<br>
     * 異常終了の場合はエラーの詳細情報を取得する。
     * @return エラー情報
     */
    public String getErrInfo() {
        return strErrInfo;
    }

    /**
     * ハンドル値返却処理.
     * モードのbit1が立っている場合は保持しているハンドルを返し、それ以外は0を返す。
     * @return ハンドル
     */
    public int getHandle() {
        if ((this.btMode & 2) == 2) {
            // Mode 0x02 or 0x03 returns the handle; 0x99, 0x00 and 0x01 return 0.
            return this.iHandle;
        } else {
            return 0;
        }
    }

    /**
     * X509Certificateのインスタンス返却処理.
     *
     * @return x509Certificate
     */
    public X509Certificate getX509Certificate() {
        // Null until a perform has decoded a certificate.
        return this.x509cert;
    }

}
