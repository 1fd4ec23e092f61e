package com.belvadex.miscelanea;

import iaik.asn1.structures.AlgorithmID;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

/**
 * Funciones auxiliares: resúmenes (hash) y codificación Base64
 */
public class Miscelanea {

	/**
	 * Calcula el resumen de los datos y lo escribe codificado en Base64
	 * 
	 * @return
	 * 0 - Ningún error
	 * 27 - No existe el algoritmo especificado
	 */
	public int newHash(AlgorithmID algoritmo, byte[] datos, ByteArrayOutputStream salida) {
		return newHash(algoritmo, datos, salida, false);
	}

	/**
	 * Calcula el resumen de los datos
	 * 
	 * @param binario - true: escribe el resumen en binario; false: codificado en Base64
	 * @return
	 * 0 - Ningún error
	 * 27 - No existe el algoritmo especificado
	 * 29 - Error al escribir la salida
	 */
	public int newHash(AlgorithmID algoritmo, byte[] datos, ByteArrayOutputStream salida, boolean binario) {
		try {
			byte[] hash = MessageDigest.getInstance(algoritmo.getImplementationName()).digest(datos);
			if (binario) {
				salida.write(hash);
				return 0;
			}
			return binBase64(hash, salida);
		} catch (NoSuchAlgorithmException nsae) {
			return 27;
		} catch (IOException ioe) {
			return 29;
		}
	}

	/**
	 * Codifica los datos en Base64 (sin saltos de línea)
	 * 
	 * @return
	 * 0 - Ningún error
	 * 29 - Error al escribir la salida
	 */
	public int binBase64(byte[] datos, ByteArrayOutputStream salida) {
		try {
			salida.write(Base64.getEncoder().encode(datos));
		} catch (IOException ioe) {
			return 29;
		}
		return 0;
	}
}
