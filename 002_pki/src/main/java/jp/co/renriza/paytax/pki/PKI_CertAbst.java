/*
 * Parses the extensions of the X509Certificate held in cert into nested element lists, then pulls
 * string values out of them by index paths. parseObject fills lstRoot with one map per extension
 * OID, holding the OID, a criticality flag and the list built by PKI_ASN1Parser. getValueParent
 * walks each path with getValue. Along the way it records in stContext the tags of elements whose
 * class starts with "1", and keeps one copy of stContext per path in lstContext. sortByOID and
 * sortByContext then move the gathered strings into slots named by a table; sortByContext relies
 * on lstContext having been filled by earlier getValueParent calls.
 */
package jp.co.renriza.paytax.pki;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.Stack;

/** 証明書の拡張フィールドのデータの取得
 *
 * <pre>
 * 証明書の拡張フィールドのデータを取得する。
 * 取得したデータを出力引数に格納する。
 *
 * 入力引数：パス及び証明書のバイト列
 *                               ：データを取得したい文字列
 * 出力引数：証明書拡張フィールドを格納する変数
 * 処理概略：拡張フィールドの情報を取得し、配列に格納する
 *
 * 入力引数：パス及び証明書のバイト列
 *         　取得したい文字列
 *　                         　拡張データのエンコード値
 * 出力引数：証明書拡張フィールドを格納する変数
 * 処理概略：必要な拡張フィールドの文字列を取得し、配列に格納する。
 *
 * </pre>
 */
public abstract class PKI_CertAbst {

    /*** Ｘ．５０９ */
    public static final String X509      = "X.509";

    /** 拡張フィールドのＯＩＤ */
    public static final String KEY_OID   = "oid";

    /** 拡張フィールドの批判フィールド */
    public static final String KEY_CRIT  = "crit";

    /** 拡張フィールドデータ */
    public static final String KEY_LIST  = "list";

    /** 証明書 */
    protected X509Certificate    cert;

    /** 根本リスト */
    protected List               lstRoot            = new ArrayList();

    /** コンテキストの順番 */
    protected int                iContextNumber     = 0;

    /** コンテキストのスタック */
    protected Stack              stContext          = new Stack();

    /** コンテキストのリスト（スタックをクローン） */
    protected List               lstContext         = new ArrayList();

    /*************************************************************************************************/
    /***
     * 拡張データの取得
     * <pre>
     * 取得した拡張データを格納するリストを生成し、
     * 呼び出し元が指定するＯＩＤ群の拡張データのエンコード値をバイト配列で取得して
     * ＰＫＩ＿ＡＳＮ１パーサクラスのparseメソッドで内部配列に格納する。
     *
     * 入力引数：ＯＩＤ群
     * 処理概略：証明書の拡張フィールドのデータを取得し、指定したＯＩＤの値を配列に格納する。
     *       　　１．配列の大きさがＯＩＤ数と同じになるように作成する。
     *           ２．ＯＩＤの拡張データのバイト列を取得する。
     *           ３．取得したバイト列を配列に格納する。
     * </pre>
     ***/
    protected void parseObject( Set strOID, boolean blCritical ) throws PKIException {
        // Appends one map per OID, in the set's iteration order, to lstRoot; this method never
        // clears lstRoot, so two calls add up, and blCritical is applied to every OID of the set
        // alike.
        int       iCnt     = 0;     // カウンタ
        String[]        strObjidArray = new String[strOID.size()];    // 拡張フィールドのＯＩＤ群
        byte[]    btObjValue;     // ＯＩＤのバイト列
        HashMap mpObject;     //
        PKI_ASN1Parser parser;     //
        List     lstObject;     //

        // 1
        strOID.toArray(strObjidArray);

        try {
            // 2,3
            parser = new PKI_ASN1Parser();
            for (iCnt = 0; iCnt < strObjidArray.length; iCnt++) {
                // X509Certificate.getExtensionValue returns the DER-encoded OCTET STRING that
                // wraps the extension value, so the parsed list starts with that wrapper.
                btObjValue = cert.getExtensionValue(strObjidArray[iCnt]);
                lstObject  = new ArrayList();
                parser.parse(btObjValue, lstObject);
                mpObject   = new HashMap();
                mpObject.put(KEY_OID, strObjidArray[iCnt]);
                mpObject.put(KEY_CRIT, new Boolean(blCritical));
                mpObject.put(KEY_LIST, lstObject);
                lstRoot.add(mpObject);
            }
        } catch (NumberFormatException ne2) {
            // Only NumberFormatException from this block is turned into PKIException; other
            // runtime exceptions pass through unchanged.
            throw new PKIException(
                                   ne2.getMessage(),
                                   "PKI_ASN1Parser.parse()",
                                   "PKI_CertExtensionS.parseObject()",
                                   ne2
                            );
        }
    }


