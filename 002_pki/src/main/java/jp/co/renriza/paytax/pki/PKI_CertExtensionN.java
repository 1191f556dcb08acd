/*
 * Parses a DER-encoded X.509 certificate with the JDK CertificateFactory, passes its non-critical
 * and critical extension OID sets to the inherited parseObject, and copies each lstRoot entry into
 * three parallel arrays: OID, criticality and child list. getExtensionN must run after
 * construction. It walks those arrays and, for each of seven known OIDs, reads values at fixed
 * coordinate paths through getValueParent, reorders some with sortByOID, and stores them in
 * per-extension fields. From the issuer and subject arrays it then builds the three strings the
 * public getters return.
 */
package jp.co.renriza.paytax.pki;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;

/**
 * 証明書情報抽出クラス。<br>
 * 証明書から所定の項目を抽出し、明細を内部に保持します。
 */
public class PKI_CertExtensionN extends PKI_CertAbst{

	/* 定数 */

	/** Extensionsのコンテキスト数の初期値 */
	private static final int CHILD_MAX = 7;

	/* データ項目 */

	/** Extensionsのコンテキストの2番目の値（所定の項目が入る） */
	private String[] strOid = new String[CHILD_MAX];
	
	/** Extensionsのコンテキストの3番目の値（所定の項目が入る） */
	private List[] lstChild = new List[CHILD_MAX];
	
	/** Extensionsのコンテキストの1番目の値（所定の項目が入る） */
	private boolean[] blCritical = new boolean[CHILD_MAX];

	/**
	 * 【OIDコード】認証鍵ID 
	 * <ul>
	 * <li>どの秘密鍵が対応するかを判断します。
	 * <li>システム番号、秘密鍵番号を取得1します。
	 */
	private String[] strAuthKey = null;

	/**
	 * 【OIDコード】サブジェクト鍵ID 
	 * <ul>
	 * <li>サブジェクト鍵を一意に識別するための値
	 * <li>サブジェクト鍵を取得1します。
	 */
	private String[] strSubKey = null;

	/**
	 * 【OIDコード】鍵使用方法 
	 * <ul>
	 * <li>サブジェクト鍵をどのようなサービスで使用できるか
	 * <li>用途を取得1します。
	 */
	private String[] strKeyUsage = null;

	/**
	 * 【OIDコード】証明書ポリシー 
	 * <ul>
	 * <li>この証明書は、どの認定局ポリシーの元に発行されるかを表すポリシー識別子
	 * <li>認定局ポリシー識別子を取得します。
	 */
	private String[] strCertPolicies = null;

	/**
	 * 【OIDコード】サブジェクト 
	 * <ul>
	 * <li>取引責任者として表記されたサブジェクトの識別情報
	 * <li>シリアル番号、国名(JP)、都道府県名、市区町村名、組織名、部署名、サブジェクトの識別情報を取得します。
	 */
	private String[] strSubName = null;

	/**
	 * 【OIDコード】発行者 
	 * <ul>
	 * <li>認定局の識別情報
	 * <li>法人番号＋組織(団体)名、国名(JP)、組織(認証局)名、組織(機関)名を取得します。
	 */
	private String[] strIssuer = null;

	/**
	 * 【OIDコード】CRLの参照先 
	 * <ul>
	 * <li>CRLを参照する先を表す
	 * <li>参照先の情報(ＵＲＬ等)を取得します。
	 */
	private String[] strCrlDist = null;

	/** 【OID】OIDコード 認証鍵ID */
	private static final String OID_AUTH_KEY = "2.5.29.35";

	/** 【OID】OIDコード サブジェクト鍵ID */
	private static final String OID_SUB_KEY = "2.5.29.14";
	
	/** 【OID】OIDコード 鍵使用用途 */
	private static final String OID_KEY_USAGE = "2.5.29.15";
	
	/** 【OID】OIDコード 証明書POL */
	private static final String OID_CERT_POLICIES = "2.5.29.32";
	
	/** 【OID】OIDコード サブジェクト */
	private static final String OID_SUB_NAME = "2.5.29.17";
	
	/** 【OID】OIDコード 発行者 */
	private static final String OID_ISSUER = "2.5.29.18";
	
	/** 【OID】OIDコード CRLの参照先 */
	private static final String OID_CRL_DIST = "2.5.29.31";

	/** 【認証鍵ID】[システム番号、秘密鍵番号]座標 */
	private static final int[][] INDEX_AUTH_KEY = {{0,0,0}};

