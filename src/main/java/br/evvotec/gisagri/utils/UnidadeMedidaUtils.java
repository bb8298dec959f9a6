package br.evvotec.gisagri.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import br.evvotec.gisagri.R;
import br.evvotec.gisagri.dao.UserPreferenceDAO;
import br.evvotec.gisagri.models.UserPreference;

import com.esri.arcgisruntime.geometry.AreaUnit;
import com.esri.arcgisruntime.geometry.AreaUnitId;
import com.esri.arcgisruntime.geometry.LinearUnit;
import com.esri.arcgisruntime.geometry.LinearUnitId;
import com.esri.arcgisruntime.geometry.Unit;

import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Unit lookups and factories. Every UnidadeMedida is built fresh, with names resolved through the
 * application context at call time.
 */
public class UnidadeMedidaUtils {
    /**
     * Verifica a prefêrencia de unidade de medida de área para o usuário logado.
     * <p>
     * Caso a prefêrencia não esteja definida, retorna a unidade de acordo com a localização atual
     *
     * @return {@link UnidadeMedida} da prefêrencia do usuário.
     */
    public static UnidadeMedida getUnidadeAreaPadrao() {

        String unidadeMedidaArea = PreferenceManager
                .getInstance().getUserPreferences("PREF_UNIDADE_AREA");

        // Null or "UM_LOCAL" means follow the device. Any other stored text is an abbreviation,
        // and an unrecognised one also falls back to the locale, so this method never returns
        // null.
        if (unidadeMedidaArea != null && !unidadeMedidaArea.equals("UM_LOCAL")) {
            UnidadeMedida unidadeMedidaPadrao = getUnidadeMedidaByAbrev(unidadeMedidaArea);

            if (unidadeMedidaPadrao == null)
                unidadeMedidaPadrao = getUnidadeMedidaAreaByCurrentLocale();

            return unidadeMedidaPadrao;
        } else {
            // Only the area lookup checks the logged user's stored AREA_UNIT before falling back
            // to the locale.
            Unit unidadeMedidaUsuario = getUnidadeMedidaAreaUsuario();

            if (unidadeMedidaUsuario != null) {
                // recupera a unidade de medida a partir da abreviação da unidade definida nas prefêrencias do usuário
                UnidadeMedida unitByPreference = getUnidadeMedidaByAbrev(unidadeMedidaUsuario.getAbbreviation());

                if (unitByPreference != null)
                    return unitByPreference;
            }

            return getUnidadeMedidaAreaByCurrentLocale();
        }
    }

    /**
     * Verifica a prefêrencia de unidade de medida de distância do usuário logado <p>
     *
     * Caso a prefêrencia não esteja definida, retorna a unidade de acordo com a localização atual
     *
     * @return {@link UnidadeMedida} da prefêrencia do usuário.
     */
    public static UnidadeMedida getUnidadeDistanciaPadrao() {
        String unidadeMedidaDistancia = PreferenceManager
                .getInstance().getUserPreferences("PREF_UNIDADE_DISTANCIA");

        // Unlike the area version, no per-user stored unit is checked here.
        if (unidadeMedidaDistancia != null && !unidadeMedidaDistancia.equals("UM_LOCAL")) {
            UnidadeMedida unidadeMedidaPadrao = getUnidadeMedidaByAbrev(unidadeMedidaDistancia);

            if (unidadeMedidaPadrao == null)
                unidadeMedidaPadrao = getUnidadeMedidaDistanciaByCurrentLocale();

            return unidadeMedidaPadrao;
        } else return getUnidadeMedidaDistanciaByCurrentLocale();
    }

