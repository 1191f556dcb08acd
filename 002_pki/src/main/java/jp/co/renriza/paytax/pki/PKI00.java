/*
 * Runs as a resident worker driven through files. main polls a command file, passes each complete
 * command to perform, and answers in a result file that the caller reads. perform splits the
 * comma-separated command, picks one of four entry classes by its first field, and injects the
 * result file path and the kept provider handle. The static fields carry state between commands:
 * btStartMode, strHandle and strLastClass. A PKIBOOT.tmp file beside the result file marks a live
 * instance, and five idle minutes end the loop.
 */
package jp.co.renriza.paytax.pki;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.StringTokenizer;
import java.util.Vector;

public class PKI00 {

	/**
	 * Five minutes in milliseconds. It is both the freshness limit of the boot flag file and the
	 * idle limit of the polling loop.
	 */
	private static final long L_TIME_OUT = 300000;
	/**
	 * Pause of one second between polls of the command file.
	 */
	private static final long L_TIME_RETRY = 1000;
	private static final String CLASS_PKI01 = "jp.co.renriza.paytax.pki.PKI01_00";
	private static final String CLASS_PKI03 = "jp.co.renriza.paytax.pki.PKI03_00";
	private static final String CLASS_PKI11 = "jp.co.renriza.paytax.pki.PKI11_00";
	private static final String CLASS_PKI13 = "jp.co.renriza.paytax.pki.PKI13_00";

	/**
	 * Provider handle kept from the previous command, as text. It becomes the last parameter of
	 * each command and starts as "0".
	 */
	private static String strHandle = "0";

	/**
	 * Start mode of the latest command. Bit value 1 ends the loop after that command; bit value 2
	 * keeps the provider handle for the next command and lets the previous one be released.
	 */
	private static byte btStartMode = 0;

	private static final String MSG_KEEP = "keep";
	private static final String MSG_FREE = "free";
	private static final String MSG_TIMEOUT = "timeout";
	private static final String MSG_END = "end";
	private static final String FILE_NAME_BOOT = "PKIBOOT.tmp";

  /**
   * Entry class of the previous command, null until one has run. releaseHandle uses it to choose
   * the library that owns strHandle.
   */
  private static String strLastClass = null;

	public static void main(String args[])
		throws	IOException
  {
		String			strCmdFile = null;
		String			strResultFile = null;
		String			strBootFlgFile = null;
		long			lTimeStamp = 0;
		long			lBeforeTimeStamp = 0;
		boolean			blProceedFlg = true;
		long			lTimeFunc = 0;
		long			lTimePassage = 0;

  // args[0] is the command file and args[1] the result file. The boot flag file is placed in the
  // result file's directory, joined with a backslash.
  strCmdFile = args[0];
  strResultFile = args[1];
  File fBoot = new File(strResultFile);
  strBootFlgFile = fBoot.getParent();
  strBootFlgFile = strBootFlgFile.concat("\\");
  strBootFlgFile = strBootFlgFile.concat(FILE_NAME_BOOT);
  fBoot = new File(strBootFlgFile);
  File fCmd = new File(strCmdFile);

  lTimeFunc = Calendar.getInstance().getTimeInMillis();
  lTimePassage = Calendar.getInstance().getTimeInMillis();
  // another instance is still running if its boot flag file is recent
  if (fBoot.exists()   && fBoot.canRead()) {
      lTimeStamp = fBoot.lastModified();
      if (lTimePassage < (lTimeStamp + L_TIME_OUT)) {
          return;
      }
  }
  // The flag file is removed when this JVM exits normally, so a later start is not blocked for
  // five minutes.
  fBoot.deleteOnExit();

  do {
    String strMsg = null;
    lTimePassage = Calendar.getInstance().getTimeInMillis();
    // After five idle minutes, counted from start or from the end of the last command, this writes
    // a timeout result and the process ends. The result is "-1,-255,"","" ", then "1,0" and
    // "timeout" on separate lines.
    if (lTimePassage >= (lTimeFunc + L_TIME_OUT)) {
      String strErr = "-1";  
      String strOtherErr = "-255"; 
      String strHandleFlg = "1";
      strMsg = strErr 
        + "," + strOtherErr 
        + "," + "\"\"" 
        + "," + "\"\"" 
        + System.getProperty("line.separator")
        + strHandleFlg + "," + 0
        + System.getProperty("line.separator")
        + MSG_TIMEOUT;
      try {
        PKIUtil.writeFile(strResultFile, strMsg, false);
      } catch (IOException e) {
        throw e;
      }
      return;
    }
    lTimeStamp = fCmd.lastModified();
    // Only a new modification time counts as a new command, so the same timestamp is not processed
    // twice.
    if (lTimeStamp == lBeforeTimeStamp) {
      waitTime();
      continue;
    }
    lBeforeTimeStamp = lTimeStamp;
    if (!fCmd.canRead()) {
      waitTime();
      continue;
    }
    String strCommand = readFile(strCmdFile, 0);
    String strEndCheck = readFile(strCmdFile, 1);
    if (MSG_END.equals(strEndCheck)) {
      // Writing the current time refreshes the flag file's timestamp. A second instance started
      // during a long command therefore still sees a live one.
      strMsg = String.valueOf(lTimePassage);
      try {
        PKIUtil.writeFile(strBootFlgFile, strMsg, false);
      } catch (IOException e) {
        throw e;
      }
      perform(strCommand, strResultFile);
      // The idle timer restarts here, so the five minutes count from the end of the command.
      lTimeFunc = Calendar.getInstance().getTimeInMillis();
      // bit 2: keep the provider handle returned in the result file
      if ((btStartMode & 2) 
        == 2) 
      {
        // The result file's second line has the form "1,<handle>", so dropping its first two
        // characters leaves the handle; "1,1234" gives "1234".
        String strBuf = readFile(strResultFile, 1);
         strHandle = strBuf.substring(2);
      }
    // bit 1: stop after this command
    if ((btStartMode & 1) 
      == 1) {
      blProceedFlg = false;
      // The appended last line tells the caller whether this process keeps running ("keep") or has
      // finished ("free").
      strMsg = System.getProperty("line.separator")
               + MSG_FREE;
    } else {
      blProceedFlg = true;
      strMsg = System.getProperty("line.separator")
        + MSG_KEEP;
    }
      try {
        PKIUtil.writeFile(strResultFile, strMsg, true);
        String strErr = readFile(strResultFile, 0);
        // The loop continues only if the result's first line starts with '0'. A negative code such
        // as "-1,..." stops it.
        int iErr = strErr.indexOf('0');
        if (iErr != 0) {
          blProceedFlg = false;
        }
      } catch (IOException e) {
        throw e;
      }
    } else {
      waitTime();
    }
  } while (blProceedFlg);
  }

