package com.belvadex.gestioncontenedorseguro;

/**
 * Constantes del contenedor seguro
 */
public interface ConstantesContenedorSeguro {
}
