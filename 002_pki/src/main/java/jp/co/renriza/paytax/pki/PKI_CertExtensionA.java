/*
 * Reads a DER-encoded X.509 certificate, turns seven known extensions into string arrays and
 * builds issuer and subject name strings from them. The constructor decodes the certificate
 * through CertificateFactory. It lets parseObject parse every non-critical and then every critical
 * extension, and copies OID, flag and element list into three parallel arrays. getExtensionA must
 * run before the getters. It hands each recognised extension to a handler, which collects values
 * by index path with this class's getValueParent (OID in slot 0, criticality text in slot 1) and
 * mostly reorders them with sortByOID. It then joins fixed slots into the three output strings.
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

/** 電子証明書アプリケーション拡張露フィールドクラス
 *
 * <pre>
 * 拡張領域としているアプリが使用する拡張域の情報を取得する為のクラス
 * 以下の情報を提供する
 *　　発行者ＡＮ（ＯＩＤ:2.5.29.18 ）
 *　　加入者ＡＮ（ＯＩＤ：2.5.29.17 ）
 * 　サブジェクト住所（ＯＩＤ：2.5.29.17 ）
 * </pre>
 */
public class PKI_CertExtensionA extends PKI_CertAbst {


    /** 拡張データの数 */
    private static final int       CHILD_MAX                = 7;

    /** 拡張フィールド配列 */
    private String[]        strOid                   = new String[CHILD_MAX];
    /**
     * strOid, lstChild and blCritical are parallel, slot i of each describing the same extension.
     */
    private List[]          lstChild                 = new List[CHILD_MAX];
    private boolean[]             blCritical               = new boolean[CHILD_MAX];
    /** 拡張フィールド */
    private String[]        strAuthKey               = null;
    /**
     * Each result array stays null until its handler runs in getExtensionA, so null means the
     * certificate lacks that extension.
     */
    private String[]        strSubKey                = null;
    private String[]        strKeyUsage              = null;
    private String[]        strCertPolicies          = null;
    private String[]        strSubName               = null;
    private String[]        strIssuer                = null;
    private String[]        strCrlDist               = null;
    /** 証明書内で使用されているＯＩＤ */
    private static final String    OID_AUTH_KEY             = "2.5.29.35";
    /**
     * These are the standard X.509 v3 extension identifiers from the 2.5.29 arc, compared with
     * each extension's OID in getExtensionA.
     */
    private static final String    OID_SUB_KEY              = "2.5.29.14";
    private static final String    OID_KEY_USAGE            = "2.5.29.15";
    private static final String    OID_CERT_POLICIES        = "2.5.29.32";
    private static final String    OID_SUB_NAME             = "2.5.29.17";
    private static final String    OID_ISSUER               = "2.5.29.18";
    private static final String    OID_CRL_DIST             = "2.5.29.31";

