package com.belvadex;

import iaik.asn1.structures.AlgorithmID;

/**
 * Selecciona un algoritmo de resumen (hash) por su nombre y lo entrega como AlgorithmID
 */
public class AlgoritmosHash {

	AlgorithmID algoritmo = AlgorithmID.sha1;

	/**
	 * Selecciona el algoritmo de resumen
	 * 
	 * @param algoritmoIn - Nombre del algoritmo: "sha", "SHA", "SHA-1", "MD5", "MD2"
	 */
	public void setAlgorithm(String algoritmoIn) {
		String nombre = algoritmoIn.trim().toUpperCase().replace("-", "");
		if (nombre.equals("MD5")) {
			algoritmo = AlgorithmID.md5;
		} else if (nombre.equals("MD2")) {
			algoritmo = AlgorithmID.md2;
		} else {
			algoritmo = AlgorithmID.sha1;
		}
	}

	public AlgorithmID getAlgorithm() {
		return algoritmo;
	}
}
