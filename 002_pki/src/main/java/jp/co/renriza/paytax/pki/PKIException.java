/*
 * Error type for this package, carrying an overall ERR_* code, a detail code string, a message,
 * cause info, a method name and an optional wrapped exception. The (int, String) constructors map
 * a PERR_* detail code to a fixed message and always set ERR_PKI. The (int, String, String,
 * String) constructors keep the given code and derive the detail code by parsing the message for
 * ERR_JPKI, ERR_JNI and ERR_JSEC. The string-only constructors always give ERR_PKI with detail
 * PERR_ETC. getMessage, toString and printStackTrace delegate to the wrapped exception when there
 * is one.
 */
package jp.co.renriza.paytax.pki;

import java.io.PrintStream;
import java.io.PrintWriter;

/**
 * 本例外はJNIAPI及びJNSAPIの例外が本クラスのインスタンスに変換され
 * 本クラスで統一的に扱うようになっている。
 * したがって本クラスはJNIAPI及びJNSAPIが返す例外情報を包含するものである。
 */
public class PKIException extends Exception {

	/*
	 * 定数
	 */
	public static final int ERR_PKI   = -1; // PKIエラー
	public static final int ERR_AXSEC = -2; // AXSecurityエラー
	public static final int ERR_JSEC  = -3; // JDK：Securityエラー
	public static final int ERR_JPKI  = -4; // JPKI：エラー
	public static final int ERR_JNI   = -5; // JNIAPIエラー
	
	/*
	 * PKI処理エラー定数
	 */
	public static final int PERR_NULL_XML_FILE	    = -1;	//XMLファイル NULL
	public static final int PERR_NULL_CRF_FILE	    = -2;	//証明書ファイル NULL
	public static final int PERR_WRITE_CRF_TAG	    = -3;	//証明書ファイル XMLの証明書タグ書き出し失敗
	public static final int PERR_WRITE_RSL_FILE	    = -4;	//帳票ファイル 帳票ファイル書き出し失敗
	public static final int PERR_WRITE_CRF_FILE	    = -5;	//証明書ファイル 証明書ファイル書き出し失敗
	public static final int PERR_WRITE_REF_FILE	    = -6;	//参考ファイル書き出し失敗
	public static final int PERR_ISSURE_UNKNOWN	    = -7;	//認証局不明
	/**
	 * -8 is the detail code the signing classes use for a missing ID; through the two-argument
	 * constructor it yields TAG_ID_ERROR with overall code ERR_PKI.
	 */
	public static final int PERR_TAG_ID_ERROR		= -8; 	//タグID存在なし
	public static final int PERR_ETC				= -255; //その他エラー
	
	/*
	 * JPKI／JNIAPIエラー
	 */
	/** 暗証番号ロック*/
	public static final int PERR_JPKI_CARD_LOCKED	= -1;
	/** カードキャンセル */
	public static final int PERR_JPKI_CANCELLED	= -2;
	/** その他JPKIエラー */
	public static final int PERR_JPKI_ETC				= -3;
	
	/**
	 * These values reuse numbers from the PERR_* and PERR_JPKI_* sets, so a detail code string
	 * only has meaning together with getErrCode.
	 */
	public static final int PERR_JNI_ERROR				= 0; //JNI詳細コード0
	public static final int PERR_JNI_ETC_ERROR			= -1; //JNIその他エラー
	public static final int PERR_JSEC_ETC_ERROR			= -1; //JDKセキュリティその他エラー
	public static final int PERR_JSEC_PASSWD				= -2; //JDKセキュリティ・パスワード無効

	
	/*
	 * メッセージ定数
	 */
	private static final String MSG_NULL_XML_FILE 			= "DOC_READ_ERROR";		//XMLファイルNULL
	private static final String MSG_NULL_CRF_FILE 			= "CERT_READ_ERROR";		//証明書ファイルNULL
	private static final String MSG_WRITE_CRF_TAG 			= "SIG_WRITE_ERROR";		//証明書タグ書き出し失敗
	private static final String MSG_WRITE_RSL_FILE 			= "STATUS_WRITE_ERROR";		//帳票ファイル書き出し失敗
	private static final String MSG_WRITE_CRF_FILE 			= "CERT_WRITE_ERROR";		//証明書ファイル書き出し失敗
	private static final String MSG_WRITE_REF_FILE 			= "REF_WRITE_ERROR";				//参考ファイル書き出し失敗
	private static final String MSG_ISSURE_UNKNOWN 			= "ISSURE_UNKNOWN_ERROR";	//認証局不明
	private static final String MSG_TAG_ID_ERROR 			= "TAG_ID_ERROR";		//タグID存在なし
	
