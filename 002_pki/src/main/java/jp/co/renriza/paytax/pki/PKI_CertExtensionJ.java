/*
 * Parses an encoded X.509 certificate and reads up to seven of its extensions, each into its own
 * string array. These are the authority and subject key identifiers, key usage, certificate
 * policies, the subject and issuer alternative names, and CRL distribution points. The constructor
 * passes the non-critical and then the critical OID sets to the inherited parseObject and copies
 * each lstRoot entry into parallel OID, critical flag and child list arrays. getExtensionJ
 * dispatches each OID to a handler that calls getValueParent with its INDEX_ table, and four
 * handlers also apply sortByOID. Only the two alternative name arrays feed the strings the getters
 * return.
 */
package jp.co.renriza.paytax.pki;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Ｊ種証明書用の拡張領域のアクセサ
 *
 */
public class PKI_CertExtensionJ extends PKI_CertAbst {

	/** 親ノード要素数 */
	private static final int CHILD_MAX = 7;
	/** 親ノードOID記憶Ary */
	private String[] strOid = new String[CHILD_MAX];
	/** 親ノードリスト記憶Ary */
	private List[] lstChild = new List[CHILD_MAX];
	/** 親ノードクリティカルフラグ記憶Ary */
	private boolean[] blCritical = new boolean[CHILD_MAX];

	/** 機関鍵識別子拡張領域 */
	private String[] strAuthKey = null;
	/** サブジェクト鍵識別子拡張領域 */
	private String[] strSubKey = null;
	/** 鍵使用目的拡張領域 */
	private String[] strKeyUsage = null;
	/** CPS保存場所拡張領域 */
	private String[] strCertPolicies = null;
	/** 個人・法人識別拡張領域 */
	private String[] strSubName = null;
	/** 発行者拡張領域 */
	private String[] strIssuer = null;
	/** ＣＲＬ配布ポイント拡張領域 */
	private String[] strCrlDist = null;

	/** MPKI OID */
	private final static String OID_AUTH_KEY  = "2.5.29.35";
	private final static String OID_SUB_KEY = "2.5.29.14";
	private final static String OID_KEY_USAGE = "2.5.29.15";
	private final static String OID_CERT_POLICIES = "2.5.29.32";
	private final static String OID_SUB_NAME = "2.5.29.17";
	private final static String OID_ISSUER = "2.5.29.18";
	private final static String OID_CRL_DIST = "2.5.29.31";

	/** 機関鍵識別子拡張領域構造体 */
	private static final int[][] INDEX_AUTH_KEY = {
		{0, 0, 0},
		{0, 0, 1, 0, 0, 0, 0, 0}, {0, 0, 1, 0, 0, 0, 0, 1}, // Country
		{0, 0, 1, 0, 0, 1, 0, 0}, {0, 0, 1, 0, 0, 1, 0, 1}, // organization
		{0, 0, 1, 0, 0, 2, 0, 0}, {0, 0, 1, 0, 0, 2, 0, 1}, // organizationalUnit
		{0, 0, 2},
	};
	/** サブジェクト鍵識別子拡張領域構造体 */
	private static final int[][] INDEX_SUB_KEY = {
		{0, 0},
	};
	/** 鍵使用目的拡張領域構造体 */
	private static final int[][] INDEX_KEY_USAGE = {
		{0, 0},
	};
	/** CPS保存場所拡張領域構造体 */
	private static final int[][] INDEX_CERT_POLICIES = {
		{0, 0, 0, 0}, {0, 0, 0, 1, 0, 0}, {0, 0, 0, 1, 0, 1}, // cPSuri
	};
	/** 個人・法人識別拡張領域構造体 */
	private static final int[][] INDEX_SUB_NAME = {
		{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1}, // Country
		{0, 0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 1, 0, 1}, // stateOrProvinceName
		{0, 0, 0, 0, 2, 0, 0}, {0, 0, 0, 0, 2, 0, 1}, // localityName
		{0, 0, 0, 0, 3, 0, 0}, {0, 0, 0, 0, 3, 0, 1}, // organization
		{0, 0, 0, 0, 4, 0, 0}, {0, 0, 0, 0, 4, 0, 1}, // commonName
	};
	/** 発行者拡張領域構造体 */
	private static final int[][] INDEX_ISSUER = {
		{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1}, // Country
		{0, 0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 1, 0, 1}, // organization
		{0, 0, 0, 0, 2, 0, 0}, {0, 0, 0, 0, 2, 0, 1}, // commonName
	};
	/** ＣＲＬ配布ポイント拡張領域構造体 */
	private static final int[][] INDEX_CRL_DIST = {
		{0, 0, 0, 0, 0, 0}, // distributionPoint
	};

