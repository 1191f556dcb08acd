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
 * cert and lstRoot live in PKI_CertAbst, and every getValueParent row resets stContext and adds to
 * lstContext, so calls here change that shared state.
 */
public class PKI_CertExtensionY extends PKI_CertAbst {

    /**
     * 要素数
     */
    private static final int CHILD_MAX = 7;
    /**
     * OID
     */
    private String[] strOid = new String[CHILD_MAX];
    /**
     * List
     */
    private List[] lstChild = new List[CHILD_MAX];
    /**
     * CriticalFlag
     */
    private boolean[] blCritical = new boolean[CHILD_MAX];
    /**
     * 発行先データ
     */
    private String[] strSubName = null;
    /**
     * 発行者データ
     */
    private String[] strIssuer = null;

    // @formatter:off
    /**
     * OID:発行先の検索するOID
     */
    private static final String OID_SUB_NAME = "2.5.29.17"; //発行先
    /**
     * OID:発行者の検索するOID
     */
    private static final String OID_ISSUER = "2.5.29.18";   //発行者
    // @formatter:on
    /**
     * IndexArray:発行先のIndex
     */
    private static final int[][] INDEX_SUB_NAME = {{0, 0, 0, 0, 0, 0, 0},
                                                   {0, 0, 0, 0, 0, 0, 1},
                                                   {0, 0, 0, 0, 1, 0, 0},
                                                   {0, 0, 0, 0, 1, 0, 1},
                                                   {0, 0, 0, 0, 2, 0, 0},
                                                   {0, 0, 0, 0, 2, 0, 1},
                                                   {0, 0, 0, 0, 3, 0, 0},
                                                   {0, 0, 0, 0, 3, 0, 1},
                                                   {0, 0, 0, 0, 4, 0, 0},
                                                   {0, 0, 0, 0, 4, 0, 1}};
    /**
     * IndexArray:発行者のIndex
     */
    private static final int[][] INDEX_ISSUER = {{0, 0, 0, 0, 0, 0, 0},
                                                 {0, 0, 0, 0, 0, 0, 1},
                                                 {0, 0, 0, 0, 1, 0, 0},
                                                 {0, 0, 0, 0, 1, 0, 1},
                                                 {0, 0, 0, 0, 2, 0, 0},
                                                 {0, 0, 0, 0, 2, 0, 1}};
    // @formatter:off
    /**
     * 発行先のOIDとIndex・ArrayのIndexの対応
     */
    private static final String[][] OID_INDEX_SUB_NAME = {{"2.5.29.17", "0"},
                                                          {"2.5.4.6", "2"},    //国
                                                          {"2.5.4.8", "4"},    //都道府県
                                                          {"2.5.4.7", "6"},    //市区町村
                                                          {"2.5.4.10", "8"},   //組織
                                                          {"2.5.4.3", "10"}};  //氏名
    // @formatter:on
    // @formatter:off
    /**
     * 発行者のOIDとIndex・ArrayのIndexの対応
     */
    private static final String[][] OID_INDEX_ISSUER = {{"2.5.29.18", "0"},
                                                        {"2.5.4.6", "2"},    //国
                                                        {"2.5.4.10", "4"},   //発行者の所属する組織
                                                        {"2.5.4.11", "6"}};  //発行者の部署
    // @formatter:on

    /**
     * 発行者の所属する組織・部署
     */
    private String strIssuerAltName = "";
    /**
     * 発行先の組織・氏名
     */
    private String strSubjectAltName = "";
    /**
     * 発行先の都道府県と市区町村
     */
    private String strSubjectAddress = "";

