/*
 * Parses an X.509 certificate from bytes and extracts values from eight extension types, each
 * matched by a fixed OID, into string arrays. The constructor loads the certificate and passes its
 * non-critical and then critical extension OID sets to the inherited parseObject. It copies every
 * lstRoot entry into the parallel arrays strOid, lstChild and blCritical, and closes the input
 * stream in a finally block. getExtensionM then sends each known OID to a handler that reads fixed
 * index paths through getValueParent, and some handlers reorder the result with sortByOID. Only
 * the issuer and subject alternative name results become the three strings the getters return, and
 * these stay empty until getExtensionM has run.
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
 * 証明書の拡張領域ＬＥＶＥＬ３クラス。
 */
public class PKI_CertExtensionM
    extends PKI_CertAbst
{
    /**
     * The constructor sizes the arrays to the number of lstRoot entries.
     */
    private static final int CHILD_MAX = 8;
    /**
     * Parallel arrays: slot i of strOid, lstChild and blCritical all describe lstRoot entry i, so
     * the three must stay aligned on one index.
     */
    private String[] strOid = new String[CHILD_MAX];
    private List[] lstChild = new List[CHILD_MAX];
    private boolean[] blCritical = new boolean[CHILD_MAX];
    
    /**
     * Each result array stays null unless getExtensionM meets its OID; a repeated OID overwrites
     * the earlier result. Of these arrays, only strIssuer and strSubName are read within this
     * class.
     */
    private String[] strAuthKey = null;
    private String[] strSubKey = null;
    private String[] strKeyUsage = null;
    private String[] strCertPolicies = null;
    private String[] strSubName = null;
    private String[] strIssuer = null;
    private String[] strCrlDist = null;
    private String[] strDsiUserId = null;

    /** 
     * AUTH_KEYのOID。
     */
    private static final String OID_AUTH_KEY        = "2.5.29.35";
    /** 
     * SUB_KEYのOID。
     */
    private static final String OID_SUB_KEY         = "2.5.29.14";
    /** 
     * KEY_USAGEのOID。
     */
    private static final String OID_KEY_USAGE       = "2.5.29.15";
    /** 
     * CERT_POLICIESのOID。
     */
    private static final String OID_CERT_POLICIES   = "2.5.29.32";
    /** 
     * SUB_NAMEのOID。
     */
    private static final String OID_SUB_NAME        = "2.5.29.17";
    /** 
     * ISSUERのOID。
     */
    private static final String OID_ISSUER          = "2.5.29.18";
    /** 
     * CRL_DISTのOID。
     */
    private static final String OID_CRL_DIST        = "2.5.29.31";
    /** 
     * 行政機関属性のOID。
     */
    private static final String OID_DSI_USERID      = "1.2.392.200081.10.1.2.10";


    /** 
     * AUTH_KEYのインデックス。
     */
    private static final int[][] INDEX_AUTH_KEY 
        = {   {0,0,0},    // KEY_ID
             {0,0,1,0,0,0,0,0},    // 属性タイプ
             {0,0,1,0,0,0,0,1},    // 属性値
             {0,0,1,0,0,1,0,0},    // 属性タイプ
             {0,0,1,0,0,1,0,1},    // 属性値
             {0,0,1,0,0,2,0,0},    // 属性タイプ
             {0,0,1,0,0,2,0,1},    // 属性値
             {0,0,2}};    // 証明書のシリアル番号
    
    /** 
     * SUB_KEYのインデックス。
     */
    private static final int[][] INDEX_SUB_KEY 
        = {   {0,0}};    // KEY_IDのみを拾う
    
    /** 
     * KEY_USAGEのインデックス。
     */
    private static final int[][] INDEX_KEY_USAGE 
        = {   {0,0}};    // KEY_USAGEのみを拾う
    
    /** 
     * CERT_POLICIESのインデックス。
     */
    private static final int[][] INDEX_CERT_POLICIES 
        = {   {0,0,0,0},    // ポリシーのOID値
             {0,0,0,1,0,0},    // 修飾子のOID値
             {0,0,0,1,0,1}};    // CPS
    
    /** 
     * SUB_NAMEのインデックス。
     */
    private static final int[][] INDEX_SUB_NAME 
        = {   {0,0,0,0,0,0,0},    // 属性タイプ
             {0,0,0,0,0,0,1},    // 属性値
             {0,0,0,0,1,0,0},    // 属性タイプ
             {0,0,0,0,1,0,1},    // 属性値
             {0,0,0,0,2,0,0},    // 属性タイプ
             {0,0,0,0,2,0,1},    // 属性値
             {0,0,0,0,3,0,0},    // 属性タイプ
             {0,0,0,0,3,0,1},    // 属性値
             {0,0,0,0,4,0,0},    // 属性タイプ
             {0,0,0,0,4,0,1},    // 属性値
             {0,0,0,0,5,0,0},    // 属性タイプ
             {0,0,0,0,5,0,1}};    // 属性値
    
    /** 
     * ISSUERのインデックス。
     */
    private static final int[][] INDEX_ISSUER 
        = {   {0,0,0,0,0,0,0},    // 属性タイプ
             {0,0,0,0,0,0,1},    // 属性値
             {0,0,0,0,1,0,0},    // 属性タイプ
             {0,0,0,0,1,0,1},    // 属性値
             {0,0,0,0,2,0,0},    // 属性タイプ
             {0,0,0,0,2,0,1}};    // 属性値
    
    /**
     * CRL_DISTのインデックス。
     */
    private static final int[][] INDEX_CRL_DIST 
        = {   {0,0,0,0,0,0}};
    
    /** 
     * 行政機関属性のインデックス。
     */
    private static final int[][] INDEX_DSI_USERID 
        = {   {0,0}};    // LASN/UserID
    
    /** 
     * AUTH_KEYのOIDとHASH値配列のインデックス。
     */
    private static final String[][] OID_INDEX_AUTH_KEY 
        = {   {OID_AUTH_KEY, "0"},
             {"2.5.4.6", "3"},    // DNのＣ属性
             {"2.5.4.10", "5"},    // DNのＯ属性
             {"2.5.4.11", "7"}};    // DNのＯＵ属性
    
    /** 
     * SUB_KEYのOIDとHASH値配列のインデックス。
     */
    private static final String[][] OID_INDEX_SUB_KEY 
        = {   {OID_SUB_KEY, "0"}};
    
    /** 
     * KEY_USAGEのOIDとHASH値配列のインデックス。
     */
    private static final String[][] OID_INDEX_KEY_USAGE 
        = {   {OID_KEY_USAGE, "0"}};
    
    /** 
     * CERT_POLICIESのOIDとHASH値配列のインデックス。
     */
    private static final String[][] OID_INDEX_CERT_POLICIES 
        = {   {OID_CERT_POLICIES, "0"},
             {"1.3.6.1.5.5.7.2.1", "3"}};    // CPS
    
    /** 
     * SUB_NAMEのOIDとHASH値配列のインデックス。
     */
    private static final String[][] OID_INDEX_SUB_NAME 
        = {   {OID_SUB_NAME, "0"},
             {"2.5.4.6", "2"},    // DNのＣ属性
             {"2.5.4.8", "4"},    // DNのＳＴ属性
             {"2.5.4.7", "6"},    // DNのＬ属性
             {"2.5.4.10", "8"},     // DNのＯ属性
             {"2.5.4.11", "10"},     // DNのＯＵ属性
             {"2.5.4.3", "12"}};    // DNのＣＮ属性
    
    /**
     * ISSUERのOIDとHASH値配列のインデックス。
     */
    private static final String[][] OID_INDEX_ISSUER 
        = {   {OID_ISSUER, "0"},
             {"2.5.4.6", "2"},    // DNのＣ属性
             {"2.5.4.10", "4"},    // DNのＯ属性
             {"2.5.4.11", "6"}};    // DNのＯＵ属性
    
    /**
     * CRL_DISTのOIDとHASH値配列のインデックス。
     */
    private static final String[][] OID_INDEX_CRL_DIST 
        = {   {OID_CRL_DIST, "0"}};
    
    /**
     * 行政機関属性のOIDとHASH値配列のインデックス。
     */
    private static final String[][] OID_INDEX_DSI_USERID 
        = {   {OID_DSI_USERID, "0"}};
    
    /**
     * All three start as empty strings and are set only in getExtensionM, so the getters return ""
     * before that call or when the matching extension is absent.
     */
    private String strIssuerAltName = "";
    private String strSubjectAltName = "";
    private String strSubjectAddress = "";
    /**
     * 証明書の拡張領域ＬＥＶＥＬ３クラスの コンストラクタ。
     * @param btCert バイト型配列
     */
    public PKI_CertExtensionM(byte[] btCert)
        throws PKIException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(btCert);
        Map mpResult = null;
        
        try {
            // OIDの取得
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Input that is not an X.509 certificate raises CertificateException, which the first
            // catch wraps as PKIException with the caught exception as its cause.
            cert = (X509Certificate) cf.generateCertificate(bais);
            Set setNon = cert.getNonCriticalExtensionOIDs();
            Set setCrt = cert.getCriticalExtensionOIDs();
    
            // Non-critical OIDs first, then critical ones; each call passes the flag that the loop
            // below reads back through KEY_CRIT from the inherited lstRoot.
            parseObject(setNon, false);
            parseObject(setCrt, true);
            
            // 取得したOID分、ループ
            // 拡張領域の数だけ記憶Aryを確保する
            strOid = new String[lstRoot.size()];
            // lstRoot.size() sets all three lengths, so the arrays are empty when the certificate
            // has no extensions, and getExtensionM then changes nothing.
            lstChild = new List[lstRoot.size()];
            blCritical = new boolean[lstRoot.size()];
            for (int iCnt = 0; iCnt < lstRoot.size(); iCnt++) {
                // 取得した情報を分解
                mpResult = (Map)lstRoot.get(iCnt);
                strOid[iCnt] = (String)mpResult.get(KEY_OID);
                // KEY_CRIT must map to a non-null Boolean, because the value is unboxed to a
                // primitive here.
                blCritical[iCnt] = ((Boolean)mpResult.get(KEY_CRIT)).booleanValue();
                lstChild[iCnt] = (List)mpResult.get(KEY_LIST);
            }
        } catch (CertificateException e) {
            throw new PKIException(e.getMessage(),
                    "CertificateFactory.getInstance()", "PKI_CertExtensionM()", e);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Reached when extension data ends inside a length field.
            throw new PKIException(e.getMessage(), 
                    "mpResult.get()", "PKI_CertExtensionM()", e);
        } finally {
            if (bais != null) {
                try {
                    // The finally block runs on success and on every exception path. An
                    // IOException from close becomes a PKIException, and like any exception thrown
                    // from finally it replaces one already propagating from the try.
                    bais.close();
                } catch (IOException e) {
                    throw new PKIException(e.getMessage(), 
                            "ByteArrayInputStream.close()", "PKI_CertExtensionM()", e);
                }
            }
        }
    }
    
    /**
     * { スキーマ上のＩＤ } の部分を解析する。
     */
    protected void getExtensionM()
    {
        // ＯＩＤごとに処理を行う
        for (int iCnt = 0; iCnt < strOid.length; iCnt++) {
            // 機関鍵識別子の場合
            if (OID_AUTH_KEY.equals(strOid[iCnt])) {
                // The if-else chain gives each strOid slot at most one handler; OIDs not listed
                // are skipped, and their lstChild entries are never read.
                getAuthKey(lstChild[iCnt], blCritical[iCnt]);
            // サブジェクト鍵識別子の場合
            } else if (OID_SUB_KEY.equals(strOid[iCnt])) {
                getSubKey(lstChild[iCnt], blCritical[iCnt]);
            // 鍵の使用目的の場合
            } else if (OID_KEY_USAGE.equals(strOid[iCnt])) {
                getKeyUsage(lstChild[iCnt], blCritical[iCnt]);
            // 証明書ポリシの場合
            } else if (OID_CERT_POLICIES.equals(strOid[iCnt])) {
                getCertPolicies(lstChild[iCnt], blCritical[iCnt]);
            // サブジェクト別名の場合
            } else if (OID_SUB_NAME.equals(strOid[iCnt])) {
                getSubName(lstChild[iCnt], blCritical[iCnt]);
            // 発行者別名の場合
            } else if (OID_ISSUER.equals(strOid[iCnt])) {
                getIssuer(lstChild[iCnt], blCritical[iCnt]);
            // CRL配布ポイントの場合
            } else if (OID_CRL_DIST.equals(strOid[iCnt])) {
                getCrlDist(lstChild[iCnt], blCritical[iCnt]);
            // 行政機関属性の場合
            } else if (OID_DSI_USERID.equals(strOid[iCnt])) {
                getDsiUserId(lstChild[iCnt], blCritical[iCnt]);
            }
        }
        // 別名の拡張領域が無い場合は空文字のままとする
        if (strIssuer != null) {
            // Joins slots 5 and 7 of the sorted issuer array with one space; for example, "X" and
            // "Y" give "X Y".
            strIssuerAltName = strIssuer[5] + " " + strIssuer[7];
        }
        if (strSubName != null) {
            // Slots 9 and 13 form the subject alternative name, and slots 5 and 7 form the
            // address, all read from the array after sortByOID. No empty-slot check is made here,
            // so "" and "Z" give " Z".
            strSubjectAltName = strSubName[9] + " " + strSubName[13];
            strSubjectAddress = strSubName[5] + " " + strSubName[7];
        }
    }
    
    /**
     * 機関鍵識別子を解析し、結果を設定する。<br>
     * @param lst リスト型
     * @param blCrit 
     */
    private void getAuthKey(List lst, boolean blCrit)
    {
        // INDEX_AUTH_KEY has 8 paths, so the unsorted array has 10 slots: the OID, the critical
        // marker, then path 0 at slot 2 through path 7 at slot 9. sortByOID then rearranges them
        // against OID_INDEX_AUTH_KEY.
        strAuthKey = getValueParent(INDEX_AUTH_KEY, lst, OID_AUTH_KEY, blCrit);
        strAuthKey = sortByOID(strAuthKey, OID_INDEX_AUTH_KEY);
    }
    
    /**
     * サブジェクト鍵識別子を解析し、結果を設定する。<br>
     * @param lst リスト型
     * @param blCrit 
     */
    private void getSubKey(List lst, boolean blCrit)
    {
        // The single path {0,0} gives a 3-slot array of OID, critical marker and one value, with
        // no sortByOID step afterwards.
        strSubKey = getValueParent(INDEX_SUB_KEY, lst, OID_SUB_KEY, blCrit);
    }
    
    /**
     * 鍵の使用目的を解析し、結果を設定する。<br>
     * @param lst リスト型
     * @param blCrit 
     */
    private void getKeyUsage(List lst, boolean blCrit)
    {
        // Same 3-slot layout as getSubKey, also left unsorted.
        strKeyUsage = getValueParent(INDEX_KEY_USAGE, lst, OID_KEY_USAGE, blCrit);
    }
    
    /**
     * 証明書ポリシを解析し、結果を設定する。<br>
     * @param lst リスト型
     * @param blCrit 
     */
    private void getCertPolicies(List lst, boolean blCrit)
    {
        // 3 paths give 5 slots, which sortByOID then rearranges using OID_INDEX_CERT_POLICIES.
        strCertPolicies = getValueParent(INDEX_CERT_POLICIES, lst, OID_CERT_POLICIES, blCrit);
        strCertPolicies = sortByOID(strCertPolicies, OID_INDEX_CERT_POLICIES);
    }
    
    /**
     * サブジェクト別名を解析し、結果を設定する。<br>
     * @param lst リスト型
     * @param blCrit 
     */
    private void getSubName(List lst, boolean blCrit)
    {
        // 12 paths give 14 slots. getExtensionM reads slots 5, 7, 9 and 13 only after this
        // sortByOID call, so editing OID_INDEX_SUB_NAME changes what those reads return.
        strSubName = getValueParent(INDEX_SUB_NAME, lst, OID_SUB_NAME, blCrit);
        strSubName = sortByOID(strSubName, OID_INDEX_SUB_NAME);
    }
    
    /**
     * 発行者別名を解析し、結果を設定する。<br>
     * @param lst リスト型
     * @param blCrit 
     */
    private void getIssuer(List lst, boolean blCrit)
    {
        // 6 paths give 8 slots; getExtensionM later reads slots 5 and 7 of the sorted result.
        strIssuer = getValueParent(INDEX_ISSUER, lst, OID_ISSUER, blCrit);
        strIssuer = sortByOID(strIssuer, OID_INDEX_ISSUER);
    }
    
    /**
     * ＣＲＬ配布ポイントを解析し、結果を設定する。<br>
     * @param lst リスト型
     * @param blCrit 
     */
    private void getCrlDist(List lst, boolean blCrit)
    {
        // 条件（IA5Stringのタグ値）
        HashMap hmCrlDist = new HashMap();
        // This map reaches getValue as the tag-type map. It is the only handler here that supplies
        // one; all the others reach the five-argument overload with null.
        hmCrlDist.put("6", new Byte(PKI_ASN1Parser.TAG_IST));
        
        // One path, so 3 slots, left unsorted like the key identifier and key usage results.
        strCrlDist = getValueParent(INDEX_CRL_DIST, lst, OID_CRL_DIST, blCrit, hmCrlDist);
    }
    
    /**
     * 行政機関属性を解析し、結果を設定する。<br>
     * @param lst リスト型
     * @param blCrit 
     */
    private void getDsiUserId(List lst, boolean blCrit)
    {
        // One path {0,0}, giving a 3-slot array that is not passed through sortByOID.
        strDsiUserId = getValueParent(INDEX_DSI_USERID, lst, OID_DSI_USERID, blCrit);
    }
    
    /**
     * 配列のインデックスより、値を取得し、
     * 文字列配列を返却する。<br>
     * <pre>
     *   文字列配列の1番目の領域には、拡張領域のＯＩＤが入る
     *   文字列配列の2番目の領域には、CriticalFlgの値が入る
     *     （TRUEの場合は "critical" が入り、FALSEの場合は空文字が入る。）
     *   文字列配列の3番目以降の領域には、
     *     指定した配列の個数分、インデックスより取得する
     *     すなわち、TAGの値が格納される
     *
     * @param iSeq インデックス
     * @param lst リスト型
     * @param strExtnID 
     * @param blCrit 
     * </pre>
     * @return String[]
     */
    protected String[] getValueParent(int[][] iSeq, List lst, 
                                 String strExtnID, boolean blCrit
    )
    {
        // Differs from the five-argument overload only by passing a null tag-type map on to
        // getValue.
        return getValueParent(iSeq, lst, strExtnID, blCrit, null);
    }
                                 

    /** 
     * 配列のインデックスより、値を取得し、
     * 文字列配列を返却する。<br>
     * <pre>
     *   文字列配列の1番目の領域には、拡張領域のＯＩＤが入る
     *   文字列配列の2番目の領域には、CriticalFlgの値が入る
     *     （TRUEの場合は "critical" が入り、FALSEの場合は空文字が入る。）
     *   文字列配列の3番目以降の領域には、
     *     指定した配列の個数分、インデックスより取得する
     *     すなわち、TAGの値が格納される
     *
     * @param iSeq インデックス配列
     * @param lst リスト型
     * @param strExtnID 
     * @param blCrit 
     * @param hmType MAP型
     * </pre>
     * @return String[]
     */
    protected String[] getValueParent(int[][] iSeq, List lst, 
                                 String strExtnID, boolean blCrit,
                                 HashMap hmType
    )
    {
        // Two leading slots for the OID and the critical marker, then one per path. For example,
        // INDEX_SUB_NAME's 12 paths give 14 slots, with path k at slot k + 2.
        String strValue[] = new String[iSeq.length + 2]; 
        // One stack is reused for every path and is not cleared in this method; each path is
        // pushed just before getValue receives it.
        Stack stIndex    = new Stack(); 
        Integer intValue  = null;
        int iPP = 0;
        
        strValue[0] = strExtnID;
        if (blCrit) {
            strValue[1] = "critical";
        } else {
            strValue[1] = "";
        }
        
        // インデックスの値の個数分、ループ
        for (int iLen = 0; iLen < iSeq.length; iLen++) {

            // Cleared per path so that the clone added to lstContext after getValue covers only
            // that path.
            stContext.clear();
            
            for (int iCnt = 0; iCnt < iSeq[iLen].length; iCnt++) {
                // Pushing from the last element to the first leaves the first element on top. For
                // example, {0,0,1,0,0,0,0,1} is pushed as 1,0,0,0,0,1,0,0, so its leading 0 is on
                // top.
                iPP = iSeq[iLen].length - iCnt - 1;
                intValue = new Integer(iSeq[iLen][iPP]);
                stIndex.push(intValue);
            }

            strValue[iLen + 2] = getValue(lst, stIndex, hmType);

            // A clone is needed because stContext is cleared and reused for the next path;
            // lstContext gains one entry per path, summed over every handler call.
            lstContext.add(stContext.clone());
        }
        
        return strValue;

    }

    /**
     *  @return strIssuerAltName
     */
    public String getIssuerAltName() {
        return strIssuerAltName;
    }
    
    public String getSubjectAltName() {
        return strSubjectAltName;
    }
    
    public String getSubjectAddress() {
        return strSubjectAddress;
    }
}
