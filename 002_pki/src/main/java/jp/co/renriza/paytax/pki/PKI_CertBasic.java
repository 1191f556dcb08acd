/*
 * Reads an X509Certificate into display strings: version, serial number, issuer and subject text,
 * validity times in three formats, public-key algorithm and value, and, for some certificate
 * kinds, alternate names and a registration number. getBasicField drives the whole read. It clears
 * the fields, then has separateIssuer parse the DER issuer name and classify the certificate into
 * the shared strCertType field. It then has separateSubject parse the subject with an index table
 * chosen by that type, and finally joins selected entries per type. Each index table is a list of
 * paths passed to the inherited getValueParent; after the leading result element is dropped, slot
 * i holds row i, so rows ending in 0 land on even slots and rows ending in 1 on odd slots, and the
 * odd slots are the ones joined and compared. The getters return an empty string for null, and
 * some cut values to a display width in which full-width characters count as two.
 */
package jp.co.renriza.paytax.pki;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import javax.security.auth.x500.X500Principal;

/**
 * Holds the values of one certificate at a time; each getBasicField call starts by clearing every
 * field, so an instance reflects only the last certificate read.
 */
public class PKI_CertBasic extends PKI_CertAbst
{
  /**	リソースキー：国名 */
  public static final String KEY_COUNTRY = "cert.country";
  /**	リソースキー：公的個人認証（組織名） */
  public static final String KEY_TYPE_JPKI_ORG = "cert.type.jpki.org";
  /**	リソースキー：商業登記（組織名） */
  public static final String KEY_TYPE_SYOUGYOU_ORG = "cert.type.syogyou.org";
  /**	リソースキー：商業登記（部署名） */
  public static final String KEY_TYPE_SYOUGYOU_ORGUNIT = "cert.type.syogyou.orgunit";
  /**	リソースキー：税理士（組織名） */
  public static final String KEY_TYPE_ZEIRISHI_ORG = "cert.type.zeirishi.org";
  /**	リソースキー：税理士（部署名） */
  public static final String KEY_TYPE_ZEIRISHI_ORGUNIT = "cert.type.zeirishi.orgunit";
  /**	リソースキー：MJS（組織名） */
  public static final String KEY_TYPE_MJS_ORG = "cert.type.mjs.org";
  /**	リソースキー：MJS（部署名） */
  public static final String KEY_TYPE_MJS_ORGUNIT = "cert.type.mjs.orgunit";
  /**	リソースキー：TDB（組織名） */
  public static final String KEY_TYPE_TDB_ORG = "cert.type.tdb.org";
  /**	リソースキー：TDB（部署名） */
  public static final String KEY_TYPE_TDB_ORGUNIT = "cert.type.tdb.orgunit";
  /**	リソースキー：商工会議所（組織名） */
  public static final String KEY_TYPE_CCI_ORG = "cert.type.cci.org";
  /**	リソースキー：商工会議所（部署名） */
  public static final String KEY_TYPE_CCI_ORGUNIT = "cert.type.cci.orgunit";
  /**	リソースキー：AOSIGN（組織名） */
  public static final String KEY_TYPE_AO_ORG = "cert.type.ao.org";
  /**	リソースキー：AOSIGN（部署名） */
  public static final String KEY_TYPE_AO_ORGUNIT = "cert.type.ao.orgunit";
  /**	リソースキー：CTI（組織名）*/
  public static final String KEY_TYPE_CTI_ORG = "cert.type.cti.org";
  /**	リソースキー：CTI（部署名）*/
  public static final String KEY_TYPE_CTI_ORGUNIT = "cert.type.cti.orgunit";
  /**	リソースキー：メディアサプライ（組織名）*/
  public static final String KEY_TYPE_MEDIASUPPLY_ORG = "cert.type.eprobatio.org";
  /**	リソースキー：メディアサプライ（部署名）*/
  public static final String KEY_TYPE_MEDIASUPPLY_ORGUNIT = "cert.type.eprobatio.orgunit";
  /**	リソースキー：APPLIE（組織名）*/
  public static final String KEY_TYPE_APPLIE_ORG = "cert.type.eprobatio2.org";
  /**	リソースキー：APPLIE（部署名）*/
  public static final String KEY_TYPE_APPLIE_ORGUNIT = "cert.type.eprobatio2.orgunit";
  /**	リソースキー：TOiNX（組織名）*/
  public static final String KEY_TYPE_TOINX_ORG = "cert.type.toinx.org";
  /**	リソースキー：TOiNX（部署名）*/
  public static final String KEY_TYPE_TOINX_ORGUNIT = "cert.type.toinx.orgunit";
  /**	リソースキー：セコム（組織名）*/
  public static final String KEY_TYPE_SECOM_ORG = "cert.type.secom.org";
  /**	リソースキー：セコム（部署名）*/
  public static final String KEY_TYPE_SECOM_ORGUNIT = "cert.type.secom.orgunit";
  /**	リソースキー：MJSCA（組織名）*/
  public static final String KEY_TYPE_MJSCA_ORG = "cert.type.mjsca.org";
  /**	リソースキー：MJSCA（部署名）*/
  public static final String KEY_TYPE_MJSCA_ORGUNIT = "cert.type.mjsca.orgunit";
  /**	リソースキー：YONDEN（組織名）*/
  public static final String KEY_TYPE_YONDEN_ORG = "cert.type.yonden.org";
  /**	リソースキー：YONDEN（部署名）*/
  public static final String KEY_TYPE_YONDEN_ORGUNIT = "cert.type.yonden.orgunit";
  /**	リソースキー：JAPAN（組織名）*/
  public static final String KEY_TYPE_JAPAN_ORG = "cert.type.japan.org";
  /**	リソースキー：JAPAN（部署名）*/
  public static final String KEY_TYPE_JAPAN_ORGUNIT = "cert.type.japan.orgunit";
  /**	リソースキー：地方公共団体組織認証（組織名）*/
  public static final String KEY_TYPE_LGPKI_ORG = "cert.type.lgpki.org";
  /**	リソースキー：政府認証基盤（組織名）*/
  public static final String KEY_TYPE_GPKI_ORG = "cert.type.gpki.org";
  /**	リソースキー：政府認証基盤（部署名）*/
  public static final String KEY_TYPE_GPKI_ORGUNIT = "cert.type.gpki.orgunit";
  
