/*
 * Collects the details of one X.509 certificate and formats them as a single tab-separated text
 * line. perform encodes the certificate to bytes and fills the inherited base fields through
 * getBasicField. It then branches on the type code from getCertType, building the matching
 * extension parser to supply the alternative names, the address and, for some types, the
 * representative name and title, birth date and gender. The getters turn null into "" and pass
 * each value through getSubStr with its own limit. getX509CSV reads those getters, so perform must
 * run first and each later call overwrites the previous certificate's values.
 */
package jp.co.renriza.paytax.pki;

import java.security.cert.X509Certificate;

/**
 * X509参照クラスです。<P>
 */
public class X509Ref extends PKI_CertBasic {

    //発行者代替名
    private String strIssuerAltName = "";

    //利用者代替名
    private String strSubjectAltName = "";

    //利用者住所
    private String strSubjectAddress = "";

    //代表者名
    private String strRepresentativeDirectorName = "";

    //代表者役職
    private String strRepresentativeDirectorTitle = "";

    //生年月日
    private String strDateOfBirth = "";

    //性別
    private String strGender = "";

    // ------------【フィールド桁数】------------

    //発行者代替名の桁数上限
    private static final int V_ISSUER_ALTNAME = 256;
    //利用者代替名の桁数上限
    private static final int V_SUBJECT_ALTNAME = 160;
    //利用者住所の桁数上限
    private static final int V_SUBJECT_ADDRESS = 80;
    //代表者名の桁数上限
    private static final int V_DIRECTORNAME = 80;
    //代表者役職の桁数上限
    private static final int V_DIRECTORTITLE = 20;
    //生年月日の桁数上限
    private static final int V_DATEOFBIRTH = 9;
    //性別の桁数上限
    private static final int V_GENDER = 1;

    // ------------【固定値】--------------------
    private static final String SEPA_QUOTE = "\"";
    /**
     * Together with SEPA_QUOTE this builds the separator that getX509CSV places between quoted
     * values.
     */
    private static final String SEPA_TAB = "\t";

    /**
     * Needs no setup because every extension field starts as "". The getters return those empty
     * values until perform has run.
     */
    public X509Ref(){
    }

    /**
     * 拡張フィールドを初期化します。<P>
     */
    public void initVariableExtension(){
        // perform calls this before any branch so values from an earlier certificate cannot
        // remain. For example, after a "K" certificate, a following "Z" certificate sets only the
        // two alternative names, and without this reset the address, birth date and gender of the
        // "K" certificate would still be returned.
        strIssuerAltName = "";
        strSubjectAltName = "";
        strSubjectAddress = "";
        strRepresentativeDirectorName = "";
        strRepresentativeDirectorTitle = "";
        strDateOfBirth = "";
        strGender = "";
    }

