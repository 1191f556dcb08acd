/*
 * A command-line entry point that signs an XML file with a PKCS12 key through PKI02_01 and reports
 * the outcome in files. Each input is read from a fixed argument position, and a missing argument
 * or unreadable file becomes a PKIException with its own code. On success the signed tag is
 * written to the output path. Every run that gets past reading args[4] ends by writing the result
 * file: the normal info on success, or "code,short text" on failure, with the full detail written
 * to the same path plus ".err".
 */
package jp.co.renriza.paytax.pki;

import java.io.IOException;

/**
 * PKI02_00.java
 * AP呼出し -- CryptoAPIxml署名MAIN(PKI02_01の呼び出し)
 */

public class PKI02_00 {

  /**
   * 戻り値を記述するファイルの文字コード
   */
  private static final String ENCTYPE_RESULT = "MS932";

  /**
   * main処理
   * 
   * @param args 引数 - 0 処理対象XMLファイル, 1 PKCS12ファイル, 2 PKCS12パスワード,
   *             3 出力XMLファイル, 4 戻り値ファイル, 5 TargetId, 6 署名タグID, 7 スキーマ
   *
   * @throws IOException 戻り値ファイルの出力に失敗した場合
   */
  public static void main(String[] args) throws IOException {

    String strReadXml = null;
    byte[] btReadXml = null;
    String strPkcs12 = null;
    byte[] btPkcs12 = null;
    String strPkcs12Pw = null;
    String strWriteXml = null;
    // args[4] must exist, because it is read outside the try. With fewer than five arguments, the
    // index exception is not caught and no result file is written.
    String strResultFile = args[4];
    // For example, a result path "out.txt" puts the error detail in "out.txt.err".
    String resultErrFilePath = strResultFile + ".err";

    String strTagetId = null;
    String strSignTag = null;
    String strSchema = null;

    int iResult = 0;
    String strErrInfo = "";
    String errInfoShort = "";

    String strResult = "";
    
    try {
	
	  // 処理対象XMLファイルを取得
	  try {
	    strReadXml = args[0];
	  } catch (IndexOutOfBoundsException e) {
	    throw new PKIException(e.getMessage(),
	        "ReadXml-Path-is-Null", "PKI02_00.main()", e);
	  }
	  // パスがNullあるいは長さ0のパスの場合XMLファイルなし
	  if (strReadXml == null || strReadXml.length() == 0) {
	    throw new PKIException(-1,
	        "PKI02_01.perform()");
	  }
	  // ファイルが存在しない場合XMLファイルなし
	  try {
	    // An IOException from reading is reported with code -1, the same code as an empty path, so
	    // the result file does not tell the two apart.
	    btReadXml = PKIUtil.readFile(strReadXml);
	  } catch (IOException e) {
	    throw new PKIException(-1,
	        "PKI02_01.perform()");
	  }
	  
	  // PKCS12ファイルを取得
	  try {
	    strPkcs12 = args[1];
	  } catch (IndexOutOfBoundsException e) {
	    throw new PKIException(e.getMessage(),
	        "PKCS12-Path-is-Null", "PKI02_00.main()", e);
	  }
	  // パスがNullあるいは長さ0のパスの場合PKCS12ファイルなし
	  if (strPkcs12 == null || strPkcs12.length() == 0) {
	    throw new PKIException(-2,
	        "PKI02_01.perform()");
	  }
	  // ファイルが存在しない場合PKCS12ファイルなし
	  try {
	    btPkcs12 = PKIUtil.readFile(strPkcs12);
	  } catch (IOException e) {
	    throw new PKIException(-2,
	        "PKI02_01.perform()");
	  }
	
	  try {
	    // The password may be empty; only its absence from args is an error.
	    strPkcs12Pw = args[2];
	  } catch (IndexOutOfBoundsException e) {
	    throw new PKIException(e.getMessage(),
	        "Pkcs12-PassWord-is-Null", "PKI02_00.main()", e);
	  }
	  try {
	    strWriteXml = args[3];
	  } catch (IndexOutOfBoundsException e) {
	    throw new PKIException(-3,
	        "PKI02_00.perform()");
	  }
	  try {
	    strTagetId = args[5];
	  } catch (IndexOutOfBoundsException e) {
	    throw new PKIException(-8,
	        "PKI02_00.main()", e);
	  }
	  try {
	    strSignTag = args[6];
	  } catch (IndexOutOfBoundsException e) {
	    throw new PKIException(-8,
	        "PKI02_00.main()", e);
	  }
	  try {
	    strSchema = args[7];
	  } catch (IndexOutOfBoundsException e) {
	    throw new PKIException(e.getMessage(),
	        "Schema-is-Null", "PKI02_00.main()", e);
	  }
	
	  // CryptoAPI実行
	  PKI02_01 pki0201 = new PKI02_01();
	  pki0201.perform(btReadXml, btPkcs12, strPkcs12Pw, strTagetId, strSignTag,
	      strSchema);
	
	  // PKI02_01 reports failures through its getters rather than by throwing, so the result has
	  // to be checked here.
	  iResult = pki0201.getResult();
	  errInfoShort = pki0201.getErrInfoShort();
	  strErrInfo = pki0201.getErrInfo();
	  strResult = "";
	
	  // PKI02_01の処理結果が異常の場合 -- 異常エラーを記述したヘッダを出力
	  if (iResult < 0) {
	    // For example, result -2 with short text T writes "-2,T" to the result file and the detail
	    // to the .err file.
	    strResult = iResult + "," + errInfoShort;
	    PKIUtil.writeFile(resultErrFilePath, strErrInfo, ENCTYPE_RESULT, false);
	  } else {
	    byte[] btSignTag = pki0201.getSignTag();
	
	    // 処理が正常の場合 -- 処理済みファイルを書き込み
	
	    try {
	      PKIUtil.writeFile(strWriteXml, btSignTag, false);
	    } catch (IOException e) {
	      // A failed write of the signed output becomes code -3 and goes through the catch below,
	      // so the result file still records it.
	      throw new PKIException(-3, "PKI02_00.main()", e);
	    }
	    strResult = PKIUtil.makeNormalInfo();
	  }
    } catch (PKIException e) {
      iResult = e.getErrCode();
      errInfoShort = PKIUtil.makeErrInfo(e);
      strResult = iResult + "," + errInfoShort;
      strErrInfo = PKIUtil.makeErrDetail(e);
      PKIUtil.writeFile(resultErrFilePath, strErrInfo, ENCTYPE_RESULT, false);
    }
    // 戻り値ファイル出力
    PKIUtil.writeFile(strResultFile, strResult, ENCTYPE_RESULT, false);
  }
}
