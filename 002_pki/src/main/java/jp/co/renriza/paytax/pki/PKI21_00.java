/*
 * Command-line entry that runs an XML inquiry through PKI21_01 and writes its outputs. The
 * arguments are XML file, inquiry output, result path, tag, schema file and an optional
 * certificate base path; each of the first five that is missing becomes a PKIException. On success
 * the inquiry lines, any certificates and the result line are written in that order. On a failure
 * the result file gets "code,short info" and the result path plus ".err" gets the detail. The
 * static pki21 carries the inquiry outcome from main to the write helpers, so it is set before any
 * of them runs.
 */
package jp.co.renriza.paytax.pki;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;

public class PKI21_00 {
	/**
	 * Set in main and then read by writeInquiry, writeResult and the certificate step.
	 */
	private static PKI21_01 pki21;

	private static final String ENCTYPE_CSV = "UnicodeLittle";

	private static final String ENCTYPE_RESULT = "MS932";

	private static final String STR_EX = ".der";

	public static void main(String[] args) {

		String strXmlFile = null;
		String strInquiryFile = null;
		String resultFilePath = null;
		String resultErrFilePath = null;
		String strTag = null;
		String strSchemaFile = null;
		String strCertFile = null;
		try {
			try {
				strXmlFile = args[0];
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new PKIException(e.getMessage(),
					"XMLFile-Path-is-Null", "PKI21_00.main()", e);
			}
			try {
				strInquiryFile = args[1];
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new PKIException(e.getMessage(),
					"InquiryFile-Path-is-Null",
					"PKI21_00.main()", e);
			}			
			try {
				resultFilePath = args[2];
				resultErrFilePath = resultFilePath + ".err";
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new PKIException(e.getMessage(),
					"ErrFile-Path-is-Null", "PKI21_00.main()",
					e);
			}

			try {
				strTag = args[3];
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new PKIException(e.getMessage(),
					"Tag-is-Null", "PKI21_00.main()", e);
			}
			byte[] btXmlFile;
			try {
				strSchemaFile = args[4];
			} catch (ArrayIndexOutOfBoundsException e) {
				throw new PKIException(e.getMessage(),
					"Schema-File-is-Null", "PKI21_00.main()",
					e);
			}
			try {
				// The whole XML file is read as bytes before the inquiry, and a read failure is
				// code -1.
				btXmlFile = PKIUtil.readFile(strXmlFile);	
			} catch (IOException e) {
				throw new PKIException(
					-1,
					"PKI21_00.getSignatureTag()", e);
			}

			pki21 = new PKI21_01();
			pki21.xmlInquiry(btXmlFile, strTag, strSchemaFile);


			if (pki21.getResult() == 0) {
				try {
					// A failed inquiry write returns here, so neither certificates nor the normal
					// result line are written.
					writeInquiry(strInquiryFile);
					} catch (PKIException e) {
					writeError(resultFilePath, e.getErrCode(), PKIUtil.makeErrInfo(e));
					writeErrDetail(resultErrFilePath, PKIUtil.makeErrDetail(e));
					return;
					}
				try {
					strCertFile = args[5];
					// An empty sixth argument skips certificate output just as a missing one does.
					if (strCertFile.length() > 0) {
						writeCertificate(pki21.getX509(), pki21.getX509Type(), strCertFile);
					}
				} catch (ArrayIndexOutOfBoundsException e) {
					// the certificate output file is optional
				}

				try {
					// On success the result file holds PKI21_01's short info as written by
					// writeResult, with no code in front.
					writeResult(resultFilePath);
				} catch (PKIException e) {
					writeError(resultFilePath, e.getErrCode(), PKIUtil.makeErrInfo(e));
					writeErrDetail(resultErrFilePath, PKIUtil.makeErrDetail(e));
				}
			} else {
				writeError(resultFilePath, pki21.getResult(), pki21.getErrInfoShort());
				writeErrDetail(resultErrFilePath, pki21.getErrorInfo());

			}
		} catch (PKIException e) {
			writeError(resultFilePath, e.getErrCode(), PKIUtil.makeErrInfo(e));
			writeErrDetail(resultErrFilePath, PKIUtil.makeErrDetail(e));
		}
	}

	private static void writeInquiry(String strInquiryFile) throws PKIException {
		String[] strInquiry = pki21.getInquiry();
		// Each inquiry string goes on its own line, ended by the platform line separator and
		// encoded as UTF-16 little-endian.
		int iInquiry = strInquiry.length;
		
		PrintWriter pw = null;
		try {
			pw = new PrintWriter(new BufferedWriter(
						new OutputStreamWriter(
							new FileOutputStream(strInquiryFile), ENCTYPE_CSV)));
			for (int iCnt = 0; iCnt < iInquiry; iCnt++) {
				pw.println(strInquiry[iCnt]);
			}
			// PrintWriter keeps write errors to itself, so they are asked for here.
			if (pw.checkError()) {
				throw new PKIException(-6, "PKI21.writeInquiry");
			}
		} catch (Exception e) {
			throw new PKIException(-6, "PKI21.writeInquiry", e);
		} finally {
			// Flushing and closing run even after a failure, and any error they raise is
			// swallowed.
			try {
				if (pw != null) {
					pw.flush();
					pw.close();
				}
			} catch (Exception e) {
			}
		}
	}

	private static void writeResult(String resultFilePath)
			throws PKIException {
		try {
			PKIUtil.writeFile(resultFilePath, pki21.getErrInfoShort(),
					ENCTYPE_RESULT, false);
		} catch (IOException e) {
			throw new PKIException(-4,
					"PKI21.writeResult", e);
		}
	}

	/**
	 * Builds the line "code,short info"; for example, -6 and "x" give "-6,x". A write failure here
	 * only prints a stack trace, since this is already the error path.
	 */
	private static void writeError(String resultFilePath, int iErrCode, String strErrInfoShort) {
		String strResultErr = String.valueOf(iErrCode) + ","
				+ strErrInfoShort;
		try {
			PKIUtil.writeFile(resultFilePath, strResultErr, ENCTYPE_RESULT,
					false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static void writeErrDetail(String resultErrFilePath, String strErrorInfo) {
		try {
			PKIUtil.writeFile(resultErrFilePath, strErrorInfo, ENCTYPE_RESULT, false);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The two arrays are read by the same index, so the type array must be at least as long as the
	 * certificate array.
	 */
	private static void writeCertificate(X509Certificate[] x509Array, 
			String[] x509TypeArray, String strBaseFile) throws PKIException {

		String strCertType = null;
		String strCertFile = null;
		X509Certificate x509 = null;
		byte[] btCert = {0};
		
		int iCurCert = 0;
		int iCertCnt = x509Array.length;
		
		for (int iCnt=0; iCnt<iCertCnt; iCnt++) {
			try {
				x509 = x509Array[iCnt];
				btCert = x509.getEncoded();
			} catch (CertificateEncodingException e1) {
				throw new PKIException(-5, 
						"PKI21_00.writeCertificate()");
			}
			strCertType = x509TypeArray[iCnt];

			iCurCert += 1;
			// File names are base + type + running number + ".der". With base "c" and types "A"
			// and "B" the files are cA1.der and cB2.der, because the number counts across all
			// certificates.
			strCertFile = strBaseFile + strCertType + String.valueOf(iCurCert) + STR_EX;
			try {
				PKIUtil.writeFile(strCertFile, btCert, false);
			} catch (IOException e) {
				// Certificates written before a failure stay on disk, and the failure is reported
				// as -5.
				throw new PKIException(-5, 
					"PKI21_00.writeCertificate()");
			}
		}
	}

}