	/** 【サブジェクト鍵ID】サブジェクト鍵座標 */
	private static final int[][] INDEX_SUB_KEY = {{0,0}};

	/** 【鍵使用方法】用途座標 */
	private static final int[][] INDEX_KEY_USAGE = {{0,0}};

	/** 【証明書ポリシー】認定局ポリシー識別子座標 */
	private static final int[][] INDEX_CERT_POLICIES = {
		{0,0,0,0},
		{0,0,0,1,0,0},
		{0,0,0,1,0,1},
		{0,0,0,1,1,0},
		{0,0,0,1,1,1,0}
	};

	/** 【サブジェクト】法人番号、国名、都道府県名、市区町村名、組織名、部署名、サブジェクト の識別情報座標 */
	private static final int[][] INDEX_SUB_NAME = {
		{0,0,0,0,0,0,0},
		{0,0,0,0,0,0,1},
		{0,0,0,0,1,0,0},
		{0,0,0,0,1,0,1},
		{0,0,0,0,2,0,0},
		{0,0,0,0,2,0,1},
		{0,0,0,0,3,0,0},
		{0,0,0,0,3,0,1},
		{0,0,0,0,4,0,0},
		{0,0,0,0,4,0,1},
		{0,0,0,0,5,0,0},
		{0,0,0,0,5,0,1}
	};

	/** 【発行者】法人番号＋組織(団体)名、国名(JP)、組織(認証局)名、組織(機関)名 */
	private static final int[][] INDEX_ISSUER = {
		{0,0,0,0,0,0,0},
		{0,0,0,0,0,0,1},
		{0,0,0,0,1,0,0},
		{0,0,0,0,1,0,1},
		{0,0,0,0,2,0,0},
		{0,0,0,0,2,0,1}
	};

	/** 【CRLの参照先】参照先の情報(ＵＲＬ等)座標 */
	private static final int[][] INDEX_CRL_DIST = {
		{0,0,0,0,0,0},
		{0,0,1,0,0,0},
	};										
	
	/** 【OIDコード】[X509v3 Extensions]-[OIDコード]バリエーション設定 認証鍵ID */
	private static final String[][] OID_INDEX_AUTH_KEY
										= {{"2.5.29.35", "0"}};
	
	/** 【OIDコード】[X509v3 Extensions]-[OIDコード]バリエーション設定 サブジェクト鍵ID */
	private static final String[][] OID_INDEX_SUB_KEY
										= {{"2.5.29.14", "0"}};
	
	/** 【OIDコード】[X509v3 Extensions]-[OIDコード]バリエーション設定 鍵使用方法 */
	private static final String[][] OID_INDEX_KEY_USAGE
										= {{"2.5.29.15", "0"}};
	
	/** 【OIDコード】[X509v3 Extensions]-[OIDコード]バリエーション設定 証明書ポリシー */
	private static final String[][] OID_INDEX_CERT_POLICIES
										= {{"2.5.29.32", "0"},
										   {"1.3.6.1.5.5.7.2.1", "3"},
										   {"1.3.6.1.5.5.7.2.2", "5"}};
	
	/** 【OIDコード】[X509v3 Extensions]-[OIDコード]バリエーション設定 サブジェクト */
	private static final String[][] OID_INDEX_SUB_NAME
										= {{"2.5.29.17", "0"},
										   {"2.5.4.6", "2"},
										   {"2.5.4.8", "4"},
										   {"2.5.4.7", "6"},
										   {"2.5.4.10", "8"},
										   {"2.5.4.11", "10"},
										   {"2.5.4.3", "12"}};
	
	/** 【OIDコード】[X509v3 Extensions]-[OIDコード]バリエーション設定 発行者 */
	private static final String[][] OID_INDEX_ISSUER
										= {{"2.5.29.18", "0"},
										   {"2.5.4.6", "2"},
										   {"2.5.4.10", "4"},
										   {"2.5.4.11", "6"}};
	
	/** 【OIDコード】[X509v3 Extensions]-[OIDコード]バリエーション設定 CRLの参照先 */
	private static final String[][] OID_INDEX_CRL_DIST
										= {{"2.5.29.31", "0"}};
	
	/* getメソッド用のデータ項目 */

	/** 発行者オルタネイティブネーム */
	private String strIssuerAltName = "";
	
	/** サブジェクトオルタネイティブネーム */
	private String strSubjectAltName = "";
	
	/** サブジェクトアドレス */
	private String strSubjectAddress = "";
	