    /**
     * Retorna o objeto {@link UnidadeMedida} referente a abreviação da unidade de medida passado por parametro.
     *
     * @param unidadeMedida Abreviação da unidade de medida que deseja recuperar.
     * @return {@link UnidadeMedida}
     */
    public static UnidadeMedida getUnidadeMedidaByAbrev(@NonNull String unidadeMedida) {
        // Matching is case-insensitive against localized string resources, so a stored
        // abbreviation only matches while it equals the current language's text. "ACUS" maps to
        // acre in any language, and "UM_LOCAL" returns the local marker. The first match wins, and
        // null input throws.
        if (unidadeMedida.equalsIgnoreCase(getString(R.string.txt_abrev_unidade_medida_metro_quadrado))
                || unidadeMedida.equalsIgnoreCase(getString(R.string.txt_abrev_unidade_medida_metro_quadrado_2)))
            return MetroQuadrado();

        else if (unidadeMedida.equalsIgnoreCase(getString(R.string.txt_abrev_unidade_medida_km_quadrado)))
            return QuilometroQuadrado();

        else if (unidadeMedida.equalsIgnoreCase(getString(R.string.txt_abrev_unidade_medida_hectare)))
            return Hectare();

        else if (unidadeMedida.equalsIgnoreCase(getString(R.string.txt_abrev_unidade_medida_acre)))
            return Acre();
        else if (unidadeMedida.equalsIgnoreCase("ACUS"))
            return Acre();

        else if (unidadeMedida.equalsIgnoreCase(getString(R.string.txt_abrev_unidade_medida_metro)))
            return Metro();

        else if (unidadeMedida.equalsIgnoreCase(getString(R.string.txt_abrev_unidade_medida_km)))
            return Quilometro();

        else if (unidadeMedida.equalsIgnoreCase(getString(R.string.txt_abrev_unidade_medida_milha)))
            return Milha();

        else if (unidadeMedida.equalsIgnoreCase("UM_LOCAL"))
            return DescritivoPadraoLocal();

        // With no match this returns null; the default getters above substitute the locale unit.
        return null;
    }

    /**
     * Retorna o descritivo da unidade de medida referente ao código ESRI passado por parametro.
     *
     * @param unitCode Código da unidade de medida.
     * @return {@link UnidadeMedida}
     */
    public static UnidadeMedida getUnidadeMedidaByESRICode(int unitCode) {
        // Codes are compared against UnitCode ids from the ArcGIS runtime. Any code outside
        // UnitCode yields null.
        if (unitCode == UnitCode.SQUARE_METERS.getUnitId())
            return MetroQuadrado();

        else if (unitCode == UnitCode.SQUARE_KILOMETERS.getUnitId())
            return QuilometroQuadrado();

        else if (unitCode == UnitCode.HECTARES.getUnitId())
            return Hectare();

        else if (unitCode == UnitCode.ACRES.getUnitId())
            return Acre();

        else if (unitCode == UnitCode.METERS.getUnitId())
            return Metro();

        else if (unitCode == UnitCode.KILOMETERS.getUnitId())
            return Quilometro();

        else if (unitCode == UnitCode.MILES.getUnitId())
            return Milha();

        return null;
    }

    /**
     * Obtém a unidade de medida de área para a localização atual do usuário.
     *
     * @return Retorna as unidade de medida relacionada a área onde o usuário está localizado.
     */
    public static UnidadeMedida getUnidadeMedidaAreaByCurrentLocale() {
        // The country is empty for a language-only locale, and that case takes the default branch.
        String countryIso = Locale.getDefault().getCountry();
        countryIso = countryIso.toUpperCase();

        // Every case except US resolves to hectare, so the listed countries behave the same as the
        // default. Only US gets acres.
        switch (countryIso) {
            case "BR":
            case "PT":
            case "UY":
            case "CN":
                return Hectare();
            case "US":
                return Acre();
            default:
                return Hectare();
        }
    }

    /**
     * Obtém a unidade de medida de distância para a localização atual do usuário.
     *
     * @return Retorna as unidade de medida relacionada a distância onde o usuário está localizado.
     */
    public static UnidadeMedida getUnidadeMedidaDistanciaByCurrentLocale() {
        String countryIso = Locale.getDefault().getCountry();
        countryIso = countryIso.toUpperCase();

        // Same rule for distance: US gets miles, and every other country gets metres.
        switch (countryIso) {
            case "BR":
            case "PT":
            case "UY":
            case "CN":
                return Metro();
            case "US":
                return Milha();
            default:
                return Metro();
        }
    }

