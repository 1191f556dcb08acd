/*
 * Parses an encoded X.509 certificate and extracts the subject alternative name and issuer
 * alternative name extensions, producing an issuer string and a single subject string. The
 * constructor passes the non-critical and then the critical extension OID sets to the inherited
 * parseObject. It copies each lstRoot entry into three parallel arrays that share one index: OID,
 * critical flag and child list. getExtensionI dispatches on each OID, builds a string array with
 * getValueParent and an INDEX_ path table, and passes it through sortByOID. It then sets the
 * fields the getters return, which hold empty strings before it runs.
 */
package jp.co.renriza.paytax.pki;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * Ｉ種証明書用の拡張領域のアクセサ
 */
public class PKI_CertExtensionI extends PKI_CertAbst {
	/** 親ノード要素数 */
	private static final int CHILD_MAX = 8;
	/** 親ノードOID記憶Ary */
	private String[] oidAry = new String[CHILD_MAX];
	/** 親ノードリスト記憶Ary */
	private List[] childLstAry = new List[CHILD_MAX];
	/** 親ノードクリティカルフラグ記憶Ary */
	private boolean[] criticalFlgAry = new boolean[CHILD_MAX];

	/** 個人・法人識別拡張領域 */
	private String[] subNameAry = null;
	/** 発行者拡張領域 */
	private String[] issuerAry = null;

	/** MPKI OID */
	private final static String OID_SUB_NAME = "2.5.29.17";
	private final static String OID_ISSUER = "2.5.29.18";

	/** 個人・法人識別拡張領域構造体 */
	private static final int[][] INDEX_SUB_NAME = {
		{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1},	// Country
		{0, 0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 1, 0, 1},	// organization
		{0, 0, 0, 0, 2, 0, 0}, {0, 0, 0, 0, 2, 0, 1},	// organizationalUnit
		{0, 0, 0, 0, 3, 0, 0}, {0, 0, 0, 0, 3, 0, 1},	// organizationalUnit
		{0, 0, 0, 0, 4, 0, 0}, {0, 0, 0, 0, 4, 0, 1},	// organizationalUnit
		{0, 0, 0, 0, 5, 0, 0}, {0, 0, 0, 0, 5, 0, 1},	// organizationalUnit
		{0, 0, 0, 0, 6, 0, 0}, {0, 0, 0, 0, 6, 0, 1},	// organizationalUnit
		{0, 0, 0, 0, 7, 0, 0}, {0, 0, 0, 0, 7, 0, 1},	// organizationalUnit
		{0, 0, 0, 0, 8, 0, 0}, {0, 0, 0, 0, 8, 0, 1},	// organizationalUnit
		{0, 0, 0, 0, 9, 0, 0}, {0, 0, 0, 0, 9, 0, 1},	// organizationalUnit
		{0, 0, 0, 0, 10, 0, 0}, {0, 0, 0, 0, 10, 0, 1},	// commonName
	};

	/** 発行者拡張領域構造体 */
	private static final int[][] INDEX_ISSUER = {
		{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1},	// Country
		{0, 0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 1, 0, 1},	// organization
		{0, 0, 0, 0, 2, 0, 0}, {0, 0, 0, 0, 2, 0, 1},	// commonName
	};

	/**
	 * 個人・法人識別情報拡張領域の名前とインデックス名
	 * 要素名 = {子要素フィールド名, 子要素のallValueSet()ary親ノードのInteger}
	 */
	private final static String[][] OID_INDEX_SUB_NAME = {
		{"2.5.29.17", "0"}, {"2.5.4.6", "2"}, {"2.5.4.10", "4"},
		{"2.5.4.11", "6"},{"2.5.4.11", "8"},{"2.5.4.11", "10"}, {"2.5.4.11", "12"},
		{"2.5.4.11", "14"},{"2.5.4.11", "16"}, {"2.5.4.11", "18"},{"2.5.4.11", "20"},
		{"2.5.4.3", "22"}
	};
	/**
	 * 発行者拡張領域の名前とインデックス名
	 * 要素名 = {子要素フィールド名, 子要素のallValueSet()ary親ノードのInteger}
	 */
	private final static String[][] OID_INDEX_ISSUER = {
		{"2.5.29.18", "0"}, {"2.5.4.6", "2"},{"2.5.4.10", "4"},{"2.5.4.11", "6"}
	};

	/**
	 * Only getExtensionI assigns these, and an extension the certificate lacks leaves its string
	 * empty.
	 */
	private String issuerAltName = "";
	private String subjectAltName = "";

