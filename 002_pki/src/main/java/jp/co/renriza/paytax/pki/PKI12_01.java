/*
 * Extracts the extension CSV of the certificate held in PKCS#12 data and accepts it only when its
 * type is "S", "B" or "G". perform checks the inputs and converts the data with
 * CryptoAPI.convertP12. getCertificate then loads the converted bytes as a PKCS12 KeyStore with
 * the same password and returns the certificate of the first alias, which getCsvData passes to
 * X509Ref for the CSV text and the type. Failures become a result code and two error texts, and
 * callers read getReference, getX509 and the result getters afterwards.
 */
package jp.co.renriza.paytax.pki;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.NoSuchElementException;

/**
 * 証明書内容取得ユーティリティ.<br>
 *
 * PKCS#12ファイルを用いて、証明書拡張情報のCSV形式データを取得する。
 *
 *
 */
public class PKI12_01 {

    /** P12の証明書拡張情報登録CSV形式データ */
    private String strReference;

    /** 中継ユーティリティ戻り値 */
    private int iResult = 0;

    /** エラー詳細情報 */
    private String strErrInfo = null;

    /** エラー情報（表示用） */
    private String errInfoShort = null;

    /**
     * X509Certificateクラスのインスタンス
     * P12ファイルから取得したDER形式の証明書のX509Certificate形式データ
     */
    private X509Certificate x509 = null;

