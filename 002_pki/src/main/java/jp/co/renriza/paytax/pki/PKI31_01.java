/*
 * Checks the XML signatures found under the element with a given ID in a schema-validated
 * document. perform validates its arguments and calls getSignRoot, which parses the bytes and
 * looks up that element. chkSign then verifies each Signature beneath it against the certificate
 * held in that same signature, which getCertificate restores. Outcomes are kept in parallel arrays
 * read through getCheck, getResult and getErrInfo, and getVerification tells whether any signature
 * was checked. perform must run first, and each call replaces the earlier results.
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
import org.apache.xml.security.exceptions.XMLSecurityException;
import org.apache.xml.security.signature.XMLSignature;
import org.apache.xml.security.signature.XMLSignatureException;
import org.apache.xml.security.utils.Constants;
import org.apache.xml.security.utils.IgnoreAllErrorHandler;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * ここは、PKIを用いて、XMLからの署名検証を行うクラスです。
 */
public class PKI31_01 {
	/**
	 * These are the JAXP attribute names and the XML Schema namespace that make the parser
	 * validate against the schema file, so that ID attributes are recognised.
	 */
	private static final String SCHEMA_LANGUAGE =
		"http://java.sun.com/xml/jaxp/properties/schemaLanguage";
	private static final String XML_SCHEMA = "http://www.w3.org/2001/XMLSchema";
	private static final String SCHEMA_SOURCE =
		"http://java.sun.com/xml/jaxp/properties/schemaSource";
	private static final String TAG_X509_CERTIFICATE =
		"ds:X509Certificate";

	//PKI31検証結果
	private boolean blVerification;
	//検証結果
	private boolean[] blResult;
	//エラーコード
	private int[] iResult;
	//エラー詳細情報
	private String[] strErrInfo;


	static {
		// The Apache XML Security library is initialised once when the class loads, before any
		// XMLSignature is built.
		Init.init();
	}
	

    /**
     *　署名検証処理を行う
     * @param btXmlFile
	 * @param strSignId
     * @param strSchema
     */
	public void perform(
		byte[] btXmlFile,
		String strSignId,
		String strSchema) {

		// Results are reset to a single slot on each call, so an argument or parse failure is
		// reported through index 0 with blVerification false.
		blResult = new boolean[1];
		iResult = new int[1];
		strErrInfo = new String[1];
		blVerification = false;
		blResult[0] = false;
		iResult[0] = 0;
		strErrInfo[0] = "";
		Element eRoot = null;
		
		//　ファイルのもつ署名情報を取得し、署名検証を行う
		try {
			//Check arguments
			if (btXmlFile == null) {
				// A null document gives error -1 and a null ID gives -8, while a null schema uses
				// the message form of PKIException.
				throw new PKIException(
					-1,
					"PKI31_01.perform()");
			}
			if (strSignId == null) {
				throw new PKIException(
					-8,
					"PKI31_01.perform()");
			}
			if (strSchema == null) {
				throw new PKIException(
					"Schema-is-null",
					"PKI31_01.perform()",
					"PKI31_01.perform()");
			}
			eRoot = getSignRoot(btXmlFile, strSignId, strSchema);

		} catch (PKIException e) {
			iResult[0] = e.getErrCode();
			strErrInfo[0] = PKIUtil.makeErrDetail(e);
			// Returning here skips chkSign, so the one-slot arrays keep the error.
			return;
		}

		chkSign(eRoot);
		
		return;
	}

//---------------------------------------------------------------------------------------------
	/**
	 * XMLを解析し、署名対象ルートのElementを返す
	 *
	 * @param btXmlFile			検証対象のxmlファイル
	 * @param strSignId			署名対象ルートのID
	 * @param strSchema			検証対象スキーマファイル
	 * @return Elementクラス		署名対象ルートのElement
	 * 
	 */
	private Element getSignRoot(byte[] btXmlFile, String strSignId, String strSchema) throws PKIException {
		Document doc = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		dbf.setNamespaceAware(true);

		//xmlファイル内にスキーマの記載があるものには対応しない
		dbf.setValidating(true);
		File fSchema = new File(strSchema);
		dbf.setAttribute(SCHEMA_LANGUAGE, XML_SCHEMA);
		dbf.setAttribute(SCHEMA_SOURCE, fSchema);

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
				"PKI31_01.getSignRoot()",
				e);
		}
		// Schema validation errors go to this handler, which ignores them, so a document that does
		// not match the schema can still be parsed.
		db.setErrorHandler(new IgnoreAllErrorHandler());

		try {
			doc = db.parse(new ByteArrayInputStream(btXmlFile));
		} catch (SAXException e) {
			throw new PKIException(e.getMessage(),
				"DocumentBuilder.parse()",
				"PKI31_01.getSignRoot()",
				e);
		} catch (IOException e) {
			throw new PKIException(e.getMessage(),
				"DocumentBuilder.parse()",
				"PKI31_01.getSignRoot()",
				e);
		}

		// The ID lookup relies on the schema typing the attribute as ID; when nothing matches, the
		// result is error -8.
		Element elRoot = doc.getElementById(strSignId);

		// ID属性が見つからない場合はエラー
		if (elRoot == null) {
			throw new PKIException(-8, "PKI31_01.setSign()");
		}
		return elRoot;
	}

