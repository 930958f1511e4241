package com.calravio.bollecommon;

/** The photo picker's help screen for multi-selection. */
public class Helpchoose extends Helppreview {
	{
		layout = R.layout.helpchoosephoto;
	}
}
