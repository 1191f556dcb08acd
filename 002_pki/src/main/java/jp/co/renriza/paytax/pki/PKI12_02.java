/*
 * Reads the certificate out of a PKCS#12 blob. perform checks both inputs and passes the bytes and
 * password to CryptoAPI.convertP12. It then loads the returned bytes as a PKCS12 KeyStore with the
 * same password and keeps the certificate stored under its first alias. perform does not throw a
 * PKIException; it records a code in result and a detail in errInfo, and callers then read those
 * and getX509Certificate.
 */
package jp.co.renriza.paytax.pki;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.NoSuchElementException;


public class PKI12_02 {
	/**
	 * Holds 0 after success. Otherwise it holds the code of the PKIException that stopped perform:
	 * -2 for a null input or a conversion failure, -3 for a KeyStore failure.
	 */
	private int result = 0;
	private String errInfo = null;
	/**
	 * Assigned only when perform succeeds, so after a failed first call it stays null.
	 */
	private X509Certificate x509 = null;

	public void perform(byte[] pkcs12, String pkcs12Pw) {
		try {
			checkParam(pkcs12, pkcs12Pw);
			byte[] convertP12 = this.getP12CertData(pkcs12, pkcs12Pw);
			this.x509 = this.getCertificate(convertP12, pkcs12Pw);
			result = 0;
			errInfo = "";
		} catch (PKIException e) {
			result = e.getErrCode();
			errInfo = PKIUtil.makeErrDetail(e);
		}
	}

	private void checkParam(byte[] pkcs12, String pkcs12Pw) throws PKIException {
		if (null == pkcs12) {
			throw new PKIException(-2,
	
			"PKI12_02.checkParam()");
		}
		if (null == pkcs12Pw) {
			throw new PKIException("Pkcs12Pw-is-null",
					"PKI12_02.checkParam()", "PKI12_02.checkParam()");
		}
	}

	private byte[] getP12CertData(byte[] pkcs12, String pkcs12Pw)
			throws PKIException {

		try {
			return CryptoAPI.convertP12(pkcs12, pkcs12Pw
					.toCharArray());
		} catch (UnsupportedEncodingException e) {
			throw new PKIException(-2,
					"PKI12_02.getP12CertData()", e);
		}
	}

	private X509Certificate getCertificate(byte[] pkcs12,
			String pkcs12Pw) throws PKIException {

		// The converted store is opened with the same password that convertP12 received, so its
		// output has to load under that password.
		char[] chPkcs12Pass = pkcs12Pw.toCharArray();
		String strAlias = null;

		KeyStore ks = null;

		try {
			ByteArrayInputStream baisPkcs12 = new ByteArrayInputStream(
					pkcs12);
			ks = KeyStore.getInstance("PKCS12", "SunJSSE");
			ks.load(baisPkcs12, chPkcs12Pass);
			// Only the first alias is used. A store with no aliases ends in
			// NoSuchElementException, which is reported as -3.
			strAlias = ks.aliases().nextElement();
		} catch (GeneralSecurityException e) {
			throw new PKIException(-3, e.getMessage(),
					"KeyStore.load()", "PKI12_02.getCertificate()", e);
		} catch (IOException e) {
			throw new PKIException(-3, e.getMessage(),
					"KeyStore.load()", "PKI12_02.getCertificate()", e);
		} catch (NoSuchElementException e) {
			throw new PKIException(-3, e.getMessage(),
					"KeyStore.aliases()", "PKI12_02.getCertificate()", e);
		}

		try {
			// KeyStore.getCertificate yields null when the alias holds no certificate, so perform
			// can report success with x509 still null.
			return (X509Certificate) ks
					.getCertificate(strAlias);
		} catch (GeneralSecurityException e) {
			throw new PKIException(-3, e.getMessage(),
					"KeyStore.getCertificate()", "PKI12_02.getCertificate()",
					e);
		}
	}

	public X509Certificate getX509Certificate() {
		return this.x509;
	}

	public int getResult() {
		return this.result;
	}

	public String getErrInfo() {
		return this.errInfo;
	}
}
