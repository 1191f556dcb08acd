/*
 * Parses a DER-encoded X.509 certificate the same way as PKI_CertExtensionC: the inherited
 * parseObject builds lstRoot from the non-critical and critical OID sets, and the constructor
 * copies each entry into parallel OID, flag and child-list arrays. getExtensionE sends each
 * recognised OID to a handler that reads fixed index paths through getValueParent. It then joins
 * chosen slots of the issuer and subject alternative-name results into the strings the getters
 * return. This class uses its own index tables, OID orderings and join slots.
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
 * Depends on inherited PKI_CertAbst state (cert, lstRoot, stContext, lstContext) and on the
 * helpers parseObject, getValue and sortByOID.
 */
public class PKI_CertExtensionE extends PKI_CertAbst
{
  // 拡張フィールド数の初期値7
  private static final int CHILD_MAX = 7;
  
  // OID
  private String[] strOid = new String[7];
  // lstRootから抽出
  private List[]   lstChild = new List[7];
  // criticalか
  private boolean[] blCritical = new boolean[7];
  
  // 解析結果
  private String[] strKeyUsage = null;
  /**
   * Each result has the OID in slot 0, "critical" or "" in slot 1, and path values from slot 2 on;
   * it remains null unless getExtensionE dispatches its OID.
   */
  private String[] strCertPolicies = null;
  private String[] strSubName = null;
  private String[] strIssuer = null;
  
  /* OID値 */
  // 拡張フィールドOID
  private static final String OID_AUTH_KEY = "2.5.29.35";
  /**
   * These are compared with equals against the KEY_OID strings, so they must match character for
   * character.
   */
  private static final String OID_SUB_KEY = "2.5.29.14";
  private static final String OID_KEY_USAGE = "2.5.29.15";
  private static final String OID_CERT_POLICIES = "2.5.29.32";
  private static final String OID_ISSUER = "2.5.29.18";
  private static final String OID_SUB_NAME = "2.5.29.17";
  private static final String OID_CRL_DIST = "2.5.29.31";  

  // 指定インデックス
  private static final int INDEX_AUTH_KEY[][] = {
    {0, 0, 0}
  };
  
  /**
   * Each INDEX_ row is a child-position path to one value; row n fills result slot n + 2.
   */
  private static final int INDEX_SUB_KEY[][] = {
    {0, 0}
  };
  
  private static final int INDEX_KEY_USAGE[][] = {
    {0, 0}
  };
  
  /**
   * Three rows give five slots, filled from paths {0,0,0,0}, {0,0,0,1,0,0} and {0,0,0,1,0,1}.
   */
  private static final int INDEX_CERT_POLICIES[][] ={
    {0, 0, 0, 0},
    {0, 0, 0, 1, 0, 0},
    {0, 0, 0, 1, 0, 1}
  };
  
  /**
   * Ten paired rows give strSubName twelve slots before sortByOID.
   */
  private static final int INDEX_SUB_NAME[][] = {
    {0, 0, 0, 0, 0, 0, 0},
    {0, 0, 0, 0, 0, 0, 1},
    {0, 0, 0, 0, 1, 0, 0},
    {0, 0, 0, 0, 1, 0, 1},
    {0, 0, 0, 0, 2, 0, 0},
    {0, 0, 0, 0, 2, 0, 1},
    {0, 0, 0, 0, 3, 0, 0},
    {0, 0, 0, 0, 3, 0, 1},
    {0, 0, 0, 0, 4, 0, 0},
    {0, 0, 0, 0, 4, 0, 1}
  };
  
  private static final int INDEX_ISSUER[][] = {
    {0, 0, 0, 0, 0, 0, 0},
    {0, 0, 0, 0, 0, 0, 1},
    {0, 0, 0, 0, 1, 0, 0},
    {0, 0, 0, 0, 1, 0, 1},
    {0, 0, 0, 0, 2, 0, 0},
    {0, 0, 0, 0, 2, 0, 1}
  };
  
  private static final int INDEX_CRL_DIST[][] = {
    {0, 0, 0, 0, 0, 0}
  };
  
