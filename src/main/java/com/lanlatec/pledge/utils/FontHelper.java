package com.lanlatec.pledge.utils;

import android.content.Context;
import android.graphics.Typeface;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class encapsulating font handling.
 */
public class FontHelper {
	
	public static final String PN_REGULAR = "proximanova/ProximaNova-Regular.ttf";
	public static final String PN_REGULAR_ITALIC = "proximanova/ProximaNova-RegularItalic.ttf";
	public static final String PN_SEMIBOLD = "proximanova/ProximaNova-Semibold.ttf";
	public static final String PN_SEMIBOLD_ITALIC = "proximanova/ProximaNova-SemiboldItalic.ttf";
	public static final String PN_BOLD = "proximanova/ProximaNova-Bold.ttf";
	public static final String PN_BOLD_ITALIC = "proximanova/ProximaNova-BoldIt.ttf";
	public static final String PN_BLACK = "proximanova/ProximaNova-Black.ttf";
	public static final String PN_LIGHT = "proximanova/ProximaNova-Light.ttf";
	public static final String PN_LIGHT_ITALIC = "proximanova/ProximaNova-LightItalic.ttf";
	
	/**
	 * A plain HashMap read outside the lock. Two racing callers may each build the same Typeface,
	 * and the later put wins.
	 */
	private static final Map<String, Typeface> FONTS = new HashMap<String, Typeface>();
	
	/**
	 * Private constructor. This class is not meant to be instantiated. 
	 */
	private FontHelper() {
		
	}
	
	/**
	 * Gets the specified font from the local cache if available or creates the font by reading
	 * it from assets and caches the font so that it can be reused.
	 * 
	 * @param context The application's current context.
	 * @param name The name of the font to get. Use one of the constants defined within this class, to specify the font.
	 * @return
	 */
	public static Typeface getFont(Context context, String name) {
		Typeface result = FONTS.get(name);
		if(result == null) {
			synchronized (FONTS) {
				// Paths resolve under assets/fonts/. A missing asset makes createFromAsset fail
				// rather than return null.
				result = Typeface.createFromAsset(context.getAssets(), "fonts/" + name);
				FONTS.put(name, result);
			}
		}
		return result;
	}
}
