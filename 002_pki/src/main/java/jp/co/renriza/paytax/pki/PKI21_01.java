/*
 * Reads a signed XML document, finds the element whose ID matches a given value, and restores the
 * X.509 certificate held in each Signature child of that element. xmlInquiry drives the work:
 * getSignatureTag parses and schema-validates the bytes and returns the Signature children, then
 * getCertificate base64-decodes each certificate and X509Ref analyses it. Results are kept in
 * fields read back through the getters, so xmlInquiry must run before them. getResult should be
 * checked first, because on a failure the other fields keep whatever was set before it.
 */
package jp.co.renriza.paytax.pki;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.security.Init;
import org.apache.xml.security.utils.IgnoreAllErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * ここは、PKIを用いて,X509証明書の復元を行うクラスです。
 */
public class PKI21_01 {
    // メンバ変数の取得メソッドを呼び出すときは、PKI21の戻り値をまずチェックする
    //PKI21_解析結果
    private String[] strInquiry = null;
    //PKI21_処理結果
    private int iResult = 0;
    //エラー詳細情報（エラー推定、エラーポイント、入力情報、例外情報）
    private String strErrorInfo = "";
    //エラー情報（概要）
    private String errInfoShort = "";
    //X509 generate デコードＩＮ証明書
    private X509Certificate[] x509Array;
    //証明書種別
    private String[] strCertTypeArray;
    
    /**
     * X509証明書解析結果の取得
     */
    public String[] getInquiry() {
        return strInquiry;
    }

    /**
     * X509証明書取得結果の取得
     */
    public int getResult() {
        return iResult;
    }

    /**
     * 詳細なエラー情報（推定原因、エラーポイント、入力情報、例外情報）の取得
     */
    public String getErrorInfo() {
        return strErrorInfo;
    }

    /**
     * エラー情報（概要）の取得
     */
    public String getErrInfoShort() {
        return errInfoShort;
    }
    
    /** X509証明書取得結果の取得
     * @return X509Certificate
     */
    public X509Certificate[] getX509(){
        return x509Array;
    }
    
    /**
     * X509証明書種別取得結果の取得
     * @return 証明書種別
     */
    public String[] getX509Type(){
        return strCertTypeArray;
    }
    
    //内部で使う定数
    private static final String SCHEMA_LANGUAGE = "http://java.sun.com/xml/jaxp/properties/schemaLanguage";
    /**
     * These are the JAXP attribute names and the W3C XML Schema namespace. getSignatureTag passes
     * them to the factory so the parser validates against the given schema file, which makes
     * ID-typed attributes visible to getElementById.
     */
    private static final String SCHEMA_XML = "http://www.w3.org/2001/XMLSchema";
    private static final String SCHEMA_SOURCE = "http://java.sun.com/xml/jaxp/properties/schemaSource";
	/**
	 * Elements are matched by qualified name, so only ones written with the prefix ds are found,
	 * and the same namespace under another prefix would not match.
	 */
	private static final String TAG_X509_CERTIFICATE = "ds:X509Certificate";