	/**
	 * Each entry class reads its mode and result path from fixed positions in strParam, so the
	 * indexes used here must match that class's args layout.
	 */
	private static void perform(String strCommand,
                              String strResultFile) 
    throws IOException 
  {
    List lItem = null;
    String[] strParam = null;
    String strClass = null;
    int iCnt = 0;

    // Empty fields become "". The array has one slot per list item: the class name is dropped and
    // the freed last slot receives strHandle. So "<class>,a,b,c,d,e,f,g" puts a to g in slots 0 to
    // 6 and the handle in slot 7.
    lItem = makeStringTamper(strCommand, ",", "");

    strParam = new String[lItem.size()];
    strClass = (String)lItem.get(0);
    for (; iCnt < (lItem.size() - 1); iCnt++) {
      strParam[iCnt] = (String)lItem.get(iCnt + 1);
    }
    strParam[iCnt] = strHandle;
    try {
      if (CLASS_PKI01.equals(strClass)) {
        PKIUtil.isExistJPKIDll();
        // Whatever the caller sent at this position is replaced by main's result file path, so the
        // output lands where main reads it.
        strParam[2] = strResultFile;
        // The mode is stored before releaseHandle runs. It is therefore the new command's bit 2
        // that decides whether the previous handle is released.
        btStartMode = (byte)Integer.parseInt(strParam[6]);
        releaseHandle(strClass, strHandle);
        PKI01_00.main(strParam);
      } else if (CLASS_PKI03.equals(strClass)) {
        strParam[2] = strResultFile;
        btStartMode = (byte)Integer.parseInt(strParam[7]);
        releaseHandle(strClass, strHandle);
        PKI03_00.main(strParam);
      } else if (CLASS_PKI11.equals(strClass)) {
        PKIUtil.isExistJPKIDll();
        strParam[1] = strResultFile;
        btStartMode = (byte)Integer.parseInt(strParam[2]);
        releaseHandle(strClass, strHandle);
        PKI11_00.main(strParam);
      } else if (CLASS_PKI13.equals(strClass)) {
        strParam[1] = strResultFile;
        btStartMode = (byte)Integer.parseInt(strParam[3]);
        releaseHandle(strClass, strHandle);
        PKI13_00.main(strParam);
      }
  	} catch (PKIException | NumberFormatException ex) {
  		// A mode that is not a number is reported like any other failed command.
  		PKIException e = (ex instanceof PKIException) ? (PKIException) ex
  		    : new PKIException(-255, "Integer.parseInt()", ex);
  		// On failure, the result file gets the code and short error text, and the detail goes to a
  		// ".err" file beside it. A handle line "1,0" is then appended, the same layout the entry
  		// classes write.
  		int iResult = e.getErrCode();
  		String errInfoShort= PKIUtil.makeErrInfo (e);
  		String strResult = 
        iResult + "," + errInfoShort;
 			PKIUtil.writeFile(strResultFile, strResult, false);
 			String strErrInfo = PKIUtil.makeErrDetail(e);
 			String resultErrFilePath = strResultFile + ".err";
  		PKIUtil.writeFile(
        resultErrFilePath,
        strErrInfo,
        false);
  		String strHandleData =
        System.getProperty("line.separator") 
        + "1"
        + "," + String.valueOf(0);
 			PKIUtil.writeFile(strResultFile, strHandleData, true);
  	}
    // Recorded even when the command failed, so the next releaseHandle targets the library of this
    // command's class.
    strLastClass = strClass;
	}

