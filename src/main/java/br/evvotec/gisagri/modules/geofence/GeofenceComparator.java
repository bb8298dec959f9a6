/*
 * Orders geofence notifications so the most urgent sort first. Two notifications with the same
 * type and level are ranked by distance, smaller first; otherwise a fixed chain of twelve
 * type/level pairs decides, tested from the top, and whichever argument matches the earlier pair
 * goes first. The chain runs type 1 levels 0 and 1, type 2 levels 0 and 1, then type 1 level 2,
 * type 2 level 2, type 3 level 0, type 1 level 3, type 3 level 1, type 2 level 3, type 3 level 2
 * and type 3 level 3. Each private predicate tests one exact pair used by that chain.
 */
package br.evvotec.gisagri.modules.geofence;

import java.util.Comparator;

public class GeofenceComparator implements Comparator<GeofenceNotification> {

    @Override
    public int compare(GeofenceNotification after, GeofenceNotification before) {
        // Same type and level: only distance decides. Example: two type 1 level 2 notifications at
        // 30 and 50 return -1, so the one at 30 sorts earlier.
        if (after.getType() == before.getType() && after.getLevel() == before.getLevel()) {
            // Tipo e nível são iguais
            if (after.getDistance() == before.getDistance()) {
                // Distancia é igual
                return 0;
            } else if (after.getDistance() < before.getDistance()) {
                // Menor distância ganha
                return -1;
            } else {
                return 1;
            }
        } else if (isRestricao_0(after)) {
            // Restrição (1) é maior que tudo
            return -1;
        } else if (isRestricao_0(before)) {
            // Equal pairs were handled above, so both arguments never match the same rank here and
            // testing after before before is safe.
            return 1;
        } else if (isRestricao_1(after)) {
            return -1;
        } else if (isRestricao_1(before)) {
            return 1;
        } else if (isAviso_0(after)) {
            // Aviso (2) é maior que quase tudo
            return -1;
        } else if (isAviso_0(before)) {
            return 1;
        } else if (isAviso_1(after)) {
            return -1;
        } else if (isAviso_1(before)) {
            return 1;
        } else if (isRestricao_2(after)) {
            // Depois Restrição (1)
            return -1;
        } else if (isRestricao_2(before)) {
            return 1;
        } else if (isAviso_2(after)) {
            // Depois Aviso (2)
            return -1;
        } else if (isAviso_2(before)) {
            return 1;
        } else if (isInformacao_0(after)) {
            // Depois Informação (3)
            return -1;
        } else if (isInformacao_0(before)) {
            // Example: after is type 1 level 3, before is type 3 level 0; no earlier rank matches,
            // before matches here, so 1 is returned and the type 3 level 0 notification sorts
            // first despite its higher type number.
            return 1;
        } else if (isRestricao_3(after)) {
            // Depois Restrição (1) restante
            return -1;
        } else if (isRestricao_3(before)) {
            return 1;
        } else if (isInformacao_1(after)) {
            // Depois Informação (3)
            return -1;
        } else if (isInformacao_1(before)) {
            return 1;
        } else if (isAviso_3(after)) {
            // Depois Aviso (2) restante
            return -1;
        } else if (isAviso_3(before)) {
            return 1;
        } else if (isInformacao_2(after)) {
            // Depois Informação (3)
            return -1;
        } else if (isInformacao_2(before)) {
            return 1;
        } else if (isInformacao_3(after)) {
            // Depois Informação (3) restante
            return -1;
        } else if (isInformacao_3(before)) {
            return 1;
        }
        // Reached only when neither argument is one of the twelve listed pairs, e.g. type 4 level
        // 0 against type 1 level 5, which compare as equal; a listed pair always sorts before an
        // unlisted one.
        return 0;
    }

    /**
     * Each predicate below matches exactly one type and one level; changing a number here moves
     * that pair within the ranking.
     */
    private boolean isRestricao_0(GeofenceNotification notification) {
        return (notification.getType() == 1 && notification.getLevel() == 0);
    }
    
    private boolean isRestricao_1(GeofenceNotification notification) {
        return (notification.getType() == 1 && notification.getLevel() == 1);
    }

    private boolean isAviso_0(GeofenceNotification notification) {
        return (notification.getType() == 2 && notification.getLevel() == 0);
    }

    private boolean isAviso_1(GeofenceNotification notification) {
        return (notification.getType() == 2 && notification.getLevel() == 1);
    }

    private boolean isRestricao_2(GeofenceNotification notification) {
        return (notification.getType() == 1 && notification.getLevel() == 2);
    }

    private boolean isAviso_2(GeofenceNotification notification) {
        return (notification.getType() == 2 && notification.getLevel() == 2);
    }
    private boolean isInformacao_0(GeofenceNotification notification) {
        return (notification.getType() == 3 && notification.getLevel() == 0);
    }
    private boolean isRestricao_3(GeofenceNotification notification) {
        return (notification.getType() == 1 && notification.getLevel() == 3);
    }
    private boolean isInformacao_1(GeofenceNotification notification) {
        return (notification.getType() == 3 && notification.getLevel() == 1);
    }
    private boolean isAviso_3(GeofenceNotification notification) {
        return (notification.getType() == 2 && notification.getLevel() == 3);
    }
    private boolean isInformacao_2(GeofenceNotification notification) {
        return (notification.getType() == 3 && notification.getLevel() == 2);
    }
    private boolean isInformacao_3(GeofenceNotification notification) {
        return (notification.getType() == 3 && notification.getLevel() == 3);
    }
}
