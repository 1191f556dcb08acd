/*
 * Prepares XML signature data without using a private key. perform parses the input bytes with
 * schema validation and finds the element with the given Id. It canonicalizes that element and
 * SHA-1 hashes it. It then parses the original bytes again, appends a Signature element
 * referencing "#id", writes the precomputed digest into DigestValue, and canonicalizes and hashes
 * SignedInfo. Results and error status are kept in instance fields, read through the getters after
 * perform, so one instance holds only its latest run. setAlgorithm and setPrefix change the fields
 * that setSign reads, so they take effect only if called before perform.
 */
package jp.co.renriza.paytax.pki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.Init;
import org.apache.xml.security.c14n.CanonicalizationException;
import org.apache.xml.security.c14n.Canonicalizer;
import org.apache.xml.security.c14n.InvalidCanonicalizerException;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.SignedInfo;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.IgnoreAllErrorHandler;
import org.apache.xml.security.utils.XMLUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

/**
 * 署名データ作成処理クラス          <br>
 * ＜概略仕様＞
 *     XMLドキュメントに署名する
 *
 * 処理内容として下記を呼び出す。
 * (1)XMLドキュメント取得
 * (2)Id属性を基に署名対象要素を抽出
 * (3)正規化処理
 * (4)ハッシュ値の生成
 * (5)署名要素の設定
 * (6)SignedInfo要素の正規化データとそのハッシュ値の生成
 *
 */
public class PKI51 {
    static {
        // The Apache XML Security library has to be initialised before Canonicalizer, XMLSignature
        // or Transforms are used; the static block does it once, when the class is first loaded.
        Init.init();
    }

    /**
     * The fields below are not cleared when perform fails partway, so a failed run can leave a new
     * digest next to an older SignedInfo; check getResult first.
     */
    private byte[] btSignedInfo = null;
    /**
     * SHA-1 of btSignedInfo, always 20 bytes when set.
     */
    private byte[] btSignedHash = null;
    /**
     * SHA-1 of the canonicalized target element (20 bytes); the same value is written
     * Base64-encoded into DigestValue.
     */
    private byte[] btDigest     = null;
    /**
     * 0 after success; otherwise the error code taken from the caught PKIException.
     */
    private int    iResult      = 0;
    private String strErrInfo   = null;
    private String errInfoShort = null;
    /**
     * PREFIX_DSIG is the element prefix used when strPrefix is ATTR_DSIG; the ATTR_DS declaration
     * is then removed from each renamed element.
     */
    public  static final String PREFIX_DSIG    = "dsig";
    public  static final String ATTR_DS        = "xmlns:ds";
    public  static final String ATTR_DSIG      = "xmlns:dsig";

    /**
     * Holds the C14N-with-comments URI and is the default Reference transform; this and
     * TRANSFORM_ENVELOPED are the only values setAlgorithm accepts.
     */
    public  static final String TRANSFORM_DETACHED = Canonicalizer.ALGO_ID_C14N_WITH_COMMENTS;
    public  static final String TRANSFORM_ENVELOPED = Transforms.TRANSFORM_ENVELOPED_SIGNATURE;

    private String strAlgorithm = TRANSFORM_DETACHED;
    /**
     * Holds a namespace declaration attribute name such as "xmlns:ds", not a bare prefix.
     */
    private String strPrefix    = ATTR_DS;

    /**
     * These JAXP properties make the validating parser use a W3C XML Schema read from a file
     * instead of a DTD.
     */
    private static final String SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    private static final String XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
    private static final String SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";