	private static final int[][] INDEX_DSI_USERID = {
		{0, 0},
	};

	/**
	 * 機関鍵識別子拡張領域の名前とインデックス名
	 * 要素名 = {子要素フィールド名, 子要素のallValueSet()ary親ノードのInteger}
	 */
	private final static String[][] OID_INDEX_AUTH_KEY = {
		{"2.5.29.35", "0"}, {"2.5.4.6", "3"}, {"2.5.4.10", "5"}, {"2.5.4.11", "7"}
	};
	/**
	 * サブジェクト鍵識別子拡張領域の名前とインデックス名
	 * 要素名 = {子要素フィールド名, 子要素のallValueSet()ary親ノードのInteger}
	 */
	private final static String[][] OID_INDEX_SUB_KEY = {
		{"2.5.29.14", "0"}
	};
	/**
	 * 鍵使用目的拡張領域の名前とインデックス名
	 * 要素名 = {子要素フィールド名, 子要素のallValueSet()ary親ノードのInteger}
	 */
	private final static String[][] OID_INDEX_KEY_USAGE = {
		{"2.5.29.15", "0"}
	};
	/**
	 * CPS置き場拡張領域の名前とインデックス名
	 * 要素名 = {子要素フィールド名, 子要素のallValueSet()ary親ノードのInteger}
	 */
	private final static String[][] OID_INDEX_CERT_POLICIES = {
		{"2.5.29.32", "0"}, {"1.3.6.1.5.5.7.2.1", "3"}
	};
	/**
	 * 個人・法人識別情報拡張領域の名前とインデックス名
	 * 要素名 = {子要素フィールド名, 子要素のallValueSet()ary親ノードのInteger}
	 */
	private final static String[][] OID_INDEX_SUB_NAME = {
		{"2.5.29.17", "0"}, {"2.5.4.6", "2"},{"2.5.4.8", "4"}, {"2.5.4.7", "6"},
		{"2.5.4.10", "8"},{"2.5.4.3", "10"}
	};
	/**
	 * 発行者拡張領域の名前とインデックス名
	 * 要素名 = {子要素フィールド名, 子要素のallValueSet()ary親ノードのInteger}
	 */
	private final static String[][] OID_INDEX_ISSUER = {
		{"2.5.29.18", "0"}, {"2.5.4.6", "2"},{"2.5.4.10", "4"},{"2.5.4.11", "6"}
	};
	/**
	 * ＣＲＬ配布ポイント拡張領域領域の名前とインデックス名
	 * 要素名 = {子要素フィールド名, 子要素のallValueSet()ary親ノードのInteger}
	 */
	private final static String[][] OID_INDEX_CRL_DIST = {
		{"2.5.29.31", "0"}
	};

	/**
	 * Only getExtensionJ assigns these; until then, or when the extension is absent, the getters
	 * return empty strings.
	 */
	private String strIssuerAltName = "";
	private String strSubjectAltName = "";
	private String strSubjectAddress = "";

	/**
	 * 初期化
	 * @param btCert 証明書
	 * @throws PKIException
	 */
	public PKI_CertExtensionJ(byte[] btCert) throws PKIException{
		ByteArrayInputStream bais = new ByteArrayInputStream(btCert);
		try{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// A malformed encoding throws CertificateException, which is rethrown below as
			// PKIException with the original as cause.
			cert = (X509Certificate)cf.generateCertificate(bais);

			// 拡張領域取得
			Set setNon = cert.getNonCriticalExtensionOIDs();
			Set setCrt = cert.getCriticalExtensionOIDs();
			// 親ノードのみを取得する
			parseObject(setNon, false);
			// Non-critical OIDs go first with false and critical ones second with true; the
			// KEY_CRIT values read below come from lstRoot.
			parseObject(setCrt, true);

			// 拡張領域の数だけ記憶Aryを確保する
			strOid = new String[lstRoot.size()];
			lstChild = new List[lstRoot.size()];
			blCritical = new boolean[lstRoot.size()];
			for(int iCnt = 0;iCnt < lstRoot.size();iCnt++){
				// Each entry is cast to a Map with KEY_OID, KEY_CRIT and KEY_LIST, and the
				// KEY_CRIT Boolean is unboxed, so it must be present.
				Map mpResult = (Map)lstRoot.get(iCnt);
				// OID取得
				strOid[iCnt] = (String)mpResult.get(KEY_OID);

				// クリティカルフラグ取得
				blCritical[iCnt] = ((Boolean)mpResult.get(KEY_CRIT)).booleanValue();

				// テンプレート取得
				lstChild[iCnt] = (List)mpResult.get(KEY_LIST);
			}
		} catch (CertificateException e) {
			throw new PKIException(e.getMessage(), "CertificateFactory.getInstance()","PKI_CertExtensionM()", e);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new PKIException(e.getMessage(), "mpResult.get()","PKI_CertExtensionM()", e);
		} finally {
			// Closing runs whether parsing succeeded or failed. An IOException from close becomes
			// a PKIException that, being thrown from finally, replaces any exception already in
			// flight.
			if (bais!=null){
				try {
					bais.close();
				} catch (IOException e) {
					throw new PKIException(e.getMessage(), "ByteArrayInputStream.close()","PKI_CertExtensionM()", e);
				}
			}
		}
	}

