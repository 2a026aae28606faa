/*
 * Plain data holder: the no-argument constructor leaves cid at 0 and name null, and the other
 * constructor sets both at once.
 */
package co.velsatro.android.model;

/**
 * A category of the side panel: its id and display name.
 */
public class CategoryModel {
	private int cid;
	private String name;

	public CategoryModel() {
	}

	public CategoryModel(int cid, String name) {
		this.cid = cid;
		this.name = name;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}
}
