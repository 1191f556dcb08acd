/*
 * Fixed set of two provider identifiers, whose ids are sent to the native context call; the
 * private constructor allows no others.
 */
package jp.co.renriza.paytax.pki;

public class ProviderType {
	/** NECセキュアウェアプロバイダ */
	public static final ProviderType NEC_SECURE_WARE_CRYPTOGRAPHIC_PROVIDER = new ProviderType(0);
	/** JPKIプロバイダ */
	public static final ProviderType JPKI_CRYPTO_SERVICE_PROVIDER = new ProviderType(1);
	
	private final int id;
	private ProviderType(int id) {
		this.id = id;
	}
	int getID() { return id; }
}
