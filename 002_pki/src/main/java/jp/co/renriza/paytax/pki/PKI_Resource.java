/*
 * Supplies fixed lookup data for certificate handling: two key/value tables, one for production
 * and one for test, of country and per-authority organization and unit names, plus Cryptographic
 * Service Provider names chosen by a one- or two-character certificate mode code. Both tables list
 * the same 33 keys in the same order and differ only in some values; for example,
 * cert.type.jpki.org is "JPKI" in one and "JPKI-TEST" in the other. All members are static, and
 * getConstantItem searches whichever table strConstant points to, initialized to the production
 * table. getCspName maps a mode to a provider name, and checkCertMode accepts or rejects an input
 * mode against a certificate type; both raise PKIException with code -7 when nothing matches.
 */
package jp.co.renriza.paytax.pki;

/**
 * PKIリソース
 */
public class PKI_Resource {

    /**
     * 固定情報配列（本番）
     */
    private final static String[][] strConstantOrg = {{"cert.country", "JP"}, //COUNTRY
                                                      {"cert.type.jpki.org", "JPKI"}, //ORG
                                                      {"cert.type.syogyou.org", "Japanese Government"}, //O
                                                      {"cert.type.syogyou.orgunit", "Ministry of Justice"}, //OU

                                                      {"cert.type.zeirishi.org",
                                                       "JapanFederationOfCertifiedPublicTaxAccountants'Associations"}, //ORG
                                                      {"cert.type.zeirishi.orgunit",
                                                       "JapanFederationOfCertifiedPublicTaxAccountants'Associations CA"}, //OU

                                                      {"cert.type.mjs.org", "MIROKU JYOHO SERVICE Co., LTD"}, //ORG
                                                      {"cert.type.mjs.orgunit", "MJS CA"}, //OU
                                                      {"cert.type.tdb.org", "TEIKOKU DATABANK,LTD."}, //ORG
                                                      {"cert.type.tdb.orgunit", "TDB CA TypeA"}, //OU

                                                      {"cert.type.cci.org", "The Japan Chamber of Commerce and Industry"}, //ORG
                                                      {"cert.type.cci.orgunit", "Business Certification Service Type 1"}, //OU
                                                      {"cert.type.ao.org", "Nippon Denshi Ninsho Co.Ltd."}, //ORG
                                                      {"cert.type.ao.orgunit", "AOSign Certification Authority"}, //OU

                                                      {"cert.type.cti.org", "Chubu Certification Center"}, //ORG
                                                      {"cert.type.cti.orgunit", "CTI G2B CA"}, //OU

                                                      {"cert.type.eprobatio.org", "NTT MEDIA SUPPLY CO.,LTD"}, //ORG
                                                      {"cert.type.eprobatio.orgunit", "e-Probatio PS CA"}, //OU
                                                      {"cert.type.eprobatio2.org", "e-Probatio CA"}, //ORG
                                                      {"cert.type.eprobatio2.orgunit", "e-Probatio PS2"}, //OU

                                                      {"cert.type.toinx.org", "Tohoku Information Systems Co.,Inc."}, //ORG
                                                      {"cert.type.toinx.orgunit", "TOiNX CA for Electronic Bidding Systems"}, //OU

                                                      {"cert.type.secom.org", "SECOM Trust.net Co., Ltd."}, //ORG
                                                      {"cert.type.secom.orgunit", "SECOM Passport for G-ID"}, //OU

                                                      {"cert.type.mjsca.org", "MIROKU JYOHO SERVICE CO.,LTD."}, //ORG
                                                      {"cert.type.mjsca.orgunit", "MJS-CA"}, //OU

                                                      {"cert.type.yonden.org", "Shikoku Electric Power Co.,Inc."}, //ORG
                                                      {"cert.type.yonden.orgunit", "YONDEN CA for Electronic Bidding System"}, //OU

                                                      {"cert.type.japan.org", "Japannet Corporation"}, //ORG
                                                      {"cert.type.japan.orgunit", "Electronic Bidding Core System CA"}, //OU

                                                      {"cert.type.lgpki.org", "LGPKI"},

                                                      {"cert.type.gpki.org", "Japanese Government"}, //O
                                                      {"cert.type.gpki.orgunit", "OfficialStatusCA"}
    };

