/*
 * Parses a DER-encoded X.509 certificate, reads seven known extensions into string arrays, and
 * derives display strings from three of those arrays. The constructor builds the certificate with
 * the standard CertificateFactory and passes the non-critical and then the critical extension OID
 * sets to the inherited parseObject. It then copies each entry of the inherited lstRoot into
 * parallel arrays that share one index per extension. getExtensionS must run after construction:
 * it sends each recognised OID to a reader that fills one array through getValueParent, most
 * readers also sorting it, and only then sets the display fields. Until it runs, every getter
 * returns an empty string.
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

/**
 * <p>Title: 電子証明書拡張情報詳細設定</p>
 * <p>Description: 電子証明書の詳細な拡張情報を設定する</p>
 */
public class PKI_CertExtensionS extends PKI_CertAbst
{
	/**
	 * 拡張領域のIndex数
	 */
	private final static int CHILD_MAX = 7;

	/**
	 * 拡張領域リスト
	 */
	private String[] strOid = new String[CHILD_MAX];
	/**
	 * Entry i of strOid, lstChild and blCritical describes the same extension. The constructor
	 * replaces all three arrays with ones sized to the number of parsed extensions, so CHILD_MAX
	 * only sizes these initial arrays.
	 */
	private List[] lstChild = new List[CHILD_MAX];
	private boolean[] blCritical = new boolean[CHILD_MAX];

	/**
	 * 電子証明書の拡張領域詳細内容
	 */
	private String[] strAuthKey = null;
	/**
	 * Each result array stays null until getExtensionS meets the matching OID, and a later
	 * extension with the same OID overwrites it. Most readers also pass the array through
	 * sortByOID or sortByContext.
	 */
	private String[] strSubKey = null;
	private String[] strCertPolicies = null;
	private String[] strAuthInfo = null;
	private String[] strJCertPolicies = null;
	private String[] strRegistrar = null;
	private String[] strRegisteredInfo = null;

	/**
	 * オブジェクト識別子(OID)
	 */
	private final static String OID_AUTH_KEY = "2.5.29.35";  // 機関鍵識別子
	private final static String OID_SUB_KEY = "2.5.29.14";
	private final static String OID_CERT_POLICIES = "2.5.29.32";  // 証明書方針
	private final static String OID_AUTH_INFO = "1.3.6.1.5.5.7.1.1";
	private final static String OID_JCERT_POLICIES = "1.2.392.100300.1.1.1";  // 組織型電子証明書の証明書の方針
	private final static String OID_REGISTRAR = "1.2.392.100300.1.1.2";  // 登録者情報
	private final static String OID_REG_CORP_INFO = "1.2.392.100300.1.1.3";  // 拡張属性
	
