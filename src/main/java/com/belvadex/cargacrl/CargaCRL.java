package com.belvadex.cargacrl;

import com.belvadex.AlgoritmosHash;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;
import com.belvadex.miscelanea.Miscelanea;

import iaik.security.provider.IAIK;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.util.Vector;

/*
 * Esta clase se utiliza para cargar crl, descargándolas de una URI (opcionalmente a través de un proxy)
 * o leyéndolas de un fichero. La crl se verifica con el certificado de la CA que se encuentra en el
 * contenedor seguro, se comprueba su cadena de certificados y se guarda en el directorio del contenedor.
 * 
 * 	El método loadCRL recibe la uri de la crl, la configuración del proxy (dirección y puerto), el usuario
 * y la clave del proxy, el directorio donde se encuentra el truststore de aplicación y la clave de acceso al mismo.
 * Si no se quiere usar proxy, la dirección del proxy debe ser null.
 * 	El método loadCRLFile recibe el directorio y el nombre del fichero de la crl, y el directorio y la clave
 * del truststore de aplicación.
 */
public class CargaCRL {

	/**
	 * Every new instance inserts IAIK at provider position 2; if IAIK is already installed,
	 * Security.insertProviderAt leaves the order unchanged.
	 */
	public CargaCRL() {
		IAIK iaik = new IAIK();
		Security.insertProviderAt(iaik, 2);
		IAIK.addAsProvider(false);
	}

