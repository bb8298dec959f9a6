package br.evvotec.gisagri.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import br.evvotec.gisagri.models.Maps.GISagriMap;

import com.esri.arcgisruntime.layers.FeatureLayer;

import java.io.File;

public class MapUtils {
	
	/**
	 * verifica se o campo existe na tabela
	 * retorna TRUE se o campo EXISTE
	 * @param fieldname
	 * @param fl
	 * @return
	 */
	public static boolean checkFieldExistsInLayer(String fieldname, FeatureLayer fl) {
		// Any exception, such as a null layer or table, counts as not existing.
		boolean exist = false;
		try {
			if (fl.getFeatureTable().getField(fieldname) != null )
				exist = true;
		} catch (Exception e) {
			exist = false;
		}
		return exist;
	}
	
	/**
	 * verifica se o map.custom tem o parametro @workflow.load=N
	 * qe indica se deve ou nao carregar a layer
	 * @param paramMap
	 * @return
	 */
	public static boolean checkParamLoadLayerWorkflow(String paramMap) {
		boolean retorno = true;
		
		// Entries are ';'-separated "@key=value". Only the first match counts, e.g.
		// "@workflow.load=N;@identify=no" gives false.
		String[] csv = paramMap.split(";");
		
		// Only happens for separator-only input like ";;", since trailing empty strings are
		// removed. "" still yields one element.
		if (csv.length == 0 )
			return retorno;
		
		for (String s : csv ) {
			if (s.startsWith("@workflow.load=")) {
				String[] chaveValor = s.split("=");
				// "@workflow.load=" with an empty value splits into one element, so an empty value
				// disables loading.
				if (chaveValor.length < 2)
					return false;
				// Lower-cased, so "N", "No" and "FALSE" disable it. In "a=b=c" only "b" is
				// checked.
				return checkValue(chaveValor[1].toLowerCase());
			}
		}
		
		return retorno;
	}
	
	/**
	 * verifica se o map.custom tem o parametro @mapviewer.load=N
	 * qe indica se deve ou nao carregar a layer
	 * @param paramMap
	 * @return
	 */
	public static boolean checkParamLoadLayerMapViewer(String paramMap) {
		boolean retorno = true;
		
		String[] csv = paramMap.split(";");
		
		if (csv.length == 0 )
			return retorno;
		
		for (String s : csv ) {
			if (s.startsWith("@mapviewer.load=")) {
				String[] chaveValor = s.split("=");
				// Same rules as the workflow parameter.
				if (chaveValor.length < 2)
					return false;
				return checkValue(chaveValor[1].toLowerCase());
			}
		}
		
		return retorno;
	}
	
	/**
	 * verifica se o mapcustom tem o parametro @identify= que indica se esta tabela deve ser considerada ou nao ao se realizar um identify no mapa
	 * @param paramMap
	 * @return
	 */
	public static boolean checkParamLoadLayerIdentify(String paramMap) {
		boolean retorno = true;
		
		String[] csv = paramMap.split(";");
		
		if (csv.length == 0 )
			return retorno;
		
		for (String s : csv ) {
			if (s.startsWith("@identify=")) {
				String[] chaveValor = s.split("=");
				// Same rules as the workflow parameter.
				if (chaveValor.length < 2)
					return false;
				return checkValue(chaveValor[1].toLowerCase());
			}
		}
		
		return retorno;
	}
	
	
	/**
	 * verifica se TF para varios valores que devem retornar FALSE
	 * @param s
	 * @return
	 */
	private static boolean checkValue(String s) {
		// Only these exact lower-case words mean false. Any other value, including unknown text,
		// means true.
		if ("n".equals(s)) 			return false;
		if ("no".equals(s)) 		return false;
		if ("não".equals(s)) 		return false;
		if ("nao".equals(s)) 		return false;
		if ("false".equals(s)) 		return false;
		
		return true;
	}
	
	public static boolean mapExistsInDevice(GISagriMap map) {
		try {
			// True if any .geodatabase is found under the map path. Errors count as absent.
			File f = FileManager.findFileByType(new File(map.getPath()), ".geodatabase", true, true);
			if (f!=null)
				return true;
			else 
				return false;
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	public static boolean mapMmpkExistsInDevice(GISagriMap map) {
		try {
			File f = FileManager.findFileByType(new File(map.getPath()), ".mmpk", true, true);
			if (f!=null)
				return true;
			else 
				return false;
		} catch (Exception e){
			e.printStackTrace();
			return false;
		}
	}


	/**
	 * Valid means the geodatabase opened as SQLite and the query ran without throwing. An empty
	 * result still counts as valid.
	 */
	public static boolean isGeoDataBaseValid(Context ctx, GISagriMap gisagriMap) {
		try {
			String databasePath = findGeodatabasePath(gisagriMap.getPath());
			SQLiteDatabase db = ctx.openOrCreateDatabase(databasePath, Context.MODE_PRIVATE, null);
			Cursor cursor = db.rawQuery("SELECT ItemInfo FROM GDB_ServiceItems where DatasetName <> '' limit 1",null);
			while(cursor.moveToNext());
			cursor.close();
			return true;

		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}



	private static String findGeodatabasePath(String path) {
		File f = FileManager.findFileByType(new File(path), ".geodatabase" , true, true);
		// Null when no .geodatabase is found.
		return (f==null) ? null : f.getAbsolutePath();
	}


}