	/**
	 * 拡張属性(OID、INDEX)
	 */
	private final static int[][] INDEX_AUTH_KEY = {
		{0, 0, 0}, {0, 0, 1, 0, 0, 0, 0, 0}, {0, 0, 1, 0, 0, 0, 0, 1},
		{0, 0, 1, 0, 0, 1, 0, 0}, {0, 0, 1, 0, 0, 1, 0, 1},
		{0, 0, 1, 0, 0, 2, 0, 0}, {0, 0, 1, 0, 0, 2, 0, 1},
		{0, 0, 1, 0, 0, 3, 0, 0}, {0, 0, 1, 0, 0, 3, 0, 1},
		{0, 0, 2}
	};
	/**
	 * Each row of an INDEX_ table is one path that the reader for that extension hands to
	 * getValueParent. The comments inside the readers repeat these rows, so a change here leaves
	 * those comments stale.
	 */
	private final static int[][] INDEX_SUB_KEY = {
		{0, 0}
	};
	private final static int[][] INDEX_CERT_POLICIES = {
		{0, 0, 0, 0}, {0, 0, 0, 1, 0, 0}, {0, 0, 0, 1, 0, 1, 0, 0},
		{0, 0, 0, 1, 0, 1, 0, 1, 0}, {0, 0, 0, 1, 0, 1, 1}
	};
	private final static int[][] INDEX_AUTH_INFO = {
		{0, 0, 0, 0}, {0, 0, 0, 1}
	};
	private final static int[][] INDEX_JCERT_POLICIES = {
		{0, 0, 0, 0}, {0, 0, 0, 1, 0, 0}, {0, 0, 0, 1, 0, 1, 0, 0},
		{0, 0, 0, 1, 0, 1, 0, 1, 0}, {0, 0, 0, 1, 0, 1, 1}
	};
	private final static int[][] INDEX_REGISTRAR = {
		{0, 0}
	};
	private final static int[][] INDEX_REG_CORP_INFO = {
		{0, 0, 0, 0}, {0, 0, 1, 0}, {0, 0, 2, 0},
		{0, 0, 3, 0}, {0, 0, 4, 0}, {0, 0, 5, 0}
	};
	/**
	 * Each pair gives an OID and a position written as a decimal string. The reader hands the
	 * table to sortByOID together with its result array.
	 */
	private final static String[][] OID_INDEX_AUTH_KEY = {
		{"2.5.29.35", "0"}, {"2.5.4.6", "2"}, {"2.5.4.10", "4"},
		{"2.5.4.11", "6"}, {"2.5.4.3", "8"}
	};
	private final static String[][] OID_INDEX_SUB_KEY = {
		{"2.5.29.14", "0"}
	};
	private final static String[][] OID_INDEX_CERT_POLICIES = {
		{"2.5.29.32", "0"}, {"1.3.6.1.5.5.7.2.2", "2"}
	};
	private final static String[][] OID_INDEX_AUTH_INFO = {
		{"1.3.6.1.5.5.7.1.1", "0"}, {"1.3.6.1.5.5.7.48.1", "1"}
	};
	private final static String[][] OID_INDEX_JCERT_POLICIES = {
		{"1.2.392.100300.1.1.1", "0"}, {"1.3.6.1.5.5.7.2.2", "2"}
	};
	private final static String[][] OID_INDEX_REGISTRAR = {
		{"1.2.392.100300.1.1.2", "0"}
	};
	private final static String[][] OID_INDEX_REG_CORP_INFO = {
		{"1.2.392.100300.1.1.3", "0"}
	};
	/**
	 * Pairs of decimal strings used only by getRegisteredCorpInfo, through sortByContext, to
	 * reorder the registered corporation values.
	 */
	private final static String[][] CONTEXT_SEQUENCE = {
		{"0", "1"}, {"1", "2"}, {"2", "3"}, {"3", "4"}, {"4", "5"}, {"6", "6"}
	};
	
	//--------------------------------------------------
	// 以下、表示専用の内容
	//--------------------------------------------------
	/**
	 * 発行者別名
	 */
	private String strIssuerAltName = "";
	
	/**
	 * サブジェクト別名、サブジェクト別名番号
	 */
	private String strSubjectAltName = "";
	
	/**
	 * サブジェクト所在地
	 */
	private String strSubjectAddress = "";
	
	/**
	 * 代表者氏名
	 */
	private String strRepresentativeDirectorName = "";
	
	/**
	 * 代表者役職
	 */
	private String strRepresentativeDirectorTitle = "";