  /**	証明書種類：個人 */
  public static final String CERT_TYPE_KOJIN = "K";
  /**	証明書種類：商業登記 */
  public static final String CERT_TYPE_SYOUGYOU = "S";
  /**	証明書種類：税理士 */
  public static final String CERT_TYPE_ZEIRISHI = "Z";
  /**	証明書種類：MJS（type2） */
  public static final String CERT_TYPE_MJS_TYPE2 = "M";
  /**	証明書種類：MJS（standard9） */
  public static final String CERT_TYPE_MJS_STD9 = "9";
  /**	証明書種類：TDB */
  public static final String CERT_TYPE_TEIKOKU = "T";
  /**	証明書種類：商工会議所 */
  public static final String CERT_TYPE_CHAMBER_COMMERCE_INDUSTRY = "N";
  /**	証明書種類：AOSIGN */
  public static final String CERT_TYPE_AOSIGN = "A";
  /**	証明書種類：法人 */
  public static final String CERT_TYPE_HOUJIN = "D";
  /**	証明書種類：CTI */
  public static final String CERT_TYPE_CTI = "C";
  /**	証明書種類：メディアサプライ */
  public static final String CERT_TYPE_MEDIA_SUPPLY = "P";
  /**	証明書種類：APPLIE */
  public static final String CERT_TYPE_APPLIE = "2";
  /**	証明書種類：TOiNX */
  public static final String CERT_TYPE_TOiNX = "E";
  /**	証明書種類：セコム */
  public static final String CERT_TYPE_SECOM = "R";
  /**	証明書種類：MJSCA */
  public static final String CERT_TYPE_MJSCA = "J";
  /**	証明書種類：YONDEN */
  public static final String CERT_TYPE_YONDEN = "Y";
  /**	証明書種類：JAPAN */
  public static final String CERT_TYPE_JAPAN = "X";
  /**	証明書種類：地方公共団体組織認証 */
  public static final String CERT_TYPE_LGPKI = "L";
  /**	証明書種類：商工会議所(1E) */
  public static final String CERT_TYPE_SYOUKOU_1E = "B";
  /**	証明書種類：商工会議所(1G) */
  public static final String CERT_TYPE_SYOUKOU_1G = "G";
  /**	証明書種類：JPKI */
  public static final String CERT_TYPE_JPKI = "KK";
  /**	証明書種類：政府認証基盤 */
  public static final String CERT_TYPE_GPKI = "I";
  
  
  /**	商工会議所タイプ：A	*/
  private static final String SYOUKOU_TYPE_A = "A";
  /**	商工会議所タイプ：E	*/
  private static final String SYOUKOU_TYPE_E = "E";
  /**	商工会議所タイプ：G	*/
  private static final String SYOUKOU_TYPE_G = "G";
  
  /**	証明書種類	*/
  private String strCertType = "";

  /**	インデックスの構成:issuerの場合	*/
  private static final int[][] INDEX_ISSUER =
  {
    {0,0,0,0},	//C, O, OU
    {0,0,0,1},
    {0,1,0,0},
    {0,1,0,1},
    {0,2,0,0},
    {0,2,0,1}
  };
  
  /**	インデックスの構成:issuerの場合（9/M/T/Z以外）	*/
  private static final int[][] INDEX_ISSUER2 =
  {
    {0,0,0,0},
    {0,0,0,1},
    {0,1,0,0},
    {0,1,0,1},
    {0,2,0,0},
    {0,2,0,1},
    {0,3,0,0},
    {0,3,0,1}
  };
  
  /**	インデックスの構成:subjectの場合	*/
  private static final int[][] INDEX_SUBJECT =
  {
    {0,0,0,0},
    {0,0,0,1},
    {0,1,0,0},
    {0,1,0,1},
    {0,2,0,0},
    {0,2,0,1},
    {0,3,0,0},
    {0,3,0,1}
  };
  
  /**	インデックスの構成:subjectの場合（9/M/N/E/Y）	*/
  private static final int[][] INDEX_SUBJECT2 =
  {
    {0,0,0,0},
    {0,0,0,1},
    {0,1,0,0},
    {0,1,0,1},
    {0,2,0,0},
    {0,2,0,1},
    {0,3,0,0},
    {0,3,0,1},
    {0,4,0,0},
    {0,4,0,1}
  };
  
  
  /**	インデックスの構成:subjectの場合（T/C/X） */
  private static final int[][] INDEX_SUBJECT3 =
  {
	  {0,0,0,0},
	  {0,0,0,1},
	  {0,1,0,0},
	  {0,1,0,1},
	  {0,2,0,0},
	  {0,2,0,1},
	  {0,3,0,0},
	  {0,3,0,1},
	  {0,4,0,0},
	  {0,4,0,1},
	  {0,5,0,0},
	  {0,5,0,1},
	  {0,6,0,0},
	  {0,6,0,1}
  };
  
  /**	インデックスの構成:subjectの場合（商業登記） */
  private static final int[][] INDEX_SUBJECT4 =
  {
    {0,0,0,0},
    {0,0,0,1},
    {0,1,0,0},
    {0,1,0,1},
    {0,2,0,0},
    {0,2,0,1}
  };

  /**	インデックスの構成:subjectの場合（セコム） */
  private static final int[][] INDEX_SUBJECT5 =
  {
	{0,0,0,0},
	{0,0,0,1},
	{0,1,0,0},
	{0,1,0,1},
	{0,2,0,0},
	{0,2,0,1},
	{0,3,0,0},
	{0,3,0,1},
	{0,4,0,0},
    {0,4,0,1},
    {0,4,1,0},
    {0,4,1,1}
  };
  
