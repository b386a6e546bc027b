package com.talnotro.hushtunnel;

/**
 * The account's product, as the account service's "productid" names it.
 */
public enum Product {

	FREE(1.0), PRO(2.0);

	private final Double id;

	private Product(Double id) {
		this.id = id;
	}

	public Double getId() {
		return id;
	}

	public static Product getById(Double id) {
		for (Product product : values()) {
			if (product.id.equals(id)) {
				return product;
			}
		}
		return FREE;
	}
}