	/**
	 * <p>コンストラクタ</p>
	 */
	public PKI_CertExtensionS(byte[] btCert) throws PKIException
	{
		// A null btCert throws NullPointerException here, before the try block, so it escapes
		// unwrapped rather than as a PKIException.
		ByteArrayInputStream bais = new ByteArrayInputStream(btCert);
		CertificateFactory cf = null;

		try
		{
			cf = CertificateFactory.getInstance("X.509");
			// Malformed or non-X.509 bytes make generateCertificate throw CertificateException,
			// which is rethrown below as PKIException. The parsed result is stored in the
			// inherited cert field.
			cert = (X509Certificate)cf.generateCertificate(bais);

			Set setNon = cert.getNonCriticalExtensionOIDs();
			Set setCrt = cert.getCriticalExtensionOIDs();
			// Either set is null when the certificate carries no extensions of that kind, and
			// parseObject then receives that null. The boolean passed marks which set the OIDs
			// came from.
			parseObject(setNon, false);
			parseObject(setCrt, true);

			// Each parsed extension takes one slot, so the arrays are sized to their number.
			strOid = new String[lstRoot.size()];
			lstChild = new List[lstRoot.size()];
			blCritical = new boolean[lstRoot.size()];
			for (int iCnt = 0; iCnt < lstRoot.size(); iCnt++)
			{
				// Each lstRoot entry is a map read under the inherited keys KEY_OID, KEY_CRIT and
				// KEY_LIST, and the three values fill the three arrays at the same index.
				Map mpResult = (HashMap)lstRoot.get(iCnt);
				strOid[iCnt] = (String)mpResult.get(KEY_OID);
				blCritical[iCnt] = ((Boolean)mpResult.get(KEY_CRIT)).booleanValue();
				lstChild[iCnt] = (List)mpResult.get(KEY_LIST);
			}
		}
		catch (CertificateException e)
		{
			throw new PKIException(e.getMessage(), "CertificateFactory.getInstance()",
				"PKI_CertExtensionS()", e);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new PKIException(e.getMessage(), "mpResult.get()",
				"PKI_CertExtensionS()", e);
		}
		finally
		{
			if (bais != null)
			{
				try
				{
					bais.close();
				}
				catch (IOException e)
				{
					// Closing a ByteArrayInputStream has no effect, so this handler is not
					// expected to run.
					throw new PKIException(e.getMessage(), "ByteArrayInputStream.close()",
						"PKI_CertExtensionS()", e);
				}
			}
		}
	}


	/**
	 * <p>各拡張領域の内容を取得する</p>
	 */
	protected void getExtensionS()
	{
		// Independent if statements test each slot against all seven OIDs. The constants differ,
		// so at most one reader runs per slot, and slots with unknown OIDs are skipped. lstContext
		// is emptied before every slot.
		for (int iCnt = 0; iCnt < strOid.length; iCnt++)
		{
			lstContext.clear();
			if (OID_AUTH_KEY.equals(strOid[iCnt]))  // 機関鍵識別子
			{
				getAuthorityKey(lstChild[iCnt]);  // 機関鍵識別子の取得
			}
			if (OID_SUB_KEY.equals(strOid[iCnt]))
			{
				getSubKey(lstChild[iCnt]);
			}
			if (OID_CERT_POLICIES.equals(strOid[iCnt]))  // 証明書方針
			{
				getCertPolicies(lstChild[iCnt]);  // 証明書方針の取得
			}
			if (OID_AUTH_INFO.equals(strOid[iCnt]))
			{
				getAuthorityInfo(lstChild[iCnt]);
			}
			if (OID_JCERT_POLICIES.equals(strOid[iCnt]))  // 組織型電子証明書の証明書の方針
			{
				getJCertPolicies(lstChild[iCnt]);  // 組織型電子証明書の証明書の方針の取得
			}
			if (OID_REGISTRAR.equals(strOid[iCnt]))
			{
				getRegistrar(lstChild[iCnt]);
			}
			if (OID_REG_CORP_INFO.equals(strOid[iCnt]))
			{
				getRegisteredCorpInfo(lstChild[iCnt]);
			}
		}

		// 以下、表示専用の内容
		// strJCertPolicies, strRegistrar and strRegisteredInfo stay null unless the certificate
		// carries the matching extension. When one is absent, the display fields it feeds stay
		// empty.
		if (strJCertPolicies != null && strRegistrar != null)
		{
			// Joins element 3 of the OID-sorted JCert policies array and element 1 of the
			// registrar array with a single space; for example, "A" and "B" become "A B".
			strIssuerAltName = strJCertPolicies[3] + " " + strRegistrar[1];
		}
		if (strRegisteredInfo != null)
		{
			// These positions index the array after sortByContext has reordered it with
			// CONTEXT_SEQUENCE, not in the order getValueParent returned it.
			strSubjectAltName = strRegisteredInfo[1];
			strSubjectAddress = strRegisteredInfo[3];
			strRepresentativeDirectorName = strRegisteredInfo[4];
			strRepresentativeDirectorTitle = strRegisteredInfo[5];
		}

		return;
	}


