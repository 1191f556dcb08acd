/*
 * Adds an attribute-data block to a DOM document and keeps the whole serialized document. perform
 * rejects a null document and calls setAttData. setAttData finds the element whose ID is ATT_INF
 * and appends ATT_DATA to it, holding a Signature_DATE element with today's date as YYYYMMDD
 * followed by empty SEIRI_NUM and USER_KBN elements. The document is changed in place, so the
 * caller's DOM gains the block too, and each call appends one more block.
 */
package jp.co.renriza.paytax.pki;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.apache.xml.security.Init;
import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

public class PKI53 {

	// XMLファイルタグID
	private static final String TAG_ID_ATT_INF			= "ATT_INF";
	private static final String TAG_ATT_DATA			= "ATT_DATA";
	private static final String TAG_SIGNATURE_DATE 		= "Signature_DATE";
	private static final String TAG_SEIRI_NUM			= "SEIRI_NUM";
	private static final String TAG_USER_KBN			= "USER_KBN";
	
	/* 出力パラメータ */
	private byte[]	btAttData;
	

	//XMLセキュリティライブラリの初期化を行う
	static { Init.init(); }

	/**
	 * PKI53コンストラクタ
	 */
	public PKI53(){
	}
	
	
	/* **********************************************************************
	 * 外部公開用インターフェース
	 */
	/*
	 * PKI53 ＜属性情報化＞
	 * 
	 *  パラメータ名       型       I/O I/O区分 説明
	 *  doc               Document  I     必須  XMLのドキュメント
	 */	
	public void perform( Document doc ) throws PKIException
	{
		// PKIException is rethrown unchanged, so failures reach the caller as thrown exceptions.
		try {
			
			//入力チェック
			if( doc == null ) throw new PKIException(PKIException.ERR_PKI, "PKI53.perform()");
			
			//属性情報追加
			setAttData(doc);	
			
		} catch (PKIException e) {
			throw e;
		}
	}

	/*
	 *  属性情報を追加する
	 * 
	 * 
	 *  doc  -> 帳票XMLのDocument
	 *
	 */
	private void setAttData( Document doc ) 
	throws PKIException{
		
		Element 			elRoot    			= null;	//Element rootの作業領域となる
		Element 			elAttData=null,elSigDate=null,elSeiriNum=null,elUserKbn=null;	//Element 属性情報の作業領域となる
		Text 				tDate=null;			//NodeText DateのTag内の作業領域となる
		String 				strDate			= null;		//YYYYMMDD
		// Current time in the default time zone and locale; this is where the date written into
		// the block comes from.
		Calendar			cal				= Calendar.getInstance();
		
		/* ATT_INF配下に属性情報を追加（属性情報の書き出し）。
		 * docにDateノードを追加。 */

		// 順序厳守　Date→SEIRI_NUM→USER_KBN
		elRoot 		= doc.getElementById(TAG_ID_ATT_INF); // ATT_INF
		// getElementById depends on ATT_INF being an ID-typed attribute in the parsed document; if
		// no element is found, the detail code is TAG_ID_ERROR.
		if( elRoot == null ){
			throw new PKIException( PKIException.PERR_TAG_ID_ERROR , "PKI53.setAttData()");
		}
		elAttData = doc.createElement(TAG_ATT_DATA);		// ATT_DATA
		elSigDate = doc.createElement(TAG_SIGNATURE_DATE);	// Date
		elSeiriNum = doc.createElement(TAG_SEIRI_NUM);		// SEIRI_NUM
		elUserKbn = doc.createElement(TAG_USER_KBN);		// USER_KBN

		strDate = getStrDateYYYYMMDD(cal);	// YYYYMMDD		
		tDate = doc.createTextNode(strDate);
		try
		{
			// Each insertBefore with a null reference appends, which keeps the required order:
			// date, then SEIRI_NUM, then USER_KBN, with ATT_DATA placed last under ATT_INF.
			elSigDate.insertBefore(tDate, null);
			elAttData.insertBefore(elSigDate, null);
			elAttData.insertBefore(elSeiriNum, null);
			elAttData.insertBefore(elUserKbn, null);
			elRoot.insertBefore(elAttData, null);
		}
		catch( DOMException e ){
			throw new PKIException( PKIException.ERR_JSEC , e.getMessage() , "Element.insertBefore()", "PKI53.setAttData()" ,e );
		}

		ByteArrayOutputStream  baos = new ByteArrayOutputStream();
		try{
			OutputFormat 	ofXml	= new OutputFormat(doc);
			XMLSerializer 	serial	= new XMLSerializer(baos,ofXml);
			
			serial.asDOMSerializer();
			serial.serialize(doc.getDocumentElement());
			// Assigned only after serialization completes, so after an IOException getAttDataTag
			// still returns null.
			btAttData = baos.toByteArray();
		}
		catch( IOException ie ){
			throw new PKIException(PKIException.ERR_JSEC, ie.getMessage(), "XMLSerializer.asDOMSerializer()", "PKI53.setAttData()", ie );
		}
	}
	
	/**
	 * YYYYMMDD日付を取得する
	 * @return 日付文字列
	 */
	public static String getStrDateYYYYMMDD(Calendar cal) {

		// A null calendar gives "00000000". Otherwise the year is written as it is, and month and
		// day are written as two digits each through /10 and %10: MONTH 8 becomes 9, giving "09",
		// and DATE 5 gives "05".
		if(cal == null)
			return "00000000";
		// YYYYMMDDの日付を取得
		return new StringBuffer().append(
					cal.get(Calendar.YEAR)).append(
						(cal.get(Calendar.MONTH) + 1) / 10).append(
							(cal.get(Calendar.MONTH) + 1) % 10).append(
								cal.get(Calendar.DATE) / 10).append(
									cal.get(Calendar.DATE) % 10).toString() ;
	}

	public byte[] getAttDataTag(){
		return btAttData;
	}
}