    /**
     * 固定情報配列（テスト）
     */
    private final static String[][] strConstantTest = {{"cert.country", "JP"}, //C
                                                       {"cert.type.jpki.org", "JPKI-TEST"}, //O
                                                       {"cert.type.syogyou.org", "Japanese Government"}, //ORG
                                                       {"cert.type.syogyou.orgunit", "Ministry of Justice"}, //OU

                                                       {"cert.type.zeirishi.org",
                                                        "JapanFederationOfCertifiedPublicTaxAccountants'Associations"}, //ORG
                                                       {"cert.type.zeirishi.orgunit",
                                                        "JapanFederationOfCertifiedPublicTaxAccountants'Associations CA"}, //OU

                                                       {"cert.type.mjs.org", "MIROKU JYOHO SERVICE Co., LTD"}, //ORG
                                                       {"cert.type.mjs.orgunit", "Test CA"}, //OU
                                                       {"cert.type.tdb.org", "TEIKOKU DATABANK,LTD."}, //ORG
                                                       {"cert.type.tdb.orgunit", "TDB CA TypeA PILOT 02"}, //OU

                                                       {"cert.type.cci.org", "The Japan Chamber of Commerce and Industry"}, //ORG
                                                       {"cert.type.cci.orgunit", "Business Certification Service Type 1 (TEST)"}, //OU

                                                       {"cert.type.ao.org", "Nippon Denshi Ninsho Co.Ltd."}, //ORG
                                                       {"cert.type.ao.orgunit", "Test AOSign Certification Authority"}, //OU

                                                       {"cert.type.cti.org", "Chubu Certification Center"}, //ORG
                                                       {"cert.type.cti.orgunit", "CTI G2B CA for TEST"}, //OU

                                                       {"cert.type.eprobatio.org", "NTT MEDIA SUPPLY CO.,LTD"}, //ORG
                                                       {"cert.type.eprobatio.orgunit", "e-Probatio PS CA"}, //OU
                                                       {"cert.type.eprobatio2.org", "e-Probatio CA"}, //ORG
                                                       {"cert.type.eprobatio2.orgunit", "e-Probatio PS2 Test"}, //OU

                                                       {"cert.type.toinx.org", "Tohoku Information Systems Co.,Inc."}, //ORG
                                                       {"cert.type.toinx.orgunit", "TOiNX Test CA for EBS"}, //OU

                                                       {"cert.type.secom.org", "SECOM Trust.net Co., Ltd."}, //ORG
                                                       {"cert.type.secom.orgunit", "TEST SECOM Passport for G-ID"}, //OU

                                                       {"cert.type.mjsca.org", "MIROKU JYOHO SERVICE CO.,LTD."}, //ORG
                                                       {"cert.type.mjsca.orgunit", "MJS-CA for TEST"}, //OU

                                                       {"cert.type.yonden.org", "Shikoku Electric Power Co.,Inc."}, //ORG
                                                       {"cert.type.yonden.orgunit", "YONDEN CA for Electronic Bidding System TEST2"}, //OU

                                                       {"cert.type.japan.org", "Japannet Corporation"}, //ORG
                                                       {"cert.type.japan.orgunit", "Electronic Bidding Core System CA"}, //OU

                                                       {"cert.type.lgpki.org", "LGPKI"},

                                                       {"cert.type.gpki.org", "Japanese Government"}, //O
                                                       {"cert.type.gpki.orgunit", "DemoOfficialStatusCA"}
    };

    //以下、CSP関連

    private final static String CSP_NAME_ZEIRISHI = "NEC Secure Ware Cryptographic Provider v1.0";

    /**
     * Returned for mode M; input mode 9 gets CSP_NAME_STD9 instead, even though checkCertMode lets
     * input 9 stand for type M.
     */
    private final static String CSP_NAME_MJS_TYPE2 = "DNP dnPKI Cryptographic Service Provider";

    /**
     * Holds the same text as CSP_NAME_STD9 and CSP_NAME_MJSCA, so comparing returned names cannot
     * tell those modes apart.
     */
    private final static String CSP_NAME_MJS_STD9 = "DNP Standard-9 Cryptographic Service Provider";

    /**
     * Returned for mode T.
     */
    private final static String CSP_NAME_TEIKOKU = "TOSHIBA TARGUSYS CSP v2.0";

    /**
     * Returned for mode N.
     */
    private final static String CSP_NAME_CHAMBER_COMMERCE_INDUSTRY = "Fujitsu Smart Card CSP V2.0";

    /**
     * Returned for both A and D.
     */
    private final static String CSP_NAME_AOSIGN = "NEC Cryptographic Service Provider";

    /**
     * Returned for 9 and for each of C, 2, P, E and Y.
     */
    private final static String CSP_NAME_STD9 = "DNP Standard-9 Cryptographic Service Provider";

    /**
     * Returned for mode R.
     */
    private final static String CSP_NAME_SECOM = "NTT_ELWISE_ICC_PROV";

    /**
     * Returned for mode J; same text as CSP_NAME_STD9, so J and 9 yield equal names.
     */
    private final static String CSP_NAME_MJSCA = "DNP Standard-9 Cryptographic Service Provider";

    /**
     * Returned for mode X.
     */
    private final static String CSP_NAME_JAPAN = "Melco Standard-9 Cryptographic Service Provider";

    /**
     * Returned for mode L; equal text to CSP_NAME_JAPAN, so X and L cannot be told apart by the
     * result.
     */
    private final static String CSP_NAME_LGPKI = "Melco Standard-9 Cryptographic Service Provider";

    /**
     * Returned for KK and I.
     */
    private final static String CSP_NAME_JPKI = "JPKI Crypto Service Provider";

    /**
     * 固定情報配列
     */
    private static String[][] strConstant = strConstantOrg;

