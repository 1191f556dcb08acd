/*
 * Exception for the native signing calls, holding the numeric error code and a Japanese message
 * chosen from it. Codes outside the switch fall back to a generic message with the code in hex.
 */
package jp.co.renriza.paytax.pki;

public class SignException extends Exception {
	private final int code;
	
	SignException(int code) {
		super(getErrorMessage(code));
		this.code = code;
	}
	/**
	 * The string and Throwable forms leave the code at 0.
	 */
	SignException(String msg) {
		super(msg);
		this.code = 0;
	}
	SignException(Throwable e) {
		super(e);
		this.code = 0;
	}
	int getCode() { return code; }
	
	private static String getErrorMessage(int code) {
		switch(code) {
		case 1: return "APIの引数に不正なデータを渡しています。";
		case 2: return "API内でWindowsエラーが発生しました。";
		case 8: return "API内でシステムメモリが不足しています。";
		case 9: return "API内でJavaメモリが不足しています。";
		case 99: return "API内で予期しないエラーが発生しました。";

		case -2146435056: return "カードリーダーが接続されていないか、カードが挿入されていません。";
		case -2146434964: return "ICカードがロックされています。";
		case -2146434962: return "カード読込を中止しました。";
		
		case -2146893823: return "不正なプロバイダハンドルを指定しています。";
		case -2146893822: return "不正なハッシュハンドルを指定しています。";
		case -2146893821: return "不正な鍵ハンドルを指定しています。";
		case -2146893817: return "不正な鍵情報を指定しています。";
		case -2146893812: return "ハッシュは既に完了しているためデータを追加できません。";
		case -2146893810: return "メモリが不足しています。";
		}
		// Negative codes show in two's complement, so -1 appears as 0xffffffff.
		return "未知のエラー(0x"+Integer.toHexString(code)+")";
	}
}