	/**
	 * コンストラクタ
	 * @param certBt X509フォーマットの証明書
	 * @throws PKIException
	 */
	public PKI_CertExtensionI(byte[] certBt) throws PKIException{
		ByteArrayInputStream bais = new ByteArrayInputStream(certBt);
		try{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			// A malformed encoding throws CertificateException, which is rethrown below as
			// PKIException with the original exception as cause.
			cert = (X509Certificate)cf.generateCertificate(bais);

			// 拡張領域取得
			Set setNon = cert.getNonCriticalExtensionOIDs();
			Set setCrt = cert.getCriticalExtensionOIDs();
			// 親ノードのみを取得する
			parseObject(setNon, false);
			// Non-critical OIDs are parsed first with false and critical ones second with true;
			// the KEY_CRIT values read below come from lstRoot.
			parseObject(setCrt, true);

			Map resultMap = null;
			// 拡張領域の数だけ記憶Aryを確保する
			oidAry = new String[lstRoot.size()];
			childLstAry = new List[lstRoot.size()];
			criticalFlgAry = new boolean[lstRoot.size()];
			for(int iCnt = 0;iCnt < lstRoot.size();iCnt++){
				// Each entry is cast to a Map with KEY_OID, KEY_CRIT and KEY_LIST. The Boolean
				// under KEY_CRIT is unboxed, so it must be present.
				resultMap = (Map)lstRoot.get(iCnt);
				// OID取得
				oidAry[iCnt] = (String)resultMap.get(KEY_OID);

				// クリティカルフラグ取得
				criticalFlgAry[iCnt] = ((Boolean)resultMap.get(KEY_CRIT)).booleanValue();

				// テンプレート取得
				childLstAry[iCnt] = (List)resultMap.get(KEY_LIST);
			}
		} catch (CertificateException e) {
			throw new PKIException(e.getMessage(), "CertificateFactory.getInstance()","PKI_CertExtensionX()", e);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new PKIException(e.getMessage(), "resultMap.get()","PKI_CertExtensionX()", e);
		}
	}

	/**
	 * 拡張領域からＩ種のデータを取得
	 */
	protected void getExtensionI(){
		// Extensions other than the two OIDs are skipped. A repeated OID would call its handler
		// again, and the later array overwrites the earlier one.
		for(int iCnt = 0;iCnt < oidAry.length;iCnt++){
			// 個人・法人識別拡張領域
			if(OID_SUB_NAME.equals(oidAry[iCnt])){
				getSubName(childLstAry[iCnt],criticalFlgAry[iCnt]);
			// 発行者拡張領域
			}else if(OID_ISSUER.equals(oidAry[iCnt])){
				getIssuer(childLstAry[iCnt],criticalFlgAry[iCnt]);
			}
		}

		// An extension not found leaves its string empty. issuerAry has 6 rows plus 2 header
		// slots, so its indexes run 0 to 7.
		if(issuerAry != null){
			this.issuerAltName = issuerAry[5] + " " + issuerAry[7];
		}
		if(subNameAry != null){
			this.subjectAltName = subNameAry[23];
		}
	}

	/**
	 * 個人・法人識別拡張領域からデータを取得します
	 */
	private void getSubName(List subNameLst, boolean critFlg){
		// The 22 paths plus the OID and critical slots make a 24-slot array. sortByOID receives it
		// with OID_INDEX_SUB_NAME, and its result replaces it.
		subNameAry = getValueParent(INDEX_SUB_NAME,subNameLst,OID_SUB_NAME,critFlg);
		subNameAry = sortByOID(subNameAry,OID_INDEX_SUB_NAME);
	}

	/**
	 * 発行者拡張領域からデータを取得します
	 */
	private void getIssuer(List issuerLst, boolean critFlg){
		// The 6 paths give an 8-slot array, which is replaced by what sortByOID returns for
		// OID_INDEX_ISSUER.
		issuerAry = getValueParent(INDEX_ISSUER,issuerLst,OID_ISSUER,critFlg);
		issuerAry = sortByOID(issuerAry,OID_INDEX_ISSUER);
	}

	/**
	 * デフォルトタイプにて親ノードlstから値取得
	 */
	protected String[] getValueParent(int[][] indexArys,List lst,String extnOid,boolean critFlg){
		// Passes null as the type map for getValue.
		return getValueParent(indexArys,lst,extnOid,critFlg,null);
	}

	/**
	 * 親ノードlstから値取得
	 */
	protected String[] getValueParent(int[][] indexArys,List lst,String extnOid,boolean critFlg,HashMap tagTypeMp){
		// 取得項目値記憶Ary
		String [] valueAry = new String[indexArys.length + 2];
		// Indexスタック
		Stack indexStc = new Stack();
		Integer valIndex = null;
		int iPP = 0;

		// Slots 0 and 1 hold the OID and either "critical" or an empty string, so path i's value
		// goes to slot i+2.
		valueAry[0] = extnOid;
		if(critFlg){
			valueAry[1] = "critical";
		}else{
			valueAry[1] = "";
		}

		for(int iLen=0;iLen<indexArys.length;iLen++){
			// stContext is cleared per path, and its clone is added to lstContext after getValue,
			// which gives one snapshot per path in order.
			stContext.clear();
			for(int iCnt=0;iCnt<indexArys[iLen].length;iCnt++){
				// The path is pushed back to front so that its first index is on top. For
				// {0,0,0,0,10,0,1}, 1 goes in first and the leading 0 last, so pops return the
				// path in written order.
				iPP = indexArys[iLen].length-iCnt-1;
				valIndex = new Integer(indexArys[iLen][iPP]);
				indexStc.push(valIndex);
			}
			valueAry[iLen+2] = getValue(lst,indexStc,tagTypeMp);
			lstContext.add(stContext.clone());
		}
		return valueAry;
	}

	/**
	 * 発行者代替名を取得します
	 * @return 発行者代替名
	 */
	public String getIssuerAltName(){
		return issuerAltName;
	}
	/**
	 * 代替名（主体者代替名）を取得します
	 * @return 代替名（主体者代替名）
	 */
	public String getSubjectAltName(){
		return subjectAltName;
	}

}