	/**
	 * 拡張領域からＪ種のデータを取得
	 */
	protected void getExtensionJ(){
		// Each OID matches at most one branch, and OIDs outside these seven are skipped. A
		// repeated OID reruns its handler and overwrites the earlier array.
		for(int iCnt = 0;iCnt < strOid.length;iCnt++){
			// 機関鍵識別子拡張領域(AuthorityKeyIdentifier)
			if(OID_AUTH_KEY.equals(strOid[iCnt])){
				getAuthKey(lstChild[iCnt],blCritical[iCnt]);
			// サブジェクト鍵識別子拡張領域(SubjectKeyIdentifier)
			}else if(OID_SUB_KEY.equals(strOid[iCnt])){
				getSubKey(lstChild[iCnt],blCritical[iCnt]);
			// 鍵使用目的拡張領域(KeyUsage)
			}else if(OID_KEY_USAGE.equals(strOid[iCnt])){
				getKeyUsage(lstChild[iCnt],blCritical[iCnt]);
			// CPS置き場拡張領域(CertificatePolicies)
			}else if(OID_CERT_POLICIES.equals(strOid[iCnt])){
				getCertPolicies(lstChild[iCnt],blCritical[iCnt]);
			// 個人・法人識別拡張領域(SubjectAlternativeName)
			}else if(OID_SUB_NAME.equals(strOid[iCnt])){
				getSubName(lstChild[iCnt],blCritical[iCnt]);
			// 発行者拡張領域(IssuerAlternativeName)
			}else if(OID_ISSUER.equals(strOid[iCnt])){
				getIssuer(lstChild[iCnt],blCritical[iCnt]);
			// ＣＲＬ配布ポイント拡張領域(CRLDistributionPoints)
			}else if(OID_CRL_DIST.equals(strOid[iCnt])){
				getCrlDist(lstChild[iCnt],blCritical[iCnt]);
			}
		}

		// Only the issuer and subject alternative names are read here; a missing one leaves its
		// strings empty. strIssuer has 8 slots, 0 to 7.
		if(strIssuer != null){
			this.strIssuerAltName = strIssuer[5] + " " + strIssuer[7];
		}
		if(strSubName != null){
			this.strSubjectAltName = strSubName[9] + " " + strSubName[11];
			this.strSubjectAddress = strSubName[5] + " " + strSubName[7];
		}
	}

	/**
	 * 機関鍵識別子拡張領域からデータを取得します
	 */
	private void getAuthKey(List lst,boolean blCrit){
		strAuthKey = getValueParent(INDEX_AUTH_KEY,lst,OID_AUTH_KEY,blCrit);
		strAuthKey = sortByOID(strAuthKey,OID_INDEX_AUTH_KEY);
	}

	/**
	 * サブジェクト鍵識別子拡張領域からデータを取得します
	 */
	private void getSubKey(List lst,boolean blCrit){
		// The single path {0,0} gives a three-slot array holding the OID, the flag and one value,
		// and no sortByOID step follows.
		strSubKey = getValueParent(INDEX_SUB_KEY,lst,OID_SUB_KEY,blCrit);
	}

	/**
	 * 鍵使用目的拡張領域からデータを取得します
	 */
	private void getKeyUsage(List lst,boolean blCrit){
		// As with the subject key identifier, there is one path {0,0} with three slots and no
		// sortByOID step.
		strKeyUsage = getValueParent(INDEX_KEY_USAGE,lst,OID_KEY_USAGE,blCrit);
	}