	/**
	 * Returns line iIndex (0-based) of the file, decoded with the platform charset, or "" when
	 * there are fewer lines. StringTokenizer drops empty lines, so blank lines do not count toward
	 * the index.
	 */
	private static String readFile(String strFilePath, int iIndex) 
    throws IOException 
  {
	  byte[] btBuf = null;
	  String strBuf = null;
	  StringTokenizer stToken = null;

	  try {
      btBuf = PKIUtil.readFile(strFilePath);
      strBuf = new String(btBuf);
      stToken = new StringTokenizer(
        strBuf, 
        System.getProperty("line.separator"));
      for (int iCnt = 0; iCnt <= iIndex; iCnt++) {
        if (stToken.hasMoreTokens()) {
          strBuf = stToken.nextToken();
        } else {
          strBuf = "";
        }
      }
		} catch (IOException e) {
		    throw e;
		}
    return strBuf;
  }
	/**
	 * Interruptions are ignored; the loop's own timeout ends the waiting.
	 */
	private static void waitTime() {
    try {
      Thread.sleep(L_TIME_RETRY);
    } catch (InterruptedException e) {
    }
	}

	/**
	 * Frees the previous command's handle only when the new mode has bit 2 set. Handles from
	 * PKI01_00 or PKI11_00 go back through JPKI, and those from PKI03_00 or PKI13_00 through
	 * CryptoAPI; nothing happens before the first command. A non-numeric handle gives code -255
	 * and a CryptoAPI failure gives -5.
	 */
	private static void releaseHandle(String strClass, String strHandle) 
    throws PKIException 
  {
    if ((btStartMode & 2) 
      == 2) 
    {
      if (CLASS_PKI01.equals(strLastClass) 
        || CLASS_PKI11.equals(strLastClass)) 
      {
        try {
          int iHandle = Integer.parseInt(strHandle);
          JPKIUtil.releaseHandle(iHandle);
        } catch (NumberFormatException e) {
          throw new PKIException(
           -255,
           "Integer.parseInt()",e);
    }

      } else if (CLASS_PKI03.equals(strLastClass) 
        || CLASS_PKI13.equals(strLastClass)) 
      {
        try {
          int iHandle = Integer.parseInt(strHandle);
          CryptoAPI.Handle hHandle = new CryptoAPI.Handle(iHandle);
          CryptoAPI.cryptReleaseContext(hHandle);
        } catch (NumberFormatException e) {
          throw new PKIException(
            -255,
            "Integer.parseInt()",e);
        } catch (SignException e) {
          throw new PKIException(
            -5,
            e.getMessage(),
            "CryptoAPI.cryptReleaseContext()",
            "PKI00.releaseHandle()", e);
        }
      }
    }
  }

	/**
	 * Splits strTaget at each strSepa and puts strLieu in place of empty fields, including one
	 * after a trailing separator. For example, "a,,b," with "," and "" gives ["a", "", "b", ""].
	 * Only one character is skipped after each match, so the separator is expected to be a single
	 * character. Null or empty input returns an empty list that is not wrapped as synchronized.
	 */
	public static List makeStringTamper(String strTaget, String strSepa, String strLieu) {
    List lstWork = new Vector();

    if (strTaget != null && strTaget.length() > 0 ) {

        String workStr = strTaget;
        while (workStr.length() > 0 ) {
            if (workStr.indexOf(strSepa) >= 0) {
                if (workStr.indexOf(strSepa) == 0) {
                    if (strLieu != null) {
                    lstWork.add(strLieu);
                }
                } else {
                    lstWork.add(workStr.substring(0, workStr.indexOf(strSepa)));
                }
                workStr = workStr.substring(workStr.indexOf(strSepa) + 1);
                if (workStr.length() == 0) {
                    lstWork.add( strLieu);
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
}
