package com.talnotro.hushtunnel;

/**
 * The SSH ciphers offered in the Settings tab, each with its JSch name.
 */
public enum Cipher {

	AES128_CTR("AES 128 CTR", "aes128-ctr"),
	AES256_CTR("AES 256 CTR", "aes256-ctr"),
	AES128_CBC("AES 128 CBC", "aes128-cbc"),
	BLOWFISH_CBC("Blowfish CBC", "blowfish-cbc"),
	TRIPLE_DES_CBC("3DES CBC", "3des-cbc");

	private final String displayName;
	private final String jschName;

	private Cipher(String displayName, String jschName) {
		this.displayName = displayName;
		this.jschName = jschName;
	}

	public String getDisplayName() {
		return displayName;
	}

	public String getJschName() {
		return jschName;
	}

	public static Cipher getByName(String displayName) {
		for (Cipher cipher : values()) {
			if (cipher.displayName.equals(displayName)) {
				return cipher;
			}
		}
		return AES128_CTR;
	}

	@Override
	public String toString() {
		return displayName;
	}
}