    /** 拡張フィールドの取得位置 */
    private static final int[][]   INDEX_AUTH_KEY           = { {0,0,0}, {0,0,1,0,0,0,0,0},
        {0,0,1,0,0,0,0,1}, {0,0,1,0,0,1,0,0}, {0,0,1,0,0,1,0,1},
        {0,0,1,0,0,2,0,0}, {0,0,1,0,0,2,0,1}, {0,0,2} };
    /**
     * Each inner array is a path of list positions from the extension's top list downward, first
     * index applied first; {0,0} takes element 0 and then its element 0, and the value found there
     * fills one result slot.
     */
    private static final int[][]   INDEX_SUB_KEY            = { {0,0} };
    private static final int[][]   INDEX_KEY_USAGE          = { {0,0} };
    private static final int[][]   INDEX_CERT_POLICIES      = { {0, 0, 0, 0}, {0, 0, 0, 1, 0, 0}, {0, 0, 0, 1, 0, 1},
        {0, 0, 0, 1, 1, 0}, {0, 0, 0, 1, 1, 1, 0}, {0, 0, 1, 0},
        {0, 0, 1, 1, 0, 0}, {0, 0, 1, 1, 0, 1}, {0, 0, 1, 1, 1, 0},
        {0, 0, 1, 1, 1, 1, 0} };
    /**
     * Paths come in pairs that differ only in the last index, the first reaching an attribute type
     * and the second its value, so slots 2 and 3, 4 and 5 and so on hold type and value pairs for
     * sortByOID.
     */
    private static final int[][]   INDEX_SUB_NAME           = { {0,0,0,0,0,0,0}, {0,0,0,0,0,0,1},
        {0,0,0,0,1,0,0}, {0,0,0,0,1,0,1}, {0,0,0,0,2,0,0},
        {0,0,0,0,2,0,1}, {0,0,0,0,3,0,0}, {0,0,0,0,3,0,1},
        {0,0,0,0,4,0,0}, {0,0,0,0,4,0,1} };
    private static final int[][]   INDEX_ISSUER             = { {0,0,0,0,0,0,0}, {0,0,0,0,0,0,1},
        {0,0,0,0,1,0,0}, {0,0,0,0,1,0,1}, {0,0,0,0,2,0,0},
        {0,0,0,0,2,0,1} };
    private static final int[][]   INDEX_CRL_DIST           = { {0, 0, 0, 0, 0, 0} };
    /** オブジェクト IDの取得位置 */
    private static final String[][]  OID_INDEX_AUTH_KEY         = { {OID_AUTH_KEY, "0"} };
    /**
     * Each row is {OID, slot}, with the slot written as a decimal string that sortByOID parses;
     * the row with the extension's own OID at slot 0 keeps the OID and criticality text in slots 0
     * and 1.
     */
    private static final String[][]  OID_INDEX_SUB_KEY          = { {OID_SUB_KEY, "0"} };
    private static final String[][]  OID_INDEX_KEY_USAGE        = { {OID_KEY_USAGE, "0"} };
    private static final String[][]  OID_INDEX_CERT_POLICIES    = { {OID_CERT_POLICIES, "0"},{"1.3.6.1.5.5.7.2.1","3"}, {"1.3.6.1.5.5.7.2.2","5"} };
    private static final String[][]  OID_INDEX_SUB_NAME         = { {OID_SUB_NAME,  "0"}, {"2.5.4.6", "2"},
        {"2.5.4.8", "4"}, {"2.5.4.7", "6"},
        {"2.5.4.10", "8"}, {"2.5.4.3", "10"} };
    private static final String[][]  OID_INDEX_ISSUER           = { {OID_ISSUER, "0"},   {"2.5.4.6", "2"},
        {"2.5.4.10", "4"}, {"2.5.4.11", "6"} };
    private static final String[][]  OID_INDEX_CRL_DIST         = { {OID_CRL_DIST, "0"} };
    /** 内部変数 */
    private String    strIssuerAltName         = "";
    /**
     * These stay empty strings unless getExtensionA has run and found the matching extension.
     */
    private String    strSubjectAltName        = "";
    private String    strSubjectAddress        = "";
    /**
     *  コンストラクタ
     * <pre>
     * コンストラクタ<br><br>
     * 証明書から各種の情報を取得する。<br><br>
     * 入力引数：証明書
     * 出力引数：なし
     * 処理概略：証明書の拡張フィールドのデータを取得し，配列に格納する。<br>
     * </pre>
     *
     *  @param btCert                                   byte配列の証明書
     *  @exception PKIException                 ライブラリで発生した例外
     */
    public PKI_CertExtensionA(byte[] btCert) throws PKIException {
        Set strNon;  //
        Set strCrt;  //
        Map mpResult; //
        ByteArrayInputStream bais;

        bais = new ByteArrayInputStream(btCert);

        try {
            // 証明書のインスタンスを生成する
            CertificateFactory cf = CertificateFactory.getInstance(X509);
            cert = (X509Certificate) cf.generateCertificate(bais);

            // Non-critical extensions are parsed first, so lstRoot and the arrays filled below
            // list them before the critical ones.
            strNon = cert.getNonCriticalExtensionOIDs();
            strCrt = cert.getCriticalExtensionOIDs();    //
            parseObject(strNon, false);
            parseObject(strCrt,  true);
            // 拡張領域の数だけ記憶Aryを確保する
            strOid = new String[lstRoot.size()];
            lstChild = new List[lstRoot.size()];
            blCritical = new boolean[lstRoot.size()];
            for (int iCnt = 0; iCnt < lstRoot.size(); iCnt++) {
                mpResult       = (Map) lstRoot.get(iCnt);
                strOid[iCnt]   = (String) mpResult.get(KEY_OID);
                blCritical[iCnt] = ((Boolean) mpResult.get(KEY_CRIT)).booleanValue();
                lstChild[iCnt] = (List) mpResult.get(KEY_LIST);
            }

        } catch (CertificateException e) {
            throw new PKIException(
                                   e.getMessage(),
                                   "CertificateFactory.getInstance()",
                                   "PKI_CertExtensionA()",
                                   e
                            );
        } catch (ArrayIndexOutOfBoundsException e1) {
            // An index error while copying out the parsed maps is reported as PKIException, like
            // the certificate errors above.
            throw new PKIException(
                                   e1.getMessage(),
                                   "mpResult.get()",
                                   "PKI_CertExtensionA()",
                                   e1
                            );
        } finally {  //
            if (bais != null) {
                try {
                    bais.close();
                } catch (IOException e4) {
                    // Thrown from finally, this PKIException takes the place of any exception
                    // already leaving the try block.
                    throw new PKIException(
                                           e4.getMessage(),
                                           "ByteArrayInputStream.close()",
                                           "PKI_CertExtensionA()",
                                           e4
                                    );
                }
            }
        }
    }
    /**
     *  電子証明書情報取得
     * <pre>
     * 電子証明書情報取得用メソッド<br><br>
     * 入力引数：なし<br>
     * 出力引数：なし<br>
     * 処理概略：１．ＯＩＤごとに拡張フィールドの情報を取得する。<br>
     *　　　　　２．発行者ＡＮ、加入者ＡＮ、サブジェクト住所の文字列を作成する。<br>
     * </pre>
     */
    protected void getExtensionA() {
        // Every slot is visited, one per extension. Unknown OIDs match no branch and are skipped.
        for ( int iCnt = 0; iCnt < strOid.length; iCnt++ ) {
            if (OID_AUTH_KEY.equals( strOid[iCnt] ) ) {
                // 認証機関のキー識別子の取得
                getAuthKey( lstChild[iCnt], blCritical[iCnt]);
            } else if (OID_SUB_KEY.equals( strOid[iCnt] ) ) {
                // 加入者のキー識別子の取得
                getSubKey( lstChild[iCnt], blCritical[iCnt]);
            } else if (OID_KEY_USAGE.equals( strOid[iCnt] ) ) {
                // 鍵用途の取得
                getKeyUsage( lstChild[iCnt], blCritical[iCnt]);
            } else if (OID_CERT_POLICIES.equals( strOid[iCnt] ) ) {
                // 証明書ポリシーの取得
                getCertPolicies( lstChild[iCnt], blCritical[iCnt]);
            } else if (OID_SUB_NAME.equals( strOid[iCnt] ) ) {
                // サブジェクト代替名の取得
                getSubName( lstChild[iCnt], blCritical[iCnt]);
            } else if (OID_ISSUER.equals( strOid[iCnt] ) ) {
                // 発行者別名の取得
                getIssuer( lstChild[iCnt], blCritical[iCnt]);
            } else if (OID_CRL_DIST.equals( strOid[iCnt] ) ) {
                // ＣＲＬ配布点の取得
                getCrlDist( lstChild[iCnt], blCritical[iCnt]);
            }
        }
        // 拡張領域が無い場合は空文字のままとする
        if (strIssuer != null) {
            strIssuerAltName  = strIssuer[5]  + " " + strIssuer[7];
        }
        if (strSubName != null) {
            // For the subject array, slot 9 follows organization (row at 8) and slot 11 follows
            // common name (row at 10); if both are missing, the result is a single space.
            strSubjectAltName = strSubName[9] + " " + strSubName[11];
            // Slots 5 and 7 follow state or province (row at 4) and locality (row at 6).
            strSubjectAddress = strSubName[5] + " " + strSubName[7];
        }
    }
    /**
     *  認証機関キー識別子の取得
     * <pre>
     * 入力引数：子のリスト、批判フラグ<br>
     * 出力引数：なし<br>
     * 処理概略：１．認証機関キー識別子の情報を取得し、配列に格納する。<br>
     *　　　　　２．配列のOID順をテーブルと同じ並びに変更する。<br>
     * </pre>
     *   @param        lstChild 子のリスト
     *   @param        blCrit 批判フラグ
     */
    private void getAuthKey(List lstChild, boolean blCrit) {
        /* 認証機関キー識別子 */
        strAuthKey = getValueParent(INDEX_AUTH_KEY, lstChild, OID_AUTH_KEY, blCrit);
        // Only the extension's own row is in the table, so sortByOID rewrites just slots 0 and 1
        // and leaves the collected values where getValueParent put them.
        strAuthKey = sortByOID(strAuthKey, OID_INDEX_AUTH_KEY);
    }
    /**
     *  加入者キー識別子の取得
     * <pre>
     * 入力引数：子のリスト、批判フラグ<br>
     * 出力引数：なし<br>
     * 処理概略：加入者キー識別子の情報を取得し、配列に格納する。<br>
     * </pre>
     *   @param        lstChild 子のリスト
     *   @param        blCrit 批判フラグ
     */
    private void getSubKey(List lstChild, boolean blCrit) {
        /* 加入者キー識別子 */
        strSubKey  = getValueParent(INDEX_SUB_KEY,  lstChild, OID_SUB_KEY,  blCrit);

    }
    /**
     *  鍵用途
     * <pre>
     * 入力引数：子のリスト、批判フラグ<br>
     * 出力引数：なし<br>
     * 処理概略：１．鍵用途の情報を取得し、配列に格納する。<br>
     *　　　　　２．要素を一つ追加し、取得値を要素３へ移して要素２に空文字をセットする<br>
     * </pre>
     *   @param        lstChild 子のリスト
     *   @param        blCrit 批判フラグ
     */
    private void getKeyUsage(List lstChild, boolean blCrit) {
        /* 鍵用途 */
        String[] temp  = getValueParent(INDEX_KEY_USAGE, lstChild, OID_KEY_USAGE, blCrit);
        // getValueParent returns {OID, criticality, value}; widening by one and shifting yields
        // {OID, criticality, "", value}, so the value sits at slot 3 behind an empty slot 2, as a
        // value sits behind its type in the other arrays.
        strKeyUsage = new String[temp.length + 1];
        Arrays.fill(strKeyUsage, "");
        System.arraycopy(temp, 0, strKeyUsage, 0, temp.length);

        // 取得値を要素３へ移し、要素２を空にする
        strKeyUsage[3] = strKeyUsage[2];
        strKeyUsage[2] = "";
    }
    /**
     *  証明書ポリシー
     * <pre>
     * 入力引数：子のリスト、批判フラグ<br>
     * 出力引数：なし<br>
     * 処理概略：証明書ポリシーの情報を取得し、配列に格納する。<br>
     * </pre>
     *   @param        lstChild 子のリスト
     *   @param        blCrit 批判フラグ
     */
    private void getCertPolicies(List lstChild, boolean blCrit) {
        /* 証明書ポリシー */
        strCertPolicies = getValueParent(INDEX_CERT_POLICIES, lstChild, OID_CERT_POLICIES, blCrit);
        // Wherever qualifier type 1.3.6.1.5.5.7.2.1 first appears, it and the next string move to
        // slots 3 and 4; 1.3.6.1.5.5.7.2.2 likewise moves to 5 and 6.
        strCertPolicies = sortByOID(strCertPolicies, OID_INDEX_CERT_POLICIES);
    }
    /**
     *  サブジェクト代替名
     * <pre>
     * 入力引数：子のリスト、批判フラグ<br>
     * 出力引数：なし<br>
     * 処理概略：サブジェクト代替名の情報を取得し、配列に格納する。<br>
     * </pre>
     *   @param        lstChild 子のリスト
     *   @param        blCrit 批判フラグ
     */
    private void getSubName(List lstChild, boolean blCrit) {
        /* サブジェクト代替名 */
        strSubName = getValueParent(INDEX_SUB_NAME, lstChild, OID_SUB_NAME, blCrit);
        // Wherever each attribute type first appears among the collected strings, it and the
        // string after it move to the row's slot and the next one, which getExtensionA then reads.
        strSubName = sortByOID(strSubName,OID_INDEX_SUB_NAME);
    }
    /**
     *  発行者別名
     * <pre>
     * 入力引数：子のリスト、批判フラグ<br>
     * 出力引数：なし<br>
     * 処理概略：発行者別名の情報を取得し、配列に格納する。<br>
     * </pre>
     *   @param        lstChild 子のリスト
     *   @param        blCrit 批判フラグ
     */
    private void getIssuer(List lstChild, boolean blCrit) {
        /* 発行者別名 */
        strIssuer = getValueParent(INDEX_ISSUER, lstChild, OID_ISSUER, blCrit);
        // The same reordering with the issuer table puts the organization and unit values at slots
        // 5 and 7.
        strIssuer = sortByOID(strIssuer,OID_INDEX_ISSUER);
    }
    /**
     *  ＣＲＬ配布点
     * <pre>
     * 入力引数：子のリスト、批判フラグ<br>
     * 出力引数：なし<br>
     * 処理概略：１．ＣＲＬの情報を取得し、ハッシュマップにセットする。<br>
     *　　　　　２．配列に格納する。<br>
     * </pre>
     *   @param        lstChild 子のリスト
     *   @param        blCrit 批判フラグ
     */
    private void getCrlDist( List lstChild, boolean blCrit ) {
        /* ＣＲＬ配布点 */
        HashMap hmCrlDist    = new HashMap();

        // getValue looks this map up by the tag string of a leaf whose class starts with "1", so
        // such a leaf with tag "6" is decoded with TAG_IST instead of TAG_OCT; other tags keep the
        // default. The result is not passed through sortByOID.
        hmCrlDist.put("6", new Byte(PKI_ASN1Parser.TAG_IST));
        strCrlDist  = getValueParent(INDEX_CRL_DIST,  lstChild, OID_CRL_DIST, blCrit, hmCrlDist);
    }
    /**
     *  証明書拡張フィールド情報を取得する。
     * <pre>
     * 拡張データを取得する為のメソッド。
     * コンテキスト依存でないの拡張領域を検索するメソッド
     * 配列の位置とオブジェクト識別子の編成位置から該当する拡張データの値を証明書内から検索する。
     * 配列：オブジェクト識別子の編成位置<br><br>
     * 入力引数：証明書のオブジェクト識別子
     *                     ：ＯＩＤリスト<br><br>
     * 出力引数：証明書の拡張データ<br><br>
     * 処理概略：拡張フィールドのＯＩＤ値が入っている配列と
     *           ＯＩＤの入っている階層構造を格納している配列を受け取り、オーバーロードされたメソッドで値を取得する。<br>
     * </pre>
     *   @param        iIndex OIDの位置
     *   @param        lstChild 子のリスト
     *   @param        strOID OID
     *   @param        blCrit 批判フラグ
     *   @return       拡張データの文字列配列
     *
     */
    protected String[] getValueParent( int[][] iIndex, List lstChild, String strOID, boolean blCrit) {
        // This takes a boolean and so overloads, not overrides, the base class method; the base
        // versions without the flag put values from slot 1.
        return getValueParent(iIndex, lstChild, strOID, blCrit, null);
    }