    /**
     * コンストラクタ
     * 
     * @param btCert 証明書バイナリデータ
     * 
     * @throws PKIException 証明書データ生成エラー
     */
    public PKI_CertExtensionY(byte[] btCert) throws PKIException {
        //new ByteArrayInputStreamで証明書をいれる
        ByteArrayInputStream bais = new ByteArrayInputStream(btCert);

        try {
            //証明書のFactoryをつくる
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            //証明書を証明書Factoryに登録し本体をつくる
            cert = (X509Certificate) cf.generateCertificate(bais);
            //非クリティカルな拡張OID集合
            Set setNon = cert.getNonCriticalExtensionOIDs();
            //クリティカルな拡張OID集合
            Set setCrt = cert.getCriticalExtensionOIDs();
            //拡張領域parse
            parseObject(setNon, false);
            // Parsing both sets before lstRoot.size() is read below keeps the critical extensions
            // in the arrays.
            parseObject(setCrt, true);
            //OID,Critical,childlistMapに展開
            // 拡張領域の数だけ記憶Aryを確保する
            strOid = new String[lstRoot.size()];
            // The arrays are re-sized to lstRoot.size(); an empty lstRoot gives zero-length
            // arrays, and getExtensionY then sets nothing.
            lstChild = new List[lstRoot.size()];
            blCritical = new boolean[lstRoot.size()];
            // Each map must hold a String under KEY_OID, a Boolean under KEY_CRIT and a List under
            // KEY_LIST, otherwise the casts throw.
            for (int iCnt = 0; iCnt < lstRoot.size(); iCnt++) {
                // Slot iCnt mirrors lstRoot entry iCnt.
                Map mpResult = (Map) lstRoot.get(iCnt);
                //OID
                strOid[iCnt] = (String) mpResult.get(KEY_OID);
                //criticalFlg
                blCritical[iCnt] = (Boolean) mpResult.get(KEY_CRIT);
                //childlistMap（1オブジェクト識別子に対して１Listがあてられる）
                lstChild[iCnt] = (List) mpResult.get(KEY_LIST);
            }
        } catch (CertificateException e) {
            // Covers both factory creation and certificate generation; the caught exception is
            // kept as cause.
            throw new PKIException(e.getMessage(), "CertificateFactory.getInstance()", "PKI_CertExtensionM()", e);

        } catch (ArrayIndexOutOfBoundsException e) {
            // Only index errors are wrapped here; cast or unboxing failures propagate as they are.
            throw new PKIException(e.getMessage(), "mpResult.get()", "PKI_CertExtensionM()", e);
        } finally {
            if (bais != null) {
                try {
                    // ByteArrayInputStream.close has no effect, so this catch exists only because
                    // close declares IOException; a PKIException thrown from finally would replace
                    // any exception leaving the try block.
                    bais.close();
                } catch (IOException e) {
                    throw new PKIException(e.getMessage(), "ByteArrayInputStream.close()", "PKI_CertExtensionM()", e);
                }
            }
        }
    }

    //-----------------------
    // 拡張領域中の使用データ取得
    //-----------------------

    /**
     * 拡張領域中の使用データを探す
     */
    protected void getExtensionY() {
        // Every slot is checked; a repeated extension OID means the later slot's values win.
        for (int iCnt = 0; iCnt < strOid.length; iCnt++) {
            if (OID_SUB_NAME.equals(strOid[iCnt])) {
                getSubName(lstChild[iCnt], blCritical[iCnt]);
            } else if (OID_ISSUER.equals(strOid[iCnt])) {
                getIssuer(lstChild[iCnt], blCritical[iCnt]);
            }
        }
        //発行者の所属する組織、発行者の部署(拡張領域が無い場合は空文字のまま)
        if (strIssuer != null) {
            strIssuerAltName = strIssuer[5] + " " + strIssuer[7];
        }
        if (strSubName != null) {
            //発行先の組織、氏名
            strSubjectAltName = strSubName[9] + " " + strSubName[11];
            //発行先の都道府県、市区町村
            strSubjectAddress = strSubName[5] + " " + strSubName[7];
        }
    }

