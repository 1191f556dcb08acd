/*
 * A command-line entry point that signs an XML file through PKI03_01 using a provider handle given
 * as an argument. It reads paths, ids, schema, certificate mode, a mode byte and a handle from
 * fixed argument positions, passes them to PKI03_01, and on success writes the signed tag. The
 * result file receives the normal info or "code,short text", with details going to the path plus
 * ".err". A second line carrying the handle is then appended to it.
 */
package jp.co.renriza.paytax.pki;

import java.io.IOException;

/**
 * 制御クラス（電子納税）(PKI03_01の呼び出し)
 */
public class PKI03_00 {

  /**
   * 戻り値を記述するファイルの文字コード
   */
  private static final String ENCTYPE_RESULT = "MS932";
  
  /**
   * main処理
   * 
   * @param args 引数 - 0 処理対象XMLファイル, 1 出力XMLファイル, 2 戻り値ファイル,
   *             3 TargetId, 4 署名タグID, 5 スキーマ, 6 証明書モード,
   *             7 証明書の取得方法, 8 プロバイダハンドル
   * @throws IOException 戻り値ファイルの出力に失敗した場合
   */
  public static void main(String[] args) throws IOException {

    String strReadXml = null;
    byte[] btReadXml = null;
    String strWriteXml = null;
    // args[2] must exist, because it is read outside the try. With fewer than three arguments, an
    // uncaught index exception ends the run and no result file is written.
    String strResultFile = args[2];
    String resultErrFilePath = strResultFile + ".err";

    String strTagetId = null;
    String strSignTag = null;
    String strSchema = null;
    String strCertMode = null;

    int iResult = 0;
    String strErrInfo = "";
    String errInfoShort = "";

    String strResult = "";

    int iHandle = 0;
    
    try {

      // 処理対象XMLファイルを取得
      try {
        strReadXml = args[0];
      } catch (IndexOutOfBoundsException e) {
        throw new PKIException(e.getMessage(),
            "ReadXml-Path-is-Null", "PKI03_00.main()", e);
      }
      
      // パスがNullあるいは長さ0のパスの場合XMLファイルなし
      if (strReadXml == null || strReadXml.length() == 0) {
        // An empty path and an unreadable file both give code -1.
        throw new PKIException(-1,
            "PKI03_00.perform()");
      }

      // ファイルが存在しない場合XMLファイルなし
      try {
        btReadXml = PKIUtil.readFile(strReadXml);
      } catch (IOException e) {
        throw new PKIException(-1,
            "PKI03_00.perform()");
      }

      try {
        strWriteXml = args[1];
      } catch (IndexOutOfBoundsException e) {
        throw new PKIException(-3,
            "PKI03_00.perform()");
      }
      try {
        strTagetId = args[3];
      } catch (IndexOutOfBoundsException e) {
        throw new PKIException(-8,
            "PKI03_00.main()", e);
      }
      try {
        strSignTag = args[4];
      } catch (IndexOutOfBoundsException e) {
        throw new PKIException(-8,
            "PKI03_00.main()", e);
      }
      try {
        strSchema = args[5];
      } catch (IndexOutOfBoundsException e) {
        throw new PKIException(e.getMessage(),
            "Schema-is-Null", "PKI03_00.main()", e);
      }
      try {
        strCertMode = args[6];
      } catch (IndexOutOfBoundsException e) {
        throw new PKIException(e.getMessage(),
            "CertMode-is-Null", "PKI03_00.main()", e);
      }

      byte btMode;
      try {
        // The value must fit a byte, -128 to 127. Text that is not such a number is reported
        // like a missing argument.
        btMode = Byte.parseByte(args[7]);
      } catch (IndexOutOfBoundsException | NumberFormatException e) {
        throw new PKIException(e.getMessage(),
            "btMode-is-Null", "PKI03_00.main()", e);
      }

      try {
        // Parsed as a decimal int and handed to PKI03_01 unchanged.
        iHandle = Integer.parseInt(args[8]);
      } catch (IndexOutOfBoundsException | NumberFormatException e) {
        throw new PKIException(e.getMessage(),
            "Provider-Handle-is-Null", "PKI03_00.main()", e);
      }
      
      // CryptoAPI実行
      PKI03_01 pki0301 = new PKI03_01();
      pki0301.perform(btReadXml, strTagetId, 
          strSignTag, strSchema, strCertMode,
          btMode, iHandle);

      iResult = pki0301.getResult();
      errInfoShort = pki0301.getErrInfoShort();
      strErrInfo = pki0301.getErrInfo();
      strResult = "";

      // PKI03_01の処理結果が異常の場合 -- 異常エラーを記述したヘッダを出力
      if (iResult < 0) {
        // For example, result -1 with short text T becomes "-1,T", and the full detail goes to the
        // .err file.
        strResult = iResult + "," + errInfoShort;
        PKIUtil.writeFile(resultErrFilePath, strErrInfo, ENCTYPE_RESULT, false);
      } else {
        byte[] btSignTag = pki0301.getSignTag();
        // On success the handle reported by PKI03_01 replaces the argument value. After a failure,
        // the parsed argument value stays, or 0 if the run failed before it was parsed.
        iHandle = pki0301.getHandle();
        
        // 処理が正常の場合 -- 処理済みファイルを書き込み
        
        try {
          PKIUtil.writeFile(strWriteXml, btSignTag, false);
        } catch (IOException e) {
          throw new PKIException(-3, "PKI03_00.main()", e);
        }
        strResult = PKIUtil.makeNormalInfo();
      }
    } catch (PKIException e) {
      // Argument, file and write errors all land here; the handle line below is still appended.
      iResult = e.getErrCode();
      errInfoShort = PKIUtil.makeErrInfo(e);
      strResult = iResult + "," + errInfoShort;
      strErrInfo = PKIUtil.makeErrDetail(e);
      PKIUtil.writeFile(resultErrFilePath, strErrInfo, ENCTYPE_RESULT, false);
    }
    // 戻り値ファイル出力
    PKIUtil.writeFile(strResultFile, strResult, false);
    
    // Appended after the result text following the platform line separator. For example, handle
    // 4660 adds the line "1,4660", so the result file holds two lines.
    String strHandleData = System.getProperty("line.separator") + "1"
    + "," + String.valueOf(iHandle);
    PKIUtil.writeFile(strResultFile, strHandleData, ENCTYPE_RESULT, true);
    
  }

}
