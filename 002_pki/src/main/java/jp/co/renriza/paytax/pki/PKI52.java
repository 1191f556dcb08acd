/*
 * Builds an XML digital signature around a digest value and signature value that the caller has
 * already computed. perform checks every input and hands them to setSign, which parses and
 * schema-validates the document and inserts a Signature element as the last child of the element
 * with the sign ID. That Signature references the target ID and embeds the certificate, the given
 * values are written in as Base64 text, and the document is serialized to bytes. The parsed DOM is
 * kept in docXml so that PKI53 can then append attribute data and replace the result with its own
 * serialization, unless setNonAttribute was called. The setters only affect a later perform call,
 * and outcomes are read through getResult and the error getters, not through thrown exceptions.
 */
package jp.co.renriza.paytax.pki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.Init;
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.transforms.TransformationException;
import org.apache.xml.security.transforms.Transforms;
import org.apache.xml.security.utils.Base64;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.IgnoreAllErrorHandler;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.w3c.dom.Text;
import org.xml.sax.SAXException;

public class PKI52 
{

	
	/*
	 * 定数
	 */
	private static final String SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage"; // XMLスキーマ使用宣言
	private static final String XML_SCHEMA 		= "http://www.w3.org/2001/XMLSchema"; // XMLスキーマ指定
	/**
	 * These JAXP attribute names are applied to the factory in setSign so that validation runs
	 * against an XML Schema file instead of a DTD.
	 */
	private static final String SCHEMA_SOURCE 	= "http://java.sun.com/xml/jaxp/properties/schemaSource"; // XMLスキーマソース指定
	
	/*
	 * 出力パラメータ
	 */
	private byte[]	btSignTag;

	/*
	 * 作業領域
	 */
	private Document	docXml = null;

	/*
	 * パラメータ
	 */
	private int 	iResult      = 0;
	/**
	 * Null until perform runs; perform sets it to an empty string on success, or to the detail
	 * text PKIUtil builds from the caught exception.
	 */
	private String 	strErrInfo   = null;
	private String	errInfoShort = null;

	/**
	 * Transform URI used for the single reference in setSign; setAlgorithm only lets it become
	 * PKI51.TRANSFORM_DETACHED or PKI51.TRANSFORM_ENVELOPED.
	 */
	private String	strAlgorithm = 	PKI51.TRANSFORM_DETACHED;
	/**
	 * Prefix mode; when it equals PKI51.ATTR_DSIG, setSignatureId, appendDigest and appendSign
	 * rewrite element prefixes and remove the PKI51.ATTR_DS attribute.
	 */
	private String	strPrefix    =	PKI51.ATTR_DS;
	/**
	 * True by default, so PKI53 runs after signing unless setNonAttribute switched it off.
	 */
	private boolean	blAttrInfo   =	true;
	/**
	 * Null means no Id attribute is written on the Signature element.
	 */
	private String	strSignatureID = null;
	
	//XMLセキュリティライブラリの初期化を行う
	static { Init.init(); }
	
	
	/**
	 * PKI52コンストラクタ
	 */
	public PKI52(){
	}
	
	
	