    /**
     * XMLドキュメントに署名する
     *     １）xmlFileより署名対象要素strTargetIdを取得して正規化します。
     *     ２）正規化対象の要素をハッシュ化します。
     *     ３）xmlFileにハッシュ値を記述します。
     *     ４）SignedInfoの正規化処理をします。
     *     ５）SignedInfoの正規化処理データのハッシュ値を求めます。
     *
     * @param   btXmlFile  XMLバイナリドキュメント
     * @param   strTargetId XMLドキュメント中に記載された署名対象の要素をあらわす目印
     * @param   strSchema  検証に使用するスキーマファイルのパス
     *
     */
    public void perform(byte[] btXmlFile, String strTargetId, String strSchema) {
        // The digest must be computed before setSign, because setSign writes it into DigestValue
        // before SignedInfo is canonicalized.
        try {
            if(btXmlFile == null)
                throw new PKIException(-1, "PKI51.perform()");
            if(strTargetId == null)
                throw new PKIException(-8, "PKI51.perform()");
            if(strSchema == null)
                throw new PKIException("Schema-is-null", "PKI51.perform()", "PKI51.perform()");

            // XMLの署名対象要素を抽出
            byte[] btPart = getXMLPart(btXmlFile, strTargetId, strSchema);
            // Ｃ１４Ｎによる正規化
            byte[] btCanonical = getCanonical(btPart);
            // ハッシュ値を求める
            btDigest = getDigest(btCanonical);
            // 署名要素を挿入し、SignedInfoの正規化データを取得
            btSignedInfo = setSign(btXmlFile, strTargetId, btDigest, strSchema);
            // SignedInfoのハッシュ値を求める
            btSignedHash = getDigest(btSignedInfo);
        } catch(PKIException e) {
            // Failures are reported through fields instead of being thrown; the return skips the
            // reset below, so getResult is the only failure signal.
            iResult      = e.getErrCode();
            strErrInfo   = PKIUtil.makeErrDetail(e);
            errInfoShort = PKIUtil.makeErrInfo(e);
            return;
        }
        // After success the error strings are empty, not null; before any perform they are still
        // null.
        iResult = 0;
        strErrInfo = "";
        errInfoShort = "";
    }


    /**
     * ＸＭＬドキュメント生成処理
     */
    private Document getDocument(byte[] btTargetXml, String strSchema) throws PKIException {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness and schema validation let the parser mark schema-declared ID
        // attributes, and DOM getElementById finds only attributes typed as ID.
        dbf.setNamespaceAware(true);
        dbf.setValidating(true);
        
        // A relative schema path is resolved against the process working directory.
        File fSchema = new File(strSchema);
        dbf.setAttribute(SCHEMA_LANGUAGE, XML_SCHEMA);
        dbf.setAttribute(SCHEMA_SOURCE, fSchema);

        try {
            // 外部エンティティを読み込まない
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        } catch(ParserConfigurationException e) {
            throw new PKIException(e.getMessage(), "DocumentBuilderFactory.setFeature()", "PKI51.getDocument()", e);
        }
                               
        DocumentBuilder db = null;
        try {
            db = dbf.newDocumentBuilder();
        } catch(ParserConfigurationException e) {
            throw new PKIException(e.getMessage(), "DocumentBuilder.newDocumentBuilder()", "PKI51.getDocument()", e);
        }
        // Schema validation errors go to a handler that ignores them, so a document that breaks
        // the schema can still parse; here validation mainly supplies the ID typing.
        db.setErrorHandler(new IgnoreAllErrorHandler());
        
        Document doc = null;
        try {
            doc = db.parse(new ByteArrayInputStream(btTargetXml));
        } catch (SAXException e) {
            throw new PKIException(e.getMessage(), "DocumentBuilder.parse()", "PKI51.getDocument()", e);
        } catch (IOException e) {
            throw new PKIException(e.getMessage(), "DocumentBuilder.parse()", "PKI51.getDocument()", e);
        }
        return doc;
    }


    /**
     * 指定ＩＤのＸＭＬ部分要素取得処理
     */
    private byte[] getXMLPart(byte[] btTargetXml, String strTargetId, String strSchema) throws PKIException {
        Document doc = null;
        // Each call parses afresh, so the tree used here is separate from the one setSign later
        // changes.
        doc = getDocument(btTargetXml, strSchema);

        // For example, "abc" finds the element whose ID-typed attribute equals "abc"; if none
        // matches, error code -8 is raised.
        Element elRoot = doc.getElementById(strTargetId);
        if(elRoot == null)
            throw new PKIException(-8, "PKI51.getXMLPart");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Only the target subtree is serialized, and getCanonical parses these bytes again.
        XMLUtils.outputDOM(elRoot, baos);

        return baos.toByteArray();
    }


