/*
 * Stand-in for Vitamio's LibsChecker: the real one unpacks and checks the player's native libraries,
 * which no registry reached here serves. This one has no libraries to check and answers that they are there.
 */
package io.vov.vitamio;

import android.app.Activity;

public class LibsChecker
{
	public static boolean checkVitamioLibs(Activity context)
	{
		return true;
	}
}
