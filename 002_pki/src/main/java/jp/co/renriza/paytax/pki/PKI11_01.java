/*
 * Reads the signer certificate from the user DLL through JPKICryptJNI, turns it into extension CSV
 * text with X509Ref, and accepts it only when its type is "K". perform sets the mode and handle,
 * calls getCertificate for the DER bytes and getCsvData for the CSV and the type check, then
 * records the outcome in result and error fields. Callers read getReference, getResult, the error
 * texts and getHandle afterwards. The mode byte decides whether the DLL context is acquired here
 * and whether it is released before returning.
 */
package jp.co.renriza.paytax.pki;

import java.security.cert.X509Certificate;

import jp.go.jpki.appli.JPKICryptJNI;
import jp.go.jpki.appli.JPKICryptJNIException;

/**
 * 証明書内容取得ユーティリティ.
 *
 * 引数にとったハンドルから利用者DLLを用いて証明書を取得し
 * CSVデータ部分を取得する。
 * CSVデータからの証明書種別チェックも行う。
 *
 */
public class PKI11_01 {

    /** 証明書CSVデータ */
    private String strReference;

    /** 戻り値 */
    private int iResult = 0;

    /** エラー情報 */
    private String strErrInfo = null;

    /** エラー情報（表示用） */
    private String errInfoShort = null;

    /**
     * モード.<br>
     * 0x99(既定)……ハンドルを取得し、使用後に解放する。
     * bit1……ハンドルを取得する。
     * bit0……使用後にハンドルを解放する。<br>
     */
    private byte btMode = (byte) 0x99;

    /** 利⽤者DLLに対するハンドル */
    private int iHandle = 0;

