/*
 * Maps a one-letter column alignment code, compared case-insensitively, to an Android Gravity
 * value. J and C both give CENTER, E gives START and D gives END; null or any other code gives
 * START.
 */
package br.evvotec.gisagri.adapters.listview;

import android.view.Gravity;

class ColumnAligment {
	static String JUSTIFY = "J";
	static String LEFT = "E";
	static String RIGHT = "D";
	static String CENTER = "C";

	static int getGravity(String grav) {
		int gravity = Gravity.START;
		
		if(grav == null) {
			return gravity;
		}
		
		try{
			if (grav.equalsIgnoreCase(JUSTIFY))
				gravity = Gravity.CENTER;
			else if (grav.equalsIgnoreCase(LEFT))
				gravity = Gravity.START;
			else if (grav.equalsIgnoreCase(RIGHT))
				gravity = Gravity.END;
			else if (grav.equalsIgnoreCase(CENTER))
				gravity = Gravity.CENTER;
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return gravity;
	}
}