    /*************************************************************************************************/
    /***
     * 拡張データの取得
     * <pre>
     * 取得したい文字列の文字列を格納する出力配列の大きさを作成し、
     * 取得した文字列の配列の大きさを決定し、オーバーロードで
     * 送られてきたOID以下を受け取った処理をを開始する。
     *
     * 入力引数：証明書の文字列
     *                     ：データを取得したい文字列
     * 出力引数：取得したい文字列のためのＳＴＲＩＮＧの配列
     * 処理概略：取得したい文字列がある構造を配列に変更し、必要な証明書文字列の文字列の取得
     * </pre>
     ***/
    protected String[] getValueParent( int[][] iIndex, List lstChild, String strOID ) {
        // Passing no type map means every leaf whose class starts with "1" is decoded with the
        // default TAG_OCT in getValue.
        return getValueParent(iIndex, lstChild, strOID, null);
    }

    /*************************************************************************************************/
    /***
     * 拡張データの取得
     * <pre>
     * 取得したい文字列位置を格納した配列を参照し、OIDが一致する値を証明書文字列から取得する。
     * ラッピングを行う要素については、getValueメソッドにて返された結果をラッピングする。
     *
     * 入力引数：証明書の文字列
     *                     ：データを取得したい文字列
     * 出力引数：取得した文字列のためのＳＴＲＩＮＧの配列
     * 処理概略：取得したい文字列がある構造を配列に変更し、必要な証明書文字列の文字列の取得
     * </pre>
     ***/
    protected String[] getValueParent( int[][] iIndex, List lstChild, String strOID, HashMap hmType ) {
        // Slot 0 holds the OID and slot i+1 the value found for path i, so a table of n paths
        // yields n+1 strings.
        String[]  strValue = new String[iIndex.length + 1]; //
        // One stack serves all paths: getValue either pops it empty on reaching a leaf or clears
        // it when an index is missing, so each path starts on an empty stack.
        Stack     stIndex = new Stack(); //
        Integer   giIndex = null;     // index
        int       iIdxCnt1 = 0;     // カウンタ１
        int       iIdxCnt2 = 0;     // カウンタ２

        strValue[0] = strOID; // OID をセット

        for (iIdxCnt1 = 0; iIdxCnt1 < iIndex.length; iIdxCnt1++) {
            // Resetting here makes each snapshot in lstContext hold only the tags met on its own
            // path.
            stContext.clear();
            for (iIdxCnt2 = 0; iIdxCnt2 < iIndex[iIdxCnt1].length; iIdxCnt2++) {
                // Pushing the path back to front puts its first index on top, so steps run outer
                // to inner; for {0,0,1} the pushes are 1,0,0 and getValue pops 0, then 0, then 1.
                giIndex = new Integer(iIndex[iIdxCnt1][iIndex[iIdxCnt1].length - iIdxCnt2 - 1]); // index をスタックする
                stIndex.push(giIndex);     //
            }
            //
            strValue[iIdxCnt1 + 1] = getValue(lstChild, stIndex, hmType);
            // One snapshot per path is appended after those of every earlier call on this
            // instance; sortByContext matches its table rows against them by position.
            lstContext.add(stContext.clone());
        }

        return strValue;
    }