    /**
     * 証明書内容取得（CSVデータ）ユーティリティ.
     *
     * 利用者DLLから証明書の取得を行う。
     * 証明書からCSVデータを取得する。
     *
     * @param btModeFlg モード
     * @param iPHandle ハンドル
     */
    public void perform(byte btModeFlg, int iPHandle) {

        // Any PKIException from either step becomes iResult and both texts; the success values
        // below are reached only when both steps return.
        try {

            // インスタンス変数の初期化
            btMode = btModeFlg;
            // getCertificate uses this handle as is unless the mode makes it acquire a new one;
            // either way the field ends up holding the handle getHandle may return.
            iHandle = iPHandle;

            byte[] btCertif;

            // 証明書の取得
            btCertif = this.getCertificate();

            // CSVデータの取得
            this.getCsvData(btCertif);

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
     * 証明書取得ユーティリティ処理.
     * 証明書を取得して返す。
     * {
     * 処理手順
     * 1.モードが0x99またはbit1が立っている場合、関数cryptAcquireContextを呼び出し、iHandleに設定する。
     * 2.関数cryptGetUserKeyを呼び出す。
     * 3.関数cryptGetCertificateValueを呼び出す。
     * 4.関数cryptDestroyKeyを呼び出す。
     * 5.モードが0x99またはbit0が立っている場合、ハンドルをリリースする。
     * }
     *
     *
     * @return btCertif 証明書内（DER形式）：byte[]
     * @throws PKIException 異常
     */
    private byte[] getCertificate() throws PKIException {

        // 利用者DLLのJNIインスタンスを生成する。
        JPKICryptJNI jpkiCrypt = new JPKICryptJNI();

        byte[] btCertif = null;

        // 利用者DLLのハンドルを取得する。
        // モードが0x99またはbit1が立っている場合に取得する。
        if (this.btMode == (byte) 0x99 || (this.btMode & 2) == 2) {
            try {
                // Acquiring replaces the handle given to perform; 0x99 is 1001 1001 with bit1
                // clear, so it needs the equality test, while 0x02 and 0x03 acquire through the
                // bit.
                this.iHandle = jpkiCrypt.cryptAcquireContext(0);

            } catch (JPKICryptJNIException e) {
                throw new PKIException(-4,
                        e.getMessage(), "JPKICryptJNI.cryptAcquireContext()",
                        "PKI11_01.getCertificate()", e);
            }
        }

        // 利用者DLLのハンドルから証明書ハンドルを取得する。
        int iKey = 0;
        // 以降で失敗した場合は、証明書ハンドルを破棄し、開放するモードならハンドルも開放する。
        boolean blRelease = this.btMode == (byte) 0x99 || (this.btMode & 1) == 1;
        // With 0x99, 0x01 or 0x03 the context is released; with 0x00 or 0x02 it stays open.
        // Failures from here are thrown as the exception JPKIUtil.cleanUp returns, given
        // blRelease, the context handle and the certificate handle only while it is open, with 0
        // standing for none.
        try {
            iKey = jpkiCrypt.cryptGetUserKey(this.iHandle);

        } catch (JPKICryptJNIException e) {
            throw JPKIUtil.cleanUp(new PKIException(-4,
                    e.getMessage(), "JPKICryptJNI.cryptGetUserKey()",
                    "PKI11_01.getCertificate()", e), blRelease, this.iHandle, 0, 0);
        }

        // 証明書ハンドルから証明書を取得する
        try {
            btCertif = jpkiCrypt.cryptGetCertificateValue(iKey);
        } catch (JPKICryptJNIException e) {
            throw JPKIUtil.cleanUp(new PKIException(-4,
                    e.getMessage(), "JPKICryptJNI.cryptGetCertificateValue()",
                    "PKI11_01.getCertificate()", e), blRelease, this.iHandle, iKey, 0);
        }
        // 取得した証明書ハンドルを破棄する。
        try {
            // The certificate handle is destroyed as soon as the DER bytes are in hand; after this
            // only the context may remain open.
            jpkiCrypt.cryptDestroyKey(iKey);

        } catch (JPKICryptJNIException e) {
            throw JPKIUtil.cleanUp(new PKIException(-4,
                    e.getMessage(), "JPKICryptJNI.cryptDestroyKey()",
                    "PKI11_01.getCertificate()", e), blRelease, this.iHandle, 0, 0);
        }

        // 利用者DLLのハンドルを開放する。
        // モードが0x99またはbit0が立っている場合
        if (blRelease) {
            try {
                jpkiCrypt.cryptReleaseContext(iHandle);
            } catch (JPKICryptJNIException e) {
                // A release failure is thrown directly, since nothing but the context is open at
                // this point.
                throw new PKIException(-4,
                        e.getMessage(), "JPKICryptJNI.cryptReleaseContext()",
                        "PKI11_01.getCertificate()", e);
            }

        }

        return btCertif;
    }

    /**
     * CSVデータ取得処理.
     *
     * 引数で与えられた証明書のCSVデータ部分を取得する。
     *
     * @param btCertif 証明書
     * @throws PKIException 異常終了
     */
    private void getCsvData(byte[] btCertif) throws PKIException {

        // X509Certificateオブジェクトを生成する。
        X509Certificate x509 = null;
        x509 = PKIUtil.decodeX509(btCertif);

        // 中継ユーティリティのインスタンスを生成する
        X509Ref x509ref = new X509Ref();
        // 中継ユーティリティでX509Certificateオブジェクトのパースを行う。
        x509ref.perform(x509);

        // 証明書CSVデータを取得する。
        this.strReference = x509ref.getX509CSV();

        // strReference is already set when the type check runs, so after a -7 failure getReference
        // still returns this certificate's CSV while getResult is negative.
        String certType = x509ref.getCertType();

        // 証明書種別が'K'でない場合は、例外を発生させる。
        if (!"K".equals(certType)) {
            // Only type "K" is accepted here; PKI12_01 accepts "S", "B" and "G" instead.
            throw new PKIException(-7,
                    "PKI11_01.getCsvData()");
        }
    }

    /**
     * 証明書拡張情報取得処理.
     * 取得した証明書のCSVデータ部分を返す。
     * @return 証明書拡張情報
     */
    public String getReference() {
        // Null until a perform has reached the CSV step.
        return strReference;
    }

    /**
     * 処理結果取得処理.<br>
     * 処理結果を取得する
     * @return 処理結果
     */
    public int getResult() {
        return iResult;
    }

    /**
     * エラー詳細取得処理.<br>
     * 異常終了の場合はエラーの詳細情報を取得する
     * @return エラー詳細情報
     */
    public String getErrInfo() {
        return strErrInfo;
    }

    /**
     * エラー簡易情報取得処理.
     * 異常終了の場合はエラーの簡易情報を取得する
     * @return エラー簡易情報
     */
    public String getErrInfoShort() {
        return errInfoShort;
    }

    /**
     * ハンドル値返却処理.
     * モードのbit1が立っている場合は保持しているハンドルを返し、それ以外は0を返す。
     * @return ハンドル値
     */
    public int getHandle() {
        // Unlike PKI03_01, mode 0x00 returns 0 here; only bit1 (0x02, 0x03) returns the handle,
        // and 0x99 returns 0.
        if ((this.btMode & 2) == 2) {
            return this.iHandle;
        } else {
            return 0;
        }
    }
}