    /**
     * xmlInquiry
     * xmlファイルから証明書情報を取り込み、X509証明書の復元・解析・保存を行う
     * @param btXmlFile
	 * @param strSignId
     * @param strSchemaFile
     */
    public void xmlInquiry(byte[] btXmlFile, String strSignId, String strSchemaFile) {
        try {
            //Check arguments
            if (btXmlFile == null) {
                // The null checks run before any parsing. A null document gives error code -1,
                // while a null ID or schema path uses the message form of PKIException.
                throw new PKIException(-1, "PKI21_01.xmlInquiry()");
            }
            if (strSignId == null) {
                throw new PKIException(
                    "SignId is null",
                    "PKI21_01.xmlInquiry()",
                    "PKI21_01.xmlInquiry()");
            }
            if (strSchemaFile == null) {
                throw new PKIException(
                    "Schema File is null",
                    "PKI21_01.xmlInquiry()",
                    "PKI21_01.xmlInquiry()");
            }

            //署名情報を取得
            NodeList nList = getSignatureTag(strSignId, strSchemaFile, btXmlFile);
            // All three result arrays are sized to the number of Signature elements, so the same
            // index refers to the same signature in each; for two signatures, strInquiry,
            // x509Array and strCertTypeArray each get length 2.
            strInquiry = new String[nList.getLength()];
            int iElementCnt = 0;
            x509Array = new X509Certificate[nList.getLength()];
            strCertTypeArray = new String[nList.getLength()];
            // One X509Ref is reused for every signature, and perform runs before getCertType and
            // getX509CSV are read, so those reads reflect the current certificate.
            X509Ref x509ref = new X509Ref();

            for (int iCnt = 0; iCnt < nList.getLength(); iCnt++) {
                X509Certificate cert = getCertificate((Element) nList.item(iCnt));

                //X509の解析/保存
                x509ref.perform(cert);
                //X509Certificate[]に証明書を保存しておく
                x509Array[iCnt] = cert;
                //X509Certificatetypeを保存しておく
                strCertTypeArray[iCnt] = x509ref.getCertType();
                //CSVを取得し保存する
                strInquiry[iElementCnt] = x509ref.getX509CSV();

                // iElementCnt advances in step with iCnt, so both index the same slot.
                iElementCnt++;
            }
            // This is reached only when every signature was processed. A PKIException from any
            // element skips the rest, and the catch records its code and messages instead.
            iResult = 0;
            strErrorInfo = PKIUtil.makeNormalInfo();
            errInfoShort = PKIUtil.makeNormalInfo();
        } catch (PKIException e) {
            strErrorInfo = PKIUtil.makeErrDetail(e);
            errInfoShort = PKIUtil.makeErrInfo(e);
            iResult = e.getErrCode();
        }
    }

    /**
     *署名要素のNodeListを取得する
	 * @param strSignId
     * @param strSchemaFile
     * @param btXmlFile
	 * @return NodeList
     */
	private NodeList getSignatureTag(String strSignId, String strSchemaFile, byte[] btXmlFile)
	throws PKIException {
		// The Apache XML Security library is initialised on each call, before parsing.
		Init.init();
		
		//署名情報を取得
		NodeList nList = null;
		Node nRootTag = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);
		try {
			// ID情報を利用できるように指示
			dbf.setValidating(true);

			// スキーマを設定
			dbf.setAttribute(SCHEMA_LANGUAGE, SCHEMA_XML);
			// The schema is read from the given path, and an exception raised while setting these
			// attributes is wrapped as a PKIException.
			dbf.setAttribute(SCHEMA_SOURCE, new File(strSchemaFile));

		} catch (Exception e) {
			throw new PKIException(
				e.getMessage(),
				"DocumentBuilder.newDocumentBuilder()",
				"PKI21_01.setSign()",
				e);
		}

		DocumentBuilder db = null;
		try {
			// 外部エンティティを読み込まない
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			db = dbf.newDocumentBuilder();
			//ParserConfiguretionExceptionの対策
		} catch (ParserConfigurationException e) {
			throw new PKIException(
				e.getMessage(),
				"DocumentBuilder.newDocumentBuilder()",
				"PKI21_01.setSign()",
				e);
		}
		// Schema validation errors go to this handler, which ignores them, so a document that does
		// not match the schema can still be parsed.
		db.setErrorHandler(new IgnoreAllErrorHandler());
		
		Document doc = null;
		try {
			doc = db.parse(new ByteArrayInputStream(btXmlFile));
		} catch (SAXException e) {
				throw new PKIException(
					e.getMessage(),
					"DocumentBuilder.parse()",
					"PKI21_01.setSign()",
					e);
		} catch (IOException e) {
			throw new PKIException(
				e.getMessage(),
				"DocumentBuilder.parse()",
				"PKI21_01.setSign()",
				e);
		}
		// getElementById finds only attributes typed as ID, which here depends on the schema; when
		// nothing matches, the result is error -2.
		nRootTag = doc.getElementById(strSignId);