    /**
     *
     * Obtém todas as unidades de medida de área.
     *
     */
    public static List<UnidadeMedida> getAllUnidadesArea() {
        // Returns a new list on each call, in display order. The "UM_LOCAL" marker is not
        // included.
        List<UnidadeMedida> unidadesMedida = new LinkedList<>();

        unidadesMedida.add(MetroQuadrado());
        unidadesMedida.add(QuilometroQuadrado());
        unidadesMedida.add(Hectare());
        unidadesMedida.add(Acre());

        return unidadesMedida;
    }

    /**
     *
     * Obtém todas as unidades de medida de distância.
     *
     */
    public static List<UnidadeMedida> getAllUnidadesDistancia() {
        List<UnidadeMedida> unidadesMedida = new LinkedList<>();

        unidadesMedida.add(Metro());
        unidadesMedida.add(Quilometro());
        unidadesMedida.add(Milha());

        return unidadesMedida;
    }

    /**
     * Verifica a preferência de unidade de medida de área do usuário logado.
     *
     * @return {@link Unit} referente a preferência do usuário.
     */
    @Nullable
    private static Unit getUnidadeMedidaAreaUsuario() {
        try {
            UserPreferenceDAO userPreferenceDAO = new UserPreferenceDAO();
            List<UserPreference> userPreferences = userPreferenceDAO.getLoggedUserPreference();

            // The first AREA_UNIT entry wins. Any failure, including one from the DAO, is logged
            // and yields null, so the caller falls back to the locale.
            for (UserPreference userPreference : userPreferences) {
                if (userPreference.getPreferenceKey().equals("AREA_UNIT"))
                    return userPreference.getUnit();
            }
        } catch (Exception e) {
            ExceptionManager.writeLog("UnidadeMedidaUtils", "getUnidadeMedidaAreaUsuario", e);
        }

        return null;
    }

    /**
     * Holds a display name, an abbreviation and an ArcGIS unit id. The "UM_LOCAL" marker carries
     * id 0 and stands for a preference choice, not a measurement unit.
     */
    public static class UnidadeMedida {
        private String name;
        private String abrev;
        private int estiUnitCode;

        public UnidadeMedida(@NonNull String name, @NonNull String abrev, int estiUnitCode) {
            this.name = name;
            this.abrev = abrev;
            this.estiUnitCode = estiUnitCode;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public String getAbrev() {
            return abrev;
        }

        public void setAbrev(String abrev) {
            this.abrev = abrev;
        }

        public int getEstiUnitCode() {
            return estiUnitCode;
        }

        public void setEstiUnitCode(int estiUnitCode) {
            this.estiUnitCode = estiUnitCode;
        }

        public Unit getUnit() {
            return Unit.fromUnitId(estiUnitCode);
        }
    }

    /**
     * Compara unidades de medida pelo nome, ignorando maiúsculas e ordenando nomes nulos primeiro.
     *
     * @return {@link Comparator} de {@link UnidadeMedida}
     */
    public static Comparator<UnidadeMedida> getComparator() {
        // Sorts by name, case-insensitive, with null names first. The elements themselves must not
        // be null.
        return (o1, o2) -> nullSafeStringComparator(o1.getName(), o2.getName());
    }

    private static int nullSafeStringComparator(final String one, final String two) {
        // XOR: exactly one side is null, and that side sorts first.
        if (one == null ^ two == null) {
            return (one == null) ? -1 : 1;
        }

        if (one == null && two == null) {
            return 0;
        }

        return one.compareToIgnoreCase(two);
    }

    /**
     * Unidades de medida:
     * Área: Unidades de área disponível para o usuário configurar nas preferências da aplicação.
     * 1- Metro Quadrado
     * 2- Quilometro Quadrado;
     * 3- Hectare
     * 4- Acre;
     * Distância: Unidades de distância disponível para o usuário configurar nas preferências da aplicação.
     * 1- Metro
     * 2- Quilometro
     * 3- Milha
     */