  /** インデックスの構成:subjectの場合（地方公共団体組織認証） */
  private static final int[][] INDEX_SUBJECT6 =
  {
	{0,0,0,0},
	{0,0,0,1},
	{0,1,0,0},
	{0,1,0,1},
	{0,2,0,0},
	{0,2,0,1},
	{0,3,0,0},
	{0,3,0,1},
	{0,4,0,0},
    {0,4,0,1},
    {0,5,0,0},
    {0,5,0,1},
    {0,6,0,0},
    {0,6,0,1},
    {0,7,0,0},
    {0,7,0,1},
    {0,8,0,0},
    {0,8,0,1},
    {0,9,0,0},
    {0,9,0,1},
    {0,10,0,0},
    {0,10,0,1},
    {0,11,0,0},
    {0,11,0,1}
  };
  
  /** インデックスの構成:subjectの場合（政府認証基盤） */
  private static final int[][] INDEX_SUBJECT7 =
  {
	{0,0,0,0},
	{0,0,0,1},
	{0,1,0,0},
	{0,1,0,1},
	{0,2,0,0},
	{0,2,0,1},
	{0,3,0,0},
	{0,3,0,1},
	{0,4,0,0},
    {0,4,0,1},
    {0,5,0,0},
    {0,5,0,1},
    {0,6,0,0},
    {0,6,0,1},
    {0,7,0,0},
    {0,7,0,1},
    {0,8,0,0},
    {0,8,0,1},
    {0,9,0,0},
    {0,9,0,1},
    {0,10,0,0},
    {0,10,0,1}
  };
  
  /**	証明書バージョンを格納	*/
  private String strCertificateVersion = "";
  /**	シリアル番号を格納	*/
  private String strSerialNumber = "";
  /**	認証局情報を格納	*/
  private String strIssuer = "";
  /**	認証局情報（略）を格納*/
  private String strIssuerShortName = "";
  /**	証明書有効期限（開始：UTC時間）を格納	*/
  private String strValidityNotBeforeUTCTime = "";
  /**	証明書有効期限（終了：UTC時間）を格納	*/
  private String strValidityNotAfterUTCTime = "";
  /**	証明書有効期限（開始：現地時間）を格納	*/
  private String strValidityNotBeforeLocalTime = "";
  /**	証明書有効期限（終了：現地時間）を格納	*/
  private String strValidityNotAfterLocalTime = "";
  /**	証明書使用者情報を格納	*/
  private String strSubject = "";
  /**	アルゴリズム種別（公開鍵種別）を格納	*/
  private String strAlgorithm = "";
  /**	公開鍵を格納	*/
  private String strSubjectPublicKey = "";
  /**	issuer情報の代替	*/
  private String strIssuerAltName = "";
  /**	subject情報の代替	*/
  private String strSubjectAltName = "";
  /**	登録番号	*/
  private String strRegistrationNumber = "";
  /**	ローカル時間（短縮版）Validity.from	*/
  private String strValidityNotBeforeLocalTimeShort = "";
  /**	ローカル時間（短縮版）Validity.until	*/
  private String strValidityNotAfterLocalTimeShort = "";
  
  /**	シリアル番号	*/
  private static final int V_SERIALNUMBER = 64;
  /**	認証局情報(略形)	*/
  private static final int V_ISSUERSHORTNAME = 80;
  /**	有効期限From（現地時間）	*/
  private static final int V_BEFORELOCALTIME = 8;
  /**	有効期限To（現地時間）	*/
  private static final int V_AFTERLOCALTIME = 8;
  /**	認証局情報（代替）	*/
  private static final int V_ISSUERALTNAME = 256;
  /**	使用者別代替名	*/
  private static final int V_SUBJECTALTNAME = 160;
  /**	登録番号	*/
  private static final int V_REGISTRATIONNUMBER = 15;
  /** 登録番号として末尾から取り出す桁数 */
  private static final int V_REGISTRATIONNUMBER_CNT = 7;
  
  /** OID：Common Name	*/
  private static final String OID_COMMON_NAME = "2.5.4.3";
  
  /**
   * Resets every parsed value, the certificate type included, to an empty string, so a new read
   * does not mix with values left from an earlier certificate.
   */
  public void initVariableBasic()
  {
    strCertType = "";
    strCertificateVersion = "";
    strSerialNumber = "";
    strIssuer = "";
    strIssuerShortName = "";
    strValidityNotBeforeUTCTime = "";
    strValidityNotAfterUTCTime = "";
    strValidityNotBeforeLocalTime = "";
    strValidityNotAfterLocalTime = "";
    strSubject = "";
    strAlgorithm = "";
    strSubjectPublicKey = "";
    strIssuerAltName = "";
    strSubjectAltName = "";
    strRegistrationNumber = "";
    strValidityNotBeforeLocalTimeShort = "";
    strValidityNotAfterLocalTimeShort = "";
  }
  