//---------------------------------------------------------------------------------------------
	/**
	 * 署名の検証を行う
	 * 
	 * @param elRoot 			検証対象ルートのElement
	 */
	private void chkSign(Element elRoot) {
	
		//SignatureNodeをNodeList型に格納
		NodeList nList =
			elRoot.getElementsByTagNameNS(
				Constants.SignatureSpecNS,
				"Signature");
		//SignatureNodeが無い

		int iListLen =nList.getLength();
		// Signatures are found by namespace and local name at any depth under the root, not only
		// as direct children. With none found, the method returns and leaves blVerification false
		// and the one-slot arrays from perform.
		if (iListLen == 0){
			return;
		}
		blVerification = true;

		// The arrays are resized to the signature count, so index i in all three describes the
		// i-th Signature in document order; three signatures give three entries each.
		blResult = new boolean[iListLen];
		iResult = new int[iListLen];
		strErrInfo = new String[iListLen];

		for(int i = 0; i<iListLen; i++){

			// Each signature has its own try, so a failure is recorded in its slot as false with
			// its error code and the loop goes on to the next one.
			try {
			Element elSignature = (Element) nList.item(i);
				XMLSignature sig = null;
				//XMLSignatureの生成
				try {
					// The empty string is passed as the base URI for resolving the signature's
					// references.
					sig = new XMLSignature(elSignature, "");
				} catch (XMLSecurityException e) {
					throw new PKIException(
						-2,
						e.getMessage(),
						"XMLSignature()",
						"PKI31_01.chkSign()",
						e);
				}

				//公開鍵の取得
				X509Certificate cert = getCertificate(elSignature);

				try {
					// The signature is checked against the public key of the certificate taken
					// from this same Signature element, and true or false is stored.
					blResult[i] = sig.checkSignatureValue(cert);
				} catch (XMLSignatureException e) {
					throw new PKIException(
						-2,
						e.getMessage(),
						"XMLSignature.checkSignatureValue()",
						"PKI31_01.chkSign()",
						e);
				}
				// Code 0 means the check ran without an exception; whether the signature matched
				// is held only in blResult[i].
				iResult[i] = 0;
				strErrInfo[i] = "";
			} catch (PKIException e) {
				blResult[i] = false;
				iResult[i] = e.getErrCode();
				strErrInfo[i] = PKIUtil.makeErrDetail(e);
			}
			
		}
	}

	
	/**
	 * 署名子要素に含まれる証明書を取得
	 */
	private X509Certificate getCertificate(Element sigElement)
		throws PKIException {

		//<ds:X509Name><ds:X509Certificate>の子要素を取得
		NodeList nlX509;
		//<ds:X509Name><ds:X509Certificate>の取得
		Element elX509 =
			(Element) sigElement.getElementsByTagName(
				TAG_X509_CERTIFICATE).item(0);
		// The first ds:X509Certificate is found by its literal prefix, and a missing one gives
		// error -2.
		if (elX509 == null) {
			throw new PKIException(
				-2,
				"PKI31_01.getCertificate()");
		}
		//<ds:X509Certificate>の子要素を取得
		nlX509 = elX509.getChildNodes();

		StringBuffer sbX509 = new StringBuffer();
		//<ds:X509Certificate>の子要素がない場合
		if (nlX509 == null) {
			throw new PKIException(-2, "PKI31_01.getCertificate()");
		}
		// Text and CDATA children are joined so that base64 split across nodes is rebuilt; other
		// node kinds are skipped.
		for (int iCnt = 0; iCnt < nlX509.getLength(); iCnt++) {
			//<ds:X509Certificate>の子要素を１件取得
			Node nChild = nlX509.item(iCnt);
			//<ds:X509Certificate>の子要素がない場合
			if (nChild == null) {
				throw new PKIException(-2, "PKI31_01.getCertificate()");
			}
			if (nChild.getNodeType() == Node.TEXT_NODE) {
				sbX509.append(nChild.getNodeValue());
			} else if (nChild.getNodeType() == Node.CDATA_SECTION_NODE) {

				sbX509.append(nChild.getNodeValue());
			}
		}

		//X509Certificateタグ内のデータ
		String strX509 = new String(sbX509);
		byte[] btX509 = null;
		btX509 = PKIUtil.base64Decode(strX509);
		// A null decode result counts as invalid base64 and is reported as -2.
		if (btX509 == null) {
			throw new PKIException(-2, "PKI31_01.getCertificate()");
		}
		X509Certificate x509 = PKIUtil.decodeX509(btX509);

		return x509;
	}
	
  /**
   * PKI31の検証結果（true/false）を返す．
   */
  public boolean[] getCheck() {
    // The array has length 1 when perform stopped early or no Signature was found; otherwise it
    // has one entry per signature.
    return blResult;
  }
	
	/**
	 * 署名要素が見つかり検証を行ったかを返す
	 * @return true、false
	 */
	public boolean getVerification() {
		return blVerification;
	}

	/**
	 * Checksの戻り値の取得.
	 * Check method's return value
	 * 
	 * @return iResult  0...OK 0以外...Check Error
	 */
	public int[] getResult() {
		return iResult;
	}

	/**
	 * getErrInfo
	 * 署名検証のエラー詳細情報を返す
	 * @return エラー詳細情報
	 */
	public String[] getErrInfo() {
		return strErrInfo;
	}
	
}
