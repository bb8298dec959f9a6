/*
 * Records map actions in the action table. Each register method looks up an action type by
 * abbreviation and hands it to insertAcao. insertAcao builds an Acao from the type code, the
 * logged user's code, the description and the current time. Unknown types are skipped silently,
 * and insert failures are logged rather than thrown.
 */
package br.evvotec.gisagri.utils;

import br.evvotec.gisagri.dao.Database;
import br.evvotec.gisagri.models.Acao;
import br.evvotec.gisagri.models.Maps.GISagriMap;
import br.evvotec.gisagri.models.TipoAcao;

import java.util.Date;

public class LogAcoes {
	
	public static void registerDownloadMapaRuntime(String descricao) {
		TipoAcao ta = Database.TABLE_GIS_TIPO_ACAO.getTipoAcaoByAbrev("DOWNLOAD_MAPA_RUNTIME");
		insertAcao(descricao,ta);
	}

	public static void registerVisualizacaoMapaRuntime(String descricao) {
		TipoAcao ta = Database.TABLE_GIS_TIPO_ACAO.getTipoAcaoByAbrev("VISUALIZACAO_MAPA_RUNTIME");
		insertAcao(descricao,ta);
	}

	public static void registerDownloadMapaWorkflow(String descricao) {
		TipoAcao ta = Database.TABLE_GIS_TIPO_ACAO.getTipoAcaoByAbrev("DOWNLOAD_MAPA_WORKFLOW");
		insertAcao(descricao,ta);
	}

	public static void registerVisualizacaoMapaWorkflow(String descricao) {
		TipoAcao ta = Database.TABLE_GIS_TIPO_ACAO.getTipoAcaoByAbrev("VISUALIZACAO_MAPA_WORKFLOW");
		insertAcao(descricao,ta);
	}
	
	private static void insertAcao(String descricao, TipoAcao ta) {
		// The lookup yields null for an abbreviation absent from the type table, in which case
		// nothing is recorded.
		if (ta != null) {
			try {
				Acao a = new Acao(ta.getCdTipoAcao(),
								GISagriApplication.getLoggedUser().getCdUsuario(), 
								descricao,
								new Date());
				Database.TABLE_GIS_ACAO.insertAcao(a);
			} catch (Exception e) {
				// Any failure, including a null logged user, is written to the log and swallowed.
				ExceptionManager.writeLog("LogAcoes", "insertAcao", e);
			}
		}
	}

    public static void registerVisualizacaoMapa(String descricao, GISagriMap.MapType mapType) {
        // Any other type, null included, is recorded as a workflow view.
        if (mapType == GISagriMap.MapType.MAPA)
            registerVisualizacaoMapaRuntime(descricao);
        else
            registerVisualizacaoMapaWorkflow(descricao);
    }
}
