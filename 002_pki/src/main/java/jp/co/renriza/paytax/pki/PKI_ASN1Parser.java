/*
 * Decodes DER-encoded ASN.1 bytes, such as an X.509 certificate, into a tree of Maps held in
 * Lists. parse reads each tag-length-value element in turn and recurses into constructed elements
 * and into OCTET STRING contents. Each other leaf is rendered by getValue, which hands BIT STRING,
 * OBJECT IDENTIFIER and UTCTime to getBitString, getObjectIdentifier and getUTCTime. Every node
 * Map holds KEY_CLS, KEY_TAG and KEY_VAL, and the instance keeps no state between calls.
 */
package jp.co.renriza.paytax.pki;

import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.codec.binary.Hex;

/**
 * PKI_ASN1Parser.java<BR>
 * 
 * X.509証明書の対象データをASN.1規約に沿って細分化する<BR>
 */
public class PKI_ASN1Parser {

	/** タグの種類：Boolean */
	public static final byte TAG_BLN = 0x01;
	/** タグの種類：Integer */
	public static final byte TAG_INT = 0x02;
	/** タグの種類：BitString */
	public static final byte TAG_BIT = 0x03;
	/** タグの種類：OctetString */
	public static final byte TAG_OCT = 0x04;
	/** タグの種類：Null */
	public static final byte TAG_NUL = 0x05;
	/** タグの種類：ObjectIdentifier */
	public static final byte TAG_OID = 0x06;
	/** タグの種類：UTF-8 String */
	public static final byte TAG_UTF = 0x0C;
	/** タグの種類：PrintableString */
	public static final byte TAG_PST = 0x13;
	/** タグの種類：T61String */
	public static final byte TAG_TST = 0x14;
	/** タグの種類：IA5String */
	public static final byte TAG_IST = 0x16;
	/** タグの種類：UTCTime */
	public static final byte TAG_UTC = 0x17;
	/** タグの種類：VisibleString */
	public static final byte TAG_VST = 0x1A;

	/** Mapキー：クラス */
	public static final String KEY_CLS = "cls";
	/** Mapキー：タグの種類 */
	public static final String KEY_TAG = "tag";
	/** Mapキー：値 */
	public static final String KEY_VAL = "val";

	/** 日付変換フォーマット */
	private static final String DATE_FORMAT_IN = "yyMMddHHmmss";
	/** 日付出力フォーマット */
	private static final String DATE_FORMAT_OUT = "MMM dd HH:mm:ss yyyy";
	/** ASN解析時の値部未設定時の設定値 */
	private static final String NULL_VALUE = "";

	/**
	 * X.509証明書データをデータの種類ごとに分割する
	 * 
	 * @param btObjValue  分割対象バイト配列
	 * @param lstCur      分割結果
	 * @throws NumberFormatException  タグの長さは設定値範囲外の場合
	 */
	public void parse(byte[] btObjValue, List lstCur)
			throws NumberFormatException {
		// 分割
		parse(btObjValue, lstCur, false);
	}

