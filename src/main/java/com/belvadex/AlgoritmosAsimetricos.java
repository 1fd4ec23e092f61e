package com.belvadex;

import iaik.asn1.structures.AlgorithmID;

/**
 * Selecciona un algoritmo asimétrico (par de claves) por su nombre y lo entrega como AlgorithmID
 */
public class AlgoritmosAsimetricos {

	AlgorithmID algoritmo = AlgorithmID.rsaEncryption;

	/**
	 * Selecciona el algoritmo asimétrico
	 * 
	 * @param algoritmoIn - Nombre del algoritmo: "RSAENCRYPTION"
	 */
	public void setAlgorithm(String algoritmoIn) {
		algoritmo = AlgorithmID.rsaEncryption;
	}

	public AlgorithmID getAlgorithm() {
		return algoritmo;
	}
}
