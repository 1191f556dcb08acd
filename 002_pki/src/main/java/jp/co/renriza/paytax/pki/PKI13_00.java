/*
 * Command-line entry that reads a certificate through PKI13_01 and writes it out as CSV. The
 * arguments are CSV path, result path, certificate mode, mode byte and provider handle, in that
 * order; any of the last four that is missing or unparsable becomes a PKIException. The result
 * file always gets a first line, either the normal info or "code,short info", and then an appended
 * line "1,<handle>". Failures also write their detail to the result path plus ".err".
 */
package jp.co.renriza.paytax.pki;

import java.io.IOException;

public class PKI13_00 {
    /**
     * The CSV data is written as UTF-16 little-endian with a byte-order mark, while the result and
     * error files use MS932.
     */
    private static final String ENCTYPE_CSV = "UnicodeLittle";
    private static final String ENCTYPE_RESULT = "MS932";
    public static void main(String[] args) throws IOException {
        String strCsvFile = null;
        String strResultFile =args[1];
        String resultErrFilePath = strResultFile + ".err";
        String strCertMode = null;
        int iResult = 0;
        String strErrInfo = "";
        String errInfoShort = "";
        String strResult = "";
        // Starts at 0 and takes args[4] once it parses. On success it is replaced by
        // PKI13_01.getHandle(), which is 0 unless flag 2 of the mode byte is set. The last line of
        // the result file writes whichever value it holds.
        int iHandle = 0;

        try {
            try {
                strCsvFile = args[0];
            } catch (IndexOutOfBoundsException e) {
                throw new PKIException(e.getMessage(),
                        "CsvFile-Path-is-Null",
                        "PKI13_00.main()", e);
            }
            try {
                strCertMode = args[2];
            } catch (IndexOutOfBoundsException e) {
                throw new PKIException(e.getMessage(), "CertMode-is-Null",
                        "PKI13_00.main()", e);
            }
            byte btMode;
            try {
                // Byte.parseByte accepts only -128..127, so "200" fails here and is reported the
                // same way as a missing value.
                btMode = Byte.parseByte(args[3]);
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                throw new PKIException(e.getMessage(), "btMode-is-Null",
                        "PKI13_00.main()", e);
            }
            try {
                iHandle = Integer.parseInt(args[4]);
            } catch (IndexOutOfBoundsException | NumberFormatException e) {
                throw new PKIException(e.getMessage(),
                        "Provider-Handle-is-Null",
                        "PKI13_00.main()", e);
            }
            if (strCsvFile == null || strCsvFile.length() == 0) {
                throw new PKIException(-6,
                        "PKI13_01.perform()");
            }
            PKI13_01 pki1301 = new PKI13_01();
            pki1301.perform(strCertMode, btMode, iHandle);
            iResult = pki1301.getResult();
            errInfoShort = pki1301.getErrInfoShort();
            strErrInfo = pki1301.getErrInfo();

            // A negative result from PKI13_01 skips the CSV write, and its code and short info
            // form the result line.
            if (iResult < 0) {
                strResult = iResult + "," + errInfoShort;
                PKIUtil.writeFile(resultErrFilePath, strErrInfo,
                        ENCTYPE_RESULT, false);

            }
                else {
                    String strCsvData = pki1301.getReference();
                    iHandle = pki1301.getHandle();

                    try {
                        PKIUtil.writeFile(strCsvFile, strCsvData,
                        ENCTYPE_CSV, false);
                    } catch (IOException e) {
                        // A CSV write failure is reported as -6, the same code as an empty CSV
                        // path.
                        throw new PKIException(-6,
                                "PKI13_01.perform()");
                    }


                    strResult = PKIUtil.makeNormalInfo();
                }

        } catch (PKIException e) {
            iResult = e.getErrCode();
            errInfoShort = PKIUtil.makeErrInfo(e);
            strResult = iResult + "," + errInfoShort;
            strErrInfo = PKIUtil.makeErrDetail(e);
            PKIUtil.writeFile(resultErrFilePath, strErrInfo,
                    ENCTYPE_RESULT, false);
        }


        PKIUtil.writeFile(strResultFile, strResult, false);

        // Appended after the result line; for example, handle 5 gives the second line "1,5".
        String strHandleData = System.getProperty("line.separator")
                + "1" + ","
                + String.valueOf(iHandle);

        PKIUtil.writeFile(strResultFile, strHandleData, ENCTYPE_RESULT,
                true);
    }

}
