/*
 * Signs XML with a private key from a PKCS12 file using the Java Signature API, or signs a
 * supplied SignedInfo alone. The XML path validates its arguments and converts the PKCS12 bytes
 * with CryptoAPI.convertP12. setSign then chains PKI51 for the digest and SignedInfo,
 * getCertificate for the SHA1withRSA signature and certificate, and PKI52 for the finished tag.
 * getCertificate leaves the key, signature and certificate in fields that setSign and the getters
 * read afterwards. Each perform records a result code and error texts for the getters instead of
 * throwing.
 */
package jp.co.renriza.paytax.pki;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.NoSuchElementException;

public class PKI02_01 {
  
  /**
   * Signature value from the last successful sign step; a later failed call does not clear it.
   */
  private byte[] btSign = null;

  private byte[] btSignTag = null;
  
  /**
   * Private key and certificate from the last loaded store; setSign passes x509 to PKI52.
   */
  private PrivateKey pkSec = null;
  private X509Certificate x509 = null;

  private int iResult = 0;
  private String strErrInfo = null;
  private String errInfoShort = null;
  
  /**
   * Set by setSign when PKI51 or PKI52 has already recorded its own failure, so perform returns
   * without overwriting those texts.
   */
  private boolean blErrPKI51 = false;
  private boolean blErrPKI52 = false;

  /**
   * PKCS12ファイルを使用して署名付き署名タグタグN(オブジェクト)を作成
   * @param btXmlFile 署名対象XMLファイル
   * @param btPkcs12 PKCS12ファイル
   * @param strPkcs12Pw PKCS12ファイルのパスワード
   * @param strTargetId 署名対象ファイルTagetIdの値(例:Data1)
   * @param strSignId 署名タグタグN(例:SIG1)
   * @param strSchema 署名対象XMLファイルのスキーマタイプ(例:"010403")
   */
  public void perform(byte[] btXmlFile, byte[] btPkcs12,
      String strPkcs12Pw, String strTargetId,
      String strSignId, String strSchema) {
    // Cleared at the start of each call. Otherwise a flag from an earlier failure would make a
    // later successful call return before result 0 and the empty texts are set.
    blErrPKI51 = false;
    blErrPKI52 = false;
    try {

      if (btXmlFile == null) {
        throw new PKIException(-1,
            "PKI02_01.perform()");
      }
      if(btPkcs12 == null) {
        throw new PKIException(-2,
            "PKI02_01.perform()");
      }
      if (strPkcs12Pw == null) {
        throw new PKIException("Pkcs12Pw-is-null",
            "PKI02_01.perform()", "PKI02_01.perform()");
      }
      if (strTargetId == null) {
        throw new PKIException(-8,
            "PKI02_01.perform()");
      }
      if (strSignId == null) {
        throw new PKIException(-8,
            "PKI02_01.perform()");
      }
      if (strSchema == null) {
        throw new PKIException("Schema-is-null",
            "PKI02_01.perform()", "PKI02_01.perform()");
      }

      // PKCS12ファイルを変換してから署名する
      try {
        // The same password goes to the conversion and, in getCertificate, to loading the
        // converted store and recovering its key.
        byte[] convertP12 = CryptoAPI.convertP12(btPkcs12, strPkcs12Pw
            .toCharArray());
        // A null conversion result is treated like a missing PKCS12 file, code -2.
        if (convertP12 == null) {
          throw new PKIException(-2,
              "PKI02_01.perform()");
        }
        setSign(btXmlFile, convertP12, strPkcs12Pw,
            strTargetId, strSignId, strSchema);
      } catch (UnsupportedEncodingException e1) {
        throw new PKIException(-2,
            "PKI02_01.perform()", e1);
      }
      
      // Pki51,Pki52でエラーが発生した場合、エラー情報は設定済みのため、
      // ここでは上書きせずに終了する
      if (blErrPKI51) {
        return;
      } else if (blErrPKI52) {
        return;
      }
      
    } catch(PKIException e){
      
    	// Reached for the argument checks and for every store or signature error from
    	// getCertificate, each of which carries its own code; KeyStore and Signature failures use
    	// -3.
    	iResult = e.getErrCode();
    	strErrInfo = PKIUtil.makeErrDetail(e);
    	errInfoShort = PKIUtil.makeErrInfo(e);
    	return;
    
    }
    
    iResult = 0;
    strErrInfo = "";
    errInfoShort = "";
    
  }
  
