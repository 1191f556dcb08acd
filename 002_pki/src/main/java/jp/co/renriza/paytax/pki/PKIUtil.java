/*
 * Static helpers for the PKI layer. They build comma-separated error strings and multi-line error
 * reports from a PKIException, read and write whole files, split delimited strings, read the first
 * key=value entry of the settings file named by FILENAME_PKI, and convert X.509 certificates and
 * Base64 text to and from bytes. makeErrDetail builds on makeErrInfo, hex and makeStackTrace, and
 * isExistJPKIDll builds on getItem, which in turn uses makeStringTamper. Every field is a static
 * final string, so the methods share no mutable state and may be called in any order.
 */
package jp.co.renriza.paytax.pki;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

import org.apache.commons.codec.binary.Base64;

/**
 * PKIUtil.java<BR>
 * 
 * PKIの内部で利用するユーティリティ機能を提供する<BR>
 * 総称的な機能も含まれるため、利用時は注意すること<BR>
 */
public class PKIUtil {
    
    /** PKI設定ファイル(PKI.INI) */
    private static final String FILENAME_PKI = "PKI.INI";
    
    /** PKIファイル名 */
    private static final String FILENAME_JPKI_DLL = "JPKIServiceAPI";

    /**
     * PKI設定ファイルの文字コードを定義<BR>
     */
    private static final String ENCTYPE_PKIINI = "MS932";
    
    /**
     *  改行コードを定義<BR>
     */
    private static final String SEP = System.getProperty("line.separator");

    /**
     * エラー以外の場合の詳細エラー情報文字列作成する<BR>
     * 
     * @return 詳細エラー情報文字列（エラー以外なので全て空値）
     */
    public static String makeNormalInfo() {
        
        // Produces the fixed string 0,"","","": a zero code followed by three empty quoted fields.
        StringBuffer sbInfo = new StringBuffer();
        
        sbInfo.append('0');
        sbInfo.append(',');
        sbInfo.append("\"\"");
        sbInfo.append(',');
        sbInfo.append("\"\"");
        sbInfo.append(',');
        sbInfo.append("\"\"");
        
        return new String(sbInfo);
    }

    /**
     * 詳細エラー情報を生成する<BR>
     * 
     * @param e  PKI例外
     * @return   詳細エラー情報(カンマ','区切りのエラーログ)
     */
    public static String makeErrInfo(PKIException e) {
        
        // Fields are written as code,"message","info"; e.g. detail code E1, message bad and info x
        // give E1,"bad","x". Quote characters inside the message or info are copied as they are,
        // unescaped.
        StringBuffer sbErr = new StringBuffer();

        String strDetailErrCode = e.getDetailErrCode();

        // An empty detail code is replaced by a pair of quotes so the first field is never blank;
        // a null code would throw NullPointerException at length().
        strDetailErrCode = strDetailErrCode.length() == 0 ? "\"\"" : strDetailErrCode;
        sbErr.append(strDetailErrCode);
        sbErr.append(',');
        sbErr.append('"');
        sbErr.append(e.getMsg());
        sbErr.append('"');
        sbErr.append(',');
        sbErr.append('"');
        sbErr.append(e.getErrInfo());
        sbErr.append('"');
        
        return new String(sbErr);
    }
    
    /**
     * ファイルを読み込む
     * 
     * @param strFilePath ファイルパス
     * @return            ファイルの内容 
     * @throws IOException ファイル読み込みに失敗した場合
     */
    public static byte[] readFile(String strFilePath) 
        throws IOException {
         
        // The whole file is read into memory in 1024-byte chunks; read returns -1 at end of file,
        // which ends the loop.
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        BufferedInputStream bis = null;
        byte[] btWork = new byte[1024];
        
        try {
            bis = new BufferedInputStream(new FileInputStream(strFilePath));
            
            baos.reset();
            
            int iWorkSize = 0;
            
            while ((iWorkSize = bis.read(btWork, 0, btWork.length))> 0) {
                
                baos.write(btWork, 0, iWorkSize);
            }
            
            baos.flush();
            
            return baos.toByteArray();
            
        } finally {
            
            // bis is null only when opening the file threw (for example FileNotFoundException);
            // that exception still propagates to the caller.
            if (bis != null) {
                bis.close();
            } 
        }
    }
    