    /**
     * 電子証明書種別より、CSP(Cryptographic Service Provider)名を取得する。
     *
     * @param strCertMode 電子証明書種別
     *
     * @return CSP名
     *
     * @throws PKIException 該当する証明書種別なし
     */
    public static String getCspName(String strCertMode) throws PKIException {

        // 電子証明書種別に応じCSP(Cryptographic Service
        // Provider)名をかえす。
        String strType = "";

        //認証局に応じたCSP名の取得
        if (strCertMode.equals("Z")) { //Z:税理士
            strType = CSP_NAME_ZEIRISHI;
        } else if (strCertMode.equals("K")) { //K:税理士
            // Z and K share one provider.
            strType = CSP_NAME_ZEIRISHI;
        } else if (strCertMode.equals("M")) { //M:MJS
            strType = CSP_NAME_MJS_TYPE2;
        } else if (strCertMode.equals("9")) { //9:MJS(Standard-9)
            // Trace: "9" fails the Z, K and M tests and returns the CSP_NAME_STD9 text.
            strType = CSP_NAME_STD9;
        } else if (strCertMode.equals("T")) { //T:帝国データバンク
            strType = CSP_NAME_TEIKOKU;
        } else if (strCertMode.equals("N")) { //N:日本商工会議所
            strType = CSP_NAME_CHAMBER_COMMERCE_INDUSTRY;
        } else if (strCertMode.equals("A")) { //A:AOSign
            strType = CSP_NAME_AOSIGN;
        } else if (strCertMode.equals("D")) { //D:AOSign
            // D reaches the same provider as A.
            strType = CSP_NAME_AOSIGN;
        } else if (strCertMode.equals("C")
                   || strCertMode.equals("2")
                   || strCertMode.equals("P")
                   || strCertMode.equals("E")
                   || strCertMode.equals("Y")) { //C,2,P,E,Y:Standard-9
            // One branch serves five codes: "P" falls through every earlier test and returns the
            // CSP_NAME_STD9 text, the same as "9".
            strType = CSP_NAME_STD9;
        } else if (strCertMode.equals("R")) { //R:SECOM
            strType = CSP_NAME_SECOM;
        } else if (strCertMode.equals("J")) { //J:MJS-CA
            // J returns text equal to mode 9's result, taken from a separate constant.
            strType = CSP_NAME_MJSCA;
        } else if ("X".equals(strCertMode)) { //X:Japannet
            strType = CSP_NAME_JAPAN;
        } else if ("L".equals(strCertMode)) { //L:LGPKI
            strType = CSP_NAME_LGPKI;
        } else if ("KK".equals(strCertMode) || "I".equals(strCertMode)) { //KK,I:JPKI
            // KK is the only two-character code; "K" alone was matched earlier and returns
            // CSP_NAME_ZEIRISHI.
            strType = CSP_NAME_JPKI;
        } else { //該当なし
            // Any other code, the empty string included, throws code -7, so the initial "" of
            // strType is never returned.
            throw new PKIException(-7, "PKI_Resource.getCertificate()");
        }
        // Every branch that reaches here assigned a non-null constant, so the result is never null
        // or empty.
        return strType;
    }

    /**
     * 証明書種別チェック
     *
     * @param strCertInMode 引数の証明書種別
     * @param strCertType 証明書種別
     *
     * @throws PKIException 電子証明書種別異常
     */
    public static void checkCertMode(String strCertInMode, String strCertType) throws PKIException {

        // Accepts equal codes, input 9 against type M, and input D against type S, but not the
        // reverse pairs, so ("M", "9") throws. strCertType must be non-null since equals is called
        // on it; a null strCertInMode fails every test and throws -7.
        if (strCertType.equals(strCertInMode)
            || ("9".equals(strCertInMode) && "M".equals(strCertType))
            || ("D".equals(strCertInMode) && "S".equals(strCertType))) { // 一致、または 9とM・DとS の組合せは許可
            // Empty statement: a match simply returns normally, with nothing returned or recorded.
            ;
        } else {
            // Uses the same code -7 that getCspName uses for an unknown mode.
            throw new PKIException(-7, "PKI_Resource.checkCertMode()");
        }
    }

    /**
     * 固定項目の取得
     *
     * @param key 検索KEY
     *
     * @return 指定項目の内容 見つからない場合は""
     */
    public static String getConstantItem(String key) {

        // A null key yields "" instead of a NullPointerException from key.equals.
        if (key == null) {
            return "";
        }
        // Linear scan of the table strConstant points to, initialized to strConstantOrg; the first
        // row whose key matches wins, so "cert.country" returns "JP" from row 0.
        for (int iCnt = 0; iCnt < strConstant.length; iCnt++) {
            if (key.equals(strConstant[iCnt][0])) {
                // Returns the second column of the matched row.
                return strConstant[iCnt][1];
            }
        }
        // Unknown keys also give "", so callers get the same result for a null key and a missing
        // one.
        return "";
    }
} //PKI_Resourceの終り