	/** JPKI暗証番号ロックに対応する例外メッセージ */
	private static final String MSG_JPKI_LOCKED = "SCARD_W_CHV_BLOCKED";
	/** JPKIカードキャンセルに対応する例外メッセージ */
	private static final String MSG_JPKI_CANCELLED = "SCARD_W_CANCELLED_BY_USER";
	/** JPKI例外メッセージ中の詳細開始位置を示す文字*/
	private static final String MSG_JPKI_START = "<";
	/** JPKI例外メッセージ中の詳細終了位置を示す文字*/
	private static final String MSG_JPKI_END = ":";
	/** JNI例外メッセージ中の詳細コード開始位置を示す文字列*/
	private static final String MSG_JNI_START = "(0x";
	/** JNI例外メッセージ中の詳細コード終了位置を示す文字*/
	private static final String MSG_JNI_END = ")";
	/** JNI詳細コードを判定する値*/
	private static final long VAL_JNI_ERROR = 0L;
	/** JSECパスワード無効に対応する例外メッセージ*/
	private static final String MSG_JSEC_PASSWD = "failed to decrypt safe contents entry";
	
	/* ----- 変数定義 ----- */
	private int iErrCode;	//エラーコード
	private String strDetailErrCode;	//詳細エラーコード
	private String strErrMSg;	//エラーメッセージ
	private String strErrInfo;	//原因メッセージ
	private String strMethodName;	//メソッド名
	
	/**
	 * Only this field is consulted for delegation; the super constructor never receives it, so
	 * Throwable.getCause returns null.
	 */
	private Exception ex;
	
	/**
	 * エラー詳細からPKIExceptionを生成するコンストラクタ．
	 * 
	 * @param [in] iErrCode エラー詳細コード
	 * @param [in] strMethod メソッド文字列
	 */
	public PKIException(int iErrCode, String strMethod){
		// No wrapped exception, so getMessage falls back to the empty-message path.
		this(iErrCode, strMethod, null);
	}

	/**
	 * エラー詳細からPKIExceptionを生成するコンストラクタ．
	 * 
	 * @param [in] iErrDetailCode エラー詳細コード
	 * @param [in] strMethod メソッド文字列
	 * @param [in] ex 例外
	 */
	public PKIException(int iErrDetailCode, String strMethod, Exception ex){
		this.ex = ex;
		
		// The overall code is ERR_PKI in every case; only the message and the detail string depend
		// on the argument.
		this.iErrCode = PKIException.ERR_PKI;
		this.strMethodName = strMethod != null ? strMethod : "";
		this.strErrInfo = "";
		
		String strMessage = "";
		
		// Example: PERR_TAG_ID_ERROR (-8) gives message TAG_ID_ERROR and detail "-8".
		switch( iErrDetailCode ){
			case PKIException.PERR_NULL_XML_FILE:		//帳票ファイルNULL
				strMessage			= PKIException.MSG_NULL_XML_FILE;
				this.strDetailErrCode = String.valueOf(PKIException.PERR_NULL_XML_FILE);
				break;
			case PKIException.PERR_NULL_CRF_FILE:		//証明書ファイルNULL
				strMessage			= PKIException.MSG_NULL_CRF_FILE;
				this.strDetailErrCode = String.valueOf(PKIException.PERR_NULL_CRF_FILE);
				break;
			case PKIException.PERR_WRITE_CRF_TAG:		//証明書タグ書き出し失敗
				strMessage			= PKIException.MSG_WRITE_CRF_TAG;
				this.strDetailErrCode = String.valueOf(PKIException.PERR_WRITE_CRF_TAG);
				break;
			case PKIException.PERR_WRITE_RSL_FILE:		//帳票ファイル書き出し失敗
				strMessage			= PKIException.MSG_WRITE_RSL_FILE;
				this.strDetailErrCode = String.valueOf(PKIException.PERR_WRITE_RSL_FILE);
				break;
			case PKIException.PERR_WRITE_CRF_FILE:		//証明書ファイル書き出し失敗
				strMessage			= PKIException.MSG_WRITE_CRF_FILE;
				this.strDetailErrCode = String.valueOf(PKIException.PERR_WRITE_CRF_FILE);
				break;
			case PKIException.PERR_WRITE_REF_FILE:		//参考ファイル書き出し失敗
				strMessage			= PKIException.MSG_WRITE_REF_FILE;
				this.strDetailErrCode = String.valueOf(PKIException.PERR_WRITE_REF_FILE);
				break;
			case PKIException.PERR_ISSURE_UNKNOWN:		//認証局不明
				strMessage			= PKIException.MSG_ISSURE_UNKNOWN;
				this.strDetailErrCode = String.valueOf(PKIException.PERR_ISSURE_UNKNOWN);
				break;
			case PKIException.PERR_TAG_ID_ERROR:		//タグID存在なし
				strMessage			= PKIException.MSG_TAG_ID_ERROR;
				this.strDetailErrCode = String.valueOf(PKIException.PERR_TAG_ID_ERROR);
				break;
			default:
				// Example: -255 matches no case, so the method string becomes the message and the
				// detail is PERR_ETC.
				strMessage			= strMethod;	//その他エラーのときには、strMethodの内容をエラーメッセージとする
				this.strDetailErrCode = String.valueOf(PKIException.PERR_ETC);
				break;
		}
		
		this.strErrMSg = strMessage;
	}
	
