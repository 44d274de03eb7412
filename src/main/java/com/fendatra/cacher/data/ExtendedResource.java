package com.fendatra.cacher.data;

/**
 * A Resource together with its contents, as kept in RAM.
 */
public class ExtendedResource extends Resource {
	private String contents;

	public ExtendedResource(Resource res, String contents) {
		super(res.getResource(), res.getLocation(), res.getSize(), res.getLastaccess(), res.getLife());
		this.contents = contents;
	}

	public String getContents() {
		return contents;
	}
}