	/**
	 * <p>機関鍵識別子(OID)より取得したValue値をStringList化</p>
	 */
	private void getAuthorityKey(List lst)
	{
		/**
		 * 取得するメンバと文字列型の型パラメータ
		 * {0, 0, 0} {0, 0, 1, 0, 0, 0, 0, 0} {0, 0, 1, 0, 0, 0, 0, 1} {0, 0, 1, 0, 0, 1, 0, 0} {0, 0, 1, 0, 0, 1, 0, 1}
		 * {0, 0, 1, 0, 0, 2, 0, 0} {0, 0, 1, 0, 0, 2, 0, 1} {0, 0, 1, 0, 0, 3, 0, 0} {0, 0, 1, 0, 0, 3, 0, 1} {0, 0, 2}
		 */
		HashMap hmAuthKey = new HashMap();
		// Keys are positions written as decimal strings, and values are ASN.1 tag constants from
		// PKI_ASN1Parser. The map is passed to getValueParent as the type table for this
		// extension.
		hmAuthKey.put("0", new Byte(PKI_ASN1Parser.TAG_OCT));
		hmAuthKey.put("2", new Byte(PKI_ASN1Parser.TAG_OCT));

		strAuthKey = getValueParent(INDEX_AUTH_KEY, lst, OID_AUTH_KEY, hmAuthKey);
		// The sorted array replaces the raw one, so strAuthKey only ever holds the reordered
		// values.
		strAuthKey = sortByOID(strAuthKey, OID_INDEX_AUTH_KEY);

		return;
	}


	/**
	 * <p>サブジェクト鍵識別子(OID)より取得したValue値をStringList化</p>
	 */
	private void getSubKey(List lst)
	{
		/**
		 * 取得するメンバと文字列型の型パラメータ
		 * {0, 0}
		 */
		strSubKey = getValueParent(INDEX_SUB_KEY, lst, OID_SUB_KEY);

		return;
	}


	/**
	 * <p>証明書方針(OID)より取得したValue値をStringList化</p>
	 */
	private void getCertPolicies(List lst)
	{
		/**
		 * 取得するメンバと文字列型の型パラメータ
		 * {0, 0, 0, 0} {0, 0, 0, 1, 0, 0} {0, 0, 0, 1, 0, 1, 0, 0} {0, 0, 0, 1, 0, 1, 0, 1, 0} {0, 0, 0, 1, 0, 1, 1}
		 */
		strCertPolicies = getValueParent(INDEX_CERT_POLICIES, lst, OID_CERT_POLICIES);
		strCertPolicies = sortByOID(strCertPolicies, OID_INDEX_CERT_POLICIES);

		return;
	}


	/**
	 * <p>authorityInfoAccess(OID)より取得したValue値をStringList化</p>
	 */
	private void getAuthorityInfo(List lst)
	{
		/**
		 * 取得するメンバと文字列型の型パラメータ
		 * {0, 0, 0, 0} {0, 0, 0, 1}
		 */
		HashMap hmAuthInfo = new HashMap();
		hmAuthInfo.put("6", new Byte(PKI_ASN1Parser.TAG_IST));

		strAuthInfo = getValueParent(INDEX_AUTH_INFO, lst, OID_AUTH_INFO, hmAuthInfo);
		strAuthInfo = sortByOID(strAuthInfo, OID_INDEX_AUTH_INFO);

		return;
	}