	/**
	 * コンストラクタ(1)
	 * パラメータ.バイトコード証明書を保持する。
	 *
	 * @param btCert 証明書（バイトコード）
	 * @exception PKIException
	 */
	public PKI_CertExtensionN(byte[] btCert) throws PKIException{

		// データ項目初期化
		ByteArrayInputStream bais = new ByteArrayInputStream(btCert);

		// A CertificateException from getting the factory or from parsing the bytes is rewrapped
		// as PKIException, and so is an array index overrun while copying.
		try{
			//ファクトリ
			CertificateFactory cf = CertificateFactory.getInstance("X.509");

			//証明書
			cert  = (X509Certificate)cf.generateCertificate(bais);

			// OIDのセットを取得
			Set setNon = cert.getNonCriticalExtensionOIDs();
			Set setCrt = cert.getCriticalExtensionOIDs();

			// OIDのセットをパース
			parseObject(setNon, false);
			// Each set goes to parseObject with its criticality flag. The loop below expects
			// lstRoot to hold one Map per extension with KEY_OID, KEY_CRIT (a Boolean) and
			// KEY_LIST entries.
			parseObject(setCrt, true);

			//set returnValue;
			// 拡張領域の数だけ記憶Aryを確保する
			strOid = new String[lstRoot.size()];
			// The arrays are resized to lstRoot.size(), replacing the CHILD_MAX-sized defaults, so
			// one index links OID, child list and flag. With no extensions all three are empty and
			// getExtensionN reads nothing.
			lstChild = new List[lstRoot.size()];
			blCritical = new boolean[lstRoot.size()];
			for(int iCnt = 0; iCnt < lstRoot.size(); iCnt++){

				// Slots are filled in lstRoot order.
				Map mpResult = (Map)lstRoot.get(iCnt);

				// ＯＩＤコード
				strOid[iCnt] = (String)mpResult.get(KEY_OID);
				// Extensionsの重要度
				blCritical[iCnt] = ((Boolean)mpResult.get(KEY_CRIT)).booleanValue();
				// サブコンテキスト
				lstChild[iCnt] = (List)mpResult.get(KEY_LIST);

			}

		}catch(CertificateException cex){
			throw new PKIException(cex.getMessage(), "CertificateFactory.getInstance()", "PKI_CertExtensionA()", cex);
		}catch(ArrayIndexOutOfBoundsException aex){
			// Only these two exception types are rewrapped; any other runtime exception, such as a
			// ClassCastException from the Map casts, propagates unchanged.
			throw new PKIException(aex.getMessage(), "mpResult.get()", "PKI_CertExtensionA()", aex);
		}finally{
			// The stream is closed on every exit path, and a failure to close it is reported as
			// PKIException.
			if(bais != null){
				try{
					bais.close();
				}catch(IOException ioe){
					throw new PKIException(ioe.getMessage(), "ByteArrayInputStream.close()", "PKI_CertExtensionA()", ioe);
				}
			}
		}

	}

	/**
	 * Dispatches each stored extension to its reader by exact OID string match, skipping OIDs not
	 * listed. If an OID occurs twice, the later entry overwrites the field. Each call also appends
	 * entries to lstContext through getValueParent.
	 */
	protected void getExtensionN(){

		// OIDコード
		for(int iCnt = 0; iCnt < strOid.length; iCnt++){
			
			if(OID_AUTH_KEY.equals(strOid[iCnt])){ //認証鍵ID
				getAuthKey(lstChild[iCnt], blCritical[iCnt]);
			}else if(OID_SUB_KEY.equals(strOid[iCnt])){ //サブジェクト鍵ID
				getSubKey(lstChild[iCnt], blCritical[iCnt]);
			}else if(OID_KEY_USAGE.equals(strOid[iCnt])){ //鍵使用用途
				getKeyUsage(lstChild[iCnt], blCritical[iCnt]);
			}else if(OID_CERT_POLICIES.equals(strOid[iCnt])){ //証明書ポリシー識別子
				getCertPolicies(lstChild[iCnt], blCritical[iCnt]);
			}else if(OID_SUB_NAME.equals(strOid[iCnt])){ //サブジェクト
				getSubName(lstChild[iCnt], blCritical[iCnt]);
			}else if(OID_ISSUER.equals(strOid[iCnt])){ //発行者
				getIssuer(lstChild[iCnt], blCritical[iCnt]);
			}else if(OID_CRL_DIST.equals(strOid[iCnt])){ //CRL参照先
				getCrlDist(lstChild[iCnt], blCritical[iCnt]);
			}
		}
		
		//発行者オルタネイティブネーム(拡張領域が無い場合は空文字のまま)
		if(strIssuer != null){
			// strIssuer is built from six coordinates, so getValueParent returns eight slots: OID,
			// flag, then values in slots 2 to 7. Slots 5 and 7 are read from the array as
			// sortByOID returns it, joined by one space.
			strIssuerAltName = strIssuer[5] + " " + strIssuer[7];
		}
		// Twelve subject coordinates give a fourteen-slot raw array, whose last index is 13. The
		// alternative name joins slots 9 and 13 and the address joins slots 5 and 7, each with a
		// single space.
		if(strSubName != null){
			//サブジェクトオルタネイティブネーム
			strSubjectAltName = strSubName[9] + " " + strSubName[13];
			//サブジェクトアドレス
			strSubjectAddress = strSubName[5] + " " + strSubName[7];
		}
	}
	