	/**
	 * Returns 0 on success, a code from the secure container as it comes, 201 when an earlier CRL
	 * file was overwritten, or 202-212 for the exceptions caught below (211 also for any other I/O failure).
	 */
	public int loadCRL(
		String URI,
		String proxyhost,
		String proxyport,
		String proxylogin,
		String proxypass,
		String path,
		String pass) {

		int error = 0;
		X509Certificate x509cert;
		X509CRL x509crl;
		GestionContenedorSeguro cs;

		try {
			//Para hacer la conexion con la direccion pasada como argumento (conexión para descargar la CRL)
			URL conexion = new URL(URI);

			//Parte donde se crean las propiedades necesarias para crear la conexicon con el proxy( (Direccion,puerto proxy))
			if (proxyhost != null) {
				// These are JVM-wide properties, set before openConnection so that it can see
				// them; they remain set after this method returns.
				System.getProperties().put("proxySet", "true");
				System.getProperties().put("proxyHost", proxyhost);
				System.getProperties().put("proxyPort", proxyport);
			}

			//Conexion con las propiedades previamente definidas
			URLConnection conConexion = conexion.openConnection();
			//Si se ha establecido un proxy, utilizo esas preferencias de conexion
			if (proxyhost != null) {
				//ByteArrayOutputStream con el usuario y clave del proxy
				String logpass = String.valueOf(proxylogin) + ":" + proxypass;
				// String.valueOf turns a null login into the text "null"; a login "user" with key
				// "pw" is joined as "user:pw" before encoding.
				Miscelanea funciones = new Miscelanea();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				funciones.binBase64(logpass.getBytes("ISO8859_1"), baos);

				//En las siguientes lineas se crean los paramtros para la conexion y se introduce la información del proxy
				conConexion.setRequestProperty(
					"User-Agent",
					"Mozilla/4.0 (compatible; MSIE 5.5; Windows NT 5.0)");
				conConexion.setRequestProperty(
					"Accept",
					"text/html, image/*");
				//Permito entrada de datos
				conConexion.setDoInput(true);
				//Permito salida de datos
				conConexion.setDoOutput(true);
				//Los datos no se almacenan en cache
				conConexion.setUseCaches(false);
				// Request properties have to be set before getInputStream opens the connection;
				// this header is sent only when a proxy host is given.
				conConexion.setRequestProperty(
					"Proxy-Authorization",
					"Basic " + baos.toString("ISO8859_1"));
			}

			//Una vez creado la conexion del proxy, voy a por el InputStream que me va a devolver la CRL
			InputStream is = conConexion.getInputStream();

			//Leo crl
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The whole response is read into memory, because these same bytes are parsed and
			// later written to disk unchanged.
			int linea = 0;
			byte temp[] = new byte[4096];
			while ((linea = is.read(temp)) != -1) {
				baos.write(temp, 0, linea);
			}
			is.close();

			//1ª PASO. Verifico que la crl este firmada por la CA correspondiente

			//Creo un x509CRl a partir de los datos leidos
			x509crl = new X509CRL(baos.toByteArray());

			// Ensures path + name concatenation works, for example "/ts" becomes "/ts/".
			if (!path.endsWith(File.separator))
				path += File.separator;
			String issuer = x509crl.getIssuerDN().toString();

			AuthorityKeyIdentifier aki;
			// getExtension returns null when the CRL has no AuthorityKeyIdentifier; the CA is then
			// looked up by issuer name alone.
			aki = (AuthorityKeyIdentifier) x509crl.getExtension(AuthorityKeyIdentifier.oid);
			ByteArrayOutputStream cacert = new ByteArrayOutputStream();

			//Conecto con el contenedor seguro
			cs = GestionContenedorSeguro.getInstance(path, pass);

			//Obtengo el certificado de la CA correspondiente de nuestro keystore
			if (aki != null) {
				byte[] authority = aki.getKeyIdentifier();
				error = cs.getCAFromKeyStore(issuer, authority, cacert);
			} else {
				error = cs.getCAFromKeyStore(issuer, null, cacert);
			}

			// A non-zero code from the container ends the load before anything is verified or
			// written.
			if (error != 0)
				return error;
			// With no CA bytes and code 0, the method returns 0 without verifying or writing the
			// CRL.
			if (cacert.size() > 0) {
				x509cert = new X509Certificate(cacert.toByteArray());
			} else {
				return error;
			}

			//Verifico que la crl descargada está firmada por la CA sino está da error
			x509crl.verify(x509cert.getPublicKey());

			///2º PASO. Obtengo la cadena de certificados de la crl del contenedor seguro
			///////////////
			Vector listacerts = new Vector();
			// The chain is copied into an array before errorcarga is checked, but it is used only
			// when that code is 0.
			int errorcarga = cs.getCertificateChain(x509crl, listacerts);
			X509Certificate[] cadenacrl = new X509Certificate[listacerts.size()];
			for (int i = 0; i < listacerts.size(); i++) {
				cadenacrl[i] = (X509Certificate) listacerts.elementAt(i);
			}

			if (errorcarga != 0) {
				error = errorcarga;
				return errorcarga;
			}

			//Se comprueba la cadena entera

			error = cs.comprobar(cadenacrl);
			if (error != 0)
				return error;

			//3º PASO. Se calcula el hash de la concatenación del issuer + nº serie del
			// certificado de la CA y el resultado es el nombre con el que se guarda la crl

			ByteArrayOutputStream hash = new ByteArrayOutputStream();
			// The file name depends only on the CA certificate's issuer DN and serial number, so
			// each new CRL from the same CA overwrites the previous file.
			ByteArrayOutputStream nuevohash64 = new ByteArrayOutputStream();
			// Calcula Hash
			String nombrecrl =
				x509cert.getIssuerDN().toString() + x509cert.getSerialNumber().toString();
			Miscelanea funciones = new Miscelanea();
			AlgoritmosHash alg = new AlgoritmosHash();
			alg.setAlgorithm("sha");
			funciones.newHash(alg.getAlgorithm(), nombrecrl.getBytes("ISO8859_1"), hash, true);
			funciones.binBase64(hash.toByteArray(), nuevohash64);

			// Base64 text can contain '/', which would act as a directory separator inside the
			// file name; a name "ab/cd=" is saved as "ab_cd=.crl". '+' and '=' are kept.
			String hashnombre = nuevohash64.toString("ISO8859_1");
			//Cambio el carcater "/" por un "_" porque genera error
			hashnombre = hashnombre.replace('/', '_');
			String pathcompleto = path + hashnombre + ".crl";

			// 4º PASO y ÚLTIMO. Almecenamos la lista en local
			File crl = new File(pathcompleto);
			// 201 only reports that a file was replaced; the write still goes ahead, and 201 is
			// returned unless a later exception changes the code.
			if (crl.exists()) {
				error = 201;
			}
			byte tempcrl[] = baos.toByteArray();
			ByteArrayInputStream bis = new ByteArrayInputStream(tempcrl);

			// FileOutputStream truncates an existing file before writing.
			FileOutputStream fos = new FileOutputStream(crl);
			int leidos = 0;
			byte buffer[] = new byte[4096];
			while ((leidos = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, leidos);
			}
			fos.close();
			bis.close();

			nuevohash64.close();
			hash.close();
			cacert.close();
			baos.close();
		} //Guardo la CRL con el nombre hash de nombrecrl(cn+nºserie)
		catch (ConnectException ce) {
			error = 202;
		} catch (SignatureException se) {
			error = 205;
		} catch (NoSuchProviderException nspe) {
			error = 206;
		} catch (InvalidKeyException ike) {
			error = 207;
		} catch (NoSuchAlgorithmException nsae) {
			error = 204;
		} catch (CRLException crle) {
			error = 208;
		} catch (CertificateException ce) {
			error = 203;
		} catch (X509ExtensionInitException xeie) {
			error = 209;
		} catch (MalformedURLException mue) {
			error = 210;
		} catch (FileNotFoundException fnfe) {
			error = 211;
		} catch (UnknownHostException uhe) {
			error = 212;
		} catch (IOException ioe) {
			// Any other I/O failure (a download broken off, a failed write) is a failed load too.
			ioe.printStackTrace();
			error = 211;
		}
		return error;
	}