  /**
   * Each row pairs an OID with a number string for sortByOID; the first row repeats the
   * extension's own OID, which getValueParent puts in slot 0.
   */
  private static final String OID_INDEX_CERT_POLICIES[][] = {
    {"2.5.29.32", "0"},
    {"1.2.392.200121.1.9001.1", "2"},
    {"1.3.6.1.5.5.7.2.1", "3"}
  };
  
  /**
   * This ordering lists the OIDs differently from the subject table in PKI_CertExtensionC, so the
   * sorted slot positions differ too.
   */
  private static final String OID_INDEX_SUB_NAME[][] = {
    {"2.5.29.17", "0"},
    {"2.5.4.3", "2"},
    {"2.5.4.10", "4"},
    {"2.5.4.7", "6"},
    {"2.5.4.8", "8"},
    {"2.5.4.6", "10"}
  };
  
  private static final String OID_INDEX_ISSUER[][] = {
    {"2.5.29.18", "0"},
    {"2.5.4.11", "2"},
    {"2.5.4.10", "4"},
    {"2.5.4.6", "6"}
  };
  
  /**
   * The issuer alt name joins strIssuer slots 5 then 3, the subject alt name joins strSubName
   * slots 5 then 3, and the address joins strSubName slots 9 then 7; the higher slot comes first
   * in each pair.
   */
  private static final int ISSUER_ALTNAME_1 = 5;
  private static final int ISSUER_ALTNAME_2 = 3;
  private static final int SUBJECT_ALTNAME_1 = 5;
  private static final int SUBJECT_ALTNAME_2 = 3;
  private static final int SUBJECT_ADDRESS_1 = 9;
  private static final int SUBJECT_ADDRESS_2 = 7;
  
  
  // 取得データ
  private String strIssuerAltName = "";
  /**
   * Starts as "" so the getters never return null.
   */
  private String strSubjectAltName = "";
  private String strSubjectAddress = "";
  
  /** 
   * コンストラクタ
   * @param btCert 証明書のbyte配列
   * @exception PKIException
   */
  public PKI_CertExtensionE(byte[] btCert) throws PKIException
  {
    // The finally block always closes this stream and rethrows a close failure as PKIException.
    ByteArrayInputStream bais = new ByteArrayInputStream(btCert);
    try
    {
      // A CertificateException from either factory call is wrapped with the constructor's name.
      CertificateFactory cf = CertificateFactory.getInstance("X.509");
      cert = (X509Certificate)cf.generateCertificate(bais);
      
      Set setNon = cert.getNonCriticalExtensionOIDs();
      Set setCrt = cert.getCriticalExtensionOIDs();
      
      // Each OID set goes to parseObject with its own flag, which the loop reads back under
      // KEY_CRIT.
      parseObject(setNon, false);
      parseObject(setCrt, true);

      // lstRoot entries fill the slots in order, one slot per extension.
      strOid = new String[lstRoot.size()];
      lstChild = new List[lstRoot.size()];
      blCritical = new boolean[lstRoot.size()];
      for(int iCnt = 0; iCnt < lstRoot.size(); iCnt++)
      {
        // The arrays are sized to lstRoot.size() and filled index-aligned, so an entry's OID, flag
        // and list share one index.
        Map mpResult = (Map)lstRoot.get(iCnt);
        strOid[iCnt] = (String)mpResult.get(KEY_OID);
        blCritical[iCnt] = ((Boolean)mpResult.get(KEY_CRIT)).booleanValue();
        lstChild[iCnt] = (List)mpResult.get(KEY_LIST);
      }

    }
    catch(CertificateException e)
    {
      throw new PKIException(e.getMessage(), "CertificateFactory.getInstance()", "PKI_CertExtensionE()", e);
    }
    catch(ArrayIndexOutOfBoundsException e)
    {
      throw new PKIException(e.getMessage(), "mpResult.get()", "PKI_CertExtensionE()", e);
    }
    finally
    {
      if(bais != null)
      {
        try
        {
          bais.close();
        }
        catch(IOException e)
        {
          throw new PKIException(e.getMessage(), "ByteArrayInputStream.close()", "PKI_CertExtensionE()", e);
        }
      }
    }
  }