	/**
	 * エラーの発生したメソッド，関数名よりPKIExceptionを生成するコンストラクタ．
	 * 警告時に取得したエラーコード，メッセージなどより，
	 * PKIExceptionを生成するコンストラクタです．
	 * 
	 * @param [in] iErrCode エラーコード
	 * @param [in] strMessage エラーメッセージ
	 * @param [in] strErrInfo 原因情報
	 * @param [in] strMethodName メソッド名
	 */
	public PKIException(int iErrCode, String strMessage, String strErrInfo, String strMethodName){
		this(iErrCode, strMessage, strErrInfo, strMethodName, null);
	}

	/**
	 * エラーの発生したメソッド，関数名よりPKIExceptionを生成するコンストラクタ．
	 * 警告時に取得したエラーコード，メッセージなどより，
	 * PKIExceptionを生成するコンストラクタです．
	 * 
	 * @param [in] iErrCode エラーコード
	 * @param [in] strMessage エラーメッセージ
	 * @param [in] strErrInfo 原因情報
	 * @param [in] strMethodName メソッド名
	 * @param [in] ex 例外
	 */
	public PKIException(int iErrCode, String strMessage, String strErrInfo, String strMethodName, Exception ex){
		this.ex = ex;
		
		int iRetIndex = 0;
		int iRetIndex2 = 0;
		long lDetailCode = 0L;
		String strBuf = "";

		this.strErrMSg = strMessage != null ? strMessage : "";
		this.strErrInfo = strErrInfo != null ? strErrInfo : "";
		this.iErrCode = iErrCode;
		// Remains empty for codes other than ERR_JPKI, ERR_JNI and ERR_JSEC, such as the ERR_AXSEC
		// errors raised while signing.
		this.strDetailErrCode = "";
		if( iErrCode == PKIException.ERR_JPKI ){
			iRetIndex = this.strErrMSg.indexOf(PKIException.MSG_JPKI_START);
			// When '<' is absent, iRetIndex is -1 and indexOf treats that start as 0; the guard
			// below still fails because it requires both indexes to be at least 0.
			iRetIndex2 = this.strErrMSg.indexOf(PKIException.MSG_JPKI_END, iRetIndex);
			if( iRetIndex >= 0 && iRetIndex2 >= 0 ){
				// Example: "x<SCARD_W_CHV_BLOCKED:y" gives the text between '<' and ':', which
				// matches MSG_JPKI_LOCKED and sets detail "-1".
				strBuf = strMessage.substring(iRetIndex + 1, iRetIndex2);
				if( PKIException.MSG_JPKI_LOCKED.equals(strBuf) ){
					this.strDetailErrCode = String.valueOf(PKIException.PERR_JPKI_CARD_LOCKED);
				}
				else if( PKIException.MSG_JPKI_CANCELLED.equals(strBuf) ){
					this.strDetailErrCode = String.valueOf(PKIException.PERR_JPKI_CANCELLED);
				}
				else{
					this.strDetailErrCode = String.valueOf(PKIException.PERR_JPKI_ETC);
				}
			}
			else{
				this.strDetailErrCode = String.valueOf(PKIException.PERR_JPKI_ETC);
			}
		}

		if( iErrCode == PKIException.ERR_JNI ){
			iRetIndex = this.strErrMSg.indexOf(PKIException.MSG_JNI_START);
			iRetIndex2 = this.strErrMSg.indexOf(PKIException.MSG_JNI_END, iRetIndex);
			if( iRetIndex >= 0 && iRetIndex2 >= 0 ){
				// The +3 skips the "(0x" marker, so "(0x1F)" leaves "1F".
				strBuf = strMessage.substring(iRetIndex + 3, iRetIndex2);
				try{
					// Parsed as hex: "0" gives detail PERR_JNI_ERROR "0"; "1F" is 31 and gives
					// "-1", as does text that will not parse, such as "ZZ".
					lDetailCode = Long.parseLong(strBuf, 16);
					if( lDetailCode == PKIException.VAL_JNI_ERROR ){
						this.strDetailErrCode = String.valueOf(PKIException.PERR_JNI_ERROR);
					}
					else{
						this.strDetailErrCode = String.valueOf(PKIException.PERR_JNI_ETC_ERROR);
					}
				}
				catch( NumberFormatException ne ){
					this.strDetailErrCode = String.valueOf(PKIException.PERR_JNI_ETC_ERROR);
				}
			}
			else{
				this.strDetailErrCode = String.valueOf(PKIException.PERR_JNI_ETC_ERROR);
			}
		}

		if( iErrCode == PKIException.ERR_JSEC ){
			// Only a message containing the fixed decrypt-failure text maps to PERR_JSEC_PASSWD
			// "-2"; every other JSEC message gives "-1".
			iRetIndex = this.strErrMSg.indexOf(PKIException.MSG_JSEC_PASSWD);
			if( iRetIndex >= 0 ){
				this.strDetailErrCode = String.valueOf(PKIException.PERR_JSEC_PASSWD);
			}
			else{
				this.strDetailErrCode = String.valueOf(PKIException.PERR_JSEC_ETC_ERROR);
			}
		}
		this.strMethodName = strMethodName != null ? strMethodName : "";
	}