  /**
   * データに署名がされていない場合の署名
   * 
   * @param signedInfo SignedInfoタグ（署名対象）
   * @param pkcs12 PKCS12ファイルのバイト情報
   * @param pkcs12Pw パスワード
   */
  public void perform(byte[] signedInfo, byte[] pkcs12, String pkcs12Pw) {
	  
	  try {
		  
	      if (null == pkcs12) {
	        throw new PKIException(-2,
	            "PKI02_01.perform()");
	      }
	      if (null == pkcs12Pw) {
	        throw new PKIException("Pkcs12Pw-is-null",
	            "PKI02_01.perform()", "PKI02_01.perform()");
	      }
	      if (null == signedInfo) {
	        throw new PKIException("SignedInfo-is-null",
	            "PKI02_01.perform()", "PKI02_01.perform()");
	      }
	      
	      try {
		        byte[] convertP12 = CryptoAPI.convertP12(pkcs12, pkcs12Pw
		            .toCharArray());
		        
		        // Only btSign and x509 are produced here. No PKI51 or PKI52 step runs, and
		        // getSignTag keeps its earlier value.
		        getCertificate(signedInfo, convertP12, pkcs12Pw);
		        
		      } catch (UnsupportedEncodingException e1) {
		        throw new PKIException(-2,
		            "PKI02_01.perform()", e1);
		      }
		  
	  } catch (PKIException e) {
    	  iResult = e.getErrCode();
          strErrInfo = PKIUtil.makeErrDetail(e);
          errInfoShort = PKIUtil.makeErrInfo(e);
          return;
	  }
	  // Result 0 means getSignatureValue now returns the signature over signedInfo.
	  iResult = 0;
	  strErrInfo = "";
	  errInfoShort = "";
	  
  }
  

  /**
   * 指定された値で署名を作成し、証明書を取得する
   * 
   * @param btSignedInfo SignedInfoタグの値
   * @param btPkcs12 PKCS12ファイルのバイト情報
   * @param strPkcs12Pw PKCS12ファイルのパスワード
   */
  private void getCertificate(byte[] btSignedInfo, byte[] btPkcs12,
      String strPkcs12Pw) throws PKIException {
    ByteArrayInputStream baisPkcs12 = null;
    // One char array both opens the store and recovers the key, so the store password and the key
    // password must match.
    char[] chPkcs12Pass = strPkcs12Pw.toCharArray();
    KeyStore ks = null;
    String strAlias = null;

    // Only the first alias is used. An empty store makes nextElement throw NoSuchElementException,
    // reported as -3 like the other store errors.
    try {
      // The SunJSSE provider is named explicitly; if it is unavailable, the
      // NoSuchProviderException is reported as -3.
      baisPkcs12 = new ByteArrayInputStream(btPkcs12);

      // [1]KeyStoreのオブジェクトを生成する
      ks = KeyStore.getInstance("PKCS12",
          "SunJSSE");

      // [2]Keystoreをロード KeyStore
      ks.load(baisPkcs12, chPkcs12Pass);

      // エイリアス取り出し
      strAlias = ks.aliases().nextElement();

    } catch (KeyStoreException e) {
      throw new PKIException(-3,
          e.getMessage(), "KeyStore.getInstance()",
          "PKI02_01.getCertificate()", e);
    } catch (NoSuchProviderException e) {
      throw new PKIException(-3,
          e.getMessage(), "KeyStore.getInstance()",
          "PKI02_01.getCertificate()", e);
    } catch (NoSuchAlgorithmException e) {
      throw new PKIException(-3,
          e.getMessage(),
          "KeyStore.load()", "PKI02_01.getCertificate()", e);
    } catch (CertificateException e) {
      throw new PKIException(-3,
          e.getMessage(),
          "KeyStore.load()", "PKI02_01.getCertificate()", e);
    } catch (IOException e) {
      throw new PKIException(-3,
          e.getMessage(),
          "KeyStore.load()", "PKI02_01.getCertificate()", e);
    } catch (NoSuchElementException e) {
      throw new PKIException(-3,
          e.getMessage(),
          "KeyStore.aliases()", "PKI02_01.getCertificate()", e);
    }

    try {

      // [3]秘密鍵オブジェクトを生成
      Key kSec = null;
      // The key is recovered with the store password; a mismatch raises UnrecoverableKeyException,
      // reported as -3.
      kSec = ks.getKey(strAlias, chPkcs12Pass);

      // PrivateKeyにキャスト
      pkSec = (PrivateKey) kSec;

    } catch (UnrecoverableKeyException e) {
      throw new PKIException(-3, e
          .getMessage(),
          "KeyStore.getKey()", "PKI02_01.getCertificate()", e);
    } catch (NoSuchAlgorithmException e) {
      throw new PKIException(-3, e
          .getMessage(),
          "KeyStore.getKey()", "PKI02_01.getCertificate()", e);
    } catch (KeyStoreException e) {
      throw new PKIException(-3, e
          .getMessage(),
          "KeyStore.getKey()", "PKI02_01.getCertificate()", e);
    }

    // [4]Signatureオブジェクトを取得
    Signature sig = null;

    try {
      // SHA1withRSA hashes the input itself, so the caller passes the SignedInfo bytes rather than
      // a digest, unlike the IC card path.
      sig = Signature.getInstance("SHA1withRSA");
    } catch (NoSuchAlgorithmException e) {
      throw new PKIException(-3, e
          .getMessage(),
          "Signature.getInstance()", "PKI02_01.setSign()", e);
    }

    // [5]SigatureオブジェクトをPrivateKeyで署名するために初期化
    try {
      sig.initSign(pkSec);
    } catch (InvalidKeyException e) {
      throw new PKIException(-3, e
          .getMessage(),
          "Signature.initSign()", "PKI02_01.setSign()", e);
    }

    // [6]署名するデータを指定する
    try {
        sig.update(btSignedInfo);
    } catch (SignatureException e) {
      throw new PKIException(-3, e
          .getMessage(),
          "Signature.update()", "PKI02_01.setSign()", e);
    }

    // [7]署名値取得
    try {
      // The raw signature is kept in btSign and later passed to PKI52 together with x509.
      btSign = sig.sign();
    } catch (SignatureException e) {
      throw new PKIException(-3, e
          .getMessage(),
          "Signature.sign()", "PKI02_01.setSign()", e);
    }

    // [8]証明書を取得
    Certificate cf = null;
    try {
      // The certificate is read from the same alias as the key, so the signature and the
      // certificate belong to one entry.
      cf = ks.getCertificate(strAlias);
    } catch (KeyStoreException e) {
      throw new PKIException(-3, e
          .getMessage(),
          "KeyStore.getCertificate()", "PKI02_01.getCertificate()", e);
    }

    // X509に型変換
    x509 = (X509Certificate) cf;

  }