  /**
   * Works in a fixed order: the issuer comes first because separateIssuer sets strCertType, which
   * separateSubject and every type branch below read. If the issuer matches no known kind,
   * getCertType throws PKIException before any field is assigned, so all fields stay empty from
   * the reset.
   */
  protected void getBasicField(X509Certificate cert) throws PKIException
  {
    //初期化
    initVariableBasic();
    int iVer = cert.getVersion();
    BigInteger biNumber = cert.getSerialNumber();
    //証明書有効日（from)
    Date notBefore = cert.getNotBefore();
    //証明書有効日(until)
    Date notAfter = cert.getNotAfter();
    X500Principal x500Issuer = cert.getIssuerX500Principal();
    // This local array shadows the strIssuer field; slots 1, 3 and 5 hold the country,
    // organisation and unit values compared in getCertType, and slot 7 exists only for types that
    // received the longer INDEX_ISSUER2 table.
    String[] strIssuer = separateIssuer(x500Issuer.getEncoded());
    X500Principal x500Subject = cert.getSubjectX500Principal();
    // Passes the type just set by separateIssuer; separateSubject can still change the field to G
    // or B for chamber-of-commerce certificates, and the branches below read the field afterwards,
    // so they see the refined type.
    String[] strSubject = separateSubject(x500Subject.getEncoded(), strCertType);
    PublicKey pk = cert.getPublicKey();
    // After getPublicKey shifts its result, slot 0 holds the algorithm and slot 2 the key value;
    // these are the only two slots used further down.
    String[] strKeyInfo = getPublicKey(pk.getEncoded());
    //各プロパティに格納
    strCertificateVersion = String.valueOf(iVer);
    strSerialNumber = DispUtil.formatSerialNumber(biNumber);
    //Issuer
    this.strIssuer = strIssuer[1] + " " + strIssuer[3] + " " + strIssuer[5];
    //証明書種類が個人・商業登記であれば、strIssuer[7]も付加する。
    if(CERT_TYPE_KOJIN.equals(strCertType) || CERT_TYPE_SYOUGYOU.equals(strCertType))
    {
      // Only K and S append slot 7; both fall outside 9/M/T/Z, so separateIssuer gave them the
      // eight-entry array and slot 7 is in range.
      this.strIssuer = this.strIssuer + " " + strIssuer[7];
    }
    // The short name drops the country and the separating spaces, e.g. organisation "ABC" and unit
    // "CA1" give "ABCCA1"; getIssuerShortName later cuts it to 80 width units.
    strIssuerShortName = strIssuer[3] + strIssuer[5];
    if(CERT_TYPE_KOJIN.equals(strCertType) || CERT_TYPE_SYOUGYOU.equals(strCertType))
    {
      strIssuerShortName = strIssuerShortName + strIssuer[7];
    }
    //日付 utcTime
    strValidityNotBeforeUTCTime = DispUtil.toStringUTCTime(notBefore);
    strValidityNotAfterUTCTime = DispUtil.toStringUTCTime(notAfter);
    //日付 localTime
    strValidityNotBeforeLocalTime = DispUtil.toStringJSTTime(notBefore);
    strValidityNotAfterLocalTime = DispUtil.toStringJSTTime(notAfter);
    //日付 短縮版
    strValidityNotBeforeLocalTimeShort = DispUtil.toStringJSTTimeShort(notBefore);
    strValidityNotAfterLocalTimeShort = DispUtil.toStringJSTTimeShort(notAfter);
    // Each type joins a different number of odd slots, matching the table separateSubject chose;
    // e.g. type T uses the fourteen-entry INDEX_SUBJECT3, and its branch joins slots 1, 3, 5, 7, 9
    // and 11.
    this.strSubject = strSubject[1] + " " + strSubject[3] + " " + strSubject[5];
    //証明書種類が個人/税理士/AOSIGN/APPLIE/メディアサプライ/MJSCAの場合
    if(CERT_TYPE_KOJIN.equals(strCertType) || CERT_TYPE_ZEIRISHI.equals(strCertType)
   		 || (CERT_TYPE_AOSIGN.equals(strCertType)
                   || CERT_TYPE_APPLIE.equals(strCertType) || CERT_TYPE_MEDIA_SUPPLY.equals(strCertType) || CERT_TYPE_MJSCA.equals(strCertType)))
    {
      // These kinds all receive the eight-entry INDEX_SUBJECT table, so slot 7 is its last value
      // slot.
      this.strSubject = this.strSubject + " " + strSubject[7];
    }
    //証明書種類が9/M/商工会議所/CTI/TOiNX/YONDEN/1Gの場合
    else if(CERT_TYPE_MJS_STD9.equals(strCertType) || CERT_TYPE_MJS_TYPE2.equals(strCertType)
            || CERT_TYPE_CHAMBER_COMMERCE_INDUSTRY.equals(strCertType) || CERT_TYPE_CTI.equals(strCertType)
            || CERT_TYPE_TOiNX.equals(strCertType) || CERT_TYPE_YONDEN.equals(strCertType)
            || CERT_TYPE_SYOUKOU_1G.equals(strCertType))
    {
      // A chamber-of-commerce certificate refined to G lands here with its ten-entry array; one
      // refined to B matches none of these branches and keeps only slots 1, 3 and 5, which fit its
      // six-entry array. Type S also keeps only those three slots.
      this.strSubject = this.strSubject + " " + strSubject[7] + " " + strSubject[9];
    }
    else if(CERT_TYPE_TEIKOKU.equals(strCertType) || CERT_TYPE_SECOM.equals(strCertType)){
    	// Secom uses the twelve-entry INDEX_SUBJECT5 and T the fourteen-entry INDEX_SUBJECT3, so
    	// slot 11 exists for both.
    	this.strSubject = this.strSubject + " " + strSubject[7] + " " + strSubject[9] + " " + strSubject[11];
    }
    else if(CERT_TYPE_JAPAN.equals(strCertType)){
    	// JAPAN shares INDEX_SUBJECT3 with T and CTI but also joins slot 13, the last value slot
    	// of that table.
    	this.strSubject = this.strSubject + " " + strSubject[7] + " " + strSubject[9] + " " + strSubject[11] + " " + strSubject[13];
    }else if(CERT_TYPE_LGPKI.equals(strCertType)){
      // Nine value slots from the 24-entry INDEX_SUBJECT6 are joined; trim removes the leading or
      // trailing spaces left when the first or last of them is empty.
      this.strSubject = this.strSubject + " " + strSubject[7] + " " + strSubject[9] + " " + strSubject[11] + " " + strSubject[13]
        + " " + strSubject[15] + " " + strSubject[17] + " " + strSubject[19] + " " + strSubject[21] + " " + strSubject[23];
      this.strSubject = this.strSubject.trim();
    }else if(CERT_TYPE_GPKI.equals(strCertType)){
    	// The same joining applies to GPKI, with eight value slots from the 22-entry
    	// INDEX_SUBJECT7, also trimmed.
    	this.strSubject = this.strSubject + " " + strSubject[7] + " " + strSubject[9] + " " + strSubject[11] + " " + strSubject[13]
            + " " + strSubject[15] + " " + strSubject[17] + " " + strSubject[19] + " " + strSubject[21];
        this.strSubject = this.strSubject.trim();
    }
    //公開鍵アルゴリズム
    strAlgorithm = strKeyInfo[0];
    //Subject PublicKey
    strSubjectPublicKey = strKeyInfo[2];
    
    //登録番号を取得
    //証明書種類が税理士の場合
    if(CERT_TYPE_ZEIRISHI.equals(strCertType))
    {
      // Only type Z fills the registration number, and only Z, Secom and LGPKI set an issuer
      // alternate name; every other kind leaves these fields empty.
      strIssuerAltName = strIssuer[5];
      strSubjectAltName = strSubject[7];
      // Keeps the last seven characters of subject slot 5, e.g. "ABC1234567" becomes "1234567". A
      // value shorter than seven characters makes substring throw StringIndexOutOfBoundsException,
      // which is not wrapped as PKIException.
      strRegistrationNumber = strSubject[5].substring(strSubject[5].length() - V_REGISTRATIONNUMBER_CNT);
    }
    //証明書種類がセコムの場合
    else if(CERT_TYPE_SECOM.equals(strCertType))
    {
    	// Joins the issuer organisation and unit with one space, without the country.
    	strIssuerAltName = strIssuer[3] + " " + strIssuer[5];
    	// Looks for the common-name OID among the subject entries and takes the entry after it;
    	// the first match wins, and with no match the subject alternate name stays empty.
    	for(int iCnt=0; iCnt<strSubject.length; iCnt++)
    	{
    		if(OID_COMMON_NAME.equals(strSubject[iCnt]))
    		{
    			strSubjectAltName = strSubject[iCnt+1];
    			break;
    		}
    	}
    }
    else if(CERT_TYPE_LGPKI.equals(strCertType)){
    	strIssuerAltName = strIssuer[3] + " " + strIssuer[5];
    }
  }
  