	/**
	 * CPS置き場拡張領域からデータを取得します
	 */
	private void getCertPolicies(List lst,boolean blCrit){
		// The three paths give five slots. OID_INDEX_CERT_POLICIES pairs 1.3.6.1.5.5.7.2.1 with 3,
		// the slot that path 1, {0,0,0,1,0,0}, fills.
		strCertPolicies = getValueParent(INDEX_CERT_POLICIES,lst,OID_CERT_POLICIES,blCrit);
		strCertPolicies = sortByOID(strCertPolicies,OID_INDEX_CERT_POLICIES);
	}

	/**
	 * 個人・法人識別拡張領域からデータを取得します
	 */
	private void getSubName(List lst, boolean blCrit){
		// The 10 paths give a 12-slot array, which is replaced by what sortByOID returns for
		// OID_INDEX_SUB_NAME.
		strSubName = getValueParent(INDEX_SUB_NAME,lst,OID_SUB_NAME,blCrit);
		strSubName = sortByOID(strSubName,OID_INDEX_SUB_NAME);
	}

	/**
	 * 発行者拡張領域からデータを取得します
	 */
	private void getIssuer(List lst, boolean blCrit){
		// The 6 paths give an 8-slot array, which is then replaced by sortByOID's result for
		// OID_INDEX_ISSUER.
		strIssuer = getValueParent(INDEX_ISSUER,lst,OID_ISSUER,blCrit);
		strIssuer = sortByOID(strIssuer,OID_INDEX_ISSUER);
	}

	/**
	 * ＣＲＬ配布ポイント拡張領域からデータを取得します
	 */
	private void getCrlDist(List lst, boolean blCrit){
		// Only this handler passes a type map: key "6" holds PKI_ASN1Parser.TAG_IST as a Byte, and
		// getValueParent forwards the map to getValue. No sortByOID step follows, so strCrlDist
		// keeps the OID, the flag, then the value of its one six-index path.
		HashMap hmCrlDist = new HashMap();
		hmCrlDist.put("6", new Byte(PKI_ASN1Parser.TAG_IST));
		strCrlDist = getValueParent(INDEX_CRL_DIST,lst,OID_CRL_DIST,blCrit,hmCrlDist);
	}

	/**
	 * デフォルトタイプにて親ノードlstから値取得
	 */
	protected String[] getValueParent(int[][] iSeq,List lst,String strExtnID,boolean blCrit){
		// Passes null as the type map, which every handler except getCrlDist relies on.
		return getValueParent(iSeq,lst,strExtnID,blCrit,null);
	}

	/**
	 * 親ノードlstから値取得
	 */
	protected String[] getValueParent(int[][] iSeq,List lst,String strExtnID,boolean blCrit,HashMap hmType){
		// 取得項目値記憶Ary
		String [] strValue = new String[iSeq.length + 2];
		// Indexスタック
		Stack stIndex = new Stack();
		Integer intValue = null;
		int iPP = 0;

		// Slots 0 and 1 hold the OID and either "critical" or an empty string, so path i's value
		// goes to slot i+2.
		strValue[0] = strExtnID;
		if(blCrit){
			strValue[1] = "critical";
		}else{
			strValue[1] = "";
		}

		for(int iLen=0;iLen<iSeq.length;iLen++){
			// stContext is cleared before each path, and a clone is appended to lstContext after
			// getValue, so lstContext gains one snapshot per path.
			stContext.clear();
			for(int iCnt=0;iCnt<iSeq[iLen].length;iCnt++){
				// The path is pushed back to front so that its first index is on top. For the auth
				// key path {0,0,2}, 2 is pushed first and the leading 0 last, so pops yield 0, 0,
				// 2.
				iPP = iSeq[iLen].length-iCnt-1;
				intValue = new Integer(iSeq[iLen][iPP]);
				stIndex.push(intValue);
			}
			strValue[iLen+2] = getValue(lst,stIndex,hmType);
			lstContext.add(stContext.clone());
		}
		return strValue;
	}

	public String getIssuerAltName(){
		return strIssuerAltName;
	}
	public String getSubjectAltName(){
		return strSubjectAltName;
	}
	/**
	 * Holds slots 5 and 7 of the subject array joined in getExtensionJ, or an empty string.
	 */
	public String getSubjectAddress(){
		return strSubjectAddress;
	}

}
