package jp.co.renriza.paytax.pki;

import jp.go.jpki.appli.JPKICryptJNI;
import jp.go.jpki.appli.JPKICryptJNIException;

public class JPKIUtil {

  /**
   * Each call opens a new JPKICryptJNI. A JNI failure becomes PKIException -4, naming the failed
   * call and this method.
   */
  protected static void releaseHandle(int iHandle) throws PKIException {
  	
      try {
          JPKICryptJNI jpkiCrypt = new JPKICryptJNI();
          jpkiCrypt.cryptReleaseContext(iHandle);
      } catch (JPKICryptJNIException e) {
          throw new PKIException(
              -4,
              e.getMessage(),
              "JPKICryptJNI.cryptReleaseContext()",
              "JPKIUtil.releaseHandle()",
              e);
      }
  }
}
