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
 * State shared with PKI_CertAbst: the constructor sets cert and reads lstRoot, and each
 * getValueParent row clears stContext and appends to lstContext.
 */
public class PKI_CertExtensionX extends PKI_CertAbst {

    /**
     * 第一階層データ数
     */
    private static final int CHILD_MAX = 7;
    /**
     * OID
     */
    private String[] oidAry = new String[CHILD_MAX];
    /**
     * List
     */
    private List[] childLstAry = new List[CHILD_MAX];
    /**
     * CriticalFlag
     */
    private boolean[] criticalFlgAry = new boolean[CHILD_MAX];
    /**
     * 発行先データー
     */
    private String[] subNameAry = null;
    /**
     * 発行者データー
     */
    private String[] issuerAry = null;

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
    private static final int[][] INDEX_SUB_NAME = {{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1},
                                                   {0, 0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 1, 0, 1},
                                                   {0, 0, 0, 0, 2, 0, 0}, {0, 0, 0, 0, 2, 0, 1},
                                                   {0, 0, 0, 0, 3, 0, 0}, {0, 0, 0, 0, 3, 0, 1},
                                                   {0, 0, 0, 0, 4, 0, 0}, {0, 0, 0, 0, 4, 0, 1}};
    /**
     * IndexArray:発行者のIndex
     */
    private static final int[][] INDEX_ISSUER = {{0, 0, 0, 0, 0, 0, 0}, {0, 0, 0, 0, 0, 0, 1},
                                                 {0, 0, 0, 0, 1, 0, 0}, {0, 0, 0, 0, 1, 0, 1},
                                                 {0, 0, 0, 0, 2, 0, 0}, {0, 0, 0, 0, 2, 0, 1}};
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
    private String issuerAltName = "";
    /**
     * 発行先の組織・氏名
     */
    private String subjectAltName = "";
    /**
     * 発行先の都道府県・市区町村
     */
    private String subjectAddress = "";

    /**
     * コンストラクタ
     *
     * @param certBt 証明書データ
     * @throws PKIException 証明書データ生成エラー
     */
    public PKI_CertExtensionX(byte[] certBt) throws PKIException {

        //new ByteArrayInputStreamで証明書をいれる
        ByteArrayInputStream bais = new ByteArrayInputStream(certBt);

        CertificateFactory cf = null;
        Set setNon = null;
        Set setCrt = null;
        // Each lstRoot entry must map KEY_OID to a String, KEY_CRIT to a Boolean and KEY_LIST to a
        // List; the casts below fail otherwise.
        Map resultMap = null;
        try {
            //証明書のFactoryをつくる
            cf = CertificateFactory.getInstance("X.509");
            //証明書を証明書Factoryに登録し本体をつくる（X509の形式に変換）
            cert = (X509Certificate) cf.generateCertificate(bais);
            //X509の形式でＮｏｎＣｒｉｔｉｃａｌ部分を抜き取る
            setNon = cert.getNonCriticalExtensionOIDs();
            //X509の形式でＣｒｉｔｉｃａｌ部分を抜き取る
            setCrt = cert.getCriticalExtensionOIDs();
            //NonCriticalとCriticalの拡張部分をparseObjectでList and Map の形式にする。
            parseObject(setNon, false);
            // Both sets must be parsed before lstRoot.size() is read below, or the arrays would
            // lack the critical extensions.
            parseObject(setCrt, true);
            //OID,Critical,childlistMapに展開
            // 拡張領域の数だけ記憶Aryを確保する
            oidAry = new String[lstRoot.size()];
            // The CHILD_MAX-sized arrays are replaced so their length equals lstRoot.size(); with
            // an empty lstRoot all three have length 0 and getExtensionX finds nothing.
            childLstAry = new List[lstRoot.size()];
            criticalFlgAry = new boolean[lstRoot.size()];
            for (int iCnt = 0; iCnt < lstRoot.size(); iCnt++) {
                // Slot iCnt mirrors lstRoot entry iCnt.
                resultMap = (Map) lstRoot.get(iCnt);
                //OID
                oidAry[iCnt] = (String) resultMap.get(KEY_OID);
                //criticalFlg
                criticalFlgAry[iCnt] = (Boolean) resultMap.get(KEY_CRIT);
                //childlistMap（1オブジェクト識別子に対して１Listがあてられる）
                childLstAry[iCnt] = (List) resultMap.get(KEY_LIST);
            }
        } catch (CertificateException e) {
            // Raised by getInstance or by generateCertificate; either is wrapped under the same
            // label with the caught exception as cause.
            throw new PKIException(e.getMessage(), "CertificateFactory.getInstance()", "PKI_CertExtensionX()", e);

        } catch (ArrayIndexOutOfBoundsException e) {
            // Only index errors are wrapped; a ClassCastException from the casts, or a
            // NullPointerException from unboxing a null flag, propagates unchanged.
            throw new PKIException(e.getMessage(), "resultMap.get()", "PKI_CertExtensionX()", e);
        }
    }

