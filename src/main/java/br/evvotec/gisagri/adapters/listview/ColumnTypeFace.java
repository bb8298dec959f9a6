package br.evvotec.gisagri.adapters.listview;

import android.graphics.Typeface;

class ColumnTypeFace {
	static String NEGRITO = "N";
	static String ITALICO = "I";
	static String SUBLINHADO = "S";

	/**
	 * Maps a one-letter code, ignoring case, to a typeface. Null, unknown codes and "S" all give
	 * NORMAL.
	 */
	static int getTypeFace(String tipoFonte) {
		int typeFace = Typeface.NORMAL;
		
		if(tipoFonte == null) {
			return typeFace;
		}
		
		try{
			if (tipoFonte.equalsIgnoreCase(NEGRITO))
				typeFace = Typeface.BOLD;
			else if (tipoFonte.equalsIgnoreCase(ITALICO))
				typeFace = Typeface.ITALIC;
		} catch (Exception ex){
			ex.printStackTrace();
		}
		return typeFace;
	}
}
