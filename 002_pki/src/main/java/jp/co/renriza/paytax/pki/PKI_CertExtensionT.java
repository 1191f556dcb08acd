/*
 * Parses a DER-encoded X.509 certificate and reads seven extensions into string arrays: the
 * authority and subject key identifiers, key usage, certificate policies, the subject and issuer
 * alternative names, and CRL distribution points. It then builds display strings from the two
 * alternative-name arrays. The constructor fills parallel arrays of OID, parsed child list and
 * critical flag from the inherited lstRoot. getExtensionT must be called afterwards to send each
 * OID to its reader and set the display fields. Every reader goes through this class's
 * getValueParent, which turns each row of a position table into a stack for the inherited getValue
 * and puts the OID and critical marker at the front of the result.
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
 * <p>Title: 電子証明書拡張情報詳細設定</p>
 * <p>Description: 電子証明書の詳細な拡張情報を設定する</p>
 */
public class PKI_CertExtensionT extends PKI_CertAbst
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
	 * Entry i of strOid, lstChild and blCritical describes one extension. The constructor replaces
	 * all three with arrays sized to the number of parsed extensions.
	 */
	private List[] lstChild = new List[CHILD_MAX];
	private boolean[] blCritical = new boolean[CHILD_MAX];

	/**
	 * 電子証明書の拡張領域詳細内容
	 */
	private String[] strAuthKey = null;
	private String[] strSubKey = null;
	/**
	 * As built by getValueParent, each result array holds the OID at 0, "critical" or "" at 1, and
	 * one value per position row from index 2 on. Readers other than getSubKey, getKeyUsage and
	 * getCrlDist then reorder it with sortByOID. Each array stays null until its extension is
	 * found.
	 */
	private String[] strKeyUsage = null;
	private String[] strCertPolicies = null;
	private String[] strSubName = null;
	private String[] strIssuer = null;
	private String[] strCrlDist = null;

	/**
	 * オブジェクト識別子(OID)
	 */
	private final static String OID_AUTH_KEY = "2.5.29.35";  // 機関鍵識別子
	private final static String OID_SUB_KEY = "2.5.29.14";
	private final static String OID_KEY_USAGE = "2.5.29.15";
	private final static String OID_CERT_POLICIES = "2.5.29.32";  // 証明書方針
	/**
	 * Subject alternative name; its sorted array feeds both the subject alt name and the subject
	 * address display fields.
	 */
	private final static String OID_SUB_NAME = "2.5.29.17";
	/**
	 * Issuer alternative name; its sorted array feeds the issuer alt name display field.
	 */
	private final static String OID_ISSUER = "2.5.29.18";
	private final static String OID_CRL_DIST = "2.5.29.31";
	
	/**
	 * 拡張属性(OID、INDEX)
	 */
	private final static int[][] INDEX_AUTH_KEY = {
		{0, 0, 0}
	};
	private final static int[][] INDEX_SUB_KEY = {
		{0, 0}
	};
	private final static int[][] INDEX_KEY_USAGE = {
		{0, 0}
	};
	private final static int[][] INDEX_CERT_POLICIES = {
		{0, 0, 0, 0}, {0, 0, 0, 1, 0, 0}, {0, 0, 0, 1, 0, 1}
	};
	/**
	 * Ten paths, so getValueParent returns twelve entries: the OID, the critical marker and ten
	 * values. The rows come in pairs that differ only in their last index.
	 */
	private final static int[][] INDEX_SUB_NAME = {
		{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1},
		{0, 0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 1, 0, 1},
		{0, 0, 0, 0, 2, 0, 0}, {0, 0, 0, 0, 2, 0, 1},
		{0, 0, 0, 0, 3, 0, 0}, {0, 0, 0, 0, 3, 0, 1},
		{0, 0, 0, 0, 4, 0, 0}, {0, 0, 0, 0, 4, 0, 1}
	};
	/**
	 * Six paths, which give an eight-entry array before sortByOID.
	 */
	private final static int[][] INDEX_ISSUER = {
		{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1},
		{0, 0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 1, 0, 1},
		{0, 0, 0, 0, 2, 0, 0}, {0, 0, 0, 0, 2, 0, 1}
	};
	private final static int[][] INDEX_CRL_DIST = {
		{0, 0, 0, 0, 0, 0}
	};
	private final static String[][] OID_INDEX_AUTH_KEY = {
		{"2.5.29.35", "0"}
	};
	private final static String[][] OID_INDEX_SUB_KEY = {
		{"2.5.29.14", "0"}
	};
	private final static String[][] OID_INDEX_KEY_USAGE = {
		{"2.5.29.15", "0"}
	};
	private final static String[][] OID_INDEX_CERT_POLICIES = {
		{"2.5.29.32", "0"}, {"1.3.6.1.5.5.7.2.1", "3"}
	};
	private final static String[][] OID_INDEX_SUB_NAME = {
		{"2.5.29.17", "0"}, {"2.5.4.6", "2"}, {"2.5.4.8", "4"},
		{"2.5.4.7", "6"}, {"2.5.4.10", "8"}, {"2.5.4.3", "10"}
	};
	private final static String[][] OID_INDEX_ISSUER = {
		{"2.5.29.18", "0"}, {"2.5.4.6", "2"}, {"2.5.4.10", "4"},
		{"2.5.4.11", "6"}
	};
	private final static String[][] OID_INDEX_CRL_DIST = {
		{"2.5.29.31", "0"}
	};
	private final static String[][] OID_INDEX_DSI_USERID = {
		{"1.2.392.200081.10.1.2.10", "0"}
	};
	
	//--------------------------------------------------
	// 以下、表示専用の内容
	//--------------------------------------------------
	/**
	 * 発行者別名
	 */
	private String strIssuerAltName = "";
	
	/**
	 * サブジェクト別名
	 */
	private String strSubjectAltName = "";
	
	/**
	 * サブジェクト所在地
	 */
	private String strSubjectAddress = "";


	/**
	 * <p>コンストラクタ</p>
	 */
	public PKI_CertExtensionT(byte[] btCert) throws PKIException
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
				// Entries are read as maps under the inherited keys KEY_OID, KEY_CRIT and KEY_LIST
				// into the three arrays at the same index.
				Map mpResult = (Map)lstRoot.get(iCnt);
				strOid[iCnt] = (String)mpResult.get(KEY_OID);
				blCritical[iCnt] = ((Boolean)mpResult.get(KEY_CRIT)).booleanValue();
				lstChild[iCnt] = (List)mpResult.get(KEY_LIST);
			}
		}
		catch (CertificateException e)
		{
			throw new PKIException(e.getMessage(), "CertificateFactory.getInstance()",
				"PKI_CertExtensionT()", e);
		}
		catch (ArrayIndexOutOfBoundsException e)
		{
			throw new PKIException(e.getMessage(), "mpResult.get()",
				"PKI_CertExtensionT()", e);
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
						"PKI_CertExtensionT()", e);
				}
			}
		}
	}


	/**
	 * <p>各拡張領域の内容を取得する</p>
	 */
	protected void getExtensionT()
	{
		// An else-if chain sends each slot to at most one reader, along with the slot's critical
		// flag. Unknown OIDs are skipped, and a repeated OID overwrites the earlier result.
		// Nothing in this loop clears lstContext, so the snapshots that getValueParent appends
		// build up across extensions.
		for (int iCnt = 0; iCnt < strOid.length; iCnt++)
		{
			if (OID_AUTH_KEY.equals(strOid[iCnt]))  // 機関鍵識別子
			{
				getAuthKey(lstChild[iCnt], blCritical[iCnt]);  // 機関鍵識別子の取得
			}
			else if (OID_SUB_KEY.equals(strOid[iCnt]))
			{
				getSubKey(lstChild[iCnt], blCritical[iCnt]);
			}
			else if (OID_KEY_USAGE.equals(strOid[iCnt]))
			{
				getKeyUsage(lstChild[iCnt], blCritical[iCnt]);
			}
			else if (OID_CERT_POLICIES.equals(strOid[iCnt]))  // 証明書方針
			{
				getCertPolicies(lstChild[iCnt], blCritical[iCnt]);  // 証明書方針の取得
			}
			else if (OID_SUB_NAME.equals(strOid[iCnt]))
			{
				getSubName(lstChild[iCnt], blCritical[iCnt]);
			}
			else if (OID_ISSUER.equals(strOid[iCnt]))
			{
				getIssuer(lstChild[iCnt], blCritical[iCnt]);
			}
			else if (OID_CRL_DIST.equals(strOid[iCnt]))
			{
				getCrlDist(lstChild[iCnt], blCritical[iCnt]);
			}
		}

		// 以下、表示専用の内容(拡張領域が無い場合は空文字のまま)
		if (strIssuer != null)
		{
			// Elements 5 and 7 of the OID-sorted issuer array are joined with one space; for
			// example, "A" and "B" give "A B".
			strIssuerAltName = strIssuer[5] + " " + strIssuer[7];
		}
		if (strSubName != null)
		{
			// Both display fields come from the OID-sorted subject array: elements 9 and 11 form
			// the alt name, and elements 5 and 7 form the address.
			strSubjectAltName = strSubName[9] + " " + strSubName[11];
			strSubjectAddress = strSubName[5] + " " + strSubName[7];
		}

		return;
	}


	/**
	 * <p>機関鍵識別子(OID)より取得したValue値をStringList化</p>
	 */
	private void getAuthKey(List lst, boolean blCrit)
	{
		/**
		 * 取得するメンバと文字列型の型パラメータ
		 * {0, 0, 0}
		 */
		strAuthKey = getValueParent(INDEX_AUTH_KEY, lst, OID_AUTH_KEY, blCrit);
		strAuthKey = sortByOID(strAuthKey, OID_INDEX_AUTH_KEY);

		return;
	}


	/**
	 * <p>サブジェクト鍵識別子(OID)より取得したValue値をStringList化</p>
	 */
	private void getSubKey(List lst, boolean blCrit)
	{
		/**
		 * 取得するメンバと文字列型の型パラメータ
		 * {0, 0}
		 */
		strSubKey = getValueParent(INDEX_SUB_KEY, lst, OID_SUB_KEY, blCrit);

		return;
	}


	/**
	 * <p>鍵用途(OID)より取得したValue値をStringList化</p>
	 */
	private void getKeyUsage(List lst, boolean blCrit)
	{
		/**
		 * 鍵用途配列、値の位置をずらすために+1する
		 */
		String[] strArray = getValueParent(INDEX_KEY_USAGE, lst, OID_KEY_USAGE, blCrit);
		// INDEX_KEY_USAGE has one row, so strArray has three entries (OID, critical marker and
		// value) and strKeyUsage gets four. After the copy and shift below, it reads {OID, marker,
		// "", value}.
		strKeyUsage = new String[strArray.length + 1];
		Arrays.fill(strKeyUsage, "");

		/**
		 * Index 2の値をIndex 3へ移し、Index 2は空文字とする
		 */
		System.arraycopy(strArray, 0, strKeyUsage, 0, strArray.length);
		strKeyUsage[3] = strKeyUsage[2];
		strKeyUsage[2] = "";

		return;
	}


	/**
	 * <p>証明書方針(OID)より取得したValue値をStringList化</p>
	 */
	private void getCertPolicies(List lst, boolean blCrit)
	{
		/**
		 * 取得するメンバと文字列型の型パラメータ
		 * {0, 0, 0, 0} {0, 0, 0, 1, 0, 0} {0, 0, 0, 1, 0, 1}
		 */
		strCertPolicies = getValueParent(INDEX_CERT_POLICIES, lst, OID_CERT_POLICIES, blCrit);
		strCertPolicies = sortByOID(strCertPolicies, OID_INDEX_CERT_POLICIES);

		return;
	}


	/**
	 * <p>サブジェクト別名(OID)より取得したValue値をStringList化</p>
	 */
	private void getSubName(List lst, boolean blCrit)
	{
		/**
		 * 取得するメンバと文字列型の型パラメータ
		 * {0, 0, 0, 0, 0, 0, 0} {0, 0, 0, 0, 0, 0, 1} {0, 0, 0, 0, 1, 0, 0}
		 * {0, 0, 0, 0, 1, 0, 1} {0, 0, 0, 0, 2, 0, 0} {0, 0, 0, 0, 2, 0, 1}
		 * {0, 0, 0, 0, 3, 0, 0} {0, 0, 0, 0, 3, 0, 1} {0, 0, 0, 0, 4, 0, 0}
		 * {0, 0, 0, 0, 4, 0, 1}
		 */
		strSubName = getValueParent(INDEX_SUB_NAME, lst, OID_SUB_NAME, blCrit);
		strSubName = sortByOID(strSubName, OID_INDEX_SUB_NAME);

		return;
	}


	/**
	 * <p>発行者別名(OID)より取得したValue値をStringList化</p>
	 */
	private void getIssuer(List lst, boolean blCrit)
	{
		/**
		 * 取得するメンバと文字列型の型パラメータ
		 * {0, 0, 0, 0, 0, 0, 0} {0, 0, 0, 0, 0, 0, 1} {0, 0, 0, 0, 1, 0, 0}
		 * {0, 0, 0, 0, 1, 0, 1} {0, 0, 0, 0, 2, 0, 0} {0, 0, 0, 0, 2, 0, 1}
		 */
		strIssuer = getValueParent(INDEX_ISSUER, lst, OID_ISSUER, blCrit);
		strIssuer = sortByOID(strIssuer, OID_INDEX_ISSUER);

		return;
	}


	/**
	 * <p>CRL 配布ポイント(OID)より取得したValue値をStringList化</p>
	 */
	private void getCrlDist(List lst, boolean blCrit)
	{
		/**
		 * 取得するメンバと文字列型の型パラメータ
		 * {0, 0, 0, 0, 0, 0}
		 */
		HashMap hmCrlDist = new HashMap();
		// Position "6" is given the TAG_IST constant, and the map reaches getValue unchanged
		// through getValueParent.
		hmCrlDist.put("6", new Byte(PKI_ASN1Parser.TAG_IST));

		strCrlDist = getValueParent(INDEX_CRL_DIST, lst, OID_CRL_DIST, blCrit, hmCrlDist);

		return;
	}


	/**
	 * <p>getValueParentのオーバーロード：型パラメータ無し</p>
	 *
	 * @param iPos <em>int[][]</em> OIDのポジション
	 * @param lst <em>OIDのList</em> OIDのリスト
	 * @param strExtnID <em>String</em> 拡張領域のオブジェクト識別子
	 * @param blCrit <em>boolean</em> criticalのboolean値
	 * @return strValue <em>String[]</em> 取得する拡張領域の配列
	 */
	protected String[] getValueParent(int[][] iPos, List lst, String strExtnID, boolean blCrit)
	{
		// Passes null as the type table, which getValue then receives for every row.
		return getValueParent(iPos, lst, strExtnID, blCrit, null);
	}


	/**
	 * <p>受け取った配列のPositionにValueが存在すれば取得・StringArray化</p>
	 *
	 * @param iPos <em>int[][]</em> OIDのポジション
	 * @param lst <em>OIDのList</em> OIDのリスト
	 * @param strExtnID <em>String</em> 拡張領域のオブジェクト識別子
	 * @param blCrit <em>boolean</em> criticalのboolean値
	 * @param hmType <em>HashMap</em> ValueのASN.1型
	 * @return strValue <em>String[]</em> 取得する拡張領域の配列
	 */
	protected String[] getValueParent(int[][] iPos, List lst, String strExtnID, boolean blCrit, HashMap hmType)
	{
		// Two leading slots hold the OID and the critical marker, so row i lands at index i + 2;
		// the three rows of INDEX_CERT_POLICIES give a five-entry array.
		String[] strValue = new String[iPos.length + 2];
		Stack stIndex = new Stack();
		Integer intValue = null;
		int iPP = 0;
		
		strValue[0] = strExtnID;
		if (blCrit) strValue[1] = "critical";  // OID内にcriticalが存在する場合
		else strValue[1] = "";  // OID内にcriticalが無い場合
		
		for (int iLen = 0; iLen < iPos.length; iLen++)
		{
			// stContext is emptied for each row so that the snapshot cloned below reflects only
			// this row's getValue call.
			stContext.clear();
			for (int iCnt = 0; iCnt < iPos[iLen].length; iCnt++)
			{
				// Row {0, 0, 1} is pushed as 1, 0, 0, which leaves the row's first index on top of
				// the stack.
				iPP = iPos[iLen].length - iCnt - 1;  // 配列とスタックは逆順にアクセスしなければならない
				intValue = new Integer(iPos[iLen][iPP]);
				stIndex.push(intValue);
			}
			strValue[iLen + 2] = getValue(lst, stIndex, hmType);
			// Stack.clone copies the element list, so clearing stContext for the next row leaves
			// this stored snapshot intact.
			lstContext.add(stContext.clone());
		}
		
		return strValue;
	}
	
	
	//--------------------------------------------------
	// 発行者別名表示メソッド（原則、詳細内容表示メソッド以下に記述すること）
	//--------------------------------------------------
	/**
	 * <p>発行者別名のGetter</p>
	 */
	public String getIssuerAltName()
	{
		// Empty until getExtensionT has run with an issuer alternative name extension present.
		return strIssuerAltName;
	}


	/**
	 * <p>サブジェクト別名のGetter</p>
	 */
	public String getSubjectAltName()
	{
		// Empty until getExtensionT has run with a subject alternative name extension present.
		return strSubjectAltName;
	}


	/**
	 * <p>サブジェクト所在地のGetter</p>
	 */
	public String getSubjectAddress()
	{
		// Set from elements 5 and 7 of the same subject alternative name array; empty otherwise.
		return strSubjectAddress;
	}
}
