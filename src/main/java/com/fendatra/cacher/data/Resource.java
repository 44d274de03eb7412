package com.fendatra.cacher.data;

/**
 * One row of the cache table: the key, the file holding the contents, their size in bytes, the
 * write time and the life (absolute time in ms; 0 never expires).
 */
public class Resource {
	private String resource;
	private String location;
	private long size;
	private long lastaccess;
	private long life;

	public Resource(String resource, String location, long size, long lastaccess, long life) {
		this.resource = resource;
		this.location = location;
		this.size = size;
		this.lastaccess = lastaccess;
		this.life = life;
	}

	public String getResource() {
		return resource;
	}

	public String getLocation() {
		return location;
	}

	public long getSize() {
		return size;
	}

	public long getLastaccess() {
		return lastaccess;
	}

	public long getLife() {
		return life;
	}
}