    /**
     *  内部利用　証明書拡張フィールド情報を取得する。
     * <pre>
     * 要素０にOID、要素１に批判フラグ、要素２以降に取得値を格納する。
     * </pre>
     *   @param        iIndex OIDの位置
     *   @param        lstChild 子のリスト
     *   @param        strOID OID
     *   @param        blCrit 批判フラグ
     *   @param        hmType Byte型のハッシュマップ
     *   @return       String[]
     *
     */
    protected String[] getValueParent( int[][] iIndex, List lstChild, String strOID, boolean blCrit, HashMap hmType ) {
        // Two leading slots instead of one: for n paths the array has n+2 strings, slot 0 the OID,
        // slot 1 "critical" or "", and slot i+2 the value of path i.
        String[]  strValue = new String[iIndex.length + 2]; // 取得値
        Stack     stIndex  = new Stack(); // インデックス用スタック
        Integer   g_iIndex = null;     // index
        int       iIdxCnt1 = 0;     // カウンタ１
        int       iIdxCnt2 = 0;     // カウンタ２

        strValue[0] = strOID; // OID をセット

        // 批判フラグをセットする。
        if ( blCrit ) {
            strValue[1] = "critical";
        } else {
            strValue[1] = "";
        }

        for ( iIdxCnt1=0; iIdxCnt1 < iIndex.length; iIdxCnt1++ ) {
            // As in the base class, stContext is reset per path and the shared stIndex is left
            // empty by getValue, so each path starts clean.
            stContext.clear();
            for ( iIdxCnt2=0; iIdxCnt2 < iIndex[iIdxCnt1].length; iIdxCnt2++ ) {
                g_iIndex = new Integer(iIndex[iIdxCnt1][iIndex[iIdxCnt1].length-iIdxCnt2-1]);
                stIndex.push(g_iIndex);
            }
            //
            strValue[iIdxCnt1+2] = getValue( lstChild, stIndex, hmType );
            // Snapshots keep adding to lstContext across every handler call, since nothing in this
            // class clears it.
            lstContext.add(stContext.clone());
        }

        return strValue;
    }
    /**
     *  電子署名アプリ向け
     * <pre>
     * 電子署名アプリ向け発行者情報を返す
     * </pre>
     *
     *   @return   String 発行者別名の情報
     *
     */
    public String getIssuerAltName() {
        // Returns organization and unit from the issuer alternative name joined by a space, or ""
        // if getExtensionA has not run or found no such extension.
        return strIssuerAltName;
    }
    /**
     *   加入者ＡＮを取得する
     * <pre>
     * </pre>
     *
     *   @return    String サブジェクト代替名の情報
     */
    public String getSubjectAltName() {
        // Returns organization and common name joined by a space, or "" before getExtensionA or
        // without the extension.
        return strSubjectAltName;
    }
    /**
     *  電子署名アプリ向け住所情報
     * <pre>
     * 電子署名アプリ向け住所情報
     * </pre>
     *   @return      String サブジェクトの住所情報
     */
    public String getSubjectAddress() {
        // Returns state or province and locality joined by a space, or "" before getExtensionA or
        // without the extension.
        return strSubjectAddress;
    }


}