	/**
	 * Método que a través de un path y un fichero crl tiene que devolver
	 * error y cargar una crl siempre y cuando este en el directorio que le damos y se encuentre firmada
	 * por la ca correcta 
	 *
	 * @param pathCrl
	 * @param fileCrl
	 */
	public int loadCRLFile(
		String pathCrl,
		String fileCrl,
		String path,
		String pass) {

		// Same steps and codes as loadCRL, but the CRL is read from pathCrl + fileCrl; an unknown
		// host is not separated here and falls into IOException.
		int error = 0;
		X509Certificate x509cert;
		X509CRL x509crl;
		GestionContenedorSeguro cs;

		try {

			//1º PASO leo el fichero con al crl
			if (!pathCrl.endsWith(File.separator))
				pathCrl += File.separator;

			File fcrl = new File(pathCrl + fileCrl);

			// A missing file gives FileNotFoundException, returned as 211.
			FileInputStream ficrl = new FileInputStream(fcrl);

			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			int leer = 0;
			byte temporal[] = new byte[4096];
			while ((leer = ficrl.read(temporal)) != -1) {
				baos.write(temporal, 0, leer);
			}
			ficrl.close();

			//2º PASO. Verifico que la crl este firmada por la CA correspondiente

			//Creo un x509CRl a partir de los datos leidos
			x509crl = new X509CRL(baos.toByteArray());

			if (!path.endsWith(File.separator))
				path += File.separator;
			String issuer = x509crl.getIssuerDN().toString();

			AuthorityKeyIdentifier aki;
			// A null result means there is no AuthorityKeyIdentifier, and the CA is matched by
			// issuer name only.
			aki = (AuthorityKeyIdentifier) x509crl.getExtension(AuthorityKeyIdentifier.oid);
			ByteArrayOutputStream cacert = new ByteArrayOutputStream();

			//Conecto con el contenedor seguro
			cs = GestionContenedorSeguro.getInstance(path, pass);

			//Obtengo el certificado de la CA correspondiente de nuestro keystore
			if (aki != null) {
				byte[] authority = aki.getKeyIdentifier();
				error = cs.getCAFromKeyStore(issuer, authority, cacert);
			} else {
				error = cs.getCAFromKeyStore(issuer, null, cacert);
			}

			if (error != 0)
				return error;
			// With no CA bytes and code 0, the method returns 0 and nothing is written.
			if (cacert.size() > 0) {
				x509cert = new X509Certificate(cacert.toByteArray());
			} else {
				return error;
			}

			//Verifico que la crl leida está firmada por la CA sino está da error
			x509crl.verify(x509cert.getPublicKey());

			///3.PASO Obtengo la cadena de certificados de la crl del contenedor seguro
			///////////////
			Vector listacerts = new Vector();
			int errorcarga = cs.getCertificateChain(x509crl, listacerts);
			X509Certificate[] cadenacrl = new X509Certificate[listacerts.size()];
			for (int i = 0; i < listacerts.size(); i++) {
				cadenacrl[i] = (X509Certificate) listacerts.elementAt(i);
			}

			if (errorcarga != 0) {
				error = errorcarga;
				return errorcarga;
			}

			//Se comprueba la cadena entera

			error = cs.comprobar(cadenacrl);
			if (error != 0)
				return error;

			//4º PASO. SE CALCULA EL HASH DE LA CONCATENACIÓN DEL ISSUER + nº SERIE DEL
			// CERTIFICADO DE LA CA Y EL RESULTADO ES EL NOMBRE CON EL QUE SE GUARDA LA CRL

			ByteArrayOutputStream hash = new ByteArrayOutputStream();
			ByteArrayOutputStream nuevohash64 = new ByteArrayOutputStream();
			// Calcula Hash
			String nombrecrl =
				x509cert.getIssuerDN().toString() + x509cert.getSerialNumber().toString();
			Miscelanea funciones = new Miscelanea();
			AlgoritmosHash alg = new AlgoritmosHash();
			alg.setAlgorithm("sha");
			funciones.newHash(alg.getAlgorithm(), nombrecrl.getBytes("ISO8859_1"), hash, true);
			funciones.binBase64(hash.toByteArray(), nuevohash64);

			String hashnombre = nuevohash64.toString("ISO8859_1");
			//Cambio el carcater "/" por un "_" porque genera error
			hashnombre = hashnombre.replace('/', '_');
			// The name comes from the CA certificate, not from fileCrl, so the saved copy does not
			// keep the original file name.
			String pathcompleto = path + hashnombre + ".crl";

			// 5º PASO y ÚLTIMO. Almecenamos la lista en local
			File crl = new File(pathcompleto);
			// 201 marks that an earlier CRL was overwritten; it is not a failure.
			if (crl.exists()) {
				error = 201;
			}
			byte tempcrl[] = baos.toByteArray();
			ByteArrayInputStream bis = new ByteArrayInputStream(tempcrl);

			FileOutputStream fos = new FileOutputStream(crl);
			int leidos = 0;
			byte buffer[] = new byte[4096];
			while ((leidos = bis.read(buffer)) != -1) {
				fos.write(buffer, 0, leidos);
			}
			fos.close();
			bis.close();

			hash.close();
			nuevohash64.close();
			cacert.close();
			baos.close();
		} //Guardo la CRL con el nombre hash de nombrecrl(cn+nºserie)
		catch (ConnectException ce) {
			error = 202;
		} catch (SignatureException se) {
			error = 205;
		} catch (NoSuchProviderException nspe) {
			error = 206;
		} catch (InvalidKeyException ike) {
			error = 207;
		} catch (NoSuchAlgorithmException nsae) {
			error = 204;
		} catch (CRLException crle) {
			error = 208;
		} catch (CertificateException ce) {
			error = 203;
		} catch (X509ExtensionInitException xeie) {
			error = 209;
		} catch (MalformedURLException mue) {
			error = 210;
		} catch (FileNotFoundException fnfe) {
			error = 211;
		} catch (IOException ioe) {
			// Other I/O failures (reading the file, writing the copy) are a failed load too.
			ioe.printStackTrace();
			error = 211;
		}

		return error;
	}
}