    /**
     * Ｃ１４Ｎによる正規化処理
     */
    private byte[] getCanonical(byte[] btTargetXml) throws PKIException {
        byte[] btCanonicalXML = null;

        Canonicalizer canon = null;
        try {
            // The digest is always taken over the comment-omitting form, whatever transform
            // strAlgorithm puts in the Reference.
            canon = Canonicalizer.getInstance(Canonicalizer.ALGO_ID_C14N_OMIT_COMMENTS);
        } catch (InvalidCanonicalizerException e) {
            throw new PKIException(-2, e.getMessage(), "Canonicalizer.getInstance()", "PKI51.getCanonical()", e);
        }

        try {
            // canonicalize(byte[]) parses its input, which is why parser, IO and SAX exceptions
            // can occur; only canonicalization errors get code -2.
            btCanonicalXML = canon.canonicalize(btTargetXml);
        } catch (CanonicalizationException e) {
            throw new PKIException(-2, e.getMessage(), "Canonicalizer.canonicalize()", "PKI51.getCanonical()", e);
        } catch (ParserConfigurationException e) {
            throw new PKIException(e.getMessage(), "Canonicalizer.canonicalize()", "PKI51.getCanonical()", e);
        } catch (IOException e) {
            throw new PKIException(e.getMessage(), "Canonicalizer.canonicalize()", "PKI51.getCanonical()", e);
        } catch (SAXException e) {
            throw new PKIException(e.getMessage(), "Canonicalizer.canonicalize()", "PKI51.getCanonical()", e);
        }
        return btCanonicalXML;
    }


    /**
     * Ｓｈａ１によるハッシュ処理
     */
    private byte[] getDigest(byte[] btTarget) throws PKIException {
        MessageDigest md = null;

        try {
            // SHA-1 matches the ALGO_ID_DIGEST_SHA1 digest method declared in the Reference.
            md = MessageDigest.getInstance("SHA-1");
        } catch (NoSuchAlgorithmException e) {
            throw new PKIException(-3, e.getMessage(), "MessageDigest.getInstance()", "PKI51.getMessageDigest()", e);
        }

        // The result is always 20 bytes, including for empty input.
        return md.digest(btTarget);
    }


    /**
     * ＸＭＬへの署名要素挿入処理
     *  XMLに署名情報を埋め込んでSignedInfoを取得
     */
    private byte[] setSign(byte[] btTargetXml, String strTargetId, byte[] btDigest, String strSchema) throws PKIException {
        Document doc = null;
        // A second parse of the original bytes, so the Signature is added to an unmodified tree.
        doc = getDocument(btTargetXml, strSchema);
        
        Element elRoot = doc.getDocumentElement();
        if(elRoot == null)
            throw new PKIException(-8, "PKI51.setSign()");

        XMLSignature sig = null;
        try {
            // The empty base URI and the RSA-SHA1 method are only declared in the XML; no key is
            // used in this class.
            sig = new XMLSignature(doc, "", XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1);
        } catch (XMLSecurityException e) {
            throw new PKIException(-2, e.getMessage(), "XMLSignature()", "PKI51.setSign()", e);
        }
        // Inserting before null appends the Signature as the last child of the root element,
        // inside the document being signed.
        elRoot.insertBefore(sig.getElement(), null);
        // Registers OfflineResolver as an extra resource resolver on SignedInfo.
        sig.getSignedInfo().addResourceResolver(new OfflineResolver());

        Transforms transforms = new Transforms(doc);

        try {
            transforms.addTransform(strAlgorithm);
            // A same-document reference: for example, Id "abc" gives "#abc".
            String ref = "#".concat(strTargetId);
            // The Reference is created without a computed digest; generateDigestValues is not
            // called here, so appendDigest supplies the value.
            sig.addDocument(ref, transforms, Constants.ALGO_ID_DIGEST_SHA1);
        } catch (TransformationException e) {
            throw new PKIException(-2, e.getMessage(), "Transforms.addTransform()", "PKI51.setSign()", e);
        } catch (XMLSignatureException e) {
            throw new PKIException(-2, e.getMessage(), "Transforms.addTransform()", "PKI51.setSign()", e);
        }

        // 名前空間の指定を追加
        setSignaturePrefix(sig, strPrefix);

        // 事前に計算しておいたハッシュ値をセット
        appendDigest(doc, sig, btDigest);

        SignedInfo si = sig.getSignedInfo();
        byte[] btSignedInfo = null;

        try {
            // SignedInfoを正規化
            btSignedInfo = si.getCanonicalizedOctetStream();
        } catch (CanonicalizationException e) {
            throw new PKIException(-2, e.getMessage(), "SignedInfo.getCanonicalizedOctetStream()", "PKI51.setSign()", e);
        } catch (InvalidCanonicalizerException e) {
            throw new PKIException(-2, e.getMessage(), "SignedInfo.getCanonicalizedOctetStream()", "PKI51.setSign()", e);
        } catch (XMLSecurityException e) {
            throw new PKIException(-2, e.getMessage(), "SignedInfo.getCanonicalizedOctetStream()", "PKI51.setSign()", e);
        }

        return btSignedInfo;
    }