  /**
   * 発行者情報から証明書種類を取得
   */
  private String getCertType(String[] strIssuer) throws PKIException
  {
    // Loads every comparison string from PKI_Resource on each call, before any test runs. The
    // tests then run in a fixed order, and the first match returns its type code.
    String strCountry = PKI_Resource.getConstantItem(KEY_COUNTRY);
    String strJpkiOrg = PKI_Resource.getConstantItem(KEY_TYPE_JPKI_ORG);
    String strSyogyouOrg = PKI_Resource.getConstantItem(KEY_TYPE_SYOUGYOU_ORG);
    String strSyogyouOrgUnit = PKI_Resource.getConstantItem(KEY_TYPE_SYOUGYOU_ORGUNIT);
    String strZeirishiOrg = PKI_Resource.getConstantItem(KEY_TYPE_ZEIRISHI_ORG);
    String strZeirishiOrgUnit = PKI_Resource.getConstantItem(KEY_TYPE_ZEIRISHI_ORGUNIT);
    String strMJSOrg = PKI_Resource.getConstantItem(KEY_TYPE_MJS_ORG);
    String strMJSOrgUnit = PKI_Resource.getConstantItem(KEY_TYPE_MJS_ORGUNIT);
    String strTDBOrg = PKI_Resource.getConstantItem(KEY_TYPE_TDB_ORG);
    String strTDBOrgUnit = PKI_Resource.getConstantItem(KEY_TYPE_TDB_ORGUNIT);
    String strCCIOrg = PKI_Resource.getConstantItem(KEY_TYPE_CCI_ORG);
    String strCCIOrgUnit = PKI_Resource.getConstantItem(KEY_TYPE_CCI_ORGUNIT);
    String strAOOrg = PKI_Resource.getConstantItem(KEY_TYPE_AO_ORG);
    String strAOOrgUnit = PKI_Resource.getConstantItem(KEY_TYPE_AO_ORGUNIT);
    String strCTIOrg = PKI_Resource.getConstantItem(KEY_TYPE_CTI_ORG);
    String strCTIOrgUnit = PKI_Resource.getConstantItem(KEY_TYPE_CTI_ORGUNIT);
    String strEPOrg = PKI_Resource.getConstantItem(KEY_TYPE_MEDIASUPPLY_ORG);
    String strEPOrgUnit = PKI_Resource.getConstantItem(KEY_TYPE_MEDIASUPPLY_ORGUNIT);
    String strEP2Org = PKI_Resource.getConstantItem(KEY_TYPE_APPLIE_ORG);
    String strEP2OrgUnit = PKI_Resource.getConstantItem(KEY_TYPE_APPLIE_ORGUNIT);
    String strTOiNXOrg = PKI_Resource.getConstantItem(KEY_TYPE_TOINX_ORG);
    String strTOiNXOrgUnit = PKI_Resource.getConstantItem(KEY_TYPE_TOINX_ORGUNIT);
    String strSecomOrg = PKI_Resource.getConstantItem(KEY_TYPE_SECOM_ORG);
    String strSecomOrgUnit = PKI_Resource.getConstantItem(KEY_TYPE_SECOM_ORGUNIT);
    String strMJSCAOrg = PKI_Resource.getConstantItem(KEY_TYPE_MJSCA_ORG);
    String strMJSCAOrgUnit = PKI_Resource.getConstantItem(KEY_TYPE_MJSCA_ORGUNIT);
    String strYondenOrg = PKI_Resource.getConstantItem(KEY_TYPE_YONDEN_ORG);
    String strYondenOrgUnit = PKI_Resource.getConstantItem(KEY_TYPE_YONDEN_ORGUNIT);
    String strJapanOrg = PKI_Resource.getConstantItem(KEY_TYPE_JAPAN_ORG);
    String strJapanOrgUnit = PKI_Resource.getConstantItem(KEY_TYPE_JAPAN_ORGUNIT);
    String strLgpkiOrg = PKI_Resource.getConstantItem(KEY_TYPE_LGPKI_ORG);
    String gPkiOrg = PKI_Resource.getConstantItem(KEY_TYPE_GPKI_ORG);
    String gPkiOrgUnit = PKI_Resource.getConstantItem(KEY_TYPE_GPKI_ORGUNIT);
    //国名（C）と組織名（O）の前方一致で判定
    if(strIssuer[1].equals(strCountry) && strIssuer[3].startsWith(strJpkiOrg))
    {
      // JPKI is matched on country plus an organisation prefix, with the unit ignored, so any
      // issuer whose organisation starts with that text is type K whatever follows it.
      return CERT_TYPE_KOJIN;
    }
    //以降は国名（C）・組織名（O）・部署名（OU）で判定
    else if(strIssuer[1].equals(strCountry) && strIssuer[3].equals(strSyogyouOrg)
                                            && strIssuer[5].equals(strSyogyouOrgUnit))
    {
    	return CERT_TYPE_SYOUGYOU;
    }
    else if(strIssuer[1].equals(strCountry) && strIssuer[3].equals(strZeirishiOrg)
                                            && strIssuer[5].equals(strZeirishiOrgUnit))
    {
      return CERT_TYPE_ZEIRISHI;
    }
    else if(strIssuer[1].equals(strCountry) && strIssuer[3].equals(strMJSOrg)
                                            && strIssuer[5].equals(strMJSOrgUnit))
    {
      return CERT_TYPE_MJS_TYPE2;
    }
    else if(strIssuer[1].equals(strCountry) && strIssuer[3].equals(strTDBOrg)
                                            && strIssuer[5].equals(strTDBOrgUnit))
    {
      return CERT_TYPE_TEIKOKU;
    }
    else if(strIssuer[1].equals(strCountry) && strIssuer[3].equals(strCCIOrg)
                                            && strIssuer[5].equals(strCCIOrgUnit))
    {
      return CERT_TYPE_CHAMBER_COMMERCE_INDUSTRY;
    }
    else if(strIssuer[1].equals(strCountry) && strIssuer[3].equals(strAOOrg)
                                            && strIssuer[5].equals(strAOOrgUnit))
    {
      return CERT_TYPE_AOSIGN;
    }
    else if(strIssuer[1].equals(strCountry) && strIssuer[3].equals(strCTIOrg)
                                            && strIssuer[5].equals(strCTIOrgUnit))
    {
      return CERT_TYPE_CTI;
    }
    else if(strIssuer[1].equals(strCountry) && strIssuer[3].equals(strEP2Org)
                                            && strIssuer[5].equals(strEP2OrgUnit))
    {
      // APPLIE is tested before the media-supply pair, so an issuer matching both pairs is typed
      // as APPLIE.
      return CERT_TYPE_APPLIE;
    }
    else if(strIssuer[1].equals(strCountry) && strIssuer[3].equals(strEPOrg)
                                            && strIssuer[5].equals(strEPOrgUnit))
    {
      return CERT_TYPE_MEDIA_SUPPLY;
    }
    else if(strIssuer[1].equals(strCountry) && strIssuer[3].equals(strTOiNXOrg)
                                            && strIssuer[5].equals(strTOiNXOrgUnit))
    {
    	return CERT_TYPE_TOiNX;
    }
    else if(strIssuer[1].equals(strCountry) && strIssuer[3].equals(strSecomOrg)
                                            && strIssuer[5].equals(strSecomOrgUnit))
    {
    	return CERT_TYPE_SECOM;
    }
    else if(strIssuer[1].equals(strCountry) && strIssuer[3].equals(strMJSCAOrg)
                                            && strIssuer[5].equals(strMJSCAOrgUnit))
    {
    	return CERT_TYPE_MJSCA;
    }
    else if(strIssuer[1].equals(strCountry) && strIssuer[3].equals(strYondenOrg)
                                            && strIssuer[5].equals(strYondenOrgUnit))
    {
    	return CERT_TYPE_YONDEN;
    }
    else if(strIssuer[1].equals(strCountry) && strIssuer[3].equals(strJapanOrg)
    		                            && strIssuer[5].equals(strJapanOrgUnit))
    {
    	return CERT_TYPE_JAPAN;
    }
    else if(strIssuer[1].equals(strCountry) && strIssuer[3].equals(strLgpkiOrg))
    {
      // Like JPKI, LGPKI ignores the unit, but it needs an exact organisation match.
      return CERT_TYPE_LGPKI;
    }
    else if(strIssuer[1].equals(strCountry) && strIssuer[3].equals(gPkiOrg)
                                            && strIssuer[5].equals(gPkiOrgUnit))
    {
      return CERT_TYPE_GPKI;
    }
    else
    {
      // No match is treated as an error rather than given a default type, so getBasicField stops
      // before filling any field.
      throw(new PKIException(-7, "PKICertBasic.getCertType()"));
    }
  }