    /**
     * ファイル出力
     * 
     * @param strFilePath ファイルパス
     * @param strOutPut   出力データ
     * @param strEncType  エンコーディング
     * @param blSwitch    追記モード（true:追記, false:上書き）
     * @throws IOException ファイル書き込みに失敗した場合
     */
    public static void writeFile(String strFilePath, String strOutPut, 
                String strEncType, boolean blSwitch) 
        throws IOException {
        
        BufferedWriter bw = null;
        
        try {
            // strEncType is a charset name handed to OutputStreamWriter; an unknown name throws
            // UnsupportedEncodingException, a subclass of IOException. blSwitch true appends,
            // false truncates the file before writing.
            bw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(
                                            strFilePath, blSwitch), strEncType));

            // ファイル書き込み
            bw.write(strOutPut);
            bw.flush();
            
        } finally {
            
            // Closing the writer also closes the wrapped FileOutputStream.
            if (bw != null) {
                bw.close();
            } 
        }
    }
    
    /**
     * ファイル出力
     * 
     * @param strFilePath ファイルパス
     * @param btOutPut    出力データ
     * @param blSwitch    追記モード（true:追記, false:上書き）
     * @throws IOException ファイル書き込みに失敗した場合
     */
    public static void writeFile(String strFilePath, byte[] btOutPut, 
                                                    boolean blSwitch) 
        throws IOException {
         
        BufferedOutputStream bos = null;

        try {
            
            // The file is opened, and truncated unless appending, before the array is touched, so
            // a null array throws NullPointerException after the file has already been emptied.
            bos = new BufferedOutputStream(new FileOutputStream(strFilePath,
                                                                blSwitch));

            bos.write(btOutPut, 0, btOutPut.length);
            bos.flush(); 
            
        } finally {
            
            if (bos != null) {
                bos.close();
            } 
        }
    }
    
    /**
     * 文字列をCSV形式に変換します。 <br>
     * 先頭要素はそのまま、2番目以降の要素はダブルコーテーションで囲み、カンマで繋げます。<br>
     * {"a","b","c"} -> a,"b","c"<br>
     * 
     * @param strData 対象文字列配列
     * @return String CSV形式
     */
    public static String strToCSV(String[] strData) {
        // Example: {"id","x y"} gives id,"x y". A one-element array gives that element unquoted,
        // and an empty array gives an empty string. Embedded quotes or commas are not escaped, and
        // null elements appear as the text null.
        StringBuffer sbCSV = new StringBuffer("");
        
        for (int iCnt = 0; iCnt < strData.length; iCnt++) {
            
            if (iCnt != 0) {
                sbCSV = sbCSV.append(",");
                sbCSV = sbCSV.append("\"");
                sbCSV = sbCSV.append(strData[iCnt]);
                sbCSV = sbCSV.append("\"");
                
            } else if (iCnt == 0){
                sbCSV = sbCSV.append(strData[iCnt]);
            }
        }
        return sbCSV.toString();
    }
    
    /**
     * ファイルの存在確認を行う<BR>
     * 
     * @param strFilePath ファイルパス
     * @return ファイルの存在の有無
     */
    public static boolean checkFileExists(String strFilePath) {
        
        // exists() is also true for a directory, and false when the path cannot be checked.
        File fPath = new File(strFilePath);
        
        return fPath.exists();
    }
    
    /**
     * ファイル出力
     * 
     * @param strFilePath ファイルパス
     * @param strOutPut   出力データ
     * @param blSwitch    追記モード（true:追記, false:上書き）
     * @throws IOException ファイル書き込みに失敗した場合
     */
    public static void writeFile(String strFilePath, String strOutPut, 
                                                        boolean blSwitch) 
        throws IOException {
         
        // Unlike the other writeFile overloads, this one locks the file and encodes the text with
        // the platform default charset.
        FileOutputStream fos = null;
        FileChannel channel = null;
        
        try {
            fos = new FileOutputStream(strFilePath, blSwitch);
            // channel.lock() blocks until an exclusive lock on the whole file is obtained; the
            // lock lasts until the stream is closed in finally.
            channel = fos.getChannel();
            
            // ファイルをロックする
            channel.lock();
            
            // ファイル書き込み
            channel.write(ByteBuffer.wrap(strOutPut.getBytes()));
        } finally {
            
            // 終了する
            if (fos != null) {
                // Closing the stream also closes its channel and so releases the lock.
                fos.close();
            } 
        }
    }
    
    /**
     * 指定された区切り文字をもとに文字列を語句に分解します。
     * 
     * @param strTaget 対象文字列
     * @param strSepa  区切り文字
     * @param strLieu  空要素の代替文字列
     * @return 分析実行の結果
     */
    public static List makeStringTamper(String strTaget, String strSepa,
                                                        String strLieu) {
        
        // Splits on each occurrence of strSepa and puts strLieu in place of empty pieces. With
        // separator = and substitute -, a==b gives [a, -, b], a= gives [a, -] and =a gives [-, a].
        List lstWork = new Vector();

        // A null or empty target returns the empty Vector as is; any other input returns a
        // synchronizedList view of it.
        if (strTaget != null && strTaget.length() > 0) {
            
            String workStr = strTaget;
            
            while(workStr.length() > 0) {
                
                if (workStr.indexOf(strSepa) >= 0) {
                    if (workStr.indexOf(strSepa) == 0) {
                        if (strLieu != null) {
                            lstWork.add(strLieu);
                        }
                    } else {
                        lstWork.add(workStr.substring(0, workStr.indexOf(strSepa)));
                    }
                    
                    // Only one character is skipped after the match, so a separator longer than
                    // one character leaves its tail at the start of the next piece.
                    workStr = workStr.substring(workStr.indexOf(strSepa) + 1);
                
                    // A trailing separator leaves nothing to scan, so the empty last piece is
                    // added here; this add takes strLieu as given, null included.
                    if (workStr.length() == 0) {
                        lstWork.add(strLieu);
                    }
                
                } else {
                    if (workStr.length() > 0) {
                        lstWork.add(workStr);
                    } else {
                        if (strLieu != null) {
                            lstWork.add(strLieu);
                        }
                    }
                
                    break;
                }
            }
            
            return Collections.synchronizedList(lstWork);
        }
        
        return lstWork;
    }

    /**
     * PKI設定ファイルから項目を取得する<BR>
     * 
     * @param strFilePath ファイルパス
     * @param strEncodeType 文字コード
     * @return パス
     * @throws IOException ファイル操作に失敗した場合
     * @throws FileNotFoundException ファイルが見つからない場合
     */
    public static String getItem(String strFilePath, String strEncodeType) 
        throws IOException, FileNotFoundException {
        
        // Returns the value of the first line that has a non-empty key, whatever that key is; the
        // key is not compared with anything. Lines are trimmed first, and lines starting with "/"
        // are passed over.
        BufferedReader br = null;
        String strBuf = "";
        List lstToken = null;
        String strKey = null;
        String strItem = null;

        try {
            
            // Without a charset name the reader uses the platform default charset.
            if (strEncodeType != null && strEncodeType.length() > 0) {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(strFilePath),
                                                             strEncodeType));
            } else {
                br = new BufferedReader(new InputStreamReader(new FileInputStream(strFilePath)));
            }
            
            for (;;) {
                strBuf = br.readLine();
                
                // At end of file both strings are reset and the loop exits, so the method returns
                // an empty string when no line qualifies.
                if (strBuf == null) {
                    strKey = "";
                    strItem = "";
                    
                    break;
                }
                
                strBuf = strBuf.trim();
                
                if (!strBuf.startsWith("/")) {
                    // With an empty substitute, k=v splits to [k, v] and =v to ["", v]. A line
                    // with no = gives a single token, and the size check below skips it.
                    lstToken = makeStringTamper(strBuf, "=", "");
                    
                    strKey = "";
                    strItem = "";
                    
                    if (lstToken == null || lstToken.size() < 2) {
                        continue;
                    }
                    
                    // Only the first two tokens are kept, so a=b=c yields b.
                    for (int i = 0; i < lstToken.size(); i++) {
                        
                        if (i == 0) {
                            strKey = (String) lstToken.get(i);
                        } else if (i == 1) {
                            strItem = (String) lstToken.get(i);
                        } else {
                            break;
                        }
                    }
                    
                    // A line such as =v has an empty key and is passed over; the scan then
                    // continues with the next line.
                    if (strKey.length() > 0) {
                        return strItem;
                    }
                }
            }
        } finally {
            
            // Runs on every path, including the early return of a value.
            if (br != null) {
                br.close();
            } 
        }
        
        return strItem;
    }

    /**
     * JPKIのdllが存在するかを確認<BR>
     * 
     * @throws PKIException JPKIのdllが存在しない場合、またはパス取得に失敗した場合
     * @return dllが存在する場合true
     */
    public static boolean isExistJPKIDll()
        throws PKIException {
        
        // The first entry of the settings file is taken as a directory, and FILENAME_JPKI_DLL plus
        // ".dll" is looked up inside it. FILENAME_PKI is a relative path, so it resolves against
        // the process working directory. Every failure becomes PKIException code -4, so the method
        // never returns false.
        String strJPKIDir = "";
        String strJPKIServiceAPI = "";
        
        File fINI = null;
        
        try {    
            
            strJPKIDir = PKIUtil.getItem(
                            PKIUtil.FILENAME_PKI, PKIUtil.ENCTYPE_PKIINI);

            strJPKIServiceAPI = FILENAME_JPKI_DLL + ".dll";

            fINI = new File(strJPKIDir, strJPKIServiceAPI);

            if (!fINI.exists()) {
                throw new PKIException(-4,
                        strJPKIServiceAPI + "-" + "FileNotFound",
                        "File.exists()", "PKIUtil.isExistDll()");
            }
            
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException because it is a subclass;
            // the reverse order would not compile.
            throw new PKIException(-4,
                    FILENAME_PKI + "-" + "FileNotFound",
                    "File.exists()", "PKIUtil.isExistDll()", e);
        } catch (IOException e) {
            throw new PKIException(-4,
                    FILENAME_PKI + "-" + "ReadError",
                    "File.exists()", "PKIUtil.isExistDll()", e);}
        return true;
    }
    
    /**
     * X.509形式のデコードを行う<BR>
     * 
     * @param btCertif デコード対象のバイト配列
     * @return デコード済みX.509証明書
     * @throws PKIException X.509形式のデコードに失敗した場合
     */
    public static X509Certificate decodeX509(byte[] btCertif) 
        throws PKIException {
        
        // A null input fails with code -2 before any parsing is attempted.
        if (btCertif == null) {
            throw new PKIException(-2,
                    "PKIUtil.decodeX509()");
        }
        
        ByteArrayInputStream bais = null;
        CertificateFactory cf = null;
        
        X509Certificate x509 = null;
        
        try {
            bais = new ByteArrayInputStream(btCertif);
            // A malformed certificate, or a missing X.509 factory, becomes PKIException code -3
            // carrying the original exception as its cause.
            cf = CertificateFactory.getInstance("X.509");
            x509 = (X509Certificate) cf.generateCertificate(bais);
        } catch (CertificateException e) {
            throw new PKIException(-3,
                    e.getMessage(), "CertificateFactory.getInstance()",
                    "PKIUtil.getCsvData()", e);
        }
      
        return x509;
    }
    
    /**
     * 異常時にCryptoAPIのハンドルを後始末する<BR>
     * 
     * @param e 元の例外
     * @param blRelease プロバイダハンドルを開放する場合true
     * @param hProv プロバイダハンドル
     * @param hKey 破棄する鍵ハンドル(なければnull)
     * @param hHash 破棄するハッシュハンドル(なければnull)
     * @return 元の例外(後始末の失敗は無視する)
     */
    public static PKIException cleanUp(PKIException e, boolean blRelease,
            CryptoAPI.Handle hProv, CryptoAPI.Handle hKey, CryptoAPI.Handle hHash) {
        // The key is destroyed before the hash inside one try, so a SignException from the key
        // step skips the hash step. The provider release has its own try and runs either way, and
        // every SignException here is swallowed.
        try {
            if (hKey != null) {
                CryptoAPI.cryptDestroyKey(hKey);
            }
            if (hHash != null) {
                CryptoAPI.cryptDestroyHash(hHash);
            }
        } catch (SignException se) {
        }
        try {
            if (blRelease) {
                CryptoAPI.cryptReleaseContext(hProv);
            }
        } catch (SignException se) {
        }
        // Returning the passed exception unchanged lets a caller throw the result of this call
        // directly.
        return e;
    }
    
    /**
     * X.509形式のエンコードを行う<BR>
     * 
     * @param x509 エンコード対象のX.509形式
     * @return エンコード済みのバイト配列形式
     * @throws PKIException X.509形式のエンコードに失敗した場合
     */
    public static byte[] encodeX509(X509Certificate x509)
        throws PKIException {
        
        if (x509 == null) {
            // A null certificate fails with code -2, as in decodeX509.
            throw new PKIException(-2,
                    "PKIUtil.encodeX509()");
        }
        
        try {
            // getEncoded returns the DER bytes; an encoding failure maps to PKIException code -3.
            return x509.getEncoded();
        } catch (CertificateEncodingException e) {
            throw new PKIException(-3,
                    e.getMessage(), "X509Certificate.getEncoded()",
                    "PKIUtil.getCsvData()", e);
        }
    }
    
    /**
     * Base64のデコードを行う<BR>
     * 
     * @param strTarget デコード対象の文字列
     * @return デコード済みのバイト配列形式
     */
    public static byte[] base64Decode(String strTarget) {
        
        // Null input gives null output rather than an exception.
        if (strTarget == null) {
            return null;
        }
        
        // The text is turned into bytes with the platform default charset before decoding.
        byte[] base64Data = strTarget.getBytes();
        byte[] base64dec = Base64.decodeBase64(base64Data);
        
        return base64dec;
    }
     
    /**
     * 1.JPKIのエラーメッセージ 2.Java関連システムエラー情報 3.スタックトレース による詳細なエラー情報を生成する<BR>
     * 
     * @param e  PKI例外
     * @return  詳細エラー情報(改行区切りのエラーログ)
     */
    public static String makeErrDetail(PKIException e) {
        
        /* ************************ ERROR DETAIL **********************/
        /* エラーデータ作成                                           */
        /* ---------------------------------------------------------- */
        StringBuffer sbErrdata = new StringBuffer();
        
        // The report is the makeErrInfo line, then one "name = value" line per system property,
        // then the stack trace. A property that is not set prints as null.
        String eq = " = ";
        
        sbErrdata.append(makeErrInfo(e));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.version" + eq);
        sbErrdata.append(System.getProperty("java.version"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.vendor" + eq);
        sbErrdata.append(System.getProperty("java.vendor"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.vendor.url" + eq);
        sbErrdata.append(System.getProperty("java.vendor.url"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.home" + eq);
        sbErrdata.append(System.getProperty("java.home"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.vm.specification.version" + eq);
        sbErrdata.append(System.getProperty("java.vm.specification.version"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.vm.specification.vendor" + eq);
        sbErrdata.append(System.getProperty("java.vm.specification.vendor"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.vm.specification.name" + eq);
        sbErrdata.append(System.getProperty("java.vm.specification.name"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.vm.version" + eq);
        sbErrdata.append(System.getProperty("java.vm.version"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.vm.vendor" + eq);
        sbErrdata.append(System.getProperty("java.vm.vendor"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.vm.name" + eq);
        sbErrdata.append(System.getProperty("java.vm.name"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.specification.version" + eq);
        sbErrdata.append(System.getProperty("java.specification.version"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.specification.vendor" + eq);
        sbErrdata.append(System.getProperty("java.specification.vendor"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.specification.name" + eq);
        sbErrdata.append(System.getProperty("java.specification.name"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.class.version" + eq);
        sbErrdata.append(System.getProperty("java.class.version"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.io.tmpdir" + eq);
        sbErrdata.append(System.getProperty("java.io.tmpdir"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.compiler" + eq);
        sbErrdata.append(System.getProperty("java.compiler"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("java.ext.dirs" + eq);
        sbErrdata.append(System.getProperty("java.ext.dirs"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("os.name" + eq);
        sbErrdata.append(System.getProperty("os.name"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("os.arch" + eq);
        sbErrdata.append(System.getProperty("os.arch"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("os.version" + eq);
        sbErrdata.append(System.getProperty("os.version"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("file.separator" + eq);
        sbErrdata.append(System.getProperty("file.separator"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("path.separator" + eq);
        sbErrdata.append(System.getProperty("path.separator"));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append("line.separator" + eq);
        // The separator itself is written in hex, e.g. 0xd 0xa for CR LF, so this entry stays
        // readable on one line.
        sbErrdata.append(PKIUtil.hex(SEP));
        
        sbErrdata.append(SEP);
        
        sbErrdata.append(PKIUtil.makeStackTrace(e));
        
        return new String(sbErrdata);
    }
    
    /**
     * 文字列の各文字を"0x.."形式の16進数で空白区切りにして返す<BR>
     * 
     * @param line 対象文字列
     * @return 16進数表記の文字列
     */
    public static String hex(String line) {
        // Each char is written as its UTF-16 code unit in lower-case hex without padding; e.g. a
        // tab followed by A gives 0x9 0x41. trim drops the leading space of the first entry, and
        // an empty string gives an empty string.
        StringBuffer hexLineSp = new StringBuffer();
        for (int i = 0; i < line.length(); i++) {
            hexLineSp.append(" 0x"
                    + Integer.toHexString(line.charAt(i)));
        }
        return hexLineSp.toString().trim();
    }
    
    /**
     *  スタックトレースを取得する<BR>
     * 
     * @param e PKI例外
     * @return スタックトレース
     */
    public static String makeStackTrace(PKIException e) {
        
        // The exception and its causes are printed into a StringWriter, which is returned as text.
        StringWriter trace = new StringWriter();

        try {
            e.printStackTrace(new PrintWriter(trace));
            
            return trace.toString();
            
        } finally {
            try {
                // Closing a StringWriter has no effect, so this catch is not expected to run.
                trace.close();
            } catch (IOException ee) {
                ee.printStackTrace();
            } 
        }
    }
}