    /**
     * 署名ハッシュ値のセット
     * SignedInfoの参照ハッシュ値/dsig:Reference/dsig:DigestValueのテキストノードに
     * 署名対象要素の正規化データハッシュ処理をセット
     */
    private void appendDigest(Document doc, XMLSignature sig, byte[] btDigest) throws PKIException {
        // Takes the first SignedInfo under this Signature element; a missing element gives code
        // -8.
        NodeList nlRoot =  sig.getElement().getElementsByTagNameNS(Constants.SignatureSpecNS, Constants._TAG_SIGNEDINFO);
        Element elemSignedInfo = (Element)nlRoot.item(0);

        if(elemSignedInfo == null) 
            throw new PKIException(-8, "PKI51.appendDigest()");

        NodeList nl = elemSignedInfo.getElementsByTagNameNS(Constants.SignatureSpecNS, "Reference");
        Element elemReference = (Element)nl.item(0);
        if(elemReference == null)
            throw new PKIException(-8, "PKI51.appendDigest()");

        // Takes the first DigestValue in SignedInfo; addDocument is called only once, so there is
        // one Reference.
        nl = elemSignedInfo.getElementsByTagNameNS(Constants.SignatureSpecNS, "DigestValue");
        Element elemDigest = (Element)nl.item(0);
        if(elemDigest == null)
            throw new PKIException(-8, "PKI51.appendDigest()");

        // A 20-byte digest encodes to 28 Base64 characters.
        String strDigestValue = new String(Base64.encode(btDigest));
        Text tDigestValueNode = doc.createTextNode(strDigestValue);
        elemDigest.appendChild(tDigestValueNode);

        // The dsig renaming of SignedInfo runs only after DigestValue holds its text.
        if(ATTR_DSIG.equals(strPrefix))
            setSinedInfoPrefix(elemSignedInfo);
    }


    /**
     * perform()にて作成したSignedInfoの正規化データを返します。
     */
    public byte[] getSignedInfo() {
        // Null until a perform run gets through setSign.
        return btSignedInfo;
    }

    public byte[] getSignedHash() {
        return btSignedHash;
    }

    public byte[] getDigestValue() {
        return btDigest;
    }

    public int getResult() {
        return iResult;
    }

    public String getErrInfo() {
        return strErrInfo;
    }

    public String getErrInfoShort() {
        return errInfoShort;
    }


    /**
     * 名前空間の指定を追加
     */
    public static void setSignaturePrefix(XMLSignature sig, String prefix) {

        try {
            // Adds a namespace declaration named by prefix, bound to the XML Signature namespace,
            // to the Signature element.
            sig.setXPathNamespaceContext(prefix, Constants.SignatureSpecNS);
        } catch (XMLSecurityException e1) {
            // The exception is only printed, so the method continues to the prefix change.
            e1.printStackTrace();
        }

        if(ATTR_DSIG.equals(prefix)) {
            //Signature要素のprefixの指定
            sig.getElement().setPrefix(PREFIX_DSIG);
            sig.getElement().removeAttribute(ATTR_DS);
        }
    }