    /**
     * X509Certからデータを取得します。<P>
     * @param cert 証明書
     */
    public void perform(X509Certificate cert) throws PKIException {
        // ------------------【拡張フィールド】------------------
        //初期化処理
        initVariableExtension();
        //X509拡張クラス
        PKI_CertExtensionK pcek = null;     //電子証明書種別：セコムパスポート(K)
        // Each call builds at most one of these parsers, in the branch that matches the type code,
        // and the others stay null. A type code that matches no branch builds none, and all
        // extension fields stay "".
        PKI_CertExtensionS pces = null;     //電子証明書種別：セコムパスポートSR(電子署名用、商業登記対応)(S)
        PKI_CertExtensionM pcem = null;     //電子証明書種別：セコムパスポートARC(M)
        PKI_CertExtensionT pcet = null;     //電子証明書種別：クライアント認証/SSL(Tセキュア)(Proxyに対応)(T)
        PKI_CertExtensionN pcen = null;     //電子証明書種別：シールキー(N)
        PKI_CertExtensionG pceg = null;     //電子証明書種別：GPKI(G)
        PKI_CertExtensionA pcea = null;     //電子証明書種別：商用セコムパスポートforCA認証用(A)
        PKI_CertExtensionC pcec = null;     //電子証明書種別：商用セコムパスポートforサーバ証明書/NES(C)
        PKI_CertExtensionP pcep = null;     //電子証明書種別：セコムパスポートforPDFdocuSign(暗号・改ざん検出用)(2)
        PKI_CertExtensionE pcee = null;     //電子証明書種別：商用セコムパスポートforメール用暗号用(E)
        PKI_CertExtensionJ pcej = null;    //電子証明書種別：ＣＦＣ証明書(J)
        PKI_CertExtensionY pcey = null;    //電子証明書種別：セコムドキュメントサービス eamil用証明書(Y)
        PKI_CertExtensionX pcex = null;    //電子証明書種別：バーコードＰＤＦ(X)
        PKI_CertExtensionL pcel = null;    //電子証明書種別：法人税申告(L)
        PKI_CertExtensionI pcei = null;    //電子証明書種別：PKI（SER）証明書(I)
        //証明書byte配列
        byte[] btCert = null;

        // ------------------【拡張フィールド】------------------
        //X509のbyte配列取得
        btCert = PKIUtil.encodeX509(cert);
        //電子証明書基底Bean
        getBasicField(cert);
        //電子証明書種別チェック
        if("K".equals(getCertType())){
            //セコムパスポート
            pcek = new PKI_CertExtensionK(btCert);
            //電子証明書基底Bean
            pcek.getExtensionK();

            //発行者代替名
            strIssuerAltName = pcek.getIssuerAltName();
            //利用者代替名
            strSubjectAltName = pcek.getSubjectAltName();
            //利用者住所
            strSubjectAddress = pcek.getSubjectAddress();
            //生年月日
            strDateOfBirth = pcek.getDateOfBirth();
            //性別
            strGender = pcek.getGender();
        } else if("S".equals(getCertType())){
            //セコムパスポートSR(電子署名用、商業登記対応)
            pces = new PKI_CertExtensionS(btCert);
            //電子証明書基底Bean
            pces.getExtensionS();

            //発行者代替名
            strIssuerAltName = pces.getIssuerAltName();
            //利用者代替名
            strSubjectAltName = pces.getSubjectAltName();
            //利用者住所
            strSubjectAddress = pces.getSubjectAddress();
            //代表者名
            strRepresentativeDirectorName = pces.getRepresentativeDirectorName();
            //代表者役職
            strRepresentativeDirectorTitle = pces.getRepresentativeDirectorTitle();

        } else if("Z".equals(getCertType())){
            // 税理士（クライアント認証用）
            //発行者代替名
            strIssuerAltName = super.getIssuerAltName();
            //利用者代替名
            strSubjectAltName = super.getSubjectAltName();
        } else if("M".equals(getCertType()) || "9".equals(getCertType())){
            //セコムパスポートARC(M)
            pcem = new PKI_CertExtensionM(btCert);
            //電子証明書基底Bean
            pcem.getExtensionM();
            //発行者代替名
            strIssuerAltName = pcem.getIssuerAltName();
            //利用者代替名
            strSubjectAltName = pcem.getSubjectAltName();
            //利用者住所
            strSubjectAddress = pcem.getSubjectAddress();
        } else if("T".equals(getCertType())){
            //クライアント認証/SSL(Tセキュア)(Proxyに対応)(T)
            pcet = new PKI_CertExtensionT(btCert);
            //電子証明書基底Bean
            pcet.getExtensionT();

            //発行者代替名
            strIssuerAltName = pcet.getIssuerAltName();
            //利用者代替名
            strSubjectAltName = pcet.getSubjectAltName();
            //利用者住所
            strSubjectAddress = pcet.getSubjectAddress();
        } else if("N".equals(getCertType()) || "B".equals(getCertType())){
            //シールキー(N)
            pcen = new PKI_CertExtensionN(btCert);
            //電子証明書基底Bean
            pcen.getExtensionN();
            //発行者代替名
            strIssuerAltName = pcen.getIssuerAltName();
            //利用者代替名
            strSubjectAltName = pcen.getSubjectAltName();
            //利用者住所
            strSubjectAddress = pcen.getSubjectAddress();
        } else if("G".equals(getCertType())){
            //GPKI(G)
            pceg = new PKI_CertExtensionG(btCert);
            //電子証明書基底Bean
            pceg.getExtensionG();

            //発行者代替名
            strIssuerAltName = pceg.getIssuerAltName();
            //利用者代替名
            strSubjectAltName = pceg.getSubjectAltName();
            //利用者住所
            strSubjectAddress = pceg.getSubjectAddress();
        } else if("A".equals(getCertType())){
            //商用セコムパスポートforCA認証用(A)
            pcea = new PKI_CertExtensionA(btCert);
            //電子証明書基底Bean
            pcea.getExtensionA();

            //発行者代替名
            strIssuerAltName = pcea.getIssuerAltName();
            //利用者代替名
            strSubjectAltName = pcea.getSubjectAltName();
            //利用者住所
            strSubjectAddress = pcea.getSubjectAddress();
        } else if ("C".equals(getCertType())){
            // /商用セコムパスポートforサーバ証明書/NES(C)
            pcec = new PKI_CertExtensionC(btCert);
            // /電子証明書基底Bean
            pcec.getExtensionC();

            // /発行者代替名
            strIssuerAltName = pcec.getIssuerAltName();
            // /利用者代替名
            strSubjectAltName = pcec.getSubjectAltName();
            // /利用者住所
            strSubjectAddress = pcec.getSubjectAddress();

        } else if("2".equals(getCertType()) || "P".equals(getCertType())){
            //セコムパスポートforPDFdocuSign(暗号・改ざん検出用)(2)
            pcep = new PKI_CertExtensionP(btCert);
            //電子証明書基底Bean
            pcep.getExtensionP();

            //発行者代替名
            strIssuerAltName = pcep.getIssuerAltName();
            //利用者代替名
            strSubjectAltName = pcep.getSubjectAltName();
            //利用者住所
            strSubjectAddress = pcep.getSubjectAddress();
        } else if("E".equals(getCertType())){
            //商用セコムパスポートforメール用暗号用(E)
            pcee = new PKI_CertExtensionE(btCert);
            //電子証明書基底Bean
            pcee.getExtensionE();
            //発行者代替名
            strIssuerAltName = pcee.getIssuerAltName();
            //利用者代替名
            strSubjectAltName = pcee.getSubjectAltName();
            //利用者住所
            strSubjectAddress = pcee.getSubjectAddress();
        } else if("R".equals(getCertType())){
            // 通関業者用証明書(R)
            //発行者代替名
            strIssuerAltName = super.getIssuerAltName();
            //利用者代替名
            strSubjectAltName = super.getSubjectAltName();
        } else if("J".equals(getCertType())){
            //電子証明書種別：ＣＦＣ証明書(J)
            pcej = new PKI_CertExtensionJ(btCert);
            //電子証明書基底Bean
            pcej.getExtensionJ();
        
            //発行者代替名
            strIssuerAltName = pcej.getIssuerAltName();
            //利用者代替名
            strSubjectAltName = pcej.getSubjectAltName();
            //利用者住所
            strSubjectAddress = pcej.getSubjectAddress();
        } else if("Y".equals(getCertType())){
            //電子証明書種別：セコムドキュメントサービス eamil用証明書(Y)
            pcey = new PKI_CertExtensionY(btCert);
            //電子証明書基底Bean
            pcey.getExtensionY();
        
            //発行者代替名
            strIssuerAltName = pcey.getIssuerAltName();
            //利用者代替名
            strSubjectAltName = pcey.getSubjectAltName();
            //利用者住所
            strSubjectAddress = pcey.getSubjectAddress();
        } else if("X".equals(getCertType())){
            //電子証明書種別：バーコードＰＤＦ(X)
            pcex = new PKI_CertExtensionX(btCert);
            //電子証明書基底Bean
            pcex.getExtensionX();
        
            //発行者代替名
            strIssuerAltName = pcex.getIssuerAltName();
            //利用者代替名
            strSubjectAltName = pcex.getSubjectAltName();
            //利用者住所
            strSubjectAddress = pcex.getSubjectAddress();
        } else if("L".equals(getCertType())){
            //電子証明書種別：法人税申告(L)
            pcel = new PKI_CertExtensionL(btCert);
            //電子証明書基底Bean
            pcel.getExtensionL();
        
            //発行者代替名
            strIssuerAltName = super.getIssuerAltName();
            //利用者代替名
            strSubjectAltName = pcel.getSubjectAltName();
            // In the "L" branch the issuer alternative name comes from the base class rather than
            // from the parser. The subject name gets getSubStr with the 160 limit and then trim
            // here, before the getter applies the same limit again. The "Z" and "R" branches also
            // read through super, because this class overrides both getters and a plain call would
            // read the fields just reset to "".
            strSubjectAltName = getSubStr(strSubjectAltName, V_SUBJECT_ALTNAME).trim();
        } else if("I".equals(getCertType())){
            //電子証明書種別：PKI（SER）証明書(I)
            pcei = new PKI_CertExtensionI(btCert);
            //電子証明書基底Bean
            pcei.getExtensionI();
        
            //発行者代替名
            strIssuerAltName = pcei.getIssuerAltName();
            //利用者代替名
            strSubjectAltName = pcei.getSubjectAltName();
        }
    }

