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

  /**
   * On a failure, destroys the given key and hash (0 for none) and, with blRelease, releases the
   * context. Failures here are ignored; the original exception is returned for the caller to throw.
   */
  protected static PKIException cleanUp(PKIException e, boolean blRelease, int iHandle, int iKey,
      int iHash) {
      JPKICryptJNI jpkiCrypt = new JPKICryptJNI();
      try {
          if (iKey != 0) {
              jpkiCrypt.cryptDestroyKey(iKey);
          }
          if (iHash != 0) {
              jpkiCrypt.cryptDestroyHash(iHash);
          }
      } catch (JPKICryptJNIException je) {
      }
      try {
          if (blRelease) {
              jpkiCrypt.cryptReleaseContext(iHandle);
          }
      } catch (JPKICryptJNIException je) {
      }
      return e;
  }
}