  /**
   * Returns the type from the last getBasicField call, which may be G or B as refined by
   * separateSubject; it is empty after initVariableBasic or when classification failed.
   */
  public String getCertType()
  {
    return strCertType;
  }
  
  /**
   * 公開鍵情報の取得を行う
   */
  private String[] getPublicKey(byte[] btKey) throws PKIException
  {
    // This four-element array is replaced by getValueParent's result; only slots 1 to 3 of that
    // result are kept.
    String[] strKeyInfo = new String[4];
    PKI_ASN1Parser parser = new PKI_ASN1Parser();
    List lstResult = new ArrayList();
    try
    {
      parser.parse(btKey, lstResult);
    // Three paths into the parsed key structure; with the leading slot that getValueParent
    // returns, they give the four entries shifted below.
    int[][] iSeq =
  	{
  	  {0,0,0},		//0
  	  {0,0,1},		//1
  	  {0,1}		//2
  	};
  	strKeyInfo = getValueParent(iSeq, lstResult, "");
      //String[0]は不要なので詰める
      strKeyInfo[0] = strKeyInfo[1];
      strKeyInfo[1] = strKeyInfo[2];
      strKeyInfo[2] = strKeyInfo[3];
      strKeyInfo[3] = null;
      return strKeyInfo;
    }
    catch(NumberFormatException e)
    {
      // Number-format failures from the parser are wrapped as PKIException naming the parser and
      // this method.
      throw(new PKIException(e.getMessage(), "PKI_ASN1Parser.parse()", "PKI_CertBasic.getPublicKey()", e));
    }
  }
  
