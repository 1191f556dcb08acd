/*
 * Wraps a native Windows library, loaded through JNI, that signs data with a key held by a
 * cryptographic service provider. The static block copies the bundled DLL out of the jar into a
 * temp file and loads it before any native method can run. Public methods pass int handles,
 * wrapped in Handle, between native calls in a fixed order: acquire a provider context, take its
 * user key and certificate, create a hash, feed data or set a value, sign, then destroy the hash
 * and key and release the context. Failures become a SignException carrying the native error code.
 */
package jp.co.renriza.paytax.pki;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class CryptoAPI {
	/**
	 * Base name of the temp copy; getDllFile appends ".dll" to it.
	 */
	private static final String dllName = "cryptoAPIforApplet";

	static {
		InputStream in = CryptoAPI.class.getResourceAsStream("/jni/cryptoAPI.dll");
		// The temp file is looked up only when the resource exists, so a missing DLL creates no
		// file.
		File file = (null == in) ? null : getDllFile();
		if (null == in) {
			System.out.println("No DLL in resource.");
		} else if (null == file) {
			// No entry of java.io.tmpdir takes the copy; the first native call then fails.
			System.out.println("No writable temp file for the DLL.");
		} else {
			// Registered before writing, so the copy is removed at normal JVM exit even if the
			// write fails part way.
			file.deleteOnExit();
			try {
				writeBytes(file, readBytes(in));
			} catch (IOException e) {
				System.out.println(e);
			}
			try {
				// Loading is tried even after a failed copy, and a link error is printed rather
				// than thrown, so the class still initialises and the first native call throws
				// UnsatisfiedLinkError instead.
				System.load(file.getAbsolutePath());
			} catch (UnsatisfiedLinkError e) {
				System.out.println(e);
			}
		}
	}
	
	
	/**
	 * As the wrappers below treat them, handle-returning natives give 0 on failure, size-returning
	 * ones give a byte count, and for both the reason comes from getLastError; the rest return an
	 * error code directly, with 0 meaning success.
	 */
	private static native int convertP12(byte[] src, byte[] pass, byte[] dst);

	private static native int getLastError();
	
	private static native int cryptAcquireContext(int providerId);
	
	private static native int cryptAcquireContextByName(byte[] providerName);
	
	private static native int cryptGetUserKey(int prov);

	private static native int cryptGetCertificateValue(int key, byte[] cert);
	
	private static native int cryptCreateHash(int prov);

	private static native int cryptHashData(int hash, byte[] data);
	
	private static native int cryptGetHashValue(int hash, byte[] value);

	private static native int cryptSetHashValue(int hash, byte[] data);

	private static native int cryptSignHash(int hash, byte[] sign);
	
	private static native int cryptDestroyHash(int hash);

	private static native int cryptDestroyKey(int key);
	
	private static native int cryptReleaseContext(int prov);

	private CryptoAPI() {
	}
	
	private static void writeBytes(File file, byte[] data) throws IOException {
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(data);
		} finally {
			if (null != out) {
				out.close();
			}
		}
	}
	/**
	 * Reads to end of stream in 4 KB chunks; the finally block closes the input too, so the
	 * resource stream needs no other close.
	 */
	private static byte[] readBytes(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try {
			byte[] buf = new byte[4096];
			for (;;) {
				int n = in.read(buf);
				if (0 > n) break;
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			out.close();
			in.close();
		}
	}
	
	/**
	 * Splits a string on any character of delm, yielding empty strings between adjacent
	 * delimiters: "a;;b" gives "a", "", "b", then def; a trailing delimiter or an empty string
	 * gives def with no extra empty token.
	 */
	private static class StrToken {
		private final char[] c;
		private String delm = null;
		private int idx = 0;
		
		public StrToken(String s, String delm) {
			c = s.toCharArray();
			this.delm = delm;
		}
		public String nextStr(String def) {
			int i = idx;
			while (idx < c.length) {
				if (0 <= delm.indexOf(c[idx])) {
					int n = idx-i;
					idx++;
					return (0 == n) ? "" : new String(c, i, n);
				}
				idx++;
			}
			return (i == idx) ? def : new String(c, i, idx-i);
		}
	}
	/**
	 * Tries each ';'-separated entry of java.io.tmpdir in turn and returns the first whose DLL
	 * file is writable, or null once the entries run out. An existing file is reused, since
	 * createNewFile only signals failure by an IOException.
	 */
	private static final File getDllFile() {
		StrToken st = new StrToken(System.getProperty("java.io.tmpdir"), ";");
		for (;;) {
			String path = st.nextStr(null);
			if (null == path) return null;
			File dll = new File(path+"/"+dllName+".dll");
			try {
				dll.createNewFile();
			} catch(IOException e) {
				e.printStackTrace();
				continue;
			}
			if (dll.canWrite()) return dll;
		}
	}
	
	/**
	 * The factory methods below never wrap 0, because they throw on it.
	 */
	public static class Handle {
		private final int handle;
		public Handle(int handle) {this.handle = handle;} 
		public int getHandle() { return handle; }
	}
	
	/**
	 * n must not exceed in.length; the natives report how many bytes of their fixed buffer they
	 * filled.
	 */
	private static byte[] truncateByteArray(byte[] in, int n) {
		byte[] out = new byte[n];
		System.arraycopy(in, 0, out, 0, n);
		return out;
	}
	
	/**
	 * The password goes to the native side as MS932 bytes, into an output buffer twice the input
	 * size: for a 1000-byte src, dst is 2000 bytes, and a return of 1500 yields a 1500-byte copy.
	 * A result of 0 or less returns src unchanged instead of throwing.
	 */
	public static byte[] convertP12(byte[] src, char[] password) throws UnsupportedEncodingException {
		byte[] pass = new String(password).getBytes("MS932");
		byte[] dst = new byte[src.length * 2];
		int n = convertP12(src, pass, dst);
		return (n > 0) ? truncateByteArray(dst, n) : src;
	}
	
	/**
	 * False only for the two codes SignException describes as a locked card and an aborted card
	 * read.
	 */
	private static boolean canRetry() {
		return ((getLastError() != -2146434962) && (getLastError() != -2146434964));
	}
	
	/**
	 * When the JPKI provider fails for any other reason, the NEC provider is tried once; that call
	 * cannot recurse again, and its own failure is what gets thrown.
	 */
	public static Handle cryptAcquireContext(ProviderType providerType) throws SignException {
		int handle = cryptAcquireContext(providerType.getID());
		if (0 == handle) {
			if (canRetry() && providerType == ProviderType.JPKI_CRYPTO_SERVICE_PROVIDER) {
				return cryptAcquireContext(ProviderType.NEC_SECURE_WARE_CRYPTOGRAPHIC_PROVIDER);
			}
			throw new SignException(getLastError());
		}
		return new Handle(handle);
	}

	public static Handle cryptAcquireContext(String providerName) throws SignException {
		// The name is sent NUL-terminated, encoded in the platform default charset.
		int handle = cryptAcquireContextByName((providerName+"\0").getBytes());
		if (0 == handle) {
			if (canRetry() && providerName.equals("JPKI Crypto Service Provider")) {
				return cryptAcquireContext("NEC Secure Ware Cryptographic Provider v1.0");
			}
			throw new SignException(getLastError());
		}
		return new Handle(handle);
	}

	public static Handle cryptGetUserKey(Handle prov) throws SignException {
		int key = cryptGetUserKey(prov.getHandle());
		if (0 == key) throw new SignException(getLastError());
		return new Handle(key);
	
	}

	/**
	 * Certificates longer than 8192 bytes do not fit this buffer.
	 */
	public static byte[] cryptGetCertificateValue(Handle key) throws SignException {
		byte[] cert = new byte[8192];
		int n = cryptGetCertificateValue(key.getHandle(), cert);
		if (n <= 0) throw new SignException(getLastError());
		return truncateByteArray(cert, n);
	}


	public static Handle cryptCreateHash(Handle prov) throws SignException {
		int hash = cryptCreateHash(prov.getHandle());
		if (0 == hash) throw new SignException(getLastError());
		return new Handle(hash);
	}

	public static void cryptHashData(Handle hash, byte[] data) throws SignException {
		// The native result is itself the error code here, so getLastError is not consulted.
		int err = cryptHashData(hash.getHandle(), data);
		if (0 != err) throw new SignException(err);
	}
	
	public static byte[] cryptGetHashValue(Handle hash) throws SignException {
		byte[] value = new byte[1024];
		int n = cryptGetHashValue(hash.getHandle(), value);
		if (n <= 0) throw new SignException(getLastError());
		return truncateByteArray(value, n);
	}
	
	public static void cryptSetHashValue(Handle hash, byte[] data) throws SignException {
		int err = cryptSetHashValue(hash.getHandle(), data);
		if (0 != err) throw new SignException(err);
	}

	public static byte[] cryptSignHash(Handle hash) throws SignException {
		byte[] sign = new byte[1024];
		int n = cryptSignHash(hash.getHandle(), sign);
		if (n <= 0) throw new SignException(getLastError());
		// reverse the byte order of the signature returned by the native side
		byte[] raw = truncateByteArray(sign, n);
		// The reversed array is the form main later passes to Signature.verify.
		byte[] rev = new byte[n];
		for (int i=0; i<n; i++) {
			rev[i] = raw[n-1-i]; 
		}
		return rev;
	}
	
	public static void cryptDestroyHash(Handle hash) throws SignException {
		int err = cryptDestroyHash(hash.getHandle());
		if (0 != err) throw new SignException(err);
	}
	
	public static void cryptDestroyKey(Handle key) throws SignException {
		int err = cryptDestroyKey(key.getHandle());
		if (0 != err) throw new SignException(err);
	}

	public static void cryptReleaseContext(Handle prov) throws SignException {
		int err = cryptReleaseContext(prov.getHandle());
		if (0 != err) throw new SignException(err);
	}

	
	
	private static void dump(String title, byte[] b) {
		System.out.print(title+": ");
		for (int i=0; i<b.length; i++) {
			// Masking with 0xff stops sign extension, so byte -1 prints "[ff]" rather than
			// "[ffffffff]"; no zero padding is applied, so 0x0A prints "[a]".
			System.out.print("["+Integer.toHexString(0xff&b[i])+"]");
		}
		System.out.println();
	}
	/**
	 * Demonstrates the call order end to end, then compares the provider's hash with Java's SHA-1
	 * and checks the first signature against the certificate's public key.
	 */
	public static void main(String[] arg) throws Exception {
		Handle prov = cryptAcquireContext("JPKI Crypto Service Provider");
		Handle key = cryptGetUserKey(prov);
		byte[] cert = cryptGetCertificateValue(key);
		InputStream in = new ByteArrayInputStream(cert);
		CertificateFactory fact = CertificateFactory.getInstance("X.509");
		X509Certificate x509 = (X509Certificate)fact.generateCertificate(in);
		System.out.println(x509.getIssuerDN().getName());
		System.out.println(x509.getIssuerAlternativeNames());
		System.out.println(x509.getIssuerX500Principal().toString());
		System.out.println(x509.toString());
		byte[] data = "署名対象のテストデータ".getBytes(); 
		Handle hash = cryptCreateHash(prov);
		cryptHashData(hash, data);
		byte[] value = cryptGetHashValue(hash);
		byte[] sign = cryptSignHash(hash);
		MessageDigest md = MessageDigest.getInstance("SHA1");
		byte[] sha1 = md.digest(data);
		dump("CryptAPIによるハッシュ値", value);
		dump("JAVA-APIによるハッシュ値", sha1);
		cryptDestroyHash(hash); 
		cryptDestroyKey(key);
		
		Handle hash2 = cryptCreateHash(prov);
		// The second hash is filled from Java's SHA-1 value instead of raw data, so its signature
		// can be compared with the first.
		cryptSetHashValue(hash2, sha1);
		byte[] sign2 = cryptSignHash(hash2);
		dump("データ自身による署名値", sign);
		dump("ハッシュ値による署名値", sign2);
		cryptDestroyHash(hash2);

		cryptReleaseContext(prov);
		
		Signature sig = Signature.getInstance(x509.getSigAlgName());
		sig.initVerify(x509.getPublicKey());
		sig.update(data);
		System.out.println("verify:"+sig.verify(sign));
	}
	
}