	/*
	 * PKI52 ＜電子署名付加＞
	 * 
	 * 本サービスは以下の様に行う。
	 * 1．ダイジェストタグの付加
	 * 2．署名データのタグファイルへの付加
	 * 3．証明書の付加
	 * 4．属性情報の付加
	 * 
	 *  パラメータ名                   型       I/O I/O区分 説明
	 *  btXmlFile                      byte[]    I   必須   XMLファイル(byte配列形式)
	 *  strTagetId                     String    I   必須   対象タグID
	 *  strSignId                      String    I   必須   署名タグID
	 *  strSchema                      String    I   必須   スキーマファイルパス
	 *  btMsgDigest                    byte[]    I   必須   メッセージダイジェスト値
	 *  x509Cert                       X509Certificate
	 *                                           I   必須   署名者証明書
	 *  btSign                         byte[]    I   必須   署名データ(byte配列形式)
	 */
	public void perform(byte[] btXmlFile, String strTagetId, String strSignId, String strSchema, byte[] btMsgDigest, X509Certificate x509Cert, byte[] btSign )
	{
		//入力チェック及び署名処理
		try {		
			// ERR_PKI (-1) goes to the detail-code constructor, where it matches
			// PERR_NULL_XML_FILE, so the error carries message DOC_READ_ERROR and overall code
			// ERR_PKI.
			if (btXmlFile     == null) throw new PKIException(PKIException.ERR_PKI, "PKI52.perform()");
			if (strTagetId    == null) throw new PKIException(PKIException.PERR_TAG_ID_ERROR, "PKI52.perform()");
			if (strSignId     == null) throw new PKIException(PKIException.PERR_TAG_ID_ERROR, "PKI52.perform()");
			// The three-string constructor always yields code ERR_PKI and detail PERR_ETC (-255),
			// with the first string as the message.
			if (strSchema     == null) throw new PKIException("Schema-is-null", "PKI52.perform()", "PKI52.perform()");
			if (btMsgDigest   == null) throw new PKIException("Digest-is-null", "PKI52.perform()", "PKI52.perform()");
			if (x509Cert == null) throw new PKIException("Certificate-is-null", "PKI52.perform()", "PKI52.perform()");
			if (btSign        == null) throw new PKIException("Sign-is-null", "PKI52.perform()", "PKI52.perform()");
			
			//XML電子署名
			btSignTag = setSign(btXmlFile, strTagetId ,strSignId, strSchema, btMsgDigest, btSign, x509Cert);
			
			//属性情報の追加
			if(blAttrInfo)
			{
				// PKI53 edits docXml, the same DOM that already holds the finished signature, so
				// the attribute block lands inside the signed document. Its serialization then
				// replaces setSign's bytes in btSignTag.
				PKI53 pki53 = new PKI53();
				pki53.perform(docXml);
				btSignTag =	pki53.getAttDataTag();
			}
		}
		catch (PKIException e) {
			// Errors end up in these fields, and nothing is thrown. If PKI53 failed, btSignTag
			// still holds setSign's output, so getResult must be checked before using getSignTag.
			iResult = e.getErrCode();
			strErrInfo = PKIUtil.makeErrDetail(e);
			errInfoShort = PKIUtil.makeErrInfo(e);

			return;
		}
		// Only reached when no PKIException was caught; the result code is 0 and both error texts
		// are empty strings.
		iResult = 0;
		strErrInfo = "";
		errInfoShort = "";
	}
	
	
	/* **********************************************************************
	 * < XML 署名作成（モジュール） >
	 * 
	 *  PKI52内で使用するXML署名モジュール。
	 * 
	 * XML署名生成ロジック（補足説明）
	 *  1. 署名対象IDより、ダイジェスト作成対象のXMLの要素の取得を行う。
	 *  2. 署名IDより、XMLの署名の挿入位置を取得する。
	 *  3. ApacheのXMLSignatureを使用し、署名対象、アルゴリズムの指定及びX509証明書
	 *     の埋め込みを行う。
	 *  4. 呼び出し元から渡されるダイジェスト値及び署名値を追加する。
	 */	
	private byte[] setSign(byte[] btTagetXml ,String strTagetId, String strSignId, String strSchema, byte[] btDigest, byte[] btSign, X509Certificate x509Cert) throws PKIException
	{
		Document doc 	   = null;
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();//スキーマのチェックのため、Factoryを用いる。
    	dbf.setNamespaceAware(true);
    	// Validation is what supplies ID-typed attributes from the schema; DOM getElementById only
    	// finds elements through such attributes, so the lookups by sign ID and target ID depend
    	// on it.
    	dbf.setValidating(true);
    	File fSchema = new File(strSchema);
    	dbf.setAttribute(SCHEMA_LANGUAGE, XML_SCHEMA );
    	dbf.setAttribute(SCHEMA_SOURCE, fSchema);
    	DocumentBuilder db = null;
    	try {
			// 外部エンティティの読み込みを禁止する
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// setFeature and newDocumentBuilder both report configuration problems as
			// ParserConfigurationException, and both are wrapped here with the failing call named.
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException e) {
			throw new PKIException(e.getMessage(), "DocumentBuilder.newDocumentBuilder()", "PKI52.setSign()", e);
		}
    	db.setErrorHandler(new IgnoreAllErrorHandler());	// 全てのエラーを無視するハンドラを登録する
		
		try {
			// Parse failures and read errors are both wrapped as PKIException, carrying the
			// parser's message and the name of the call.
			doc = db.parse(new ByteArrayInputStream(btTagetXml));
		} catch (SAXException e) {
			throw new PKIException(e.getMessage(), "DocumentBuilder.parse()", "PKI52.setSign()", e);
		} catch (IOException e) {
			throw new PKIException(e.getMessage(), "DocumentBuilder.parse()", "PKI52.setSign()", e);
		}
		
		/* 署名タグ配下にDigest値（タグの書き出し）追加、及び署名値の書き出し。
		 * docにDigest値及び、署名値を追加。 */		
		Element elRoot =doc.getElementById( strSignId ); // 署名タグ配下へ
		// An unknown sign ID gives detail code PERR_TAG_ID_ERROR, whose message is TAG_ID_ERROR.
		if( elRoot == null ){
			throw new PKIException( PKIException.PERR_TAG_ID_ERROR , "PKI52.setSign()");
		}
		// XMLSignatureの作成
		XMLSignature sig = null;		
		try {
			// Declares RSA-SHA1 as the signature method with an empty base URI. sign() is never
			// called, so the SignatureValue content comes only from the caller's btSign.
			sig = new XMLSignature(doc,"",XMLSignature.ALGO_ID_SIGNATURE_RSA_SHA1);
		} catch (XMLSecurityException e) {
			throw new PKIException( PKIException.ERR_AXSEC , e.getMessage() , "XMLSignature()", "PKI52.setSign()" ,e );
		}
		// それぞれのエレメントにプレフィックス追加
		PKI51.setSignaturePrefix(sig, strPrefix);

		// SignatureIDセット
		setSignatureId(sig, strSignatureID);
		
		// A null reference node makes insertBefore append, so the Signature becomes the last child
		// of the sign element.
		elRoot.insertBefore(sig.getElement(),null);
		
		//オフライン証明書用リゾルバー
		sig.getSignedInfo().addResourceResolver( new OfflineResolver() );
		
		// ダイジェスト作成対象及びアルゴリズムの指定
		Transforms transforms = new Transforms(doc);
		try{
			transforms.addTransform( this.strAlgorithm );
			// Adds the single Reference "#"+target ID with a SHA-1 digest method. No digest is
			// computed here; appendDigest later fills DigestValue with the caller's btDigest.
			sig.addDocument("#" + strTagetId , transforms, Constants.ALGO_ID_DIGEST_SHA1  );
		}
		catch(TransformationException e){
			throw new PKIException( PKIException.ERR_AXSEC , e.getMessage() , "Transforms.addTransform()", "PKI52.setSign()" ,e );
		}
		catch(XMLSignatureException e){
			throw new PKIException( PKIException.ERR_AXSEC , e.getMessage() , "Transforms.addTransform()", "PKI52.setSign()" ,e );
		}
		
		// 署名へ証明書タグの追加
		try{
			// Embeds the signer certificate in the Signature's KeyInfo.
			sig.addKeyInfo(x509Cert);
		}
		catch(XMLSecurityException e){
			throw new PKIException( PKIException.ERR_AXSEC , e.getMessage() , "XMLSignature.addKeyInfo()", "PKI52.setSign()" ,e );
		}
		// Digest値の追加
		appendDigest(doc, sig, btDigest);
		
		// 署名値の追加
		appendSign(doc, sig, btSign);
		
		// 属性情報付加用に保持
		docXml = doc;
		
		// byte配列へのシリアライズ
		ByteArrayOutputStream  baos = new ByteArrayOutputStream();
		try{
			OutputFormat ofXml	  = new OutputFormat(doc);
 			XMLSerializer serial  = null;
 			// Serializes from the document element with standalone set to false.
 			ofXml.setStandalone(false);
 			serial = new XMLSerializer( baos, ofXml );
			serial.asDOMSerializer();
 			serial.serialize( doc.getDocumentElement() );
		}
 		catch( IOException ie )
 		{
			throw new PKIException(PKIException.ERR_AXSEC, ie.getMessage(), "XMLSerializer.serialize()", "PKI52.setSign()", ie );
 		}
		byte[] btWork = baos.toByteArray();
		if( baos != null )
		{
			try {
				baos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return btWork;
	}
	
	
	
	
	/**
	 * Takes the first SignatureValue under this Signature and removes all of its children, so the
	 * element ends up holding only the Base64 text of btSign. In ATTR_DSIG mode it also sets that
	 * element's prefix and drops the PKI51.ATTR_DS attribute.
	 */
	private void appendSign( Document doc, XMLSignature sig, byte[] btSign ) 
	{
		// SignatureValueの取得
		NodeList nlRoot = sig.getElement().getElementsByTagNameNS( Constants.SignatureSpecNS , "SignatureValue" );
		Element elemSignatureValue = (Element)nlRoot.item(0);
		
		// 一旦、子ノードを全削除する
		while( elemSignatureValue.hasChildNodes() )
		{
			elemSignatureValue.removeChild( elemSignatureValue.getFirstChild() );
			
		}
		// 署名値をBase64文字列に変換する
		String strSigValue = new String(Base64.encode( btSign ));
		// 署名値からテキストノードを作成
		Text tSigValueNode = doc.createTextNode( strSigValue );
		
		// プレフィックス設定
		if(PKI51.ATTR_DSIG.equals(strPrefix)){
			elemSignatureValue.setPrefix(PKI51.PREFIX_DSIG);
			elemSignatureValue.removeAttribute(PKI51.ATTR_DS);
		}
		
		elemSignatureValue.appendChild( tSigValueNode );	
	}

	 /**
	  * Walks Signature to SignedInfo, Reference and DigestValue, throwing TAG_ID_ERROR if any of
	  * them is missing, then appends btDigest as Base64 text. It appends and does not replace, so
	  * DigestValue is expected to be empty at this point.
	  */
	 private void appendDigest(Document doc, XMLSignature sig, byte[] btDigest ) throws PKIException{
		// DigestValueの追加
		NodeList nlRoot = sig.getElement().getElementsByTagNameNS( Constants.SignatureSpecNS , Constants._TAG_SIGNEDINFO );
		Element elemSignedInfo = (Element)nlRoot.item(0);
		if( elemSignedInfo == null )
			throw new PKIException(PKIException.PERR_TAG_ID_ERROR, "PKI52.appendDigest()");
		
		NodeList nl = elemSignedInfo.getElementsByTagNameNS( Constants.SignatureSpecNS ,"Reference" );
		Element elemReference = (Element)nl.item(0);
		if( elemReference == null )
			throw new PKIException(PKIException.PERR_TAG_ID_ERROR, "PKI52.appendDigest()");
	
		// DigestValue is searched from SignedInfo, not from the Reference; with the one reference
		// added in setSign, the first match belongs to it.
		nl = elemSignedInfo.getElementsByTagNameNS( Constants.SignatureSpecNS, "DigestValue");
		Element elemDigest = (Element)nl.item(0);
		if( elemDigest == null )
			throw new PKIException(PKIException.PERR_TAG_ID_ERROR, "PKI52.appendDigest()");

		String strDigestValue = new String(Base64.encode( btDigest ));
		Text tDigestValueNode = doc.createTextNode( strDigestValue );
		elemDigest.appendChild( tDigestValueNode );

		// プレフィックス設定
		if(PKI51.ATTR_DSIG.equals(strPrefix)){
			// Prefix rewriting for both SignedInfo and KeyInfo happens here, which is why the key
			// info has to be added before this method runs.
			PKI51.setSinedInfoPrefix(elemSignedInfo);
			PKI51.setKeyInfoPrefix(sig.getElement());
		}
	 }

	/**
	 * Does nothing for a null ID; otherwise it sets Id on the Signature element, and in ATTR_DSIG
	 * mode it also switches that element's prefix.
	 */
	private void setSignatureId(XMLSignature sig, String strSignatureID){
		// SignatureIDの設定
		if(strSignatureID != null){
			sig.getElement().setAttribute("Id", strSignatureID);
			if(PKI51.ATTR_DSIG.equals(strPrefix)){
				sig.getElement().setPrefix(PKI51.PREFIX_DSIG);
				sig.getElement().removeAttribute(PKI51.ATTR_DS);
			}
		}
	}
	
	/* **********************************************************************
	 * getter／setter
	 */
	public byte[] getSignTag(){
		// Null before perform or when setSign failed; otherwise it holds setSign's bytes, or
		// PKI53's bytes when attribute data was added.
		return btSignTag;
	}

	  
	/** 結果終了コード 
	 * @return int 結果終了コード
   	 */
	public int getResult(){
		// 0 before the first perform and after a successful one; after a failure it holds the
		// caught exception's ERR_* code.
		return iResult;
	}
  
	/** 終了コードエラーメッセージ詳細文字列 
	 * @return String エラー詳細メッセージ文字列
   	 */
	public String getErrInfo(){
		return strErrInfo;
	}
	

	/** 終了コードエラーメッセージ文字列
	 * @return String 短縮エラー詳細メッセージ文字列
	 * */
	public String getErrInfoShort() {
	    return errInfoShort;
	}
	 
	/** アルゴリズムの変更 
	 * @param String アルゴリズム
   	 */
	public void setAlgorithm(String strAlgorithm) throws PKIException{
		// Any other value, including null, throws and leaves the current algorithm unchanged.
		if(PKI51.TRANSFORM_DETACHED
			.equals(strAlgorithm)
			|| PKI51.TRANSFORM_ENVELOPED
				.equals(strAlgorithm)
			){
			this.strAlgorithm = strAlgorithm;
		}else{
			throw new PKIException("Parameter-Algorithm-is-not-defined", "setAlgorithm", "setAlgorithm");		
		}
	}
	
	/** 名前空間プレフィックスの変更 
	 * @param String 名前空間プレフィックスの変更
   	 */
	public void setPrefix(String strPrefix) throws PKIException {
		// Any prefix other than PKI51.ATTR_DS or PKI51.ATTR_DSIG, including null, throws and
		// leaves the current mode unchanged.
		if(PKI51.ATTR_DS.equals(strPrefix) || PKI51.ATTR_DSIG.equals(strPrefix)){
			this.strPrefix = strPrefix;		
		} else{
			throw new PKIException("Parameter-Prefix-is-not-defined", "setPrefix", "setPrefix");
		}
	}
	
	/** 非属性情報化 */
	public void setNonAttribute(){
		// No setter turns attribute data back on, so an instance stays in this mode from here on.
		blAttrInfo = false;
	}
	
	/** SignatureIDの追加 */
	public void addSignatureID(String strSignatureID){
		// Passing null removes a previously set ID for the next perform.
		this.strSignatureID = strSignatureID;
	}
}