	/**
	 * X.509証明書データをデータの種類ごとに分割する
	 * 
	 * @param btObjValue  分割対象バイト配列
	 * @param lstCur      分割結果
	 * @param isOctet     true:Octet String, false:Octet String以外
	 * @throws NumberFormatException  タグの長さは設定値範囲外の場合
	 */
	private void parse(byte[] btObjValue, List lstCur, boolean isOctet)
			throws NumberFormatException {

		// 配列解析位置
		int point = 0;
		// 配列長
		int iLen = 0;
		// Holds the low seven bits of the first length byte: the length itself in short form, or
		// the count of length bytes that follow in long form.
		int iLengthField = 0;
		// 要素の構造化フラグ
		boolean isStruct = false;
		boolean isContext = false;

		// クラス
		StringBuffer sbClass = new StringBuffer();

		while (point < btObjValue.length) {

			// In the identifier byte, 0x80 marks context-specific, 0x40 is the second class bit
			// and 0x20 marks constructed. These three bits form the class string, e.g. A3 gives
			// "101" with tag 3, and 30 gives "001" with tag 0x10.
			isStruct = ((btObjValue[point] & 0x20) == 0x20);
			isContext = ((btObjValue[point] & 0x80) == 0x80);

			sbClass.delete(0, sbClass.length());
			sbClass.append(isContext ? '1' : '0');
			sbClass.append(((btObjValue[point] & 0x40) == 0x40) ? '1' : '0');
			sbClass.append(isStruct ? '1' : '0');
			// タグ
			byte btTag = (byte) (btObjValue[point] & 0x1F);
			// The tag number comes only from the low five bits of this single identifier byte.
			point++;
			// 解析対象の配列よりサイズを取得する
			iLen = 0;

			// NULL型は長さ0
			if (btTag == TAG_NUL && !isContext && !isStruct) {
				// NULL is assumed to be encoded as 05 00. The length byte is skipped unread and
				// the value is empty. A context-specific or constructed [5] is read like any other.
				point++;
			} else {

				// 1バイト目のMSBが0の時、これが長さを表す
				iLengthField = btObjValue[point] & 0x7F;

				// Long form example: 82 01 F4 reads two length bytes, giving 1*256 + 244 = 500,
				// and moves point past all three bytes.
				if ((btObjValue[point] & 0x80) == 0x80) {
					// 長さのバイト数
					for (int iCnt = 0; iCnt < iLengthField; iCnt++) {
						iLen <<= 8;
						// バイトのビットをそのまま長さ計算に用いる
						int octValue = btObjValue[point + iCnt + 1];
						// Adding 256 undoes sign extension, so the byte F4 counts as 244 rather
						// than -12.
						if (octValue < 0) {
							octValue += 256;
						}
						iLen += octValue;
					}
					point += iLengthField + 1;
				} else {
					// 1バイト目が長さ
					iLen = iLengthField;
					point++;
				}
				// 長さが残りのバイト数を超える場合
				if (iLen > (btObjValue.length - point)) {
					// Rejecting an oversized length keeps the arraycopy below in bounds. The
					// message reports iLengthField and the total array length.
					throw new NumberFormatException(
							"LENGTH is longer than the rest at "
									+ String.valueOf(point) + ".(LENGTH:"
									+ String.valueOf(iLengthField) + ", rest:"
									+ String.valueOf(btObjValue.length) + ")");
				}
			}
			// For NULL, iLen stays 0, so the value is an empty array.
			byte[] btVal = new byte[iLen];
			// 値の設定
			System.arraycopy(btObjValue, point, btVal, 0, iLen);

			point += iLen;

			// 子要素
			Map mpChild = new HashMap();

			// KEY_TAG stores the five-bit tag number as a Byte, without the class bits.
			mpChild.put(KEY_CLS, sbClass.toString());
			mpChild.put(KEY_TAG, new Byte(btTag));
			// 構造化されている時(0x20のビットが1)
			if (isStruct) {
				// 構造化されている時
				List lstChild = new ArrayList();

				// 再帰的に解析する
				parse(btVal, lstChild, false);

				// A constructed element's value is a List of child Maps.
				mpChild.put(KEY_VAL, lstChild);

				lstCur.add(mpChild);

			} else if (!isOctet && btTag == TAG_OCT && !isContext) {
				// Octet Stringの中身を解析する
				List lstChild = new ArrayList();

				// 再帰的に解析する
				parse(btVal, lstChild, true);

				// The contents of an OCTET STRING are parsed as nested ASN.1. The true flag makes
				// any OCTET STRING directly inside it a hex leaf, so this unwrapping goes one
				// level deep, though a constructed child resets the flag.
				mpChild.put(KEY_VAL, lstChild);

				lstCur.add(mpChild);

			} else {
				// 最下位の値を設定する
				if (isContext) {
					// A context-specific primitive value is stored as a raw byte[] instead of a
					// String.
					mpChild.put(KEY_VAL, btVal);
				} else {
					mpChild.put(KEY_VAL, getValue(btTag, btVal));
				}
				lstCur.add(mpChild);
			}
		}
	}

