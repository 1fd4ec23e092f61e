package com.belvadex.cifradodatos;

import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.EnvelopedData;
import iaik.pkcs.pkcs7.EnvelopedDataStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.security.provider.IAIK;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateException;

/**
 * Esta clase se utiliza utiliza para cifrar datos asimétricamente, utilizando un
 * certificado  pasado por parámetro al método  encryptingData. Para descifrar hará
 * la llamada al método decryptingData. Para hacer uso de esta clase habrá que instanciar
 * un objeto de tipo cifradodatos y llamar al método deseado.
 * 
 * Para hacer cualquier envio lo realiza mediante una matriz de bytes.
 */

public class CifradoDatos {
	
	/**
	 * Constructor de la clase CifradoDatos
	 */
	public CifradoDatos()
	{
		// Every instance inserts IAIK at position 2; a provider that is already installed is not
		// moved.
		IAIK iaik = new IAIK();
		Security.insertProviderAt(iaik, 2);
		IAIK.addAsProvider(false);
	}
	
	/**
	 * Método que realiza el cifrado: <BR>
	 * Los parametros que necesita son,  el dato a cifrar, el certificado de una persona que lo
	 * recibir'a cifrado, el algoritmo con el que se va a cifrar, donde se guardará el sobre cifrado
	 * y la ruta y password del keystore del usuario logado en el sistema.
	 * El sobre cifrado se guarda en la variable p7 de tipo ByteArrayOutputStream
	 * @param dataIn - Dato a cifrar
	 * @param certIn - Certificado con el que se va a cifrar
	 * @param algoritmo - Algoritmo a utilizar
	 * @param p7 - Dato cifrado
	 * @param path - Ruta del keystore del usuario logado
	 * @param pass - Clave del keystore del usuario logado
	 * @return - retorna 0 si ha ido bien la accion, 510 si no se puede cifrar con el
	 * certificado con el que se quiere cifrar y 504 si no existe el algoritmo
	 */
	public int encryptingData(
		byte[] dataIn,
		byte[] certIn,
		AlgorithmID algoritmo,
		ByteArrayOutputStream p7,
		String path,
		String pass) {
		// Codes: 0 on success, 510 when the key usage lacks keyEncipherment, 511 for I/O, 504 for
		// an unknown algorithm, 505 for PKCS errors and 506 when certIn does not parse.
		int error = 0;
		try {
			//Preparar certificado
			X509Certificate x509cert = new X509Certificate(certIn);

			//Obtenermos una referencia a nuestro contenedor (contenedor seguro)
			GestionContenedorSeguro.getInstance(path, pass);

			//Compruebo que el certificado permite cifrar datos
			if (!canEncrypt(x509cert)) {
				// Checked before the envelope is built, so on 510 nothing is written to p7.
				error = 510;
				return error;
			}
			//Preparando el sobre con el algoritmo recibido como parametro
			EnvelopedData sobreDigital = new EnvelopedData(dataIn, algoritmo);
			// The envelope has exactly one recipient, and its key is always transported with
			// rsaEncryption, whatever content algorithm is given.
			RecipientInfo[] recipients = new RecipientInfo[1];
			recipients[0] =
				new RecipientInfo(x509cert, AlgorithmID.rsaEncryption);
			sobreDigital.setRecipientInfos(recipients);
			//Codificar y escribir el sobre en la variable p7
			p7.write(sobreDigital.getEncoded());
			// Closing a ByteArrayOutputStream has no effect, so the caller can still read p7 with
			// toByteArray.
			p7.close();
			
			} catch (IOException ioe) {
			error = 511;
			return  error; 
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
			error = 504;
			return error; 
		} catch (PKCSException pe) {
			error = 505;
			return error; 
		} catch (CertificateException ce) {
			error = 506;
			return error;  
		}
		return error;
	}
	/**
	 * Método que realias el proceso de descifrado de datos. 
	 * Los parametros que se pasan son los datos cifrados (esta cifrado con 
	 * el certificado del usuario logado), donde se va  a volcando el dato desenvuelto (dataOut),
	 * la ruta y password del keystore del usuario logado 
	 * @param p7 - Datos cifrados
	 * @param dataOut - Dato ya descifrado
	 * @param path - Ruta del keystore del usuario logado
	 * @param pass - Clave del keystore del usuario logado
	 * 
	 * @return Retorna 0 si todo ha ido bien y 507 si no se encuentra
	 * la clave con la que se debe de descifrar en nuestro keystore 
	 */
	public int decryptingData(
		byte[] p7,
		ByteArrayOutputStream dataOut,
		String path,
		String pass) {
		
		// Codes: 0 on success, 507 when the container has no key for the recipient, 511 for I/O or
		// decryption stream errors, 508 for an unparsable envelope, 504, 509 for a key that does
		// not fit and 505.
		int error = 0;
		try {	
			// Only the first RecipientInfo is used; an envelope without recipients throws an
			// ArrayIndexOutOfBoundsException, which is not caught here.
			ByteArrayInputStream bis = new ByteArrayInputStream(p7);
			//obtenemos el sobre digital de los datos cifrados
			EnvelopedDataStream sobreDigital = new EnvelopedDataStream(bis);
			//Cojo a lo que fue dirigido el sobre digital
			RecipientInfo[] recipients = sobreDigital.getRecipientInfos();
			//Cogemos lo recibido por el recipientInfor y lo almacenamos
			IssuerAndSerialNumber issn = recipients[0].getIssuerAndSerialNumber();
			//Obtenermos una referencia a nuestro contenedor (contenedor seguro)
			GestionContenedorSeguro contenedor = GestionContenedorSeguro.getInstance(path,pass);
			//Obtengo la clave del contendor seguro correspondiente al certificado(utilizar para desenbover)
			PrivateKey clave =
				contenedor.getPrivateKeyFromKeyStore(
					issn.getIssuer().toString(),
					issn.getSerialNumber().toString());
			// When no key is found, dataOut is left untouched and 507 is returned.
			if(clave!=null)
			{
				// Index 0 selects the same recipient whose issuer and serial were used to find the
				// key.
				sobreDigital.setupCipher(clave, 0);
				// Coger Input Stream con el sobre cifrado
				InputStream contenidoDescifrado = sobreDigital.getInputStream();
				//Copio el dato descifrado en dataOut
				StreamCopier sc = new StreamCopier(contenidoDescifrado, dataOut);
				// Decryption happens while the stream is copied, so failures at this point arrive
				// as IOException and are returned as 511.
				sc.copyStream();
				bis.close();
				// Closing a ByteArrayOutputStream has no effect; dataOut still holds the plain
				// data.
				dataOut.close();
				contenidoDescifrado.close();
			}else
			{
				error = 507;
			}
			} catch (IOException ioe) {
				error = 511;
			return error;
		} catch (PKCSParsingException ppe) {
			error = 508;
			return  error; 
		} catch (NoSuchAlgorithmException nsae) {
			error = 504;
			return error;
		} catch (InvalidKeyException ike) {
			error = 509;
			return  error;
		} catch (PKCSException pe) {
			error = 505;
			return error;
		}
		return error;
	}

	// Funciones auxliliares
	private boolean canEncrypt(X509Certificate cert) {
		//	Devuelve true si el bit keyEncipherment (posición 2) del KeyUsage está activo (el sobre
		// solo transporta la clave de cifrado) y false en caso contrario o si el certificado no tiene KeyUsage
		boolean can=false;
		boolean[] keyUsage=cert.getKeyUsage();
		// The length check keeps a short key-usage array from causing an index error.
		if (keyUsage != null && keyUsage.length > 2 && keyUsage[2])
			can=true;
		return can;
	}
}