  /** 
   * 拡張フィールドの解析実行
   */
  protected void getExtensionE()
  {
    // 拡張フィールドの数
    for(int iCnt = 0; iCnt < strOid.length; iCnt++)
    {
      // Only OIDs matching a constant run a handler; others are ignored, and a repeated OID
      // replaces the stored result.
      if(OID_AUTH_KEY.equals(strOid[iCnt]))
      {
        getAuthKey(lstChild[iCnt], blCritical[iCnt]);
      }
      else if(OID_SUB_KEY.equals(strOid[iCnt]))
      {
        getSubKey(lstChild[iCnt], blCritical[iCnt]);
      }
      else if(OID_KEY_USAGE.equals(strOid[iCnt]))
      {
        getKeyUsage(lstChild[iCnt], blCritical[iCnt]);
      }
      else if(OID_CERT_POLICIES.equals(strOid[iCnt]))
      {
        getCertPolicies(lstChild[iCnt], blCritical[iCnt]);
      }
      else if(OID_SUB_NAME.equals(strOid[iCnt]))
      {
        getSubName(lstChild[iCnt], blCritical[iCnt]);
      }
      else if(OID_ISSUER.equals(strOid[iCnt]))
      {
        getIssuer(lstChild[iCnt], blCritical[iCnt]);
      }
      else if(OID_CRL_DIST.equals(strOid[iCnt]))
      {
        getCrlDist(lstChild[iCnt], blCritical[iCnt]);
      }
    }
    
    // An alternative-name extension that is absent leaves its strings empty.
    if(strIssuer != null)
    {
      // Example: strIssuer slot 5 = "A" and slot 3 = "B" give "A B"; a null slot would print as
      // "null".
      strIssuerAltName = strIssuer[ISSUER_ALTNAME_1] + " " + strIssuer[ISSUER_ALTNAME_2];
    }
    if(strSubName != null)
    {
      strSubjectAltName = strSubName[SUBJECT_ALTNAME_1] + " " + strSubName[SUBJECT_ALTNAME_2];
      strSubjectAddress = strSubName[SUBJECT_ADDRESS_1] + " " + strSubName[SUBJECT_ADDRESS_2];
    }
  }
  
  /** 
   * AuthorityKeyIdentifierの解析
   * @param lst 拡張フィールドのリスト
   * @param blCrit criticalかどうか
   */
  private void getAuthKey(List lst, boolean blCrit)
  {
    // The single path still adds one stContext snapshot to lstContext.
    getValueParent(INDEX_AUTH_KEY, lst, OID_AUTH_KEY, blCrit);
  }
  
  /** 
   * SubjectKeyIdentifierの解析
   * @param lst 拡張フィールドのリスト
   * @param blCrit criticalかどうか
   */
  private void getSubKey(List lst, boolean blCrit)
  {
    getValueParent(INDEX_SUB_KEY, lst, OID_SUB_KEY, blCrit);
  }

  /** 
   * KeyUsageの解析
   * @param lst 拡張フィールドのリスト
   * @param blCrit criticalかどうか
   */
  private void getKeyUsage(List lst, boolean blCrit)
  {
    // Example: [OID, flag, value] becomes [OID, flag, "", value].
    String[] strArray = getValueParent(INDEX_KEY_USAGE, lst, OID_KEY_USAGE, blCrit);
    
    // 配列を1個追加
    strKeyUsage = new String[strArray.length + 1];
    Arrays.fill(strKeyUsage, "");
    System.arraycopy(strArray, 0, strKeyUsage, 0, strArray.length);
    // 2の位置の値を3へずらす
    strKeyUsage[3] = strKeyUsage[2];
    strKeyUsage[2] = "";
  }
  
  /** 
   * Certificate Policiesの解析
   * @param lst 拡張フィールドのリスト
   * @param blCrit criticalかどうか
   */
  private void getCertPolicies(List lst, boolean blCrit)
  {
    strCertPolicies = getValueParent(INDEX_CERT_POLICIES, lst, OID_CERT_POLICIES, blCrit);
    
    // OID順にソート
    strCertPolicies = sortByOID(strCertPolicies, OID_INDEX_CERT_POLICIES);
  }
  