	/**
	 * タグにより文字列を取得する
	 * 
	 * @param btTag  タグ
	 * @param btVal  X.509証明書のデータ（バイト配列）
	 * @return  文字列
	 * @throws NumberFormatException タグの長さは設定値範囲外の場合
	 */
	public String getValue(byte btTag, byte[] btVal)
			throws NumberFormatException {

		String strRet = "";

		switch (btTag) {

		case TAG_UTF:
			try {
				strRet = new String(btVal, "UTF-8");
			} catch (UnsupportedEncodingException ue) {
			}
			break;

		case TAG_PST:
		case TAG_TST:
		case TAG_IST:
		case TAG_VST:
			// These string types are decoded with the platform default charset.
			strRet = new String(btVal);
			break;

		case TAG_INT:
			// INTEGER is read as two's complement, so FF gives -1 and 00 FF gives 255; an empty
			// value makes BigInteger throw NumberFormatException.
			BigInteger biVal = new BigInteger(btVal);
			strRet = biVal.toString();
			break;

		case TAG_BLN:
			// Any non-zero first byte reads as TRUE; an empty value throws
			// ArrayIndexOutOfBoundsException.
			strRet = (btVal[0] != 0) ? "TRUE" : "FALSE";
			break;

		case TAG_UTC:
			// ASN.1のUTCTimeはYYMMDDhhmmss + "Z"の形式
			strRet = getUTCTime(btVal);
			break;

		case TAG_OID:
			strRet = getObjectIdentifier(btVal);

			break;

		case TAG_BIT:
			// 最初の1バイトは未使用ビット数なので、それを除いたものが本当の値
			// 未使用ビット数が不正なときは例外を発生させる
			strRet = getBitString(btVal);
			break;

		case TAG_OCT:
			// コロン区切りの16進数で出力
			StringBuffer sbJoinHex = new StringBuffer();
			// Produces lower-case hex with a colon after every byte, the last one included: 0A FF
			// gives 0a:ff:, and an empty value gives an empty string.
			char[] ch = Hex.encodeHex(btVal);
			
			strRet = new String(ch);
			
			for ( int iCnt = 0; iCnt < strRet.length(); iCnt++ ) {
				char cHex = strRet.charAt(iCnt);
				
				// 2文字区切りでコロンを入れる
				if ( iCnt%2 == 1 ) {
					
					sbJoinHex.append(cHex);
					sbJoinHex.append(':');
					
				} else {
					sbJoinHex.append(cHex);
				}
			}
			strRet = sbJoinHex.toString();
			break;

		case TAG_NUL:
			strRet = NULL_VALUE;
			break;

		default:
			// All other tags get the same colon-separated hex as OCTET STRING.
			StringBuffer sbJoinHex2 = new StringBuffer();
			char[] ch2 = Hex.encodeHex(btVal);
			
			strRet = new String(ch2);
			
			for ( int iCnt = 0; iCnt < strRet.length(); iCnt++ ) {
				char cHex = strRet.charAt(iCnt);
				
				// 2文字区切りでコロンを入れる
				if ( iCnt%2 == 1 ) {
					
					sbJoinHex2.append(cHex);
					sbJoinHex2.append(':');
					
				} else {
					sbJoinHex2.append(cHex);
				}
			}
			strRet = sbJoinHex2.toString();
		}

		return strRet;
	}

	/**
	 * タグがBitStringの際に文字列を取得する
	 * 
	 * @param btVal x.509証明書のデータ（バイト配列）
	 * @return  文字列
	 * @throws NumberFormatException タグの長さは設定値範囲外の場合
	 */
	public String getBitString(byte[] btVal) throws NumberFormatException {
		// 最初の1バイトは未使用ビット数なので、それを除いたものが本当の値
		// 未使用ビット数が不正なときは例外を発生させる
		int unUse = btVal[0];

		// The unused-bit count is the signed first byte. It is checked but not applied, so padding
		// bits stay in the last byte; e.g. 06 6E 5D C0 gives 6e:5d:c0:. An empty value throws
		// ArrayIndexOutOfBoundsException when the first byte is read.
		if (unUse > 7) {
			throw new NumberFormatException("Too Long unused bit:"
					+ String.valueOf(unUse));
		}
		
		byte[] btBuf = new byte[btVal.length - 1];
		System.arraycopy(btVal, 1, btBuf, 0, btBuf.length);
		
		// ビット列をバイト列に読み替える
		StringBuffer sbJoinHex = new StringBuffer();
		String strRet = null;
		char[] ch = Hex.encodeHex(btBuf);
		
		strRet = new String(ch);
		
		for ( int iCnt = 0; iCnt < strRet.length(); iCnt++ ) {
			char cHex = strRet.charAt(iCnt);
			
			// 2文字区切りでコロンを入れる
			if ( iCnt%2 == 1 ) {
				
				sbJoinHex.append(cHex);
				sbJoinHex.append(':');
				
			} else {
				sbJoinHex.append(cHex);
			}
		}
		
		return sbJoinHex.toString();
	}