	/**
	 * 処理途中エラーからPKIExceptionを生成するコンストラクタ．
	 * 
	 * @param [in] strMessage エラーメッセージ
	 * @param [in] strErrInfo 原因情報
	 * @param [in] strMethodName メソッド名
	 */
	public PKIException(String strMessage, String strErrInfo, String strMethodName){
		this(strMessage, strErrInfo, strMethodName, null);
	}
	
	/**
	 * 処理途中エラーからPKIExceptionを生成するコンストラクタ．
	 * 
	 * @param [in] strMessage エラーメッセージ
	 * @param [in] strErrInfo 原因情報
	 * @param [in] strMethodName メソッド名
	 * @param [in] ex 例外
	 */
	public PKIException(String strMessage, String strErrInfo, String strMethodName, Exception ex){
		this.ex = ex;
		this.strErrMSg = strMessage != null ? strMessage : "";
		this.strErrInfo = strErrInfo != null ? strErrInfo : "";
		this.strMethodName = strMethodName != null ? strMethodName : "";
		// Code and detail are fixed here: ERR_PKI and PERR_ETC "-255".
		this.iErrCode = PKIException.ERR_PKI;
		this.strDetailErrCode = String.valueOf(PKIException.PERR_ETC);
	}
	
	/**
	 * メッセージを取得します．
	 * @return メッセージ
	 */
	public String getMessage(){
		// No constructor passes the message to super, so without a wrapped exception this returns
		// "". The text given to the constructors is read through getMsg.
		String strMessage = null;
		if( ex == null ){
			strMessage = super.getMessage();
		}else{
			strMessage = ex.getMessage();
		}
		return strMessage != null ? strMessage : "";
	}

	/**
	 * オブジェクトを文字列変換したものを返します．
	 */
	public String toString(){
		// With a wrapped exception, the class name and message shown are those of the wrapped
		// exception.
		if( ex == null ){
			return super.toString();
		}else{
			return ex.toString();
		}
	}
	
	/**
	 * 発生位置を出力します．
	 */
	public void printStackTrace(){
		if( ex == null ){
			super.printStackTrace();
		}else{
			ex.printStackTrace();
		}
	}
	
	/**
	 * 発生位置を指定出力ストリームに出力します．
	 * @param ps 出力先
	 */
	public void printStackTrace(PrintStream ps){
		if( ex == null ){
			super.printStackTrace(ps);
		}else{
			ex.printStackTrace(ps);
		}
	}
	
	/**
	 * 発生位置を指定出力ストリームに出力します．
	 * @param pw 出力先
	 */
	public void printStackTrace(PrintWriter pw){
		if( ex == null ){
			super.printStackTrace(pw);
		}else{
			ex.printStackTrace(pw);
		}
	}
	
	
	/**
	 * エラーメッセージを取得する．
	 * 
	 * @return エラーメッセージ
	 */
	public String getMsg(){
		// Returns the constructor-supplied message, or the PERR_* message text; it is never null.
		String strMessage = this.strErrMSg;
		return strMessage != null ? strMessage : "";
	}
	
	/**
	 * エラーコードを取得する．
	 * 
	 * @return エラーコード
	 */
	public int getErrCode(){
		return iErrCode;
	}

	/**
	 * 詳細エラーコードを取得する．
	 * 
	 * @return 詳細エラーコード
	 */
	public String getDetailErrCode(){
		// Null is not possible; the value may be "" when the code needed no parsing.
		return strDetailErrCode;
	}
	
	/**
	 * 原因情報を取得する．
	 * 
	 * @return 原因情報
	 */
	public String getErrInfo(){
		return strErrInfo;
	}
	
	/**
	 * メソッド名を返す．
	 * 
	 * @return メソッド名
	 */
	public String getMethodName() {
		return this.strMethodName;
	}
}
