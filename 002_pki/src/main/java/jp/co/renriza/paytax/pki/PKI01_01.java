/*
 * Builds a signed signature tag for an XML document with an IC card through the JPKI crypto JNI,
 * or signs a ready hash alone. The XML path runs through setSign: PKI51 computes the hash and
 * digest value, getCertificate has the card sign that hash and returns its certificate, and PKI52
 * assembles the tag from the XML, digest, certificate and signature. The mode byte stored by each
 * perform decides whether getCertificate acquires its own provider context and whether it releases
 * it afterwards. getHandle reports the handle for reuse. Callers read the outcome through
 * getResult, getErrInfo and getErrInfoShort instead of catching exceptions.
 */
package jp.co.renriza.paytax.pki;

import java.security.cert.X509Certificate;

import jp.go.jpki.appli.JPKICryptJNI;
import jp.go.jpki.appli.JPKICryptJNIException;

public class PKI01_01 {

  private byte[] btCertif = null;
  private byte[] btSign = null;
  private X509Certificate x509cert = null;
  private int iHash = 0;
  private byte[] btSignTag = null;

  private int iResult = 0;
  private String strErrInfo = null;
  private String errInfoShort = null;

  /**
   * The default -103 is tested explicitly in getCertificate's acquire and release conditions, so
   * with it the class opens and closes its own context; every perform overwrites it.
   */
  private byte btMode = -103;
  private int iHandle = 0;

  /**
   * Set when PKI51 or PKI52 has already stored its own result and error texts, so the catch in
   * perform keeps those values instead of replacing them with the placeholder exception thrown to
   * unwind.
   */
  private boolean blErrPKI51 = false;
  private boolean blErrPKI52 = false;

  /**
   * ICカード署名付き署名タグタグN(オブジェクト)を作成
   * @param btXmlFile 署名対象XMLファイル
   * @param strTargetId 署名対象ファイルTagetIdの値(例:Data1)
   * @param strSignId 署名タグ（Signature）のID属性値 (例:SIG1)
   * @param strSchema 署名対象XMLファイルのスキーマタイプ(例:"010403")
   * @param btModeFlg 証明書の取得方法を示す値
   * @param iPHandle 暗号サービス・プロバイダハンドル
   */
  public void perform(byte[] btXmlFile, String strTargetId,
      String strSignId, String strSchema, byte btModeFlg, int iPHandle) {

    try {
      
      btMode = btModeFlg;
      iHandle = iPHandle;
      // Reset on each call, because a flag left true from an earlier failure would make a later
      // getCertificate failure return without recording its error.
      blErrPKI51 = false;
      blErrPKI52 = false;
      
      // 引数チェック
      if (btXmlFile == null) {
        throw new PKIException(-1, "PKI01_01.perform()");
      }
      if (strTargetId == null) {
        throw new PKIException(-8, "PKI01_01.perform()");
      }
      if (strSignId == null) {
        throw new PKIException(-8, "PKI01_01.perform()");
      }
      // Any failure below, from PKI51, the card or PKI52, reaches the catch as a PKIException.
      btSignTag = setSign(btXmlFile, strTargetId, strSignId, strSchema);
    } catch (PKIException e) {
    	// Pki51,Pki52でエラーが発生した場合、エラー情報は設定済みのため、
    	// ここでは上書きせずに終了する
    	if (blErrPKI51) {
    		return;
    	} else if (blErrPKI52) {
    		return;
    	}
      // Reached for argument errors and for card failures from getCertificate. For example, a null
      // btXmlFile gives iResult -1, with both texts built from the exception.
      iResult = e.getErrCode();
      strErrInfo = PKIUtil.makeErrDetail(e);
      errInfoShort = PKIUtil.makeErrInfo(e);
      return;

    }
    // Success clears both texts to empty strings, so a reused instance does not report the details
    // of an earlier failure.
    iResult = 0;
    strErrInfo = "";
    errInfoShort = "";
  }
  /**
   * ICカード署名付き署名タグタグN(オブジェクト)を作成
   * @param btSignedHash 署名対象XMLファイルのハッシュ値
   * @param btModeFlg 証明書の取得方法を示す値
   * @param iPHandle 暗号サービス・プロバイダハンドル
   */
  public void perform(byte[] btSignedHash,
      byte btModeFlg, int iPHandle) {
    try {
      
      // Stored before signing because getCertificate and getHandle read these fields, not
      // parameters.
      btMode = btModeFlg;
      iHandle = iPHandle;
      
      // Signs the given hash as is and reads no XML.
      getCertificate(btSignedHash);
      
      iResult = 0;
      strErrInfo = "";
      errInfoShort = "";
    } catch (PKIException e){
      iResult = e.getErrCode();
      strErrInfo = PKIUtil.makeErrDetail(e);
      errInfoShort = PKIUtil.makeErrInfo(e);
    }
  }

  
  /**
   * リソースの開放
   * 
   * @param iPHandle 暗号サービス・プロバイダハンドル
   * 
   */
  public void release(int iPHandle) {

    // The release runs whatever btMode is; a failure is recorded as code -4 with a detail text.
    iHandle = iPHandle;
    
    JPKICryptJNI jpkiCrypt = new JPKICryptJNI();
    try {
      jpkiCrypt.cryptReleaseContext(iHandle);
    } catch (JPKICryptJNIException e) {

      PKIException pkie = new PKIException(-4, e
          .getMessage(), "JPKICryptJNI.cryptReleaseContext()",
          "PKI01_01.release()", e);

      iResult = pkie.getErrCode();
      strErrInfo = PKIUtil.makeErrDetail(pkie);
      return;
    }
    iResult = 0;
    strErrInfo = "";

  }