    public enum UnitCode {
        /**
         * Ids are read from the ArcGIS runtime when the enum first loads, so comparisons use the
         * library's own values.
         */
        SQUARE_METERS(new AreaUnit(AreaUnitId.SQUARE_METERS).getUnitId()),
        SQUARE_KILOMETERS(new AreaUnit(AreaUnitId.SQUARE_KILOMETERS).getUnitId()),
        HECTARES(new AreaUnit(AreaUnitId.HECTARES).getUnitId()),
        ACRES(new AreaUnit(AreaUnitId.ACRES).getUnitId()),
        METERS(new LinearUnit(LinearUnitId.METERS).getUnitId()),
        KILOMETERS(new LinearUnit(LinearUnitId.KILOMETERS).getUnitId()),
        MILES(new LinearUnit(LinearUnitId.MILES).getUnitId());

        private final int value;

        UnitCode(int value) {
            this.value = value;
        }

        public int getUnitId() {
            return this.value;
        }

        /**
         * Returns null when no constant carries the given id.
         */
        public static UnitCode fromUnitCodeId(int unidMedCode) {
            for (UnitCode uni : UnitCode.values()) {
                if (uni.getUnitId() == unidMedCode)
                    return uni;
            }

            return null;
        }
    }

    ////// UNIDADES DE MEDIDA PADRÕES DA APLICAÇÃO //////

    /**
     * Unidade de medida área em metros quadrados.
     */
    public static UnidadeMedida MetroQuadrado() {
        return new UnidadeMedida(getString(R.string.txt_unidade_medida_metro_quadrado), getString(R.string.txt_abrev_unidade_medida_metro_quadrado), UnitCode.SQUARE_METERS.getUnitId());
    }

    /**
     * Unidade de medida área em quilometro quadrado.
     */
    public static UnidadeMedida QuilometroQuadrado() {
        return new UnidadeMedida(getString(R.string.txt_unidade_medida_km_quadrado), getString(R.string.txt_abrev_unidade_medida_km_quadrado), UnitCode.SQUARE_KILOMETERS.getUnitId());
    }

    /**
     * Unidade de medida área em hectares.
     */
    public static UnidadeMedida Hectare() {
        return new UnidadeMedida(getString(R.string.txt_unidade_medida_hectare), getString(R.string.txt_abrev_unidade_medida_hectare), UnitCode.HECTARES.getUnitId());
    }

    /**
     * Unidade de medida área em acres.
     */
    public static UnidadeMedida Acre() {
        return new UnidadeMedida(getString(R.string.txt_unidade_medida_acre), getString(R.string.txt_abrev_unidade_medida_acre), UnitCode.ACRES.getUnitId());
    }

    /**
     * Unidade de medida de distancia em metros.
     */
    public static UnidadeMedida Metro() {
        return new UnidadeMedida(getString(R.string.txt_unidade_medida_metro), getString(R.string.txt_abrev_unidade_medida_metro), UnitCode.METERS.getUnitId());
    }

    /**
     * Unidade de medida de distancia em quilometros.
     */
    public static UnidadeMedida Quilometro() {
        return new UnidadeMedida(getString(R.string.txt_unidade_medida_km), getString(R.string.txt_abrev_unidade_medida_km), UnitCode.KILOMETERS.getUnitId());
    }

    /**
     * Unidade de medida de distancia em milha.
     */
    public static UnidadeMedida Milha() {
        return new UnidadeMedida(getString(R.string.txt_unidade_medida_milha), getString(R.string.txt_abrev_unidade_medida_milha), UnitCode.MILES.getUnitId());
    }

    /**
     * Retorna um descritivo padrão a ser utilizado nas preferências da aplicação. <p>
     *
     * Este é utilizado para indicar que o usuária deseja utilizar as unidades de medida de acordo com a região onde ele está localizado.
     *
     * @return {@link UnidadeMedida}
     */
    public static UnidadeMedida DescritivoPadraoLocal() {
        // Marker entry meaning "use the device region". getUnidadeMedidaByAbrev recognises its
        // abbreviation.
        return new UnidadeMedida(getString(R.string.txt_unidade_medida_local), "UM_LOCAL", 0);
    }

    ////// END UNIDADES DE MEDIDA PADRÕES DA APLICAÇÃO //////

    // Método para facilitar a chamada de métodos de contexto da aplicação
    private static String getString(int strId) {
        // Every factory and abbreviation match goes through here, so all of them depend on
        // GISagriApplication having its context set.
        return GISagriApplication.getAppContext().getString(strId);
    }
}