    /**
     * 証明書内容取得（CSVデータ）ユーティリティ.
     *
     * パラメータチェックを行い、P12データから証明書の取得を行う。
     * 証明書からCSVデータを取得する。
     *
     * @param btPkcs12 P12バイトデータ
     * @param strPkcs12Pw P12読込パスワード
     */
    public void perform(byte[] btPkcs12, String strPkcs12Pw) {

        // Null bytes and a failed or null conversion all give -2; a null password uses the
        // text-key constructor instead of a numeric code.
        try {
            // P12ファイルバイトデータ取得失敗
            if (null == btPkcs12) {
                throw new PKIException(
                        -2, "PKI12_01.perform()");
            }
            // P12読込パスワード取得失敗
            if (null == strPkcs12Pw) {
                throw new PKIException("Pkcs12Pw-is-null",
                        "PKI12_01.perform()", "PKI12_01.perform()");
            }

            // P12ファイルバイトデータを変換する。
            byte[] convertP12 = null;
            try {
                // The same password is used here and again in KeyStore.load on the converted
                // bytes.
                convertP12 = CryptoAPI.convertP12(btPkcs12, strPkcs12Pw.toCharArray());
            } catch (UnsupportedEncodingException e) {
                throw new PKIException(
                        -2, "PKI12_01.perform()");
            }

            // P12データが取得できなかった場合はPKCS#12読取エラー。
            if (null == convertP12) {
                throw new PKIException(
                        -2, "PKI12_01.perform()");
            }

            // 証明書の取得
            this.x509 = this.getCertificate(convertP12, strPkcs12Pw);

            // CSVデータの取得
            this.getCsvData(this.x509);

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
     * P12ファイルからの証明書取得ユーティリティ処理.
     *
     * 証明書を取得して返す。
     *
     * @param btPkcs12 P12形式データ
     * @param strPkcs12Pw P12読込パスワード
     * @return x509 X.509形式証明書
     * @throws PKIException 異常
     */
    private X509Certificate getCertificate(byte[] btPkcs12, String strPkcs12Pw) throws PKIException {

        // Java APIを呼び出す。
        ByteArrayInputStream baisPkcs12 = null;
        char[] chPkcs12Pass = strPkcs12Pw.toCharArray();
        KeyStore ks = null;
        String strAlias = null;
        try {
            baisPkcs12 = new ByteArrayInputStream(btPkcs12);
            // The keystore is requested as type PKCS12 from the SunJSSE provider; if that provider
            // is absent, NoSuchProviderException becomes -3 like every other keystore failure
            // here.
            ks = KeyStore.getInstance("PKCS12", "SunJSSE");
            ks.load(baisPkcs12, chPkcs12Pass);

            // Only the first alias is used: a keystore with several entries yields whichever entry
            // the enumeration returns first, and an empty one throws NoSuchElementException,
            // reported as -3.
            strAlias = ks.aliases().nextElement();

        } catch (KeyStoreException e) {
            throw new PKIException(-3,
                    e.getMessage(), "KeyStore.getInstance()",
                    "PKI12_01.getCertificate()", e);

        } catch (NoSuchProviderException e) {
            throw new PKIException(-3,
                    e.getMessage(), "KeyStore.getInstance()",
                    "PKI12_01.getCertificate()", e);

        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(-3,
                    e.getMessage(), "KeyStore.load()",
                    "PKI12_01.getCertificate()", e);

        } catch (CertificateException e) {
            throw new PKIException(-3,
                    e.getMessage(), "KeyStore.load()",
                    "PKI12_01.getCertificate()", e);

        } catch (IOException e) {
            throw new PKIException(-3,
                    e.getMessage(), "KeyStore.load()",
                    "PKI12_01.getCertificate()", e);

        } catch (NoSuchElementException e) {
            throw new PKIException(-3,
                    e.getMessage(), "KeyStore.aliases()",
                    "PKI12_01.getCertificate()", e);

        } finally {
            // close処理
            if (null != baisPkcs12) {
                try {
                    // Closing a ByteArrayInputStream has no effect, so a close failure is ignored.
                    baisPkcs12.close();
                } catch (IOException e) {

                }
            }
        }

        Certificate cf = null;
        X509Certificate x509 = null;
        try {
            // The entry's certificate is cast to X509Certificate for X509Ref; a KeyStoreException
            // here is also reported as -3.
            cf = ks.getCertificate(strAlias);
            x509 = (X509Certificate) cf;
        } catch (KeyStoreException e) {
            throw new PKIException(-3, e.getMessage(),
                    "KeyStore.getCertificate()",
                    "PKI12_01.getCertificate()", e);
        }
        return x509;
    }

    /**
     * P12からのCSVデータ取得ユーティリティ処理.
     *
     * 引数で与えられた証明書からCSVデータ部分を取得する。
     *
     * @param x509 X.509形式証明書
     * @throws PKIException 異常
     */
    private void getCsvData(X509Certificate x509) throws PKIException {

        // 中継ユーティリティ2のインスタンスを生成する。
        X509Ref x509ref = new X509Ref();

        // 中継ユーティリティ2でX509Certificateオブジェクトのパースを行う。
        x509ref.perform(x509);

        // 証明書CSVデータを取得する。
        this.strReference = x509ref.getX509CSV();

        // 証明書種別を取得する。
        String certType = x509ref.getCertType();

        // 証明書種別が"S"・"B"・"G"のいずれか以外は不正とする。
        if (!("S".equals(certType)
        || "B".equals(certType)
        || "G".equals(certType))) {
            // Type "K" is rejected here and accepted only by PKI11_01, so a certificate read
            // through the other utility fails with -7.
            throw new PKIException(-7,
                    "PKI12_01.getCsvData()");
        }
    }

    /**
     * 証明書拡張情報取得処理.<br>
     * 取得した証明書のCSVデータ部分を返す。
     * @return CSVデータ
     */
    public String getReference() {
        // Set whenever getCsvData ran, even when its type check then failed, so check getResult
        // first.
        return strReference;
    }

    /**
     * X509Certificateのインスタンス返却処理.<br>
     * @return X509Certificate
     */
    public X509Certificate getX509() {
        // Null until getCertificate has returned a certificate in perform.
        return x509;
    }

    /**
     * 処理結果取得処理.<br>
     * @return 処理結果
     */
    public int getResult() {
        return iResult;
    }

    /**
     * エラー詳細取得処理.<br>
     * @return エラー情報
     */
    public String getErrInfo() {
        return strErrInfo;
    }

    /**
     * エラー簡易情報取得処理.<br>
     * @return エラー情報（表示用）
     */
    public String getErrInfoShort() {
        return errInfoShort;
    }
}