  /**
   * ICカードで署名値と証明書を取得する
   * 
   * @param btSignedHash 署名対象のハッシュ値
   * 
   */
  private void getCertificate(byte[] btSignedHash)
  throws PKIException {
    
    JPKICryptJNI jpkiCrypt = new JPKICryptJNI();
    
    // A fresh context is acquired when the mode is -103 or has bit value 2 set, as with mode 2 or
    // 3. With mode 0 or 1, the handle passed to perform must already be an open context.
    if (btMode == -103 ||
        (btMode & 2) == 2) {
      try {
        iHandle = jpkiCrypt.cryptAcquireContext(0);
      } catch (JPKICryptJNIException e) {
        throw new PKIException(-4, e.getMessage(),
            "JPKICryptJNI.cryptAcquireContext()", "PKI01_01.getCertificate()", e);
      }
    }
    
    int iKey = 0;
    // On a failure from here on the key and hash are destroyed and, in a releasing mode, the
    // context is released too.
    boolean blRelease = btMode == -103 || (btMode & 1) == 1;
    try {
      iKey = jpkiCrypt.cryptGetUserKey(iHandle);
    } catch (JPKICryptJNIException e) {
      // Key and hash are passed as 0 here because neither exists yet. Later steps pass iKey or
      // iHash only while that object is live: a failed certificate read passes iKey, and a failed
      // set or sign passes iHash.
      throw JPKIUtil.cleanUp(new PKIException(-4, e.getMessage(),
          "JPKICryptJNI.cryptGetUserKey()", "PKI01_01.getCertificate()", e), blRelease, iHandle, 0, 0);
    }
    try {
      btCertif = jpkiCrypt.cryptGetCertificateValue(iKey);
    } catch (JPKICryptJNIException e) {
      throw JPKIUtil.cleanUp(new PKIException(-4, e.getMessage(),
          "JPKICryptJNI.cryptGetCertificateValue()",
          "PKI01_01.getCertificate()", e), blRelease, iHandle, iKey, 0);
    }
    try {
      // The key is needed only to read the certificate, so it is destroyed before the hash object
      // is created.
      jpkiCrypt.cryptDestroyKey(iKey);
    } catch (JPKICryptJNIException e) {
      throw JPKIUtil.cleanUp(new PKIException(-4, e.getMessage(),
          "JPKICryptJNI.cryptDestroyKey()", "PKI01_01.getCertificate()", e), blRelease, iHandle, 0, 0);
    }
    try {
      iHash = jpkiCrypt.cryptCreateHash(iHandle);
    } catch (JPKICryptJNIException e) {
      throw JPKIUtil.cleanUp(new PKIException(-4, e.getMessage(),
          "JPKICryptJNI.cryptCreateHash()", "PKI01_01.getCertificate()", e), blRelease, iHandle, 0, 0);
    }

    try {
      jpkiCrypt.cryptSetHashValue(iHash, btSignedHash);
    } catch (JPKICryptJNIException e) {
      throw JPKIUtil.cleanUp(new PKIException(-4, e.getMessage(),
          "JPKICryptJNI.cryptSetHashValue()", "PKI01_01.getCertificate()",
          e), blRelease, iHandle, 0, iHash);
    }
    try {
      // btSign holds the raw signature from the card; setSign hands it to PKI52, and
      // getSignatureValue returns it.
      btSign = jpkiCrypt.cryptSignHash(iHash);
    } catch (JPKICryptJNIException e) {
      throw JPKIUtil.cleanUp(new PKIException(-4, e.getMessage(),
          "JPKICryptJNI.cryptSignHash()", "PKI01_01.getCertificate()", e), blRelease, iHandle, 0, iHash);
    }
    try {
      jpkiCrypt.cryptDestroyHash(iHash);
    } catch (JPKICryptJNIException e) {
      throw JPKIUtil.cleanUp(new PKIException(-4, e.getMessage(),
          "JPKICryptJNI.cryptDestroyHash()", "PKI01_01.getCertificate()",
          e), blRelease, iHandle, 0, 0);
    }

    if (blRelease) {
      try {
        // A release failure here is thrown without cleanUp, since the key and hash are already
        // destroyed.
        jpkiCrypt.cryptReleaseContext(iHandle);
      } catch (JPKICryptJNIException e) {
        throw new PKIException(-4, e.getMessage(),
            "JPKICryptJNI.cryptReleaseContext()",
        "PKI01_01.getCertificate()", e);
      }
    }
    // Decoded only after all card work has succeeded, so x509cert keeps its earlier value if any
    // step before this fails.
    x509cert = PKIUtil.decodeX509(btCertif);
  }