		// ID属性が見つからない場合はエラー
		if (nRootTag == null) {
			throw new PKIException(
				-2,
				"Signature Root Tag is not exist",
				"XPathAPI.selectSingleNode",
				"PKI21.getSignatureTag()");
		}

		// テキストノードは処理対象から外す
		nList = nRootTag.getChildNodes();
		// The child list is live, so removing a text node shifts the rest down, and iCnt is
		// stepped back to re-read the same index. Example: children [text, Signature, text,
		// Signature] become [Signature, Signature]. Any other node whose name does not end in
		// "Signature", comments included, stops the method with an error.
		for (int iCnt = 0; iCnt < nList.getLength(); iCnt++) {
			if (nList.item(iCnt).getNodeType() == Node.TEXT_NODE) {
				nRootTag.removeChild(nList.item(iCnt));
				iCnt--;
			} else if (!nList.item(iCnt).getNodeName().endsWith("Signature")) {
				// Signature以外の要素が存在するのはエラー
				throw new PKIException(
					"Tag name is not Signature",
					"Node.getNodeName",
					"PKI21.getSignatureTag()");
			}
		}
		// The list is re-read after the removals. If only text nodes were present it is now empty,
		// and the error below is raised.
		nList = nRootTag.getChildNodes();

		if (nList.getLength() <= 0) {
			// 署名情報が存在しないのはエラー
			throw new PKIException(
				"Signature Tag is not exist",
				"Node.getChildNodes()",
				"PKI21.getSignatureTag()");
		}
		return nList;
	}

	private X509Certificate getCertificate(Element sigElement)
		throws PKIException {

		NodeList nlX509;
		// <ds:X509Certificate>の取得
		Element elX509 =
			(Element) sigElement
				.getElementsByTagName(TAG_X509_CERTIFICATE).item(0);
		// The first ds:X509Certificate anywhere beneath the signature element is used, and a
		// missing one gives error -2.
		if (elX509 == null) {
			throw new PKIException(-2, "PKI21_01.getCertificate()");
		}
		// <ds:X509Certificate>の子要素を取得
		nlX509 = elX509.getChildNodes();

		StringBuffer sbX509 = new StringBuffer();
		// <ds:X509Certificate>の子要素がない場合
		if (nlX509 == null) {
			throw new PKIException(-2, "PKI21_01.getCertificate()");
		}
		// Text and CDATA children are concatenated so that base64 split across several nodes is
		// joined; other child kinds are skipped.
		for (int iCnt = 0; iCnt < nlX509.getLength(); iCnt++) {
			//<ds:X509Certificate>の子要素を１件取得
			Node nChild = nlX509.item(iCnt);
			//<ds:X509Certificate>の子要素がない場合
			if (nChild == null) {
				throw new PKIException(-2, "PKI21_01.getCertificate()");
			}
			if (nChild.getNodeType() == Node.TEXT_NODE) {
				sbX509.append(nChild.getNodeValue());
			} else if (nChild.getNodeType() == Node.CDATA_SECTION_NODE) {
				sbX509.append(nChild.getNodeValue());
			}
		}
		// X509Certificateタグ内のデータ
		String strX509 = new String(sbX509);
		byte[] btX509 = null;
		btX509 = PKIUtil.base64Decode(strX509);

		// A null decode result counts as invalid base64 and is reported as -2 before certificate
		// decoding is tried.
		if (btX509 == null) {
			throw new PKIException(-2, "PKI21_01.getCertificate()");
		}

		X509Certificate x509 = PKIUtil.decodeX509(btX509);

		return x509;
	}    
    
}