    /**
     * 発行先のデータを探す
     * 
     * @param lst 発行先リスト
     * @param blCrit OIDのクリチカルフラグ
     */
    private void getSubName(List lst, boolean blCrit) {
        // INDEX_SUB_NAME's 10 rows plus the two header slots give 12 entries, enough for the slot
        // 11 read in getExtensionY.
        strSubName = getValueParent(INDEX_SUB_NAME, lst, OID_SUB_NAME, blCrit);
        strSubName = PKI_CertAbst.sortByOID(strSubName, OID_INDEX_SUB_NAME);
    }

    /**
     * 発行者のデータを探す
     * 
     * @param lst 発行者リスト
     * @param blCrit OIDのクリチカルフラグ
     */
    private void getIssuer(List lst, boolean blCrit) {
        // INDEX_ISSUER's 6 rows give 8 entries, enough for the slot 7 read in getExtensionY.
        strIssuer = getValueParent(INDEX_ISSUER, lst, OID_ISSUER, blCrit);
        strIssuer = PKI_CertAbst.sortByOID(strIssuer, OID_INDEX_ISSUER);
    }

    /**
     * データの取得：Index情報の件数に先頭2件(0:OID・1:critical)を加えた配列を返す
     * 
     * @param iSeq Index情報
     * @param lst List
     * @param strExtnID 拡張OID
     * @param blCrit critical
     * 
     * @return データ一覧
     */
    protected String[] getValueParent(int[][] iSeq, List lst, String strExtnID, boolean blCrit) {

        // hmType reaches getValue as null on this path.
        return getValueParent(iSeq, lst, strExtnID, blCrit, null);
    }

    /**
     * データの取得：Index情報の件数に先頭2件(0:OID・1:critical)を加えた配列を返す
     * 
     * @param iSeq Index情報
     * @param lst List
     * @param strExtnID 拡張OID
     * @param blCrit critical
     * @param hmType タグ種別
     * 
     * @return データ一覧
     */
    protected String[] getValueParent(int[][] iSeq, List lst, String strExtnID, boolean blCrit, HashMap hmType) {

        // Slot iLen + 2 receives row iLen; for example, the last of INDEX_ISSUER's 6 rows (iLen 5)
        // lands in slot 7.
        String[] strValue = new String[iSeq.length + 2];
        // Shared by all rows; a row's full path is pushed before getValue is handed the stack.
        Stack stIndex = new Stack();
        Integer intValue = null;
        int iPP = 0;

        strValue[0] = strExtnID;

        // Slot 1 is "critical" or "", never null.
        if (blCrit) {
            //Critical
            strValue[1] = "critical";
        } else {
            //NonCritical
            strValue[1] = "";
        }

        for (int iLen = 0; iLen < iSeq.length; iLen++) {
            // Reset per row so the clone stored after getValue covers only this row; lstContext
            // grows by one entry per row.
            stContext.clear();
            //[iLen]行目のIndexを末尾から順にスタックへ積む
            for (int iCnt = 0; iCnt < iSeq[iLen].length; iCnt++) {
                // Walking the row backwards puts its first index on top: row {0,0,0,0,2,0,1} is
                // pushed as 1,0,2,0,0,0,0 and popped as 0,0,0,0,2,0,1.
                iPP = iSeq[iLen].length - iCnt - 1;
                intValue = new Integer(iSeq[iLen][iPP]);
                stIndex.push(intValue);
            }
            //値の取得
            strValue[iLen + 2] = getValue(lst, stIndex, hmType);
            //Contextの保存
            lstContext.add(stContext.clone());
        }
        return strValue;
    }

    //-----------------------
    // 各Getter
    //-----------------------
    
    /**
     * 発行者の所属する組織・部署取得
     * 
     * @return 発行者の所属する組織・部署
     */
    public String getIssuerAltName() {
        return strIssuerAltName;
    }

    /**
     * 発行先の組織・氏名取得
     * 
     * @return 発行先の組織・氏名
     */
    public String getSubjectAltName() {
        return strSubjectAltName;
    }

    /**
     * 発行先の都道府県・市区町村取得
     * 
     * @return 発行先の都道府県・市区町村
     */
    public String getSubjectAddress() {
        return strSubjectAddress;
    }
}