    /*** ＯＩＤの値を返す
     * <pre>
     * 拡張データをエンコードした形式からＯＩＤ値を取得する。
     * </pre>
     ***/
    protected String getValue( List lstChild, Stack stIndex, HashMap hmType ) {
        String    strValue   = null;         // getValueメソッドの戻り値
        String    strContext = null;         // コンテキスト
        byte      btTagType  = PKI_ASN1Parser.TAG_OCT; // タグ
        HashMap   mpCurrent  = null; // 現在のマップ
        int       iIndex     = 0;         //
        Integer   giIndex    = null;         //

        giIndex  = (Integer)stIndex.pop();
        iIndex   = giIndex.intValue();
        try {
            // An index past the end of the list yields "" instead of an exception, so absent parts
            // read as empty strings. The rest of this path is dropped so the next path starts clean.
            mpCurrent = (HashMap) lstChild.get(iIndex);     // 最初に要素を取得する
        } catch (IndexOutOfBoundsException e) {
            stIndex.clear();
            return "";
        }

        // The tag string is pushed for such elements, so the top of stContext is the innermost
        // recorded tag on the path so far.
        if (mpCurrent.get(PKI_ASN1Parser.KEY_CLS).toString().startsWith("1")) {
            strContext = mpCurrent.get(PKI_ASN1Parser.KEY_TAG).toString();
            stContext.push(strContext);
        }

        // No steps left means this element is the target; otherwise its value is a child list to
        // descend into.
        if (stIndex.isEmpty()) {
            if (mpCurrent.get(PKI_ASN1Parser.KEY_CLS).toString().startsWith("1")) {
                if (hmType != null) {
                    // The type map is keyed by the tag string; only a Byte value replaces TAG_OCT,
                    // and any other or missing entry keeps the default.
                    Object obj = hmType.get(strContext);
                    if (obj instanceof Byte) {
                        btTagType = ((Byte)obj).byteValue();
                    }
                }
                PKI_ASN1Parser asn1 = new PKI_ASN1Parser();
                strValue = asn1.getValue(btTagType, (byte[]) mpCurrent.get(PKI_ASN1Parser.KEY_VAL));
            } else {
                Object obj = mpCurrent.get(PKI_ASN1Parser.KEY_VAL);
                if (obj instanceof String) {
                    strValue = (String)obj;
                    return strValue;
                }
                PKI_ASN1Parser asn1 = new PKI_ASN1Parser();
                // Here btTagType is still TAG_OCT, because the type map is consulted only for
                // leaves whose class starts with "1".
                strValue = asn1.getValue(btTagType, (byte[]) mpCurrent.get(PKI_ASN1Parser.KEY_VAL));
            }
        } else {
            // An inner element's value is read as its child list, and the recursive call consumes
            // the remaining steps.
            lstChild = (List) mpCurrent.get(PKI_ASN1Parser.KEY_VAL);
            strValue = getValue(lstChild, stIndex, hmType); // 再帰呼び出しを行う
        }
        // 戻り値を設定する。

        return strValue;
    }