  /**
   * Issuerの区切り処理を行う
   */
  private String[] separateIssuer(byte[] btIssuer) throws PKIException
  {
    PKI_ASN1Parser parser = new PKI_ASN1Parser();
    List lstObject = new ArrayList();
    //種類に応じたインデックスの設定を行う
    //初期値は一般証明書種類のパターンにする
    int[][] iIndex = null;
    // The six-entry table covers the country, organisation and unit pairs, which is enough for
    // getCertType; the final table depends on the type and is not known until after that call.
    iIndex = INDEX_ISSUER;	//初期設定: INDEX_ISSUERを設定する
    //返却値用
    String[] strIssuer = new String[iIndex.length];
    try
    {
      parser.parse(btIssuer, lstObject);
      //strIssuerに値を設定する
      String[] strArray = getValueParent(iIndex, lstObject, null);
      // Drops element 0 of the result, so strIssuer[i] lines up with row i of the table.
      System.arraycopy(strArray, 1, strIssuer, 0, strArray.length-1);
    }
    catch(NumberFormatException e)
    {
      throw(new PKIException(e.getMessage(), "PKI_ASN1Parser.parse()", "PKI_CertBasic.separateIssuer()", e));
    }
    // Sets the shared type field that separateSubject and getBasicField read.
    strCertType = getCertType(strIssuer);
    //証明書種類が9/M/T/Zのいずれでもなければ
    //iIndexを変更して取り直す
    if(!CERT_TYPE_MJS_STD9.equals(strCertType) && !CERT_TYPE_MJS_TYPE2.equals(strCertType)
       && !CERT_TYPE_TEIKOKU.equals(strCertType) && !CERT_TYPE_ZEIRISHI.equals(strCertType))
    {
      // Every type except 9/M/T/Z is parsed again with eight entries, adding a fourth pair at
      // slots 6 and 7; those four types keep the six-entry array, in which slot 7 does not exist.
      iIndex = INDEX_ISSUER2;
      strIssuer = new String[iIndex.length];
      try
      {
        parser.parse(btIssuer, lstObject);
        //strIssuerに値を設定する
        String[] strArray = getValueParent(iIndex, lstObject, null);
        System.arraycopy(strArray, 1, strIssuer, 0, strArray.length-1);
      }
      catch(NumberFormatException e)
      {
        throw(new PKIException(e.getMessage(), "PKI_ASN1Parser.parse()", "PKI_CertBasic.separateIssuer()", e));
      }
    }
    return strIssuer;
  }
  
  
  /**
   * Subjectの区切り処理を行う
   */
  private String[] separateSubject(byte[] btSubject, String strCertType) throws PKIException
  {
    // The strCertType parameter shadows the field: the table choice below reads the parameter,
    // while the chamber-of-commerce refinement writes the field.
    PKI_ASN1Parser parser = new PKI_ASN1Parser();
    List lstObject = new ArrayList();
    int[][] iIndex = null;
    //種類に応じたインデックスの設定を行う
    if(CERT_TYPE_MJS_STD9.equals(strCertType) || CERT_TYPE_MJS_TYPE2.equals(strCertType) ||
       CERT_TYPE_CHAMBER_COMMERCE_INDUSTRY.equals(strCertType) || CERT_TYPE_TOiNX.equals(strCertType) ||
       CERT_TYPE_YONDEN.equals(strCertType))
    {
      // 9, M, N, E and Y get ten entries, i.e. five pairs.
      iIndex = INDEX_SUBJECT2;
    }
    else if(CERT_TYPE_TEIKOKU.equals(strCertType) || CERT_TYPE_CTI.equals(strCertType) 
           || CERT_TYPE_JAPAN.equals(strCertType))
    {
      iIndex = INDEX_SUBJECT3;
    }
    else if(CERT_TYPE_SYOUGYOU.equals(strCertType))
    {
      iIndex = INDEX_SUBJECT4;
    }
    else if(CERT_TYPE_SECOM.equals(strCertType))
    {
    	iIndex = INDEX_SUBJECT5;
    }
    else if(CERT_TYPE_LGPKI.equals(strCertType))
    {
      iIndex = INDEX_SUBJECT6;
    }
    else if(CERT_TYPE_GPKI.equals(strCertType))
    {
    	iIndex = INDEX_SUBJECT7;
    }
    else
    {
      // Every type not listed above, such as K, Z, A, 2, P and J, gets the eight-entry table.
      iIndex = INDEX_SUBJECT;
    }
    //返却値用
    String[] strSubject = new String[iIndex.length];
    //商業登記の場合は要素を2つ多く確保する
    if(CERT_TYPE_SYOUGYOU.equals(strCertType))
    {
	      // S gets two extra slots filled with empty strings; the copy below fills only six, so
	      // slots 6 and 7 stay empty rather than null.
	      strSubject = new String[iIndex.length + 2];
	      //空文字で初期化
	      Arrays.fill(strSubject,"");
    }
    try
    {
      parser.parse(btSubject, lstObject);
      //先頭要素を除いてstrSubjectに値を設定する
      String[] strArray = getValueParent(iIndex, lstObject, null);
      // Element 0 of the result is dropped, as in separateIssuer.
      System.arraycopy(strArray, 1, strSubject, 0, strArray.length-1);
      //商工会議所の場合はタイプに応じて証明書種類を決め直す
      if (CERT_TYPE_CHAMBER_COMMERCE_INDUSTRY.equals(strCertType))
      {   
    	  // strArray is one slot ahead of strSubject, so strArray[10] is subject slot 9 and
    	  // strArray[6] is slot 5. A G prefix in slot 9 makes the type G and keeps the ten-entry
    	  // array.
    	  if(strArray[10].startsWith("G"))
    	  {
    		  this.strCertType = "G";
    	  }
    	  else if(!strArray[10].startsWith("A") && strArray[6].startsWith("E"))
    	  {
    		  // Without an A prefix in slot 9 but with an E prefix in slot 5, the type becomes B
    		  // and the array shrinks to the first six entries: strArray has 11 elements, so 11 -
    		  // 5 = 6 are copied, matching INDEX_SUBJECT4. Any other combination stays N.
    		  this.strCertType = CERT_TYPE_SYOUKOU_1E;
    		  strSubject = new String[INDEX_SUBJECT4.length];
    		  System.arraycopy(strArray, 1, strSubject, 0, strArray.length-5);
    	  } 
      }
    }
    catch(NumberFormatException e)
    {
      throw(new PKIException(e.getMessage(), "PKI_ASN1Parser.parse()", "PKI_CertBasic.separateSubject()", e));
    }
    return strSubject;
  }
  
  /**
   * 証明書バージョン取得
   */
  public String getCertificateVersion()
  {
    if(strCertificateVersion == null)
		return "";
    return strCertificateVersion;
  }
  
