package com.calravio.bollecommon;

/** One row of Categories: its name, the template set it opens and the raw image of its icon. */
public class Category {
	public String name;
	public String xmlName;
	public String thumb;

	public Category(String name, String xmlName, String thumb) {
		this.name = name;
		this.xmlName = xmlName;
		this.thumb = thumb;
	}
}
