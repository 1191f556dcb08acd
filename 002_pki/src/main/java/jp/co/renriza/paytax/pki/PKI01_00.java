/*
 * Handles one signing command: it parses eight arguments, reads the input XML, and has PKI01_01
 * sign it using the given target id, sign tag, schema, mode and provider handle. On success, the
 * signed bytes go to the output path and a normal result line is built. On a negative result or a
 * PKIException, the short error goes into the result line and the details into a ".err" file. The
 * result file then ends with a handle line that PKI00 reads back.
 */
package jp.co.renriza.paytax.pki;

import java.io.IOException;

public class PKI01_00{

  /**
   * Charset for the ".err" detail file; the result file itself is written by the overload without
   * a charset.
   */
  private static final String ENCTYPE_RESULT = "MS932";
  public static void main (String args[])throws IOException {
    String          strReadXml     = null;
    byte[]         btReadXml      = null;
    String          strWriteXml    = null;
    // args holds, at indexes 0 to 7, the input XML path, output path, result file, target id, sign
    // tag, schema, mode and handle. PKI00 fills index 2 and index 7.
    String          strResultFile     = args[2];
    String          resultErrFilePath  = strResultFile + ".err";
    String          strTagetId    = null;
    String          strSignTag    = null;
    String          strSchema    = null;
    int         iResult    = 0;
    String           strErrInfo   = "";
    String           errInfoShort = "";
    String           strResult    = "";
    byte             btMode;
    int             iHandle = 0;
    
  try {
    try{
        strReadXml = args[0];
  	} catch(IndexOutOfBoundsException e){
  		throw new PKIException(
  			e.getMessage(),
  			"ReadXml-Path-is-Null",
  			"PKI01_00.main()",e);
  	}
    // An empty path and an unreadable file both give code -1.
    if(strReadXml == null || strReadXml.length() == 0 ){
  	  throw new PKIException(
          -1,
          "PKI01_00.perform()");
    }
    try{ 
      btReadXml = PKIUtil.readFile(strReadXml); 
    }catch(IOException e){      
      throw new PKIException(
        -1,
        "PKI01_00.perform()");
    }
    try{
        strWriteXml = args[1];
  	} catch(IndexOutOfBoundsException e){
      throw new PKIException(
        -3,
        "PKI01_00.perform()");
  	}
    try{
        strTagetId = args[3];
    } catch(IndexOutOfBoundsException e){
  		throw new PKIException(
  			e.getMessage(),
  			"TagetId-is-Null",
  			"PKI01_00.main()",e);
    }
    try{
        strSignTag = args[4];
    } catch(IndexOutOfBoundsException e){
      throw new PKIException(
        e.getMessage(),
        "SignTag-is-Null",
        "PKI01_00.main()",e);
    }
    try{
        strSchema = args[5];
    } catch(IndexOutOfBoundsException e){
      throw new PKIException(
        e.getMessage(),
        "Schema-is-Null",
        "PKI01_00.main()",e);
    }
    // The mode must parse as a byte and the handle as an int. A missing or non-numeric value is
    // reported as a PKIException.
    try{
        btMode = Byte.parseByte(
          args[6]);
    } catch(IndexOutOfBoundsException | NumberFormatException e){
        throw new PKIException(
        e.getMessage(),
        "btMode-is-Null",
        "PK01_00.main()",e);
    }
    try{
        iHandle = Integer.parseInt(
          args[7]);
    } catch(IndexOutOfBoundsException | NumberFormatException e){
        throw new PKIException(
        e.getMessage(),
        "Provider-Handle-is-Null",
        "PKI01_00.main()",e);
    }
    PKI01_01    pki0101 = new PKI01_01();
    pki0101.perform(btReadXml
        , strTagetId    
        , strSignTag
        , strSchema
        , btMode
        , iHandle);          
   	// A negative result from PKI01_01 is an error; zero or above is success.
   	iResult    = pki0101.getResult();
    errInfoShort = pki0101.getErrInfoShort();
    strErrInfo   = pki0101.getErrInfo();
    strResult = "";
    if (0>iResult){
      strResult =  iResult + "," + errInfoShort;
      PKIUtil.writeFile(
        resultErrFilePath,
        strErrInfo,
        ENCTYPE_RESULT,
        false); 
    } else {
      byte[]     btSignTag    = pki0101.getSignTag();
      // The handle after signing is taken from PKI01_01, so a handle opened there is the one
      // reported back.
      iHandle = pki0101.getHandle();      

      try {
        PKIUtil.writeFile(strWriteXml, btSignTag, false);
      } catch (IOException e) {
        // Failing to write the output file gives code -3.
        throw new PKIException(
              -3,
              "PKI01_00.main()",e);
      }
      strResult =  PKIUtil.makeNormalInfo();              
    } 
  } catch(PKIException e){
    // iHandle keeps whatever value was parsed before the failure, or 0, and is still reported
    // below.
    iResult    = e.getErrCode();
  	errInfoShort= PKIUtil.makeErrInfo (e); 
  	strResult = iResult + "," + errInfoShort;
 	strErrInfo = PKIUtil.makeErrDetail(e);
	PKIUtil.writeFile(
    resultErrFilePath,
    strErrInfo,
    ENCTYPE_RESULT,
    false);    
  }
  // The result line overwrites the file, then "1,<handle>" is appended on its own line. PKI00
  // takes the handle from that second line by dropping "1,".
  PKIUtil.writeFile(strResultFile, strResult, false);
  String strHandleData = 
    System.getProperty("line.separator") 
    + "1"
    + "," + String.valueOf(iHandle);
  PKIUtil.writeFile(strResultFile, strHandleData, true);
  
}
}
