package com.valrofen.android.managers.login;

import java.io.Serializable;

/**
 * A shop the user was referred to, kept in the user's settings as "id" and "name".
 */
public class EMSReferredShop implements Serializable {

	static final long serialVersionUID = 613907248816492075L;

	private Long id;
	private String name;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