	/**
	 * [認証鍵ID]を取得します。
	 * 
	 * @param lst リスト（証明書情報を読み込むリスト）
	 */
	private void getAuthKey(List lst, boolean blCrit){

		// The one coordinate {0,0,0} gives a three-slot array: OID, criticality marker, and the
		// value three levels into the child list.
		strAuthKey = getValueParent(INDEX_AUTH_KEY, lst, OID_AUTH_KEY, blCrit);
		// sortByOID gets the table that pairs this OID with "0", and its result replaces the raw
		// array.
		strAuthKey = sortByOID(strAuthKey, OID_INDEX_AUTH_KEY); //OIDバリュエーション
	}

	/**
	 * [サブジェクト鍵ID]を取得します。
	 * 
	 * @param lst リスト（証明書情報を読み込むリスト）
	 */
	private void getSubKey(List lst, boolean blCrit){

		strSubKey = getValueParent(INDEX_SUB_KEY, lst, OID_SUB_KEY, blCrit);
	}

	/**
	 * [鍵の用途]を取得します。
	 * 
	 * @param lst リスト（証明書情報を読み込むリスト）
	 */
	private void getKeyUsage(List lst, boolean blCrit){

		// The one coordinate yields [OID, "critical" or "", value].
		String[] strArray = getValueParent(INDEX_KEY_USAGE, lst, OID_KEY_USAGE, blCrit);
		strKeyUsage = new String[strArray.length + 1];
		Arrays.fill(strKeyUsage, "");

		// X509v3 Key Usage 0
		System.arraycopy(strArray, 0, strKeyUsage, 0, strArray.length);
		// The three slots are copied into a four-slot array pre-filled with empty strings. The
		// value then moves from slot 2 to slot 3 and slot 2 is emptied, giving [OID, flag, "",
		// value].
		strKeyUsage[3] = strKeyUsage[2]; strKeyUsage[2] = "";
	}

	/**
	 * [認定局ポリシー識別子]を取得します。
	 * 
	 * @param lst リスト（証明書情報を読み込むリスト）
	 */
	private void getCertPolicies(List lst, boolean blCrit){

		//ポリシー識別子取得
		strCertPolicies = getValueParent(INDEX_CERT_POLICIES, lst, OID_CERT_POLICIES, blCrit);
		//OIDバリエーション
		strCertPolicies = sortByOID(strCertPolicies, OID_INDEX_CERT_POLICIES); //OIDバリュエーション
	}

	/**
	 * [サブジェクト]を取得します。
	 * 
	 * @param lst リスト（証明書情報を読み込むリスト）
	 */
	private void getSubName(List lst, boolean blCrit){

		// The twelve coordinates read pairs under six branches: {…,n,0,0} and {…,n,0,1} for n from
		// 0 to 5.
		strSubName = getValueParent(INDEX_SUB_NAME, lst,
									OID_SUB_NAME, blCrit);
		// The table pairs the extension OID with "0" and six attribute OIDs with the even numbers
		// 2 to 12, one per coordinate pair.
		strSubName = sortByOID(strSubName, OID_INDEX_SUB_NAME); //OIDバリュエーション
	}

	/**
	 * [発行者]を取得します。
	 * 
	 * @param lst リスト（証明書情報を読み込むリスト）
	 */
	private void getIssuer(List lst, boolean blCrit){

		// The six coordinates read pairs under three branches, n from 0 to 2.
		strIssuer = getValueParent(INDEX_ISSUER, lst, OID_ISSUER, blCrit);
		// The table pairs the extension OID with "0" and three attribute OIDs with 2, 4 and 6.
		strIssuer = sortByOID(strIssuer, OID_INDEX_ISSUER); //OIDバリュエーション
	}

