package com.mivorio.dev130378.app287246;

/** The jobs of Radio52982 (the tests of Radio39879Test); share texts give artist, album, year. */
public class Radio52982Test extends Radio39879Test {

	public Radio52982Test() {
		super(Radio52982.class);
	}

	/**
	 * Share texts list artist, album and year in that order.
	 */
	@Override
	String shareDetails() {
		return "Artist, Album, 1999";
	}
}