  /**
   * 公開鍵証明書以外の指定された署名付き署名タグタグN(オブジェクト)を作成
   * @param btTargetXml 署名対処XMLファイル
   * @param btPkcs12 PKCS12ファイルのバイト情報
   * @param strPkcs12Pw PKCS12ファイルのパスワード
   * @param strTargetId 署名対象ファイルTagetIdの値(例:Data1)
   * @param strSignTag 署名タグタグNの値(例:SIG1)
   * @param strSchema  署名対象XMLファイルのスキーマタイプ(例:"010403")
   */
  private void setSign(byte[] btTargetXml, byte[] btPkcs12, String strPkcs12Pw,
      String strTargetId, String strSignTag, String strSchema)
      throws PKIException {

    // On a PKI51 failure, its result and texts are stored in the fields first, then the flag is
    // set and the method returns, so perform keeps them.
    PKI51 pki51 = new PKI51();
    pki51.perform(btTargetXml, strTargetId, strSchema);
    iResult = pki51.getResult();
    strErrInfo = pki51.getErrInfo();
    errInfoShort = pki51.getErrInfoShort();
    if (iResult < 0) {
    	blErrPKI51 = true;
    	return;
    }

    // Both PKI51 outputs are needed: the SignedInfo bytes are signed, and the digest value goes
    // into the tag that PKI52 builds.
    byte[] btDig = pki51.getDigestValue();
    byte[] btSignedInfo = pki51.getSignedInfo();

    // A PKIException from here propagates to perform, whose catch then overwrites the PKI51 texts
    // stored above.
    getCertificate(btSignedInfo, btPkcs12, strPkcs12Pw);

    PKI52 pki52 = new PKI52();
    pki52.perform(btTargetXml, strTargetId, strSignTag, strSchema, btDig, x509,
        btSign);
    iResult = pki52.getResult();
    strErrInfo = pki52.getErrInfo();
    errInfoShort = pki52.getErrInfoShort();
    if (iResult < 0) {
    	blErrPKI52 = true;
    	return;
    }

    // Set only on full success; after any failure, getSignTag returns the previous value or null.
    btSignTag = pki52.getSignTag();
  }

  /**
   * 署名タグ取得メソッド
   * @return 署名付き署名タグ(PKI52)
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
   * 署名値を取得する
   * @return 署名値
   */
  public byte[] getSignatureValue() {
    return btSign;
  }
  
}