	/**
	 * [CRLの参照先]を取得します。
	 * 
	 * @param lst リスト（証明書情報を読み込むリスト）
	 */
	private void getCrlDist(List lst, boolean blCrit){

		HashMap hmCrlDist = new HashMap();
		// This map from key "6" to PKI_ASN1Parser.TAG_IST reaches getValue as hmType. Readers that
		// use the four-argument overload pass null instead.
		hmCrlDist.put("6", new Byte(PKI_ASN1Parser.TAG_IST)); //IA5String（タグ22）を指定

		// Two coordinates that differ only in their third index give a four-slot result, which is
		// stored without reordering.
		strCrlDist = getValueParent(INDEX_CRL_DIST, lst,
									OID_CRL_DIST, blCrit, hmCrlDist);
	}

	/**
	 * 座標数に見合う配列生成し、値を読込、保持する。
	 * 
	 * @param int[][] iSeq （座標）
	 * @param lst リスト（証明書情報を読み込むリスト）
	 * @param String strExtnID （オブジェクトID）
	 * @param boolean blCrit （重要度）
	 */
	protected String[] getValueParent(int[][] iSeq, List lst,
							String strExtnID, boolean blCrit){

		// Delegates with a null hmType.
		return getValueParent(iSeq, lst, strExtnID, blCrit, null);
	}
	
	/**
	 * 座標数に見合う配列生成し、値を読込、保持する。
	 * 
	 * @param int[][] iSeq （座標）
	 * @param lst リスト（証明書情報を読み込むリスト）
	 * @param String strExtnID （オブジェクトID）
	 * @param boolean blCrit （重要度）
	 */
	protected String[] getValueParent(int[][] iSeq, List lst,
									  String strExtnID, boolean blCrit, HashMap hmType){

		// Slots 0 and 1 hold the OID and "critical" or "", so the value for coordinate i lands in
		// slot i + 2. For example, six coordinates give an eight-slot array.
		String[] strValue  = new String[iSeq.length + 2]; //要素数=座標数+2
		Stack stIndex = new Stack(); //スタック生成
		Integer intValue = null;
		int iPP = 0;
		
		strValue[0] = strExtnID;
		// 重要度
		if(blCrit){
			strValue[1] = "critical";
		}else{
			strValue[1] = "";
		}

		// For each coordinate, stContext is cleared before getValue and a clone of it is appended
		// to lstContext afterwards. As a result, lstContext gains one snapshot per coordinate, in
		// iSeq order, and keeps them across calls.
		for(int iLen = 0; iLen < iSeq.length; iLen++){
			
			//スタッククリア
			stContext.clear();
			
			// Each coordinate is pushed last element first, so its first index ends up on top of
			// stIndex. For {0,0,1,0} the pushes are 0,1,0,0, and popping returns 0,0,1,0 in
			// coordinate order.
			for(int iCnt = 0; iCnt < iSeq[iLen].length; iCnt++){
				iPP = iSeq[iLen].length - iCnt - 1;
				intValue = new Integer(iSeq[iLen][iPP]);
				stIndex.push(intValue);
			}
			// getValue receives the child list, the index stack and hmType, and its string fills
			// this coordinate's slot.
			strValue[iLen + 2] = getValue(lst, stIndex, hmType);
			lstContext.add(stContext.clone());
		}
		return strValue;
	}

	/**
	 * 【メソッド】
	 * 各証明書取得情報（発行者オルタネイティブネーム）取得
	 * @return 発行者オルタネイティブネーム
	 */
	public String getIssuerAltName(){
		// Stays empty until getExtensionN runs and finds the issuer extension.
		return strIssuerAltName;
	}
	
	/**
	 * 【メソッド】
	 * 各証明書取得情報（サブジェクトオルタネイティブネーム）取得
	 * @return サブジェクトオルタネイティブネーム
	 */
	public String getSubjectAltName(){
		// Stays empty until getExtensionN runs and finds the subject extension.
		return strSubjectAltName;
	}
	
	/**
	 * 【メソッド】
	 * 各証明書取得情報（サブジェクトアドレス）取得
	 * @return サブジェクトアドレス
	 */
	public String getSubjectAddress(){
		// Built from the same subject array as the alternative name, so it is also empty without
		// that extension.
		return strSubjectAddress;
	}
	
}
