/*
 * Parses an encoded X.509 certificate and turns its subject alternative name and issuer
 * alternative name extensions into string arrays, then joins chosen slots into three strings. The
 * constructor passes the non-critical and then the critical extension OID sets to the inherited
 * parseObject. It copies each entry of the inherited lstRoot into three parallel arrays that share
 * one index: OID, critical flag and child list. getExtensionG walks those arrays, builds each
 * array with getValueParent and an INDEX_ path table, and hands it to sortByOID. It then sets the
 * fields the getters return, which stay empty strings until it runs.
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
 * Ｇ種証明書用の拡張領域のアクセサ
 *
 */
public class PKI_CertExtensionG extends PKI_CertAbst {

	/** 親ノード要素数 */
	private static final int CHILD_MAX = 7;
	/** 親ノードOID記憶Ary */
	private String[] strOid = new String[CHILD_MAX];
	/** 親ノードリスト記憶Ary */
	private List[] lstChild = new List[CHILD_MAX];
	/** 親ノードクリティカルフラグ記憶Ary */
	private boolean[] blCritical = new boolean[CHILD_MAX];
	/** 個人・法人識別拡張領域 */
	private String[] strSubName = null;
	/** 発行者拡張領域 */
	private String[] strIssuer = null;

	/** MPKI OID */
	private final static String OID_SUB_NAME = "2.5.29.17";
	private final static String OID_ISSUER = "2.5.29.18";

	/** 個人・法人識別拡張領域構造体 */
	private static final int[][] INDEX_SUB_NAME = {
		{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1}, // Country
		{0, 0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 1, 0, 1}, // stateOrProvinceName
		{0, 0, 0, 0, 2, 0, 0}, {0, 0, 0, 0, 2, 0, 1}, // localityName
		{0, 0, 0, 0, 3, 0, 0}, {0, 0, 0, 0, 3, 0, 1}, // organization
		{0, 0, 0, 0, 4, 0, 0}, {0, 0, 0, 0, 4, 0, 1}, // organizationalUnit
		{0, 0, 0, 0, 5, 0, 0}, {0, 0, 0, 0, 5, 0, 1}, // organizationalUnit
		{0, 0, 0, 0, 6, 0, 0}, {0, 0, 0, 0, 6, 0, 1}, // commonName
	};

	/** 発行者拡張領域構造体 */
	private static final int[][] INDEX_ISSUER = {
		{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1}, // Country
		{0, 0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 1, 0, 1}, // organization
		{0, 0, 0, 0, 2, 0, 0}, {0, 0, 0, 0, 2, 0, 1}, // commonName
	};

	/**
	 * 個人・法人識別情報拡張領域の名前とインデックス名
	 * 要素名 = {子要素フィールド名, 子要素のallValueSet()ary親ノードのInteger}
	 */
	private final static String[][] OID_INDEX_SUB_NAME = {
		{"2.5.29.17", "0"}, {"2.5.4.6", "2"},{"2.5.4.8", "4"}, {"2.5.4.7", "6"},
		{"2.5.4.10", "8"},{"2.5.4.11", "10"}, {"2.5.4.3", "12"}, {"2.5.4.12", "14"}
	};
	/**
	 * 発行者拡張領域の名前とインデックス名
	 * 要素名 = {子要素フィールド名, 子要素のallValueSet()ary親ノードのInteger}
	 */
	private final static String[][] OID_INDEX_ISSUER = {
		{"2.5.29.18", "0"}, {"2.5.4.6", "2"},{"2.5.4.10", "4"},{"2.5.4.11", "6"}
	};

	/**
	 * Only getExtensionG sets these, so the getters return empty strings until it has run.
	 */
	private String strIssuerAltName = "";
	private String strSubjectAltName = "";
	private String strSubjectAddress = "";

