/*
 * Declares a public class whose only member is a no-argument constructor.
 */
package com.i2.ds.install.server.bootstrap;

public class ImageFinder {

	public ImageFinder() {
		int neededRemove = 12;
	}

}