    /**
     * 発行者代替名を返却します。<P>
     * @return 発行者代替名
     */
    @Override
    public String getIssuerAltName(){
        // The fields start as "" and are reset to "", so null can only come from a parser getter.
        // Returning "" keeps StringBuffer.append in getX509CSV from writing the text "null".
        if(strIssuerAltName == null) {
            // Null short-circuits here, so getSubStr is only given a non-null value.
            return "";
        }

        //文字の長さチェック
        return getSubStr(this.strIssuerAltName, V_ISSUER_ALTNAME);
    }

    /**
     * 利用者代替名を返却します。<P>
     * @return 利用者代替名
     */
    @Override
    public String getSubjectAltName(){
        // Same null rule as the issuer name, but with a limit of 160. In the "L" branch the value
        // was already limited and trimmed in perform, so this call sees it at its final size.
        if(strSubjectAltName == null) {
            return "";
        }

        //文字の長さチェック
        return getSubStr(this.strSubjectAltName, V_SUBJECT_ALTNAME);
    }

    /**
     * 利用者住所を返却します。<P>
     * @return 利用者住所
     */
    public String getSubjectAddress(){
        // Only the branches that read a parser's address set this field. After "S", "Z", "R" or
        // "I", and after an unmatched type, the address stays "" unless a parser returns null.
        if(strSubjectAddress == null) {
            return "";
        }

        //文字の長さチェック
        return getSubStr(this.strSubjectAddress, V_SUBJECT_ADDRESS);
    }