    /**
     * getSubName()・getIssuer()を呼び出す
     */
    protected void getExtensionX() {
        // If the same extension OID occupies two slots, the later slot's values overwrite the
        // earlier ones.
        for (int iCnt = 0; iCnt < oidAry.length; iCnt++) {
            if (OID_SUB_NAME.equals(oidAry[iCnt])) {
                getSubName(childLstAry[iCnt], criticalFlgAry[iCnt]);
            } else if (OID_ISSUER.equals(oidAry[iCnt])) {
                getIssuer(childLstAry[iCnt], criticalFlgAry[iCnt]);
            }
        }
        //発行者の所属する組織、発行者の部署(拡張領域が無い場合は空文字のまま)
        if (issuerAry != null) {
            issuerAltName = issuerAry[5] + " " + issuerAry[7];
        }
        if (subNameAry != null) {
            //発行先の組織、氏名
            subjectAltName = subNameAry[9] + " " + subNameAry[11];
            //発行先の都道府県、市区町村
            subjectAddress = subNameAry[5] + " " + subNameAry[7];
        }
    } //getExtensionX()の終り

    /**
     * 発行先のデータを探す
     *
     * @param subNameLst 発行先のリスト
     * @param critFlg OIDのクリチカルフラグ
     */
    private void getSubName(List subNameLst, boolean critFlg) {
        // Ten index rows give 12 slots: the OID, the critical marker, then one value per row.
        subNameAry = getValueParent(INDEX_SUB_NAME, subNameLst, OID_SUB_NAME, critFlg);
        subNameAry = PKI_CertAbst.sortByOID(subNameAry, OID_INDEX_SUB_NAME);
    } //getSubName()の終り

    /**
     * 発行者のデータを探す
     *
     * @param issuerLst 発行者のリスト
     * @param critFlg OIDのクリチカルフラグ
     */
    private void getIssuer(List issuerLst, boolean critFlg) {
        // Six index rows give 8 slots, the size that the slot 7 read in getExtensionX depends on.
        issuerAry = getValueParent(INDEX_ISSUER, issuerLst, OID_ISSUER, critFlg);
        issuerAry = PKI_CertAbst.sortByOID(issuerAry, OID_INDEX_ISSUER);
    } //getIssuer()の終り

    /**
     * @param indexArys Index配列
     * @param lst List
     * @param extnOid OID
     * @param critFlg OIDのクリチカルフラグ
     *
     * @return 値一覧
     */
    protected String[] getValueParent(int[][] indexArys, List lst, String extnOid, boolean critFlg) {
        // Passes a null tag-type map on to getValue.
        return getValueParent(indexArys, lst, extnOid, critFlg, null);
    }

    /**
     * Index配列に従って値を取得する（先頭2件はOIDとcritical）
     *
     * @param indexArys Index配列
     * @param lst List
     * @param typeHmp タグ種別
     * @param extnOid OID
     * @param critFlg critical
     *
     * @return データ一覧
     */
    protected String[] getValueParent(int[][] indexArys, List lst, String extnOid, boolean critFlg, HashMap typeHmp) {

        // Row iLen is stored at iLen + 2 because slots 0 and 1 hold the OID and the critical
        // marker.
        String[] valueAry = new String[indexArys.length + 2];
        // One stack serves every row; each row pushes its whole path before getValue receives the
        // stack.
        Stack indexStc = new Stack();
        Integer valIndex = null;
        int iPP = 0;

        valueAry[0] = extnOid;

        if (critFlg) {
            //Critical
            valueAry[1] = "critical";
        } else {
            //NonCritical
            valueAry[1] = "";
        }

        for (int iLen = 0; iLen < indexArys.length; iLen++) {
            // Cleared per row so the clone saved after getValue reflects only this row; lstContext
            // gains one entry per row, added after whatever it already holds.
            stContext.clear();
            //[iLen]行目のIndexを末尾から順にスタックへ積む
            for (int iCnt = 0; iCnt < indexArys[iLen].length; iCnt++) {
                // Pushing from the last index down leaves the row's first index on top:
                // {0,0,0,0,1,0,1} is pushed as 1,0,1,0,0,0,0 and pops as 0,0,0,0,1,0,1.
                iPP = indexArys[iLen].length - iCnt - 1;
                valIndex = new Integer(indexArys[iLen][iPP]);
                indexStc.push(valIndex);
            }
            //値の取得
            valueAry[iLen + 2] = getValue(lst, indexStc, typeHmp);
            //Contextの保存
            lstContext.add(stContext.clone());
        }
        return valueAry;
    } //getValueParent()の終り

    /**
     * 必要データの取得
     *
     * @return 発行者の所属する組織・部署
     */
    public String getIssuerAltName() {
        return issuerAltName;
    }

    /**
     * 必要データの取得
     *
     * @return 発行先の組織・氏名
     */
    public String getSubjectAltName() {
        return subjectAltName;
    }

    /**
     * 必要データの取得
     *
     * @return 発行先の都道府県・市区町村
     */
    public String getSubjectAddress() {
        // Prefecture and city from the same extension, else "".
        return subjectAddress;
    }
} //PKI_CertExtensionXの終り