	/**
	 * タグがObjectIdentifierの際に文字列を取得する
	 * 
	 * @param btVal X.509証明書のデータ（バイト配列）
	 * @return 文字列
	 */
	public String getObjectIdentifier(byte[] btVal) {

		// lstStack1 collects finished arcs, and lstStack2 holds the 7-bit groups of the arc being
		// read. iPow counts continuation bytes so that the first group gets the highest power of
		// 128.
		List lstStack1 = new ArrayList();

		List lstStack2 = new ArrayList();
		int iPow = 0;
		// 各バイトの値を再計算
		for (int iCnt = 0; iCnt < btVal.length; iCnt++) {
			// 各バイトの下位7ビットが値となる
			lstStack2.add(new Integer(btVal[iCnt] & 0x7F));

			if ((btVal[iCnt] & 0x80) == 0x80) {
				// MSBが1の場合、次のバイトに値が続く
				iPow++;
			} else {
				int iSum = 0;

				for (int j = 0; j < lstStack2.size(); j++) {
					// Example: 86 48 gives 6*128 + 72 = 840. The compound += narrows the double
					// from Math.pow back to int.
					iSum += (((Integer) lstStack2.get(j)).intValue() * Math
							.pow(128, iPow--));
				}

				// 最初の値は 40 * 第1要素 + 第2要素 を表す(第1要素は0～2)
				// The first byte 0x2A = 42 gives the leading arcs 1.2, and 81 34 = 180 gives 2.100.
				if (lstStack1.isEmpty()) {
					// Math.min keeps the first arc at most 2, so every first value of 80 or more
					// leaves the excess in the second arc.
					lstStack1.add(new Integer(Math.min(iSum / 40, 2)));
					iSum -= 40 * Math.min(iSum / 40, 2);
				}
				lstStack1.add(new Integer(iSum));
				// 初期化
				iPow = 0;
				lstStack2.clear();
			}
		}
		StringBuffer sbJoin = new StringBuffer();

		for (int iCnt = 0; iCnt < lstStack1.size(); iCnt++) {
			if (iCnt != 0) {
				sbJoin.append('.');
			}
			sbJoin.append(((Integer) lstStack1.get(iCnt)).intValue());
		}

		return sbJoin.toString();
	}

	/**
	 * UTC形式で時間を取得する
	 * 
	 * @param btVal X.509証明書のデータ（バイト配列）
	 * @return 文字列
	 */
	public String getUTCTime(byte[] btVal) {

		// Only a 13-byte value (twelve digits plus one trailing character such as Z) is
		// reformatted; any other length, such as one without seconds or with an offset, comes back
		// as raw text.
		if (btVal.length != DATE_FORMAT_IN.length() + 1) {
			return new String(btVal);
		}

		// 末尾の"Z"を除いた部分を取り出す
		byte[] btTmp = new byte[DATE_FORMAT_IN.length()];
		System.arraycopy(btVal, 0, btTmp, 0, DATE_FORMAT_IN.length());

		String strUTCTime = new String(btTmp);

		// The yy field resolves the two-digit year with SimpleDateFormat's window of 80 years
		// before to 20 years after the current date.
		SimpleDateFormat dtFmt = new SimpleDateFormat(DATE_FORMAT_IN, Locale.US);

		Calendar cldUTC = Calendar.getInstance();

		try {
			cldUTC.setTime(dtFmt.parse(strUTCTime));
		} catch (ParseException pe) {
			return new String(btVal);
		}
		// ローカル時刻として解析したUTC時刻にタイムゾーンのオフセットを加算する(夏時間は考慮しない)
		cldUTC.add(Calendar.MILLISECOND, cldUTC.get(Calendar.ZONE_OFFSET));
		// The output uses US English month abbreviations and is formatted in the JVM's default
		// time zone.
		dtFmt.applyPattern(DATE_FORMAT_OUT);

		return dtFmt.format(cldUTC.getTime());
	}
}
