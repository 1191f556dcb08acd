/*
 * Command-line entry that reads a PKCS#12 file and its password, has PKI12_01 extract the
 * certificate's extension CSV, writes that CSV as UnicodeLittle, and writes a result file in
 * MS932, plus a ".err" detail file on failure. Arguments are PKCS#12 path, password, CSV path and
 * result path in that order, and they are checked in that order too, so the file is read before
 * the password argument is looked at. Unlike PKI11_00, no handle line is added to the result file.
 */
package jp.co.renriza.paytax.pki;

import java.io.IOException;

/**
 * 証明書内容取得ユーティリティ（メイン）.
 *
 * このプログラムは、PKI12_01を呼び出して、PKCS#12ファイルから証明書拡張情報のCSV形式データを取得する。
 * 取得した情報をCSVファイル（UnicodeLittle）に出力する。
 * 終了時には実行結果ファイルを作成する。
 *
 */
public class PKI12_00 {

    private static final String ENCTYPE_CSV = "UnicodeLittle";
    private static final String ENCTYPE_RESULT = "MS932";

    /**
     * 証明書内容取得ユーティリティ（メイン）.<br>
     *
     * 証明書内容取得（CSVデータ）を行う。
     *
     * <ol>
     * <li>パラメータチェック（Null・空チェック）とPKCS#12ファイルの読込を行う。</li>
     * <li>PKI12_01.perform()を実行して、証明書のCSVデータを取得する。</li>
     * <li>正常終了の場合、取得したCSVデータをCSVファイルに書き込む。</li>
     * <li>異常終了の場合、エラー詳細ファイルを出力する。</li>
     * <li>実行結果ファイルの出力を行う。</li>
     * </ol>
     *
     * @param args strPKCS12：String PKCS#12ファイルのフルパス<br>
     *              strPKCS12pw：String P12読込パスワード<br>
     *              strCsvFile：String 証明書拡張情報を出力するCSVファイルのフルパス<br>
     *              strResultFile：String 実行結果を出力するファイルのフルパス<br>
     *              実行結果ファイルには、正常終了の場合は正常情報、異常終了の場合は負数＋カンマ＋エラー情報を出力する。
     * @throws IOException ファイル出力に失敗した場合
     */
    public static void main(String[] args) throws IOException {

        // リファレンス変数の初期化を行う。
        String strPkcs12 = null;
        byte[] btPkcs12 = null;
        String strPkcs12Pw = null;
        String strCsvFile = null;
        // args[3] is read before the try, so with fewer than four arguments main ends with an
        // index exception and writes no result file.
        String strResultFile = args[3];
        String resultErrFilePath = strResultFile + ".err"; //エラー詳細を記述するファイル
        int iResult = 0; // 処理結果
        String strErrInfo = ""; // エラー詳細情報
        String errInfoShort = ""; // エラー情報（表示用）
        String strResult = ""; // 実行結果ファイルに書き込む情報

        try {
            // パラメータ1 PKCS#12ファイル
            try {
                strPkcs12 = args[0];
            } catch (IndexOutOfBoundsException e) {
                throw new PKIException(e.getMessage(),
                        "PKCS12-Path-is-Null", "PKI12_00.main()", e);
            }

            // P12ファイル取得失敗
            if (null == strPkcs12 || strPkcs12.length() == 0) {
                // An empty path and an unreadable file both give -2, the same code PKI12_01 uses
                // when its input bytes are null or cannot be converted.
                throw new PKIException(
                        -2, "PKI12_01.perform()");
            }
            try {
                btPkcs12 = PKIUtil.readFile(strPkcs12);
            } catch (IOException e) {
                throw new PKIException(
                        -2, "PKI12_01.perform()");
            }

            // パラメータ2 P12読込パスワード
            try {
                strPkcs12Pw = args[1];
            } catch (IndexOutOfBoundsException e) {
                throw new PKIException(e.getMessage(),
                        "Pkcs12-PassWord-is-Null", "PKI12_00.main()", e);
            }

            // パラメータ3 証明書拡張情報を出力するCSVファイル
            try {
                strCsvFile = args[2];
            } catch (IndexOutOfBoundsException e) {
                throw new PKIException(e.getMessage(),
                        "CsvFile-Path-is-Null", "PKI12_00.main()", e);

            }

            // 空チェック
            if (null == strCsvFile || strCsvFile.length() == 0) {
                // The CSV path is checked before any certificate work, though after the PKCS#12
                // file has been read.
                throw new PKIException(
                        -6, "PKI12_01.perform()");
            }

            // 中継ユーティリティのインスタンスを生成する。
            PKI12_01 pki1201 = new PKI12_01();
            // 中継ユーティリティperform()を実行する。
            pki1201.perform(btPkcs12, strPkcs12Pw);
            // 処理結果・エラー詳細を取得
            iResult = pki1201.getResult();
            // PKI12_01 reports failure through getResult, so this branch writes the result line
            // from its short text, while the catch below handles errors raised in main itself.
            errInfoShort = pki1201.getErrInfoShort();
            strErrInfo = pki1201.getErrInfo();
            if (iResult < 0) {
                // 異常終了の場合は、結果ファイルとエラー詳細ファイルを出力する。
                strResult = iResult + "," + errInfoShort;
                // エラー詳細ファイルを出力
                PKIUtil.writeFile(
                        resultErrFilePath, strErrInfo, ENCTYPE_RESULT, false);

            } else {

                // 正常終了の場合CSVデータ部分をCSVファイルに出力する。
                String strCsvData = pki1201.getReference();

                try {
                    PKIUtil.writeFile(strCsvFile, strCsvData, ENCTYPE_CSV, false);
                } catch (IOException e) {
                    // A CSV write failure becomes -6, the same code as an empty CSV path, and goes
                    // to the catch like any other error here.
                    throw new PKIException(-6,
                            "PKI12_01.perform()");
                }
                strResult = PKIUtil.makeNormalInfo();
            }

        } catch (PKIException e) {
            // PKIExceptionの発生した場合は、そのインスタンスから必要な情報を取得する。
            iResult = e.getErrCode();
            errInfoShort = PKIUtil.makeErrInfo(e);
            // The result line is the negative code, a comma and the short text, e.g. "-3,"
            // followed by the text for a keystore failure.
            strResult = iResult + "," + errInfoShort;
            strErrInfo = PKIUtil.makeErrDetail(e);
            // エラー詳細ファイルを出力
            PKIUtil.writeFile(
                    resultErrFilePath, strErrInfo, ENCTYPE_RESULT, false);
        }
        // 実行結果ファイルに対して実行結果を書き込む。
        PKIUtil.writeFile(strResultFile, strResult, ENCTYPE_RESULT, false);
    }
}