    /**
     * 代表者名を返却します。<P>
     * @return 代表者名
     */
    public String getRepresentativeDirectorName(){
        // Only the "S" branch fills the representative name. For every other type this returns the
        // "" left by initVariableExtension, limited to 80.
        if(strRepresentativeDirectorName == null) {
            return "";
        }

        //文字の長さチェック
        return getSubStr(this.strRepresentativeDirectorName, V_DIRECTORNAME);
    }

    /**
     * 代表者役職を返却します。<P>
     * @return 代表者役職
     */
    public String getRepresentativeDirectorTitle(){
        // Like the representative name, only the "S" branch sets the title, which has the small
        // limit of 20.
        if (strRepresentativeDirectorTitle == null){
            return "";
        }

        //文字の長さチェック
        return getSubStr(this.strRepresentativeDirectorTitle, V_DIRECTORTITLE);
    }

    /**
     * 生年月日を返却します。<P>
     * @return 生年月日
     */
    public String getDateOfBirth(){
        // Only the "K" branch sets the birth date, which is limited to 9 by V_DATEOFBIRTH.
        if(strDateOfBirth == null) {
            return "";
        }

        //文字の長さチェック
        return getSubStr(this.strDateOfBirth, V_DATEOFBIRTH);
    }

    /**
     * 性別を返却します。<P>
     * @return 性別
     */
    public String getGender(){
        // Only the "K" branch sets the gender, and its limit of 1 keeps at most a single
        // character.
        if(strGender == null) {
            return "";
        }

        //文字の長さチェック
        return getSubStr(this.strGender, V_GENDER);
    }

