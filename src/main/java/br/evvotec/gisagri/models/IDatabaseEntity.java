package br.evvotec.gisagri.models;

import java.io.Serializable;

/**
 * Interface para marcar objetos que estão intimamente ligados ao banco de dados
 */
public interface IDatabaseEntity extends Serializable {
}