    /**
     * 名前空間の指定を追加
     */
    public static void setSinedInfoPrefix(Element elemSignedInfo) {
        // Each lookup takes only the first matching descendant, and each named element must exist;
        // a missing one leaves item(0) null, and the setPrefix call after it throws
        // NullPointerException.
        elemSignedInfo.setPrefix(PREFIX_DSIG);
        elemSignedInfo.removeAttribute(ATTR_DS);

        //SignedInfo:CanonicalizationMethodの指定
        NodeList nlCanonicalizationMethod =  elemSignedInfo.getElementsByTagNameNS(Constants.SignatureSpecNS, "CanonicalizationMethod");
        Element elemCanonical = (Element)nlCanonicalizationMethod.item(0);
        elemCanonical.setPrefix(PREFIX_DSIG);
        elemCanonical.removeAttribute(ATTR_DS);

        //SignedInfo:SignatureMethodの指定
        NodeList nlSignatureMethod =  elemSignedInfo.getElementsByTagNameNS(Constants.SignatureSpecNS, "SignatureMethod");
        Element elemSignatureMethod = (Element)nlSignatureMethod.item(0);
        elemSignatureMethod.setPrefix(PREFIX_DSIG);
        elemSignatureMethod.removeAttribute(ATTR_DS);

        //SignedInfo:Referenceの指定
        NodeList nlReference =  elemSignedInfo.getElementsByTagNameNS(Constants.SignatureSpecNS, "Reference");
        Element elemReference = (Element)nlReference.item(0);
        elemReference.setPrefix(PREFIX_DSIG);
        elemReference.removeAttribute(ATTR_DS);

        //SignedInfo:Transformsの指定
        NodeList nlTransForms =  elemSignedInfo.getElementsByTagNameNS(Constants.SignatureSpecNS, "Transforms");
        Element elemTransforms = (Element)nlTransForms.item(0);
        elemTransforms.setPrefix(PREFIX_DSIG);
        elemTransforms.removeAttribute(ATTR_DS);

        //SignedInfo:Transformの指定
        NodeList nlTransForm =  elemTransforms.getElementsByTagNameNS(Constants.SignatureSpecNS, "Transform");
        Element elemTransform = (Element)nlTransForm.item(0);
        elemTransform.setPrefix(PREFIX_DSIG);
        elemTransform.removeAttribute(ATTR_DS);

        //SignedInfo:DigestMethodの指定
        NodeList nlDigestMethod =  elemSignedInfo.getElementsByTagNameNS(Constants.SignatureSpecNS, "DigestMethod");
        Element elemDigestM = (Element)nlDigestMethod.item(0);
        elemDigestM.setPrefix(PREFIX_DSIG);
        elemDigestM.removeAttribute(ATTR_DS);

        //SignedInfo:DigestValueの指定
        NodeList nlDigestValue =  elemSignedInfo.getElementsByTagNameNS(Constants.SignatureSpecNS, "DigestValue");
        Element elemDigestValue = (Element)nlDigestValue.item(0);
        elemDigestValue.setPrefix(PREFIX_DSIG);
        elemDigestValue.removeAttribute(ATTR_DS);
    }

    /**
     * 名前空間の指定を追加
     */
    public static void setKeyInfoPrefix(Element elemSignature) {

        // KeyInfo, X509Data and X509Certificate must each be present under the given element,
        // because every level is looked up through the one above it; setSign does not create them.
        NodeList nlKeyInfo =  elemSignature.getElementsByTagNameNS(Constants.SignatureSpecNS, "KeyInfo");
        Element elemKeyInfo = (Element)nlKeyInfo.item(0);
        elemKeyInfo.setPrefix(PREFIX_DSIG);
        elemKeyInfo.removeAttribute(ATTR_DS);

        NodeList nlX509Data =  elemKeyInfo.getElementsByTagNameNS(Constants.SignatureSpecNS, "X509Data");
        Element elemX509Data = (Element)nlX509Data.item(0);
        elemX509Data.setPrefix(PREFIX_DSIG);
        elemX509Data.removeAttribute(ATTR_DS);

        NodeList nlX509Certificate =  elemX509Data.getElementsByTagNameNS(Constants.SignatureSpecNS, "X509Certificate");
        Element elemX509Cert = (Element)nlX509Certificate.item(0);
        elemX509Cert.setPrefix(PREFIX_DSIG);
        elemX509Cert.removeAttribute(ATTR_DS);
    }
    
    /**
     * 実行するアルゴリズムの変更
     *
     * @param strAlgorithm アルゴリズム名
     */
    public void setAlgorithm(String strAlgorithm) throws PKIException {
        // For example, TRANSFORM_ENVELOPED is accepted, while any other URI or null is rejected
        // and the current value stays.
        if( !(TRANSFORM_DETACHED.equals(strAlgorithm) || TRANSFORM_ENVELOPED.equals(strAlgorithm)) )
            throw new PKIException("Parameter-Algorithm-is-not-defined", "setAlgorithm", "setAlgorithm");

        this.strAlgorithm = strAlgorithm;
    }


    /**
     * 使用する名前空間接頭辞の変更
     *
     * @param strPrefix 接頭辞の属性名
     */
    public void setPrefix(String strPrefix) throws PKIException {

        // Expects the declaration attribute name: "xmlns:dsig" is accepted, but "dsig" alone is
        // rejected and the current value stays.
        if(!(ATTR_DS.equals(strPrefix) || ATTR_DSIG.equals(strPrefix)))
            throw new PKIException("Parameter-Prefix-is-not-defined", "setPrefix", "setPrefix");

        this.strPrefix = strPrefix;
    }
}