	/**
	 * <p>組織型電子証明書の証明書の方針(OID)より取得したValue値をStringList化</p>
	 */
	private void getJCertPolicies(List lst)
	{
		/**
		 * 取得するメンバと文字列型の型パラメータ
		 * {0, 0, 0, 0} {0, 0, 0, 1, 0, 0} {0, 0, 0, 1, 0, 1, 0, 0} {0, 0, 0, 1, 0, 1, 0, 1, 0} {0, 0, 0, 1, 0, 1, 1}
		 */
		strJCertPolicies = getValueParent(INDEX_JCERT_POLICIES, lst, OID_JCERT_POLICIES);
		// This sorted array supplies element 3 of strIssuerAltName in getExtensionS.
		strJCertPolicies = sortByOID(strJCertPolicies, OID_INDEX_JCERT_POLICIES);

		return;
	}


	/**
	 * <p>登録者情報(OID)より取得したValue値をStringList化</p>
	 */
	private void getRegistrar(List lst)
	{
		/**
		 * 取得するメンバと文字列型の型パラメータ
		 * {0, 0}
		 */
		strRegistrar = getValueParent(INDEX_REGISTRAR, lst, OID_REGISTRAR);

		return;
	}


	/**
	 * <p>登録法人情報(OID)より取得したValue値をStringList化</p>
	 */
	private void getRegisteredCorpInfo(List lst)
	{
		/**
		 * 取得するメンバと文字列型の型パラメータ
		 * {0, 0, 0, 0} {0, 0, 1, 0} {0, 0, 2, 0} {0, 0, 3, 0} {0, 0, 4, 0} {0, 0, 5, 0}
		 */
		HashMap hmRegCorpInfo = new HashMap();
		// Positions "0", "2", "3", "4" and "6" map to TAG_UTF and position "1" maps to TAG_PST.
		// The table goes to getValueParent together with the six INDEX_REG_CORP_INFO paths.
		hmRegCorpInfo.put("0", new Byte(PKI_ASN1Parser.TAG_UTF));
		hmRegCorpInfo.put("1", new Byte(PKI_ASN1Parser.TAG_PST));
		hmRegCorpInfo.put("2", new Byte(PKI_ASN1Parser.TAG_UTF));
		hmRegCorpInfo.put("3", new Byte(PKI_ASN1Parser.TAG_UTF));
		hmRegCorpInfo.put("4", new Byte(PKI_ASN1Parser.TAG_UTF));
		hmRegCorpInfo.put("6", new Byte(PKI_ASN1Parser.TAG_UTF));

		strRegisteredInfo = getValueParent(INDEX_REG_CORP_INFO, lst, OID_REG_CORP_INFO, hmRegCorpInfo);
		// This array is reordered with sortByContext instead of sortByOID, and getExtensionS then
		// reads elements 1, 3, 4 and 5 of the result for the display fields.
		strRegisteredInfo = sortByContext(strRegisteredInfo, CONTEXT_SEQUENCE);

		return;
	}

	
	//--------------------------------------------------
	// 発行者別名表示メソッド（原則、詳細内容表示メソッド以下に記述すること）
	//--------------------------------------------------
	/**
	 * <p>発行者別名のGetter</p>
	 */
	public String getIssuerAltName()
	{
		// Empty until getExtensionS has run and found both the JCert policies extension and the
		// registrar extension.
		return strIssuerAltName;
	}


	/**
	 * <p>サブジェクト別名のGetter</p>
	 */
	public String getSubjectAltName()
	{
		// Holds strRegisteredInfo[1] once getExtensionS has run with the registered corporation
		// extension present; empty otherwise.
		return strSubjectAltName;
	}


	/**
	 * <p>サブジェクト所在地のGetter</p>
	 */
	public String getSubjectAddress()
	{
		// Holds strRegisteredInfo[3] under the same condition as getSubjectAltName.
		return strSubjectAddress;
	}


	/**
	 * <p>代表者氏名のGetter</p>
	 */
	public String getRepresentativeDirectorName()
	{
		// Holds strRegisteredInfo[4] under the same condition as getSubjectAltName.
		return strRepresentativeDirectorName;
	}


	/**
	 * <p>代表者役職のGetter</p>
	 */
	public String getRepresentativeDirectorTitle()
	{
		// Holds strRegisteredInfo[5] under the same condition as getSubjectAltName.
		return strRepresentativeDirectorTitle;
	}
}
