/*
 * Decodes an X.509 certificate from bytes and pulls values from its subject and issuer alternative
 * name extensions. The constructor parses the non-critical extensions, then the critical ones,
 * into lstRoot, which holds maps of an OID and a child list. It then copies each map's OID and
 * list into two parallel arrays, where index i of each belongs to the same extension.
 * getExtensionK must be called next to fill the string fields; until then the getters return empty
 * strings.
 */
package jp.co.renriza.paytax.pki;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Ｋ種証明書（公的個人認証 署名用）用の拡張領域のアクセサ
 *
 */
public class PKI_CertExtensionK extends PKI_CertAbst {

	/** 親ノード要素数 */
	private static final int CHILD_MAX = 7;
	/** 親ノードOID記憶Ary */
	private String[] strOid = new String[CHILD_MAX];
	/** 親ノードリスト記憶Ary */
	private List[] lstChild = new List[CHILD_MAX];
	/** 利用者代替名拡張領域 */
	private String[] strSubName = null;
	/** 発行者代替名拡張領域 */
	private String[] strIssuer = null;

	/** 利用者代替名 OID */
	private final static String OID_SUB_NAME = "2.5.29.17";
	/** 発行者代替名 OID */
	private final static String OID_ISSUER = "2.5.29.18";

	/** 利用者代替名拡張領域構造体（otherName：type-id, [0]value） */
	private static final int[][] INDEX_SUB_NAME = {
		{0, 0, 0, 0}, {0, 0, 0, 1, 0},
		{0, 0, 1, 0}, {0, 0, 1, 1, 0},
		{0, 0, 2, 0}, {0, 0, 2, 1, 0},
		{0, 0, 3, 0}, {0, 0, 3, 1, 0},
		{0, 0, 4, 0}, {0, 0, 4, 1, 0},
		{0, 0, 5, 0}, {0, 0, 5, 1, 0},
	};

	/** 発行者代替名拡張領域構造体（directoryName） */
	private static final int[][] INDEX_ISSUER = {
		{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1}, // Country
		{0, 0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 1, 0, 1}, // organization
		{0, 0, 0, 0, 2, 0, 0}, {0, 0, 0, 0, 2, 0, 1}, // organizationalUnit
	};

	/**
	 * 利用者代替名拡張領域の名前とインデックス名
	 * 要素名 = {子要素フィールド名, 子要素のallValueSet()ary親ノードのInteger}
	 */
	private final static String[][] OID_INDEX_SUB_NAME = {
		{"1.2.392.200149.8.5.5.1", "1"}, {"1.2.392.200149.8.5.5.3", "3"},
		{"1.2.392.200149.8.5.5.4", "5"}, {"1.2.392.200149.8.5.5.5", "7"}
	};
	/**
	 * 発行者代替名拡張領域の名前とインデックス名
	 * 要素名 = {子要素フィールド名, 子要素のallValueSet()ary親ノードのInteger}
	 */
	private final static String[][] OID_INDEX_ISSUER = {
		{"2.5.4.6", "1"},{"2.5.4.10", "3"},{"2.5.4.11", "5"}
	};

	/**
	 * These stay empty strings when getExtensionK finds no matching extension, or when it has not
	 * been called.
	 */
	private String strIssuerAltName = "";
	private String strSubjectAltName = "";
	private String strSubjectAddress = "";
	private String strDateOfBirth = "";
	private String strGender = "";

	/**
	 * 初期化
	 * @param btCert 証明書
	 * @throws PKIException
	 */
	public PKI_CertExtensionK(byte[] btCert) throws PKIException{
		ByteArrayInputStream bais = new ByteArrayInputStream(btCert);
		try{
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			cert = (X509Certificate)cf.generateCertificate(bais);

			// 拡張領域取得
			Set setNon = cert.getNonCriticalExtensionOIDs();
			Set setCrt = cert.getCriticalExtensionOIDs();
			// 親ノードのみを取得する
			parseObject(setNon, false);
			parseObject(setCrt, true);

			Map mpResult = null;
			// 拡張領域の数だけ記憶Aryを確保する
			strOid = new String[lstRoot.size()];
			lstChild = new List[lstRoot.size()];
			for(int iCnt = 0;iCnt < lstRoot.size();iCnt++){
				mpResult = (Map)lstRoot.get(iCnt);
				// OID取得
				strOid[iCnt] = (String)mpResult.get(KEY_OID);

				// テンプレート取得
				lstChild[iCnt] = (List)mpResult.get(KEY_LIST);
			}
		} catch (CertificateException e) {
			// A certificate that cannot be decoded, and an index error while copying nodes, are
			// both rethrown as PKIException naming the failing call.
			throw new PKIException(e.getMessage(), "CertificateFactory.getInstance()","PKI_CertExtensionK()", e);
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new PKIException(e.getMessage(), "mpResult.get()","PKI_CertExtensionK()", e);
		} finally {
			if (bais!=null){
				try {
					bais.close();
				} catch (IOException e) {
					throw new PKIException(e.getMessage(), "ByteArrayInputStream.close()","PKI_CertExtensionK()", e);
				}
			}
		}
	}

	/**
	 * 拡張領域からＫ種のデータを取得
	 */
	protected void getExtensionK(){
		for(int iCnt = 0;iCnt < strOid.length;iCnt++){
			// 利用者代替名拡張領域
			if(OID_SUB_NAME.equals(strOid[iCnt])){
				getSubName(lstChild[iCnt]);
			// 発行者代替名拡張領域
			}else if(OID_ISSUER.equals(strOid[iCnt])){
				getIssuer(lstChild[iCnt]);
			}
		}

		// 拡張領域が無い場合は空文字のままとする
		if(strIssuer != null){
			// Positions 4 and 6 of the sorted issuer values are joined with one space. This needs
			// at least seven entries here, and at least nine in the subject array below.
			this.strIssuerAltName = strIssuer[4] + " " + strIssuer[6];
		}
		// 氏名・性別・生年月日・住所
		if(strSubName != null){
			// Fixed positions 2, 4, 6 and 8 of the sorted subject values give the name, gender,
			// date of birth and address, in that order.
			this.strSubjectAltName = strSubName[2];
			this.strGender = strSubName[4];
			this.strDateOfBirth = strSubName[6];
			this.strSubjectAddress = strSubName[8];
		}
	}

	/**
	 * 利用者代替名拡張領域からデータを取得します
	 */
	private void getSubName(List lst){
		// Values read along the INDEX_SUB_NAME paths are rearranged by the OID_INDEX_SUB_NAME
		// table before getExtensionK takes fixed positions from them. The paths, the table and
		// those positions must therefore change together.
		strSubName = getValueParent(INDEX_SUB_NAME,lst,OID_SUB_NAME);
		strSubName = sortByOID(strSubName,OID_INDEX_SUB_NAME);
	}

	/**
	 * 発行者代替名拡張領域からデータを取得します
	 */
	private void getIssuer(List lst){
		// The same two steps are done for the issuer, using the directoryName paths and the
		// country, organization and unit table.
		strIssuer = getValueParent(INDEX_ISSUER,lst,OID_ISSUER);
		strIssuer = sortByOID(strIssuer,OID_INDEX_ISSUER);
	}

	public String getIssuerAltName(){
		return strIssuerAltName;
	}
	public String getSubjectAltName(){
		return strSubjectAltName;
	}
	public String getSubjectAddress(){
		return strSubjectAddress;
	}
	public String getDateOfBirth(){
		return strDateOfBirth;
	}
	public String getGender(){
		return strGender;
	}

}
