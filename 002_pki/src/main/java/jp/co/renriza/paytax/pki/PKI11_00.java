/*
 * Command-line entry that reads the user certificate through PKI11_01, writes its extension CSV as
 * UnicodeLittle, and writes a result file, plus a ".err" detail file in MS932 on failure.
 * Arguments are CSV path, result path, mode byte and handle, in that order. After the result line
 * a second line "1,<handle>" is appended so the caller can reuse a handle that was kept open.
 */
package jp.co.renriza.paytax.pki;

import java.io.IOException;

/**
 * 証明書内容取得ユーティリティ（メイン）.<br>
 *
 * PKI11_01を呼び出して、証明書拡張情報のCSV形式データを取得する。
 * 取得した情報をCSVファイル(UnicodeLittle)に出力する。
 * その後実行結果ファイルを作成する。
 */
public class PKI11_00 {

    private static final String ENCTYPE_CSV = "UnicodeLittle";
    private static final String ENCTYPE_RESULT = "MS932";

    /**
     * 証明書内容取得ユーティリティ（メイン）.
     *
     * @param args strCsvFile：String 証明書拡張情報を出力するCSVファイルのフルパス<br>
     *              strResultFile：String 実行結果を出力するファイルのフルパス<br>
     *              btMode：byte 利用者DLL共有コンテキスト指定<br>
     *                      bit0………使用後利用者DLLのハンドルを開放する<br>
     *                      bit1………利用者DLLのハンドルを取得する<br>
     *              iHandle：int 利用者DLLのハンドル<br>
     *              実行結果ファイルには、正常終了の場合は正常情報、異常終了の場合は負数＋カンマ＋エラー情報を出力し、
     *              続けてハンドル情報を追記する。
     * @throws IOException ファイル出力に失敗した場合
     */
    public static void main(String[] args) throws IOException {

        // リファレンス変数の初期化を行う。
        String strCsvFile = null;
        // args[1] is read before the try, so with fewer than two arguments main ends with an index
        // exception and writes no result file.
        String strResultFile = args[1];
        String resultErrFilePath = strResultFile + ".err"; //エラー詳細を記述するファイル
        int iResult = 0; // 処理結果
        String strErrInfo = ""; // エラー詳細情報
        String errInfoShort = ""; // エラー情報（表示用）
        String strResult = ""; // 実行結果ファイルに書き込む情報
        byte btMode;
        int iHandle = 0;

        try {

            // パラメータ1 証明書拡張情報を出力するCSVファイル
            try {
                strCsvFile = args[0];
            } catch (IndexOutOfBoundsException e) {
                throw new PKIException(e.getMessage(),
                        "CsvFile-Path-is-Null", "PKI11_00.main()", e);

            }

            // パラメータ3 モード
            try {
                // The mode is parsed as a signed decimal byte, so the default 0x99 must be passed
                // as -103 and 0x02 as 2; a hex string such as "0x99" fails to parse and is
                // reported like a missing mode.
                btMode = Byte.parseByte(args[2]);
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                throw new PKIException(e.getMessage(),
                        "btMode-is-Null", "PKI11_00.main()", e);
            }

            // パラメータ4 ハンドル
            try {
                // If the mode or the handle fails to parse, iHandle stays 0 and 0 is written in
                // the handle line.
                iHandle = Integer.parseInt(args[3]);
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                throw new PKIException(e.getMessage(),
                        "Provider-Handle-is-Null", "PKI11_00.main()", e);
            }

            // 空チェック
            if (null == strCsvFile || strCsvFile.length() == 0) {
                throw new PKIException(
                        -6, "PKI11_01.perform()");
            }

            // 証明書内容取得ユーティリティ（証明書の取得）を初期化し、perform()を実行する。
            PKI11_01 pki1101 = new PKI11_01();
            // PKI11_01 reports failure through getResult rather than by throwing, so the negative
            // branch below builds the result line itself.
            pki1101.perform(btMode ,iHandle);
            // 処理結果・エラー詳細を取得
            iResult = pki1101.getResult();
            errInfoShort = pki1101.getErrInfoShort();
            strErrInfo = pki1101.getErrInfo();
            if (iResult < 0) {
                // 異常終了の場合は、結果ファイルとエラー詳細ファイルを出力する。
                strResult = iResult + "," + errInfoShort;
                // エラー詳細ファイルを出力
                PKIUtil.writeFile(
                        resultErrFilePath, strErrInfo, ENCTYPE_RESULT, false);

            } else {
                //  正常終了の場合
                //  PKI11_01で取得した証明書拡張情報CSVデータをCSVファイルに出力。
                String strCsvData = pki1101.getReference();
                // Only on success is the handle replaced by PKI11_01's, which is 0 unless the mode
                // had bit1 set; on failure the handle given on the command line is written back.
                iHandle = pki1101.getHandle();
                try {
                    PKIUtil.writeFile(strCsvFile, strCsvData, ENCTYPE_CSV, false);
                } catch (IOException e) {
                    // A CSV write failure is reported with -6, the same code as an empty CSV path.
                    throw new PKIException(-6,
                            "PKI11_01.perform()");
                }
                strResult = PKIUtil.makeNormalInfo();
            }

        } catch (PKIException e) {
            // PKIExceptionの発生した場合は、そのインスタンスから必要な情報を取得する。
            iResult = e.getErrCode();
            errInfoShort = PKIUtil.makeErrInfo(e);
            strResult = iResult + "," + errInfoShort;
            strErrInfo = PKIUtil.makeErrDetail(e);
            // エラー詳細ファイルを出力
            PKIUtil.writeFile(
                    resultErrFilePath, strErrInfo, ENCTYPE_RESULT, false);
        }
        // 実行結果ファイルに実行結果を書き込む。
        PKIUtil.writeFile(strResultFile, strResult, false);
        // ハンドル情報を結果ファイルに追記する。
        String strHandleData = System.getProperty("line.separator") + "1"
                + "," + String.valueOf(iHandle);
        // Appended as a second line, e.g. a line separator then "1,1234" for handle 1234; with the
        // default mode the number is 0.
        PKIUtil.writeFile(strResultFile, strHandleData, true);
    }

}