    /*** ＯＩＤの順番でソートする。
     * <pre>
     * ＳＴＲＩＮＧ配列をＯＩＤの順にソートする
     * </pre>
     ***/
    protected static String[] sortByOID ( String[] strFrom, String[][] strTable ) {
        // Copies strFrom, then for each table row {OID, slot} blanks that slot and the next one
        // and fills them with the first matching OID in strFrom and the string right after it;
        // slots named by no row keep their copied values.
        String[] strOrder    = new String[strFrom.length]; //
        int iPoint    = 0;    //
        int iStrCnt   = 0;    //
        int iTableCnt = 0;    //
        boolean blAgree;         //

        // 出力先配列をスタッシュと同じ容量とする。
        System.arraycopy(strFrom, 0, strOrder, 0, strFrom.length);

        // 後の作業用に配列の容量を取得しておく。
        boolean[] blNonUsedFlg = new boolean[strTable.length];
        Arrays.fill(blNonUsedFlg, true);

        // 出力先文字列配列の、配列名表示部分の文字列に""をセットする。
        for (iTableCnt = 0; iTableCnt < strTable.length; iTableCnt++) {
            // A row whose OID never appears leaves both slots as "", so a missing attribute reads
            // as an empty pair.
            iPoint = Integer.parseInt(strTable[iTableCnt][1]);
            strOrder[iPoint]     = "";
            strOrder[iPoint + 1] = "";
        }

        // スタッシュの数だけループ
        for (iStrCnt = 0; iStrCnt < strFrom.length; iStrCnt++) {
            // 数だけループ
            for (iTableCnt = 0; iTableCnt < strTable.length; iTableCnt++) {
                // テーブルのOIDと一致し、未使用かどうかをチェック
                blAgree = strFrom[iStrCnt].equals(strTable[iTableCnt][0]);
                if (true == blAgree && blNonUsedFlg[iTableCnt]) {
                    // 一致するなら、その次の要素に初期化値と値をセットする。
                    iPoint = Integer.parseInt(strTable[iTableCnt][1]);
                    strOrder[iPoint]   = strFrom[iStrCnt];
                    strOrder[iPoint + 1] = strFrom[iStrCnt + 1];
                    blNonUsedFlg[iTableCnt] = false;
                    break;
                }
            }
        }
        return strOrder;
    }

    /*** コンテキストの順番でソートする
     * <pre>
     * ＯＩＤと同じやりかた
     * </pre>
     ***/
    protected String[] sortByContext( String[] strFrom, String[][] strContextTbl ) {

        // Like sortByOID, but it matches by recorded tag. For each value from slot 1 on, it takes
        // the first unused snapshot in lstContext whose top tag equals that row's tag. It then
        // stores the single value at the row's slot, and slot 0 keeps its copy.
        String[] strOrder   = new String[strFrom.length];         //
        String   strValue    = null;        //
        String   strTableValue  = null;     //
        int iPoint   = 0;         //
        int iStrCnt  = 0;         //
        int iTableCnt = 0;         //
        boolean blAgree;
        // 出力先配列をスタッシュと同じ容量とする。
        System.arraycopy(strFrom, 0, strOrder, 0, strFrom.length);
        //
        boolean[] blNonUsedFlg = new boolean[strContextTbl.length];
        Arrays.fill(blNonUsedFlg, true);
        // strOrder[0]はそのままにしておく。
        for (iStrCnt = 1; iStrCnt < strFrom.length; iStrCnt++) {     // 配列ごとにループ
            // iTableCnt indexes both lstContext and strContextTbl, so the table rows must be
            // listed in the order in which the snapshots were recorded.
            for (iTableCnt = 0; iTableCnt < lstContext.size(); iTableCnt++) {     // テーブルごとにループ
                Stack st2 = null;
                st2   = (Stack)lstContext.get(iTableCnt);
                // Pop followed by push reads the top tag without changing the stored snapshot, so
                // later passes see it intact.
                strValue = (String)st2.pop();
                st2.push(strValue);
                strTableValue  = strContextTbl[iTableCnt][0];
                blAgree  = strValue.equals(strTableValue);
                if (blAgree && blNonUsedFlg[iTableCnt]) {
                    iPoint = Integer.parseInt(strContextTbl[iTableCnt][1]);
                    strOrder[iPoint] = strFrom[iStrCnt];
                    blNonUsedFlg[iTableCnt] = false;
                    break;
                }
            }
        }
        return strOrder;
    }
}