  /**
   * ICカード署名付き署名タグタグN(オブジェクト)を作成
   * @param btTargetXml 署名対処XMLファイル
   * @param strTargetId 署名対象ファイルTagetIdの値(例:Data1)
   * @param strSignTag 署名タグタグN(例:SIG1)
   * @param strSchema 署名対象XMLファイルのスキーマタイプ(例:"010403")
   * @return 署名付き署名タグタグN
   * @throws PKIException 署名処理で異常が発生した場合
   */
  private byte[] setSign(byte[] btTargetXml, String strTargetId,
      String strSignTag, String strSchema) throws PKIException {

    PKI51 pki51 = new PKI51();
    pki51.perform(btTargetXml, strTargetId, strSchema);
    iResult = pki51.getResult();
    strErrInfo = pki51.getErrInfo();
    errInfoShort = pki51.getErrInfoShort();
    // A negative PKI51 result has its texts copied above. The flag is set before a placeholder
    // exception is thrown, and that exception serves only to leave setSign.
    if (iResult < 0) {
    	blErrPKI51 = true;
    	throw new PKIException(-1, "");
    }

    // The same PKI51 instance also supplies the digest value that PKI52 embeds later.
    byte[] btSignedHash = pki51.getSignedHash();

    getCertificate(btSignedHash);

    PKI52 pki52 = new PKI52();
    // The tag is built from the original XML plus the digest, certificate and signature produced
    // above, so getCertificate must have succeeded first.
    pki52.perform(btTargetXml, strTargetId, strSignTag, strSchema, 
        pki51.getDigestValue(), x509cert, btSign);
    iResult = pki52.getResult();
    strErrInfo = pki52.getErrInfo();
    errInfoShort = pki52.getErrInfoShort();
    if (iResult < 0) {
    	blErrPKI52 = true;
    	throw new PKIException(-1, "");
    }
    
    return pki52.getSignTag();

  }

  /**
   * 署名タグ取得メソッド
   * @return 署名付き署名タグタグN
   * 
   */
  public byte[] getSignTag() {
    return btSignTag;
  }

  /**
   * リターンコード取得メソッド
   * 
   * @return リターンコード
   * 
   */
  public int getResult() {
    return iResult;
  }

  /**
  * エラー情報取得メソッド
  * @return エラー情報
  * 
  */
  public String getErrInfo() {
    return strErrInfo;
  }

  /**
  * エラー情報取得メソッド
  * @return エラー情報
  * 
  */
  public String getErrInfoShort() {
    return errInfoShort;
  }

  /**
   * Providerのハンドルを取得する
   * @return Providerのハンドル
   */
  public int getHandle() {
    // For example, mode 2 or 0 returns the stored handle and mode 1 returns 0. The default -103
    // also returns 0, because -103 & 2 is 0.
    if ((btMode & 2) == 
    			2 ||
    			btMode == 0) {
      return iHandle;
    }
    return 0;
  }
  
  /**
   * 公開鍵証明書を取得する
   * @return 公開鍵証明書(X509Certificate)
   */
  public X509Certificate getX509Certificate() {
    return x509cert;
  }

  /**
   * 署名値を取得する
   * @return 署名値
   */
  public byte[] getSignatureValue() {
    return btSign;
  }
  
}