    /**
     * 代理受領資格者フラグを取得します。<P>
     * 税理士証明書の場合に、フラグにONをセットする。<P>
     * それ以外の場合には、フラグにOFFをセットする。
     * @return 代理受領資格者フラグ <BR>
     * ON("1")/OFF("0")
     */
    public String getAgentLicense(){
        // The flag depends only on the type code: "Z" gives "1", and every other code, including
        // one that no branch handles, gives "0". It therefore reflects the certificate last passed
        // to perform.
        if ("Z".equals(getCertType())){
            //税理士の場合
            return "1";
        } else {
            // This also covers a type code that perform did not recognise, so the CSV column is
            // never empty.
            return "0";
        }
    }

    /**
     * 電子証明書情報をCSV形式の文字列で取得します。<P>
     * @return CSV形式(項目の分割はタブ文字)
     */
    public String getX509CSV(){

        // Each value is appended exactly as its getter returns it. Only the subject alternative
        // name and the address are trimmed on the way in.
        StringBuffer sb = new StringBuffer();
        // This closes one quoted value, adds a tab and opens the next. With type "K" and version
        // "3" the line begins K, tab, "3", tab, and a quote. The type code is the only unquoted
        // column, followed by 20 quoted ones and 21 columns in all, and the final SEPA_QUOTE
        // closes the agent flag.
        String strTabQuote = SEPA_QUOTE + SEPA_TAB + SEPA_QUOTE;
        
        //電子証明書種別
    	sb.append(getCertType()).append(SEPA_TAB).append(SEPA_QUOTE);
        //バージョン
        sb.append(getCertificateVersion()).append(strTabQuote);
        //シリアル番号
        sb.append(getSerialNumber()).append(strTabQuote);
        //発行者
        sb.append(getIssuer()).append(strTabQuote);
        //発行者共通名
        sb.append(getIssuerShortName()).append(strTabQuote);
        //有効開始日(UTC)
        sb.append(getValidityNotBeforeUTCTime()).append(strTabQuote);
        //有効終了日(UTC)
        sb.append(getValidityNotAfterUTCTime()).append(strTabQuote);
        //有効開始日(現地)
        sb.append(getValidityNotBeforeLocalTime()).append(strTabQuote);
        //有効終了日(現地)
        sb.append(getValidityNotAfterLocalTime()).append(strTabQuote);
        //利用者
        sb.append(getSubject()).append(strTabQuote);
        //アルゴリズム
        sb.append(getAlgorithm()).append(strTabQuote);
        //公開鍵
        sb.append(getSubjectPublicKey()).append(strTabQuote);
        //発行者代替名
        sb.append(getIssuerAltName()).append(strTabQuote);
        //利用者代替名
        sb.append(getSubjectAltName().trim()).append(strTabQuote);
        //利用者住所
        sb.append(getSubjectAddress().trim()).append(strTabQuote);
        //代表者名
        sb.append(getRepresentativeDirectorName()).append(strTabQuote);
        //代表者役職
        sb.append(getRepresentativeDirectorTitle()).append(strTabQuote);
        //登録番号
        sb.append(getRegistrationNumber()).append(strTabQuote);
        //生年月日
        sb.append(getDateOfBirth()).append(strTabQuote);
        //性別
        sb.append(getGender()).append(strTabQuote);
        //代理受領資格者フラグ
        sb.append(getAgentLicense()).append(SEPA_QUOTE);

        // The result has no line terminator, so a caller writing several certificates must add its
        // own line break between them.
        return sb.toString();
    }

}
