/*
 * Parses an X.509 certificate from bytes and builds one text value from its extension with OID
 * 2.5.29.17. The constructor loads the certificate with the JDK CertificateFactory and passes the
 * non-critical and then the critical extension OID sets to the inherited parseObject. It then
 * copies each lstRoot entry's OID, critical flag and child list into three parallel arrays.
 * getExtensionL must run after construction for getSubjectAltName to return anything but an empty
 * string: it walks 24 fixed paths through getValueParent, reorders them with sortByOID and joins
 * selected slots. Each getValueParent call also appends one context snapshot per path to the
 * inherited lstContext.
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
 * 証明書の拡張領域ＬＥＶＥＬ２クラス。
 */
public class PKI_CertExtensionL 
    extends PKI_CertAbst
{
    /**
     * The constructor sizes the arrays to the number of lstRoot entries and writes one slot per
     * entry.
     */
    private static final int CHILD_MAX = 6;
    /**
     * Parallel arrays: slot i of oidAry, childLstAry and criticalFlgAry all describe the same
     * lstRoot entry i, so they must be written and read with one shared index.
     */
    private String[] oidAry = new String[CHILD_MAX];
    private List[] childLstAry = new List[CHILD_MAX];
    private boolean[] criticalFlgAry = new boolean[CHILD_MAX];
    
    private String[] subNameAry = null;

    /**
     * Fixed positions in the array after sortByOID: slot 5 starts the text, and slots 9, 11, 13
     * and every second slot after them, up to the array end, are appended.
     */
    private static final int ORG_NAME_ADDR = 5;
    private static final int ORGUNIT_NAME_ADDR = 9;
    
    /** 
     * SUB_NAMEのOID。
     */
    private static final String OID_SUB_NAME        = "2.5.29.17";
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
             {0,0,0,0,5,0,1},    // 属性値
             {0,0,0,0,6,0,0},    // 属性タイプ
             {0,0,0,0,6,0,1},    // 属性値
             {0,0,0,0,7,0,0},    // 属性タイプ
             {0,0,0,0,7,0,1},    // 属性値
             {0,0,0,0,8,0,0},    // 属性タイプ
             {0,0,0,0,8,0,1},    // 属性値
             {0,0,0,0,9,0,0},    // 属性タイプ
             {0,0,0,0,9,0,1},    // 属性値
             {0,0,0,0,10,0,0},    // 属性タイプ
             {0,0,0,0,10,0,1},    // 属性値
             {0,0,0,0,11,0,0},    // 属性タイプ
             {0,0,0,0,11,0,1}};    // 属性値
    
    /** 
     * SUB_NAMEのOIDとHASH値配列のインデックス。
     */
    private static final String[][] OID_INDEX_SUB_NAME 
        = {   {OID_SUB_NAME, "0"},
             {"2.5.4.6", "2"},    // DNのＣ属性
             {"2.5.4.10", "4"},    // DNのＯ属性
             {"2.5.4.7", "6"},    // DNのＬ属性
             {"2.5.4.11", "8"},     // DNのＯＵ属性
             {"2.5.4.11", "10"},     // DNのＯＵ属性
             {"2.5.4.11", "12"},     // DNのＯＵ属性
             {"2.5.4.11", "14"},     // DNのＯＵ属性
             {"2.5.4.11", "16"},     // DNのＯＵ属性
             {"2.5.4.11", "18"},     // DNのＯＵ属性
             {"2.5.4.11", "20"},     // DNのＯＵ属性
             {"2.5.4.11", "22"},     // DNのＯＵ属性
             {"2.5.4.3", "24"}};    // DNのＣＮ属性
    //SAN項目の部分
    private String subjectAltName = "";
    /**
     * 証明書の拡張領域ＬＥＶＥＬ２クラスの コンストラクタ。
     * @param certBt バイト型配列
     */
    public PKI_CertExtensionL(byte[] certBt)
        throws PKIException
    {
        ByteArrayInputStream bais = new ByteArrayInputStream(certBt);
        
        try {
            // OIDの取得
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // Bytes that do not form an X.509 certificate raise CertificateException here, which
            // the first catch wraps as PKIException.
            cert = (X509Certificate) cf.generateCertificate(bais);
            Set setNon = cert.getNonCriticalExtensionOIDs();
            Set setCrt = cert.getCriticalExtensionOIDs();
    
            // Non-critical OIDs go first and critical ones second, each with the flag that is
            // later read back through KEY_CRIT; both calls feed the inherited lstRoot that the
            // loop below reads.
            parseObject(setNon, false);
            parseObject(setCrt, true);
            
            Map resultMap = null;
            
            // 取得したOID分、ループ
            // 拡張領域の数だけ記憶Aryを確保する
            oidAry = new String[lstRoot.size()];
            // lstRoot.size() sets all three lengths; with no extensions the arrays are empty and
            // the loop in getExtensionL does nothing.
            childLstAry = new List[lstRoot.size()];
            criticalFlgAry = new boolean[lstRoot.size()];
            for (int iCnt = 0; iCnt < lstRoot.size(); iCnt++) {
                // 取得した情報を分解
                resultMap = (Map)lstRoot.get(iCnt);
                oidAry[iCnt] = (String)resultMap.get(KEY_OID);
                // KEY_CRIT must map to a non-null Boolean, because the value is unboxed to a
                // primitive here.
                criticalFlgAry[iCnt] = ((Boolean)resultMap.get(KEY_CRIT)).booleanValue();
                childLstAry[iCnt] = (List)resultMap.get(KEY_LIST);
            }
        } catch (CertificateException e) {
            // The same wrapper covers failures from both getInstance and generateCertificate, and
            // the caught exception is kept as the cause.
            throw new PKIException(e.getMessage(), 
                    "CertificateFactory.getInstance()", "PKI_CertExtensionL()", e);
        } catch (ArrayIndexOutOfBoundsException e) {
            // Reached when extension data ends inside a length field.
            throw new PKIException(e.getMessage(), 
                    "resultMap.get()", "PKI_CertExtensionL()", e);
        }
    }

    /**
     * { スキーマ上のＩＤ } の部分を解析する。
     */
    protected void getExtensionL()
    {
        // ＯＩＤごとに処理を行う
        for (int iCnt = 0; iCnt < oidAry.length; iCnt++) {
            // サブジェクトの場合
            if (OID_SUB_NAME.equals(oidAry[iCnt])) {
                // Each matching entry overwrites subNameAry, so if the OID occurred twice, the
                // later entry's values are the ones used.
                getSubName(childLstAry[iCnt], criticalFlgAry[iCnt]);
            }
        }
        // サブジェクト代替名が無い場合は空文字のままとする
        if (subNameAry == null) {
            return;
        }
        // Example: slot 5 "A", slot 9 "B", slot 11 "", slot 13 "C" gives "A B C", because empty
        // slots are skipped and add no extra space.
        subjectAltName = subNameAry[ORG_NAME_ADDR];
        for (int i=ORGUNIT_NAME_ADDR; i<subNameAry.length; i+=2) {
            if (subNameAry[i].length() != 0) {
                subjectAltName = subjectAltName + " " + subNameAry[i];
            }
        }
    }

    /**
     * サブジェクトを解析し、結果を設定する。<br>
     * @param subNameLst リスト型
     * @param critFlg 
     */
    private void getSubName(List subNameLst, boolean critFlg)
    {
        // Produces 26 slots: the OID, the critical marker, then one value per INDEX_SUB_NAME path.
        // sortByOID then rearranges them against OID_INDEX_SUB_NAME before getExtensionL reads
        // fixed positions.
        subNameAry = getValueParent(INDEX_SUB_NAME, subNameLst, OID_SUB_NAME, critFlg);
        subNameAry = sortByOID(subNameAry, OID_INDEX_SUB_NAME);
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
     * @param indexArys インデックス配列
     * @param lst リスト型
     * @param extnOid 
     * @param critFlg 
     * </pre>
     * @return String[]
     */
    protected String[] getValueParent(int[][] indexArys, List lst, 
                                      String extnOid, boolean critFlg
    )
    {
        // The only difference from the five-argument overload is a null tag-type map, which is
        // passed on to getValue.
        return getValueParent(indexArys, lst, extnOid, critFlg, null);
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
     * @param indexArys インデックス配列
     * @param lst リスト型
     * @param extnOid 
     * @param critFlg 
     * @param tagTypeMp MAP型
     * </pre>
     * @return String[]
     */
    protected String[] getValueParent(int[][] indexArys, List lst, 
                                      String extnOid, boolean critFlg,
                                      HashMap tagTypeMp
    )
    {
        // Two leading slots hold the OID and the critical marker, then one slot per path. For
        // example, 24 paths give 26 slots, with path k's value at slot k + 2.
        String valueAry[] = new String[indexArys.length + 2]; 
        // A single stack serves every path and is not cleared in this method; each path is pushed
        // onto it just before getValue receives it.
        Stack indexStc    = new Stack(); 
        Integer valIndex  = null;
        int iPP = 0;
        
        valueAry[0] = extnOid;
        if (critFlg) {
            valueAry[1] = "critical";
        } else {
            valueAry[1] = "";
        }
        
        // インデックスの値の個数分、ループ
        for (int iLen = 0; iLen < indexArys.length; iLen++) {

            // Clearing before each path makes the clone added to lstContext after getValue
            // describe only that path.
            stContext.clear();
            
            for (int iCnt = 0; iCnt < indexArys[iLen].length; iCnt++) {
                // Pushing from the last element back to the first leaves the first element on top.
                // For example, {0,0,0,0,1,0,1} is pushed as 1,0,1,0,0,0,0, so its leading 0 is on
                // top.
                iPP = indexArys[iLen].length - iCnt - 1;
                valIndex = new Integer(indexArys[iLen][iPP]);
                indexStc.push(valIndex);
            }

            valueAry[iLen + 2] = getValue(lst, indexStc, tagTypeMp);

            // A clone is stored because stContext is cleared and reused for the next path;
            // lstContext gains one entry per path, summed over every call.
            lstContext.add(stContext.clone());
        }
        
        return valueAry;
    }
    
    /**
     * @return subjectAltName
     */
    public String getSubjectAltName() {
        return subjectAltName;
    }
}