  /**
   * シリアル番号取得
   */
  public String getSerialNumber()
  {
    if(strSerialNumber == null)
		return "";
    // Cut to at most 64 width units by getSubStr; getIssuer and getSubject return their values
    // uncut.
    return getSubStr(strSerialNumber, V_SERIALNUMBER);
  }
  
  /**
   * 証明書発行者取得
   */
  public String getIssuer()
  {
    if(strIssuer == null)
      return "";
    return strIssuer;
  }
  
  /**
   * 認証局情報（略）
   */
  public String getIssuerShortName()
  {
    if(strIssuerShortName == null)
      return "";
    // The value is trimmed after cutting, so spaces left at the cut point are removed too.
    return getSubStr(strIssuerShortName, V_ISSUERSHORTNAME).trim();
  }
  
  /**
   * 証明書有効期限（開始）
   */
  public String getValidityNotBeforeUTCTime()
  {
    if(strValidityNotBeforeUTCTime == null)
      return "";
    return strValidityNotBeforeUTCTime;
  }
  
  /**
   * 証明書有効期限（終了）
   */
  public String getValidityNotAfterUTCTime()
  {
    if(strValidityNotAfterUTCTime == null)
      return "";
    return strValidityNotAfterUTCTime;
  }
  
  /**
   * 証明書有効期限（開始）
   */
  public String getValidityNotBeforeLocalTime()
  {
    if(strValidityNotBeforeLocalTime == null)
      return "";
    return strValidityNotBeforeLocalTime;
  }
  
  /**
   * 証明書有効期限（終了）
   */
  public String getValidityNotAfterLocalTime()
  {
    if(strValidityNotAfterLocalTime == null)
      return "";
    return strValidityNotAfterLocalTime;
  }
  
  /**
   * ローカル時間（短縮版）取得
   */
  public String getValidityNotBeforeLocalTimeShort()
  {
    if(strValidityNotBeforeLocalTimeShort == null)
		return "";
	// Cut to at most 8 width units; getValidityNotAfterLocalTimeShort applies the same limit.
	return getSubStr(strValidityNotBeforeLocalTimeShort, V_BEFORELOCALTIME);
  }
  
  public String getValidityNotAfterLocalTimeShort()
  {
    if(strValidityNotAfterLocalTimeShort == null)
		return "";
	return getSubStr(strValidityNotAfterLocalTimeShort, V_AFTERLOCALTIME);
  }
  
  /**
   * 証明書使用者取得
   */
  public String getSubject()
  {
    if(strSubject == null)
      return "";
    return strSubject;
  }
  
  /**
   * アルゴリズム種別（公開鍵種別）取得
   */
  public String getAlgorithm()
  {
    if(strAlgorithm == null)
      return "";
    return strAlgorithm;
  }
  
  /**
   * 公開鍵取得
   */
  public String getSubjectPublicKey()
  {
    if(strSubjectPublicKey == null)
      return "";
    return strSubjectPublicKey;
  }
  
  /**
   * issuer情報の代替
   */
  public String getIssuerAltName()
  {
    if(strIssuerAltName == null)
      return "";
    // Cut to at most 256 width units; the subject alternate name allows 160 and the registration
    // number 15.
    return getSubStr(strIssuerAltName, V_ISSUERALTNAME);
  }
  
  /**
   * subject情報の代替
   */
  public String getSubjectAltName()
  {
    if(strSubjectAltName == null)
      return "";
    return getSubStr(strSubjectAltName, V_SUBJECTALTNAME);
  }
  
  /**
   * 登録番号
   */
  public String getRegistrationNumber()
  {
    if(strRegistrationNumber == null)
      return "";
    return getSubStr(strRegistrationNumber, V_REGISTRATIONNUMBER);
  }
    
  /**
   * 取得文字列を全角半角処理を含め、取得サイズ直前までを切り取る
   */
  protected String getSubStr(String strTaget, int iSize)
  {
    //設定ターゲットがnullの場合
    if(strTaget == null)
      return null;
    // Counts width rather than characters: each character adds 2 if isZenkaku says so, otherwise
    // 1, and the loop stops at the first character that would exceed iSize. E.g. "ＡＢc" with iSize
    // 4 keeps "ＡＢ" (2 + 2), since c would make 5. A full-width character that would cross the
    // limit is dropped, not split.
    StringBuffer sbResult = new StringBuffer();
    int iLength = 0;
    int iPlus = 0;
    for(int iCnt=0; iCnt<strTaget.length(); iCnt++)
    {
      String strChar = strTaget.substring(iCnt, iCnt+1);
      if(isZenkaku(strChar))
      {
        iPlus = 2;
      }
      else
      {
        iPlus = 1;
      }
      if(iLength + iPlus > iSize)
      {
        break;
      }
      sbResult.append(strChar);
      iLength += iPlus;
    }
    return sbResult.toString();
  }
  
  /**
   * 文字列が全角かどうか判別する
   */
  private boolean isZenkaku(String strVal)
  {
    // Round-trips each character through MS932 and through little-endian UTF-16; a character
    // counts as half-width only if both round trips agree and MS932 encodes it in one byte. A
    // character that MS932 cannot encode comes back changed, so it counts as full-width.
    String strChar = null;
    String strSJIS = null;
    String strUni = null;
    // Returns false at the first half-width character; true means none was found, which is also
    // the result for an empty string.
    for(int iCnt=0; iCnt<strVal.length(); iCnt++)
    {
      // If an encoding is not supported, the exception is ignored and the character counts as
      // full-width.
      try
      {
        strChar = strVal.substring(iCnt, iCnt+1);
        strSJIS = new String(strChar.getBytes("MS932"), "MS932");
        strUni = new String(strChar.getBytes("UnicodeLittle"), "UnicodeLittle");
        /* MS932で1バイトになる文字は半角 */
        if(strSJIS.equals(strUni) && (strSJIS.getBytes("MS932").length == 1))
        {
          return false;
        }
      }
      catch(UnsupportedEncodingException e)
      {
        //例外は処理しない
      }
    }
    return true;
  }
}