  /** 
   * Subject Name（AltName)の解析
   * @param lst 拡張フィールドのリスト
   * @param blCrit criticalかどうか
   */
  private void getSubName(List lst, boolean blCrit)
  {
    // The sorted array replaces the unsorted one, and getExtensionE later reads slots 3, 5, 7 and
    // 9 from it.
    strSubName = getValueParent(INDEX_SUB_NAME, lst, OID_SUB_NAME, blCrit);
    // OID順にソート
    strSubName = sortByOID(strSubName, OID_INDEX_SUB_NAME);
  }
  
  /** 
   * Issuer(AltName)の解析
   * @param lst 拡張フィールドのリスト
   * @param blCrit criticalかどうか
   */
  private void getIssuer(List lst, boolean blCrit)
  {
    strIssuer = getValueParent(INDEX_ISSUER, lst, OID_ISSUER, blCrit);
    // OID順にソート
    strIssuer = sortByOID(strIssuer, OID_INDEX_ISSUER);
  }
  
  /** 
   * CRL strDistributionPointの解析
   * @param lst 拡張フィールドのリスト
   * @param blCrit criticalかどうか
   */
  private void getCrlDist(List lst, boolean blCrit)
  {
    HashMap hmCrlDist = new HashMap();
    // Key "6" maps to the parser's TAG_IST byte and is handed to getValue as hmType.
    hmCrlDist.put("6", new Byte(PKI_ASN1Parser.TAG_IST));
    
    getValueParent(INDEX_CRL_DIST, lst, OID_CRL_DIST, blCrit, hmCrlDist);
  }
  
  /**
   * 再帰的にパースして値を取得
   * @param intIndex データを取得したい個数
   * @param lst パースする対象となるリスト
   * @param strExtnID OID値
   * @param blCrit criticalかどうか
   * @return 取得した値の配列
   */
  protected String[] getValueParent(int[][] intIndex, List lst, String strExtnID, boolean blCrit)
  {
    // Every handler except getCrlDist calls this overload, which passes a null hmType.
    return getValueParent(intIndex, lst, strExtnID, blCrit, null);
  }

  /**
   * 再帰的にパースして値を取得(Byte型のHashMapと比較する場合)
   * @param intIndex データを取得したい個数
   * @param lst パースする対象となるリスト
   * @param strExtnID OID値
   * @param blCrit criticalかどうか
   * @param hmType Byte型のHashMap比較用データ
   * @return 取得した値の配列
   */
  protected String[] getValueParent(int[][] intIndex, List lst, String strExtnID, boolean blCrit, HashMap hmType)
  {
    // The array size is the row count plus two, for the OID and the critical marker.
    String[] strValue = new String[intIndex.length + 2];
    Stack stIndex = new Stack();
    Integer intValue = null;
    
    int iPP = 0;
    
    strValue[0] = strExtnID;
    if(blCrit)
    {
      strValue[1] = "critical";
    }
    else
    {
      strValue[1] = "";
    }
    
    // 拡張フィールドと解析数のループ
    for(int iLen = 0; iLen < intIndex.length; iLen++)
    {
      // インデックス調整
      stContext.clear();
      for(int iCnt = 0; iCnt < intIndex[iLen].length; iCnt++)
      {
        // Walking from the row's end means its first element is pushed last and sits on top; for
        // example {0, 0, 1, 0, 0} is pushed as 0, 0, 1, 0, 0 in reverse.
        iPP = intIndex[iLen].length - iCnt - 1;
        intValue = new Integer(intIndex[iLen][iPP]);
        stIndex.push(intValue);
      }
      
      // The clone taken below keeps each path's stContext snapshot intact in lstContext after the
      // next clear.
      strValue[iLen + 2] = getValue(lst, stIndex, hmType);
      // 検索結果保持
      lstContext.add(stContext.clone());
    }
    
    return strValue;
  }

  /**
   * Issuer AlternativeNameを返す
   * @return Issuer AlternativeName
   */
  public String getIssuerAltName()
  {
    // Empty until getExtensionE finds the issuer alt-name extension.
    return strIssuerAltName;
  }

  /**
   * Subject AlternativeNameを返す
   * @return Subject AlternativeName
   */
  public String getSubjectAltName()
  {
    return strSubjectAltName;
  }

  /**
   * Subject AddressNameを返す
   * @return SubjectAddressName
   */
  public String getSubjectAddress()
  {
    return strSubjectAddress;
  }

}