	/**
	 * 初期化
	 * @param btCert 証明書
	 * @throws PKIException
	 */
	public PKI_CertExtensionG(byte[] btCert) throws PKIException{
		ByteArrayInputStream bais = new ByteArrayInputStream(btCert);
		try{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// The result goes into the inherited cert field. A malformed encoding throws
			// CertificateException, which is rethrown below as PKIException with the original as
			// cause.
			cert = (X509Certificate)cf.generateCertificate(bais);

			// 拡張領域取得
			Set setNon = cert.getNonCriticalExtensionOIDs();
			Set setCrt = cert.getCriticalExtensionOIDs();
			// 親ノードのみを取得する
			parseObject(setNon, false);
			// Each set goes to parseObject with its matching flag, false for non-critical and true
			// for critical; the KEY_CRIT values read below are then taken from lstRoot.
			parseObject(setCrt, true);

			Map mpResult = null;
			// Each root entry fills the same slot in the three parallel arrays, which are sized to
			// the number of extensions.
			strOid = new String[lstRoot.size()];
			lstChild = new List[lstRoot.size()];
			blCritical = new boolean[lstRoot.size()];
			for(int iCnt = 0;iCnt < lstRoot.size();iCnt++){
				// Each lstRoot element is cast to a Map holding KEY_OID, KEY_CRIT and KEY_LIST.
				// The KEY_CRIT Boolean is unboxed, so it must be present.
				mpResult = (Map)lstRoot.get(iCnt);
				// OID取得
				strOid[iCnt] = (String)mpResult.get(KEY_OID);

				// クリティカルフラグ取得
				blCritical[iCnt] = ((Boolean)mpResult.get(KEY_CRIT)).booleanValue();

				// テンプレート取得
				lstChild[iCnt] = (List)mpResult.get(KEY_LIST);
			}
		} catch (CertificateException e) {
			throw new PKIException(e.getMessage(), "CertificateFactory.getInstance()","PKI_CertExtensionA()", e);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new PKIException(e.getMessage(), "mpResult.get()","PKI_CertExtensionA()", e);
		} finally {
			// The stream is closed after success or failure. An IOException from close becomes a
			// PKIException, and because it is thrown from finally it replaces any exception
			// already in flight.
			if (bais!=null){
				try {
					bais.close();
				} catch (IOException e) {
					throw new PKIException(e.getMessage(), "ByteArrayInputStream.close()","PKI_CertExtensionA()", e);
				}
			}
		}
	}

	/**
	 * 拡張領域からＧ種のデータを取得
	 */
	protected void getExtensionG(){
		// Only the two OIDs below are handled and other extensions are skipped. A repeated OID
		// would run its handler again and overwrite the earlier array.
		for(int iCnt = 0;iCnt < strOid.length;iCnt++){
			// 個人・法人識別拡張領域
			if(OID_SUB_NAME.equals(strOid[iCnt])){
				getSubName(lstChild[iCnt],blCritical[iCnt]);
			// 発行者拡張領域
			}else if(OID_ISSUER.equals(strOid[iCnt])){
				getIssuer(lstChild[iCnt],blCritical[iCnt]);
			}
		}

		// An extension not found in the loop above leaves its strings empty. The issuer array has 6
		// rows plus 2 header slots, so its valid indexes are 0 to 7.
		if(strIssuer != null){
			this.strIssuerAltName = strIssuer[5] + " " + strIssuer[7];
		}
		if(strSubName != null){
			this.strSubjectAltName = strSubName[9] + " " + strSubName[13];
			this.strSubjectAddress = strSubName[5] + " " + strSubName[7];
		}
	}

	/**
	 * 個人・法人識別拡張領域からデータを取得します
	 */
	private void getSubName(List lst, boolean blCrit){
		// The 14 paths give a 16-slot array: the OID, the critical flag, then one value per path.
		// sortByOID receives it with OID_INDEX_SUB_NAME, and its result replaces the array.
		strSubName = getValueParent(INDEX_SUB_NAME,lst,OID_SUB_NAME,blCrit);
		strSubName = sortByOID(strSubName,OID_INDEX_SUB_NAME);
	}

	/**
	 * 発行者拡張領域からデータを取得します
	 */
	private void getIssuer(List lst, boolean blCrit){
		// The 6 paths give an 8-slot array, which is then replaced by what sortByOID returns for
		// OID_INDEX_ISSUER.
		strIssuer = getValueParent(INDEX_ISSUER,lst,OID_ISSUER,blCrit);
		strIssuer = sortByOID(strIssuer,OID_INDEX_ISSUER);
	}

	/**
	 * デフォルトタイプにて親ノードlstから値取得
	 */
	protected String[] getValueParent(int[][] iSeq,List lst,String strExtnID,boolean blCrit){
		// Passes null as the type map, so getValue gets no per-path type overrides.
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

		// Slots 0 and 1 are a header holding the OID and either "critical" or an empty string.
		// Path i's value therefore lands at slot i+2.
		strValue[0] = strExtnID;
		if(blCrit){
			strValue[1] = "critical";
		}else{
			strValue[1] = "";
		}

		for(int iLen=0;iLen<iSeq.length;iLen++){
			// stContext is cleared before each path, and a clone is appended to lstContext after
			// getValue. lstContext thus gains one snapshot per path, in path order.
			stContext.clear();
			for(int iCnt=0;iCnt<iSeq[iLen].length;iCnt++){
				// The path is pushed back to front so that its first index ends on top. For
				// {0,0,0,0,1,0,1}, the final 1 is pushed first and the leading 0 last, so pops
				// come out 0,0,0,0,1,0,1.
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
	 * Holds the two subject slots joined in getExtensionG, or an empty string.
	 */
	public String getSubjectAddress(){
		return strSubjectAddress;
	}

}
