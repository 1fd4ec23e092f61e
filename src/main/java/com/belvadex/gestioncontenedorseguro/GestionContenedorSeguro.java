package com.belvadex.gestioncontenedorseguro;

import com.belvadex.AlgoritmosAsimetricos;
import com.belvadex.AlgoritmosHash;
import com.belvadex.autenticacionfuerte.AutenticacionFuerte;
import com.belvadex.miscelanea.Miscelanea;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs10.CertificateRequest;
import iaik.pkcs.pkcs12.CertificateBag;
import iaik.pkcs.pkcs12.KeyBag;
import iaik.pkcs.pkcs12.PKCS12;
import iaik.pkcs.pkcs9.ExtensionRequest;
import iaik.security.provider.IAIK;
import iaik.utils.StreamCopier;
import iaik.x509.X509CRL;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.InfoAccess;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectInfoAccess;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.netscape.NetscapeCertType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CRLException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.StringTokenizer;
import java.util.Vector;

import netscape.ldap.LDAPAttribute;
import netscape.ldap.LDAPAttributeSet;
import netscape.ldap.LDAPConnection;
import netscape.ldap.LDAPEntry;
import netscape.ldap.LDAPException;
import netscape.ldap.LDAPSearchResults;

public class GestionContenedorSeguro implements ConstantesContenedorSeguro {

	
	static String pathContenedorSeguro = "";
	static String passContenedorSeguro = "";	
	KeyStore repositorio = null;
	private static GestionContenedorSeguro instancia = null;
	
	protected GestionContenedorSeguro(String path, String pass) {
		try {
			if (!pass.equals("")) {
				IAIK iaik = new IAIK();
				Security.insertProviderAt(iaik, 2);
				IAIK.addAsProvider(false);
				
				repositorio = KeyStore.getInstance("IAIKKeyStore", "IAIK");
				pathContenedorSeguro = path.trim();
				if (!pathContenedorSeguro.endsWith(File.separator)) {
					pathContenedorSeguro += File.separator;
				}
				
				passContenedorSeguro = pass.trim();
				int errorOpen = openKeyStore();
				
				if (errorOpen!=0 && errorOpen!=2) {
					repositorio = null;
				}
			} else {
				repositorio = null;
			}
			
			

		} catch (NoSuchProviderException nspe) {
			nspe.printStackTrace();
		} catch (KeyStoreException kse) {
			kse.printStackTrace();
		}
	}
	
	public static GestionContenedorSeguro getInstance(String path, String pass) {
		IAIK iaik = new IAIK();
		Security.insertProviderAt(iaik, 2);
		IAIK.addAsProvider(false);
		
		if ( (instancia==null) || (!path.equals(pathContenedorSeguro)) || (!pass.equals(passContenedorSeguro))) {
			instancia = new GestionContenedorSeguro(path, pass);
		}
		
		return instancia;
		
	}
	
	private synchronized void recordKeyStore() {
		try {
			FileOutputStream grabarks = new FileOutputStream(pathContenedorSeguro + "jce.keystore");
			repositorio.store(grabarks, passContenedorSeguro.toCharArray());
			grabarks.close();
		} catch (IOException ioe) {
			ioe.printStackTrace();
		} catch (CertificateException ce) {
			ce.printStackTrace();
		} catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
		} catch (KeyStoreException kse) {
			kse.printStackTrace();
		}
		
	}
	
	
	/**
	 * Crea un contendedor .keystore vacio
	 * 
	 * @return
	 * 0 - Ningún error
	 * 1 - Ya existe un contenedor con elmismo path y los mismos datos de acceso
	 * 6 - El proveedor ya existe en este contenedor. Reinicie el sistema
	 * 27 - No existe el algoritmo especificado
	 * 46 - Error al crear el directorio
	 */
		public int newKeyStore() {
			int error = 0;
			try {
				File ficheroks = new File (pathContenedorSeguro+"jce.keystore");
				
				File dir = new File(pathContenedorSeguro);
				if (dir.isDirectory()) {
					if (!ficheroks.exists()) {
						repositorio.load(null, null);
						recordKeyStore();
					} else {
						error = 1;
					}
				} else {
					if (dir.mkdir()) {
						if (!ficheroks.exists()) {
							repositorio.load(null, null);
							recordKeyStore();
						} else {
							error = 1;
						}
					} else {
						error = 46;
					}
				}
				

				
			} catch (IOException ioe) {
				ioe.printStackTrace();
			} 
			catch (CertificateException ce) {
				error = 6;
			}
			catch (NoSuchAlgorithmException nsae) {
				error = 27;
			}
			return error;
		}
		
	
	
	/**
	 * Elimina el contenedor de acceso para seguridad
	 * 
	 * Antes de eliminar un contenedor seguro se deberá hacer una llamada a getInstance(p,d) para acceder al contenedor seguro que se desea eliminar.
	 * 
	 * @return
	 * 0 - Ningún error
	 * 4 - El contenedor seguro ha sido eliminado con anterioridad
	 * 27 - No existe el algoritmo especificado
	 * 28 - Error en el certificado. Compruebe el certificado
	 * 29 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 44 - No se pudo eliminar el contenedor
	 */
		public int deleteKeyStore() {
			int error = 0;
			try {
				File ficheroks = new File (pathContenedorSeguro+"jce.keystore");
				if (!ficheroks.exists()) {
					error = 4;
				} else {
					FileInputStream is = new FileInputStream(ficheroks);
					repositorio.load(is, passContenedorSeguro.toCharArray());
					is.close();
					ficheroks.delete();
					if (ficheroks.exists()) error = 44;
				}
			} catch (IOException ioe) {
				error = 29;
			} 
			catch (CertificateException ce) {
				error = 28;
			}
			catch (NoSuchAlgorithmException nsae) {
				error = 27;
			}
			return error;
		}
	
	/**
	 * Inserta en el contenedor seguro un certificado de usuario leyéndolo desde disco duro
	 * 
	 * @param pathFichero - Directorio en el que se encuentra el certificado
	 * @param nombreFichero - Nombre del fichero que contiene el certificado
	 * @return
	 * 0 - Ningún error
	 * 5 - El fichero de certificado indicado no existe
	 * 12 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 16 - Error a la hora de leer o escribir el contenedor. Vuelva a intentarlo
	 * 29 - Error al acceder al fichero de certificado. No tiene permisos o no existe
	 */
		public int insertCertificateFile(String pathFichero, String nombreFichero) {
			int error = 0;
			try {
				if (!pathFichero.endsWith(File.separator)) {
					pathFichero += File.separator;
				}
				
				File fcertificado = new File(pathFichero+nombreFichero);
					
				if (!fcertificado.exists()) {
					error = 5;
				} else {
					FileInputStream fis = new FileInputStream(fcertificado);
					X509Certificate x509cert = new X509Certificate(fis);
					fis.close();
					error = insertCertificate(x509cert.toByteArray());
					
				}
				
				
			} catch (IOException ioe) {
				error = 29;
			}
			catch (CertificateException ce) {
				error = 16;
			}
			return error;
		}
	
	/**
	 * Inserta un certificado de Certificador en el contenedor leyéndolo desde disco duro
	 * 
	 * @param pathFichero - Directorio en el que se encuentra el certificado
	 * @param nombreFichero - Nombre del fichero que contiene el certificado
	 * @return
	 * 0 - Ningún error
	 * 5 - El fichero de certificado indicado no existe
	 * 6 - El certificado vincula la clave pública a información errónea. Compruebe el certificado
	 * 12 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 29 - Error al acceder al fichero de certificado. No tiene permisos o no existe
	 */
		public int insertCACertificateFile(String pathFichero, String nombreFichero) {
			int error = 0;
			try {
				if (!pathFichero.endsWith(File.separator)) {
					pathFichero += File.separator;
				}
				
				File fcertificado = new File(pathFichero+nombreFichero);
				
				
				if (!fcertificado.exists()) {
					error = 5;
				} else {
					FileInputStream fis = new FileInputStream(fcertificado);
					X509Certificate x509cert = new X509Certificate(fis);
					fis.close();
					error = insertRootCertificate(x509cert.toByteArray());
					
				}
				
				
			} catch (IOException ioe) {
				error = 29;
			}
			catch (CertificateException ce) {
				error = 6;
			}
			return error;
		}
	
	/**
	 * Inserta en el contenedor seguro un certificado de usuario
	 * 
	 * @param certificado - Certificado que desea insertar
	 * @return
	 * 0 - Ningún error
	 * 6 - El certificado vincula la clave pública a información errónea. Compruebe el certificado
	 * 12 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 14 - Ya existe un certificado con el mismo ISSUER y N_SERIE
	 * 21 - Certificado revocado
	 * 22 - No se pudo recuperar el certificado de CA con el AuthorityKeyIdentifier especificado
	 * 25 - El proveedor especificado no está disponible en ese sistema
	 * 27 - No existe el algoritmo especificado
	 * 30 - Error al manejar las extensiones X509. La librería dará mas información del error
	 * 32 - El certificado ha caducado.
	 * 33 - El certificado aún no es válido.
	 * 34 - Verificación errónea de la firma del certificado
	 * 35 - Clave no válida.
	 * 37 - Error al manejar CRL
	 * 59 - El certificado contiene la extensión SubjectInfoAccess. Se trata de un certificado de Autoridad de Sello de Fecha y Hora
	 * 60 - El certificado es de Autoridad de Certificación
	 */
		public int insertCertificate(byte[] certificado) {
			int error = 0;
			try {
				X509Certificate cert = new X509Certificate(certificado);
				
				SubjectInfoAccess SIA = (SubjectInfoAccess)cert.getExtension(SubjectInfoAccess.oid);
				if (SIA!=null) {
					return error = 59;
				}

				String alias = cert.getIssuerDN().toString()+cert.getSerialNumber().toString();
				
				BasicConstraints BC = (BasicConstraints)cert.getExtension(BasicConstraints.oid);
				
				if (BC!=null) {
					//Es Certificado de CA
					return error = 60;
				}		
				
				cert.checkValidity();
				int revocado = isRevoked(cert);
				if (revocado==0) {
					boolean encontrado = false;
					Vector listaAlias = new Vector();
					error = getAliasKeyStore(listaAlias);
					for (int i=0; i<listaAlias.size(); i++) {
						if (alias.equals(listaAlias.elementAt(i))) {
							encontrado = true;
							break;
						}
					}
					
					if (!encontrado) {
						repositorio.setCertificateEntry(alias,cert); 
					} else {
						error = 14;
					}

					recordKeyStore();
				} else {
					error = revocado;
				}
				
				
			} catch (CertificateExpiredException cee) {
				error = 32;
			}
			catch (CertificateNotYetValidException cnyve) {
				error = 33;
			}
			catch (CertificateException ce) {
				error = 6;
			} catch (X509ExtensionInitException xeie) {
				error = 30;
			} catch (KeyStoreException kse) {
				error = 12;
			}
			return error;
		}
	
	
	/**
	 * Inserta en el contenedor seguro un conjunto de certificados PKCS#7
	 * 
	 * @param p7 - Contiene el conjunto de certificados del contenedor PKCS7
	 * @return
	 * 0 - Ningún error
	 * 6 - El certificado vincula la clave pública a información errónea. Compruebe el certificado
	 * 27 - No existe el algoritmo especificado
	 * 29 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 31 - El contenedor, fichero o stream no coincide con su descripción.
	 * 33 - El certificado aún no es válido.
	 * 34 - Verificación errónea de la firma del certificado
	 * 35 - Clave no válida.
	 */
		public int insertCert_PKCS7(byte[] p7) {
			int error = 0;
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(p7);
				PKCS7CertList plist = new PKCS7CertList(bais);

				X509Certificate[] certs = plist.getCertificateList();
				
				for (int i=0; i<certs.length; i++) {
					X509Certificate x509cert = certs[i];
					error = insertCertificate(x509cert.toByteArray());
				}
				recordKeyStore();
				bais.close();
			} catch (IOException ioe) {
				error = 29;
			}
			catch (PKCSParsingException ppe) {
				error = 31;
			}
			return error;
		}
	
	
	 
	/**
	 * Inserta los certificados de autoridad contenidos dentro del P7s
	 * 
	 * @param p7 - Certificados
	 * @return
	 * 0 - Ningún error
	 * 6 - El certificado vincula la clave pública a información errónea. Compruebe el certificado
	 * 8 - El certificado no es de autoridad
	 * 12 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 27 - No existe el algoritmo especificado
	 * 29 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 30 - Error al manejar las extensiones X509. La librería dará mas información del error
	 * 31 - El contenedor, fichero o stream no coincide con su descripción.
	 * 32 - El certificado ha caducado.
	 * 33 - El certificado aún no es válido.
	 * 34 - Verificación errónea de la firma del certificado
	 * 35 - Clave no válida.
	 * 52 - El certificado no incluye la extensión BasicConstraints
	 */
		public int insertRoot_PKCS7(byte[] p7) {
			int error = 0;
			BasicConstraints BC = null;
			try {
				ByteArrayInputStream bais = new ByteArrayInputStream(p7);
				PKCS7CertList plist = new PKCS7CertList(bais);

				X509Certificate[] certs = plist.getCertificateList();
				
				for (int i=0; i<certs.length; i++) {
					X509Certificate x509cert = certs[i];
					BC = (BasicConstraints)x509cert.getExtension(BasicConstraints.oid);
					if (BC!=null) {
						if (BC.ca()) {
							//Es una CA
							error = insertRootCertificate(x509cert.toByteArray());
						}
					} else {
						//No es una CA : se produce en los certificados de usuario sin la extensión basicconstraints
						return error = 52;
					}
				}
				recordKeyStore();
				bais.close();
			} catch (IOException ioe) {
				error = 29;
			}
			catch (X509ExtensionInitException xeie) {
				error = 30;
			}
			catch (PKCSParsingException ppe) {
				error = 31;
			}
			return error;
		}
	
	
	/**
	 * Inserta en el contenedor seguro un certificado de Certificador
	 * 
	 * @param certificado - Certificado de Certificador
	 * @return
	 * 0 - Ningún error
	 * 6 - El certificado vincula la clave pública a información errónea. Compruebe el certificado
	 * 8 - El certificado no es de autoridad
	 * 12 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 14 - Ya existe un certificado con el mismo ISSUER y N_SERIE
	 * 21 - Certificado revocado
	 * 22 - No se pudo recuperar el certificado de CA con el AuthorityKeyIdentifier especificado
	 * 27 - No existe el algoritmo especificado
	 * 30 - Error al manejar las extensiones X509. La librería dará mas información del error
	 * 32 - El certificado ha caducado.
	 * 33 - El certificado aún no es válido
	 * 34 - Verificación errónea de la firma del certificado
	 * 35 - Clave no válida.
	 * 52 - El certificado no incluye la extensión BasicConstraints
 */
		public int insertRootCertificate(byte[] certificado) {
			int error = 0;
			try {
				X509Certificate cert = new X509Certificate(certificado);

				
				String alias = cert.getIssuerDN().toString()+cert.getSerialNumber().toString();
				
				BasicConstraints BC = (BasicConstraints)cert.getExtension(BasicConstraints.oid);
				
				if (BC==null) {
					//No es una CA
					return error = 52;
				} else 	if (BC.ca()) {
					//Es una CA
					cert.checkValidity();
					int revocado = isRevoked(cert);
					if (revocado==0) {
						boolean encontrado = false;
						Vector listaAlias = new Vector();
						error = getAliasKeyStore(listaAlias);
						for (int i=0; i<listaAlias.size(); i++) {
							if (alias.equals(listaAlias.elementAt(i))) {
								encontrado = true;
								break;
							}
						}
						
						if (!encontrado) {
							repositorio.setCertificateEntry(alias,cert); 
						} else {
							error = 14;
						}

					} else {
						error = revocado;
					}
					
				} else {
					//No es una CA
					error = 8;
				}

				recordKeyStore();

			} catch (CertificateExpiredException cee) {
				error = 32;
			}
			catch (CertificateNotYetValidException cnyve) {
				error = 33;
			}
			catch (CertificateException ce) {
				error = 6;
			}			

			catch (KeyStoreException kse) {
				error = 12;
			}
			catch (X509ExtensionInitException xeie) {
				error = 30;
			}
			
			return error;
		}
	
	/**
	 * Inserta clave privada y su certificado en el contenedor seguro (formato PKCS12)
	 * 
	 * @param p12In - Contiene el Certificado y su Clave Privada
	 * @param passP12 - Contraseña del PKCS12
	 * @return
	 * 0 - Ningún error
	 * 12 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 14 - Ya existe un certificado con el mismo ISSUER y N_SERIE
	 * 21 - Certificado revocado
	 * 22 - No se pudo recuperar el certificado de CA con el AuthorityKeyIdentifier especificado
	 * 25 - El proveedor especificado no está disponible en ese sistema
	 * 27 - No existe el algoritmo especificado
	 * 29 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 32 - El certificado ha caducado.
	 * 33 - El certificado aún no es válido
	 * 34 - Verificación errónea de la firma del certificado
	 * 35 - Clave no válida.
	 * 37 - Error al manejar CRL
	 * 40 - No se encuentra el fichero
	 * 47 - Clave incorrecta ó contenedor seguro corrupto
	 */
		public int insertKeyEntry(byte[] p12In, String passP12) {
			int error = 0;
			
			try {
				ByteArrayInputStream pkcs12 = new ByteArrayInputStream(p12In);
				PKCS12 p12 = new PKCS12(pkcs12);
				p12.decrypt(passP12.toCharArray());
				CertificateBag[] certBag = null;
				certBag = p12.getCertificateBags();
				X509Certificate cert = null;
				cert  = certBag[0].getCertificate();
				String alias = cert.getIssuerDN().toString()+cert.getSerialNumber().toString();
				
				X509Certificate[] chain = new X509Certificate[1];
				chain[0] = cert;
				
				
				cert.checkValidity();
				int revocado = isRevoked(cert);
				if (revocado==0) {
					boolean encontrado = false;
					Vector listaAlias = new Vector();
					error = getAliasKeyStore(listaAlias);
					for (int i=0; i<listaAlias.size(); i++) {
						if (alias.equals(listaAlias.elementAt(i))) {
							encontrado = true;
							break;
						}
					}
					
					if (!encontrado) {
						KeyBag kB = p12.getKeyBag();
						
						PrivateKey pKey = kB.getPrivateKey();
						
						repositorio.setKeyEntry(alias, pKey, passContenedorSeguro.toCharArray(), chain);
					} else {
						error = 14;
					}

					pkcs12.close();
					recordKeyStore();
				} else {
					error = revocado;
				}			
			}
			catch (KeyStoreException kse) {
				error = 12;
				}
			catch (PKCSException pkcse) {
				error = 47;
				}
			catch (CertificateExpiredException cee) {
				error = 32;}
			catch (CertificateNotYetValidException cnyve) {
				error = 33;}
			catch (FileNotFoundException fnfe) {
				error = 40;}
			catch (IOException ioe) {
				error = 29;}
			return error;
		}
	
	/**
	 * Devuelve todos los pares Issuer-Serial que se encuentran en el contenedor seguro
	 * 
	 * @param issuerOut - Conjunto de Issuer de Certificados almacenados en contenedor
	 * @param snOut - Conjunto de SerialNumber de Certificados almacenados en contenedor
	 * @return
	 * 0 - Ningún error
	 * 10 - El contenedor seguro no contiene certificados o el almacén de certificados está corrompido
	 * 42 - El certificado especificado no es válido
	 * 56 - Error al a la hora de crear el certificado
	 */
		public int enumCertsCS(Vector issuerOut, Vector snOut) {
			int error = 0;
			Vector aliases = new Vector();
			
			error = getAliasKeyStore(aliases);
			if (aliases.size()==0) {
				return error = 10;
			}
			
			try {
				for (int i=0; i<aliases.size(); i++) {
					ByteArrayOutputStream certOut = new ByteArrayOutputStream();
					int getcert = getCertificate((String)aliases.elementAt(i),certOut);
					if (getcert==0) {
					} else {
						error = getcert;
						if (error != 0) return error;
					}
					
					X509Certificate x509cert = new X509Certificate(certOut.toByteArray());
					
					if (x509cert!=null) {
						Principal issuer = x509cert.getIssuerDN();
						BigInteger sn = x509cert.getSerialNumber();
						issuerOut.addElement(issuer);
						snOut.addElement(sn);			
					}
					certOut.close();
				}
			}
			catch (CertificateException ce) {
				error = 42;
				
			}
			catch (IOException ioe) {
				error = 56;
			}
			return error;
		}
		
	
	
	/**
	 * Abre el contenedor seguro a partir de su path y password
	 * 
	 * Antes de operar con un contenedor seguro se deberá hacer una llamada a getInstance(p,d) para acceder al contenedor seguro que se desea.
	 * 
	 * @return
	 * 0 - Ningún error
	 * 2 - El contenedor seguro no existe. Puede que lo haya eliminado con anterioridad, no sea el path de inicialización correcto o no disponga de permisos de acceso
	 * 27 - No existe el algoritmo especificado
	 * 28 - Error en el certificado. Compruebe el certificado
	 * 11 - El puntero al contenedor seguro es nulo
	 */
		public synchronized int openKeyStore() {
			int error = 0;
			
			if (repositorio==null) {
				return error = 11;
			} else {
				try {
					File ficheroks = new File (pathContenedorSeguro+"jce.keystore");
	
					if (!ficheroks.exists()) {
						error = 2;
						return error;
					} else {
						FileInputStream ff = new FileInputStream(ficheroks);			
						repositorio.load(ff, passContenedorSeguro.toCharArray());
						ff.close();
						
					}
				}
				catch (NullPointerException npe) {
					npe.printStackTrace();
				}
				catch (CertificateException ce) {
					error = 28;
				}
				catch (NoSuchAlgorithmException nsae) {
					error = 27;
				}
				catch (IOException ioe) {
					error = 11;
				}
			}
			return error;
		}
	
	
	/**
	 * Recupera el certificado del contenedor seguro especificado por su ISSUER y SN
	 * 
	 * @param issuerIn - ISSUER del Certificado a recuperar
	 * @param snIn - SerialNumber del Certificado a recuperar
	 * @param certOut - Certificado recuperado
	 * @return
	 * 0 - Ningún error
	 * 13 - El certificado buscado no está presente en este contenedor seguro
	 * 42 - El certificado especificado no es válido
	 * 56 - Error al a la hora de crear el certificado
	 */
		public int getCertCS(String issuerIn, String snIn, ByteArrayOutputStream certOut) {
			int error = 0;
			try {
				boolean encontrado = false;
				Vector aliases = new Vector();
				error = getAliasKeyStore(aliases);
				
				for (int i=0; i<aliases.size(); i++) {
					ByteArrayOutputStream certSalida = new ByteArrayOutputStream();
					int getcert = getCertificate((String)aliases.elementAt(i),certSalida);
					if (getcert==0) {
					} else {
						error = getcert;
						if (error != 0) return error;
					}
					
					X509Certificate x509cert = new X509Certificate(certSalida.toByteArray());
	
					if (x509cert.getIssuerDN().toString().equals(issuerIn) && x509cert.getSerialNumber().toString().equals(snIn)) {
						certOut.write(x509cert.toByteArray());
						encontrado = true;
						break;
					}
					certSalida.close();
				}
				if (!encontrado) return error = 13;
			}
			catch (IOException ioe) {
				error = 56;
			
			}
			catch (CertificateException ce) {
				error = 42;
			}
			return error;
		}
	
	
	
	/**
	 * Recupera el Certificado de Certificador que certifica al certificado dado
	 * 
	 * @param issuerIn - ISSUER del Certificado de Autoridad
	 * @param authorityIn - Authority Key Identifier del Certificado de Autoridad
	 * @param certOut - Certificado de Certificador recuperado
	 * @return
	 * 0 - Ningún error
	 * 13 - El certificado buscado no está presente en este contenedor seguro
	 * 30 - Error al manejar las extensiones X509. La librería dará mas información del error
	 * 42 - El certificado especificado no es válido
	 */
		public int getCAFromKeyStore(String issuerIn, byte[] authorityIn, ByteArrayOutputStream certOut) {
			int error = 0;
			
			try {
				boolean encontrado = false;
				Vector aliases = new Vector();
				error = getAliasKeyStore(aliases);
				for (int i=0; i<aliases.size(); i++) {
					ByteArrayOutputStream certSalida = new ByteArrayOutputStream();
					int getcert = getCertificate((String)aliases.elementAt(i),certSalida);
					if (getcert==0) {
					} else {
						error = getcert;
						if (error != 0) return error;
					}
					X509Certificate x509cert = new X509Certificate(certSalida.toByteArray());	
				
					BasicConstraints BC = (BasicConstraints)x509cert.getExtension(BasicConstraints.oid);
					
					if (BC!=null) {
						if (BC.ca()) {
							if (authorityIn!=null) {
								SubjectKeyIdentifier ski = null;
								
								SubjectKeyIdentifier SKI = new SubjectKeyIdentifier(authorityIn);
								ski = (SubjectKeyIdentifier)x509cert.getExtension(SubjectKeyIdentifier.oid);
								// Sin SubjectKeyIdentifier solo se compara el nombre
								if (ski == null) ski = SKI;
								ski.get();
								if (x509cert.getSubjectDN().toString().equals(issuerIn) && ski.toString().equals(SKI.toString())) {
									encontrado = true;
									certOut.write(x509cert.toByteArray());			
									break;
								}
							} else {
								if (x509cert.getSubjectDN().toString().equals(issuerIn)) {
									certOut.write(x509cert.toByteArray());			
									encontrado = true;
									break;
								}							
							}
						}
					}
					certSalida.close();
				}
				if (!encontrado) return error = 13;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
			catch (CertificateException ce) {
				error = 42;
			}
			catch (X509ExtensionInitException xeie) {
				error = 30;
			}
			return error;
		}
	
	
	/**
	 * Comprobación del Certificado contra la CRL almacenada de la CA que lo emitió
	 * 
	 * @param x509cert - Certificado a comprobar
	 * @return
	 * 21 - Certificado revocado
	 * 22 - No se pudo recuperar el certificado de CA con el AuthorityKeyIdentifier especificado
	 * 23 - No se encuentra la CRL correspondiente a la CA del certificado
	 * 25 - El proveedor especificado no está disponible en ese sistema
	 * 27 - No existe el algoritmo especificado
	 * 28 - Error en el certificado. Compruebe el certificado
	 * 30 - Error al manejar las extensiones X509. La librería dará mas información del error
	 * 34 - Verificación errónea de la firma del certificado
	 * 35 - Clave no válida.
	 * 37 - Error al manejar CRL
	 * 43 - Última CA de la cadena no es el CA raiz
	 * 56 - Error al a la hora de crear el certificado
	 */
		public int isRevoked(X509Certificate x509cert) {
			int error = 0;
			try {
				if (!x509cert.getIssuerDN().equals(x509cert.getSubjectDN())) {
					String issuer = x509cert.getIssuerDN().toString();
	
	
					AuthorityKeyIdentifier aki = null;
					
					aki = (AuthorityKeyIdentifier)x509cert.getExtension(AuthorityKeyIdentifier.oid);
					ByteArrayOutputStream cacert = new ByteArrayOutputStream();
					if (aki!=null) {			
						byte[] authority = aki.getKeyIdentifier();
						
						error = getCAFromKeyStore(issuer, authority, cacert);
					} else {
						error = getCAFromKeyStore(issuer, null, cacert);
					}
					
					if (cacert.size() > 0) {
						X509Certificate CACert = new X509Certificate(cacert.toByteArray());
						x509cert.verify(CACert.getPublicKey());
						ByteArrayOutputStream hash = new ByteArrayOutputStream();
						ByteArrayOutputStream nuevohash64 = new ByteArrayOutputStream();
						String nombrecrl = CACert.getIssuerDN().toString()+CACert.getSerialNumber().toString(); 
						Miscelanea funciones = new Miscelanea();
						
						AlgoritmosHash alg = new AlgoritmosHash();			   
						alg.setAlgorithm("sha");
						funciones.newHash(alg.getAlgorithm(), nombrecrl.getBytes("ISO8859_1"), hash, true);
						
						funciones.binBase64(hash.toByteArray(), nuevohash64);
						String hashnombre = nuevohash64.toString("ISO8859_1");

						hashnombre = hashnombre.replace('/', '_');
						
						String pathcompleto = pathContenedorSeguro + hashnombre +".crl";
						
						File crl = new File(pathcompleto);
						   
						FileInputStream is = new FileInputStream(crl);		

						X509CRL x509crl = new X509CRL (is);
					   
						
						x509crl.verify(CACert.getPublicKey());
						
						if (!CACert.getIssuerDN().equals(CACert.getSubjectDN())) {
							Vector listacerts = new Vector();
		
							int errorcadena = getCertificateChain(x509crl, listacerts);
	
							if (errorcadena !=0) {
								return error = errorcadena;
							}
							
							X509Certificate[] cadena = new X509Certificate[listacerts.size()];
							
							for (int i=0; i<listacerts.size(); i++) {
								cadena[i] = (X509Certificate)listacerts.elementAt(i);	
							}
							
							if (cadena!=null) {
								
								error = comprobar(cadena);
								
							}											   			   
						}
						cacert.close();
						is.close();
						hash.close();
						nuevohash64.close();
						if (error != 0) {
							return error;
						}
						if (x509crl.isRevoked(x509cert)){
							return error = 21;
						}
						else {
							return error = 0;
						}
					} else {
						return error = 22;
					}
				}		
			} catch (X509ExtensionInitException xeie) {
				error = 30;
			}
			catch (SignatureException se) {
				error = 34;
			}
			catch (InvalidKeyException ike) {
				error = 35;
			}
			catch (NoSuchAlgorithmException nsae) {
				error = 27;
			}
			catch (NoSuchProviderException nspe) {
				error = 25;
			}
			catch (CertificateException ce) {
				error = 28;
			}
			catch (CRLException crle) {
				error = 37;
			}
			catch (FileNotFoundException fnfe) {
				error = 23;
			}
			catch (IOException ioe) {
				error = 56;
			}
			return error;
		}
	
	
	/**
	 * Comprobación de una cadena de confianza de certificados, que también indica de forma indirecta si estan o no revocados
	 * 
	 * @param certChain - Cadena de confianza del certificado
	 * @return
	 * 21 - Certificado revocado
	 * 22 - No se pudo recuperar el certificado de CA con el AuthorityKeyIdentifier especificado
	 * 25 - El proveedor especificado no está disponible en ese sistema
	 * 27 - No existe el algoritmo especificado
	 * 28 - Error en el certificado. Compruebe el certificado
	 * 30 - Error al manejar las extensiones X509. La librería dará mas información del error
	 * 32 - El certificado ha caducado.
	 * 33 - El certificado aún no es válido.
	 * 34 - Verificación errónea de la firma del certificado
	 * 35 - Clave no válida.
	 */
		public int comprobar(X509Certificate[] certChain) {
			int error = 0;
			for (int z=0; z<certChain.length; z++) {
				error = isRevoked(certChain[z]);
				if (error!=0) {
					//Se ha producido un error con un certificado
					return error;
				}
			}
			if (error == 0) {
				for (int i=0; i<certChain.length; i++) {
					try {
						certChain[i].checkValidity();
					} catch (CertificateExpiredException cee) {
						error = 32;
					} catch (CertificateNotYetValidException cnyve) {
						error = 33;
					}
					try {
						if (i < certChain.length -1) {
							certChain[i].verify(certChain[i + 1].getPublicKey());
						} else {
							certChain[i].verify();
						}
					} catch (CertificateException ce) {
						return error = 28;
					} catch (NoSuchAlgorithmException nsae) {
						return error = 27;
					} catch (InvalidKeyException ike) {
						return error = 35;
					} catch (NoSuchProviderException nspe) {
						return error = 25;
					} catch (SignatureException se) {
						return error = 34;
					}
				}
			}
			return error;
		}
	
	
	/**
	 * Recupera la clave privada correspondiente al certificado de usuario especificado por su ISSUER y SN
	 * 
	 * @param issuerIn - ISSUER del Certificado
	 * @param snIn - SerialNumber del Certificado
	 * @return
	 * Clave Privada 
	 * 
	 * Si da NULL => Hubo error
	 */
		public PrivateKey getPrivateKeyFromKeyStore(String issuerIn, String snIn) {
			 PrivateKey pk = null;
			
			boolean encontrado = false;
			String comparar = issuerIn+snIn;
			Vector aliases = new Vector();
			getAliasKeyStore(aliases);
			for (int i=0; i<aliases.size(); i++) {
				if (comparar.equals(aliases.elementAt(i))) {	
					pk = getPrivateKey(comparar);
					encontrado = true;
					break;
				}
			}
			if (!encontrado) return pk=null;
			
			return pk;
		}

	
	
	/**
	 * Elimina el certificado buscado por su ISSUER y SN
	 * 
	 * @param issuerIn - ISSUER del Certificado a eliminar
	 * @param snIn - SerialNumber del Certificado a eliminar
	 * @return
	 * 0 - Ningún error
	 * 12 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 13 - El certificado buscado no está presente en este contenedor seguro
	 */
		public int removeCertCS(String issuerIn, String snIn) {
			int error = 0;
			try {
				boolean encontrado = false;
				String alias = issuerIn+snIn;
				Vector aliases = new Vector();
				error = getAliasKeyStore(aliases);
				for (int i=0; i<aliases.size(); i++) {
					if (alias.equals(aliases.elementAt(i))) {
						encontrado = true;
						break;
					}
				}
				
				if (encontrado) {
					repositorio.deleteEntry(alias);
				}
				
				recordKeyStore();
				
				if (!encontrado) return error = 13;
				
			}
			catch (KeyStoreException kse) {
				error = 12;
			}
			return error;
		}
	
	
	/**
	 * Cambio de contraseña del contendor seguro. 
	 * 
	 * @param oldPassword - Vieja contraseña
	 * @param newPassword - Nueva contraseña
	 * @return
	 * 0 - Ningún error
	 * 2 - El contenedor seguro no existe. Puede que lo haya eliminado con anterioridad, no sea el path de inicialización correcto o no disponga de permisos de acceso
	 * 11 - El puntero al contenedor seguro es nulo o la contraseña anterior no es correcta
	 * 12 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 15 - No se puede cambiar la contraseña del contenedor seguro. Compruebe que ha introducido la contraseña anterior correcta
	 * 27 - No existe el algoritmo especificado
	 * 28 - Error en el certificado. Compruebe el certificado
	 * 41 - La clave privada es incorrecta
	 */
		public synchronized int changePasswordCS(String oldPassword, String newPassword) {
			int error = 0;
			try {
				if (oldPassword.equals(passContenedorSeguro)) {
					File ficheroks = new File (pathContenedorSeguro+"jce.keystore");
					FileInputStream fic = new FileInputStream(ficheroks);
					if (!ficheroks.exists()) {
						error = 2;
						return error;
					} else {
						repositorio.load(fic, passContenedorSeguro.toCharArray());
						Enumeration conjunto = repositorio.aliases();
						String aliasTemporal = null;
						Key keyTemporal = null;
						X509Certificate certTemporal = null;
						X509Certificate[] cadenaTemporal = null;
						
						while (conjunto.hasMoreElements()) {
							aliasTemporal = (String)conjunto.nextElement();
							
							if (repositorio.isKeyEntry(aliasTemporal)) {
								keyTemporal = repositorio.getKey(aliasTemporal, oldPassword.toCharArray());
								
								certTemporal = (X509Certificate)repositorio.getCertificate(aliasTemporal);
								cadenaTemporal = new X509Certificate[1];
								cadenaTemporal[0] = certTemporal;
								repositorio.deleteEntry(aliasTemporal);
								repositorio.setKeyEntry(aliasTemporal, keyTemporal,newPassword.toCharArray(), cadenaTemporal);
							}
						}
						fic.close();
						FileOutputStream foc = new FileOutputStream(ficheroks);
						repositorio.store(foc, newPassword.toCharArray());
						foc.close();
						passContenedorSeguro = newPassword;
					}
				} else {
					error = 11;
				}

			} catch (IOException ioe) {	
				error = 15;
			}
			catch (UnrecoverableKeyException urke) {
				error = 41;
			}
			catch (NullPointerException npe) {
				error = 11;
			}
			catch (CertificateException ce) {
				error = 28;
			}
			catch (NoSuchAlgorithmException nsae) {
				error = 27;
			}
			catch (KeyStoreException kse) {
				error = 12;
			}
			return error;
		}
	
	
	/**
	 * Importado de contenedores PKCS#12
	 * 
	 * @param pkcs12 - Array que se desea introducir en el contenedor
	 * @param passIn - Password para el PKCS12
	 * @param pkOut - Vector donde se añade la Clave Privada (PrivateKey) del PKCS12
	 * @param certOut - Certificado contenido en el PKCS12
	 * @return
	 * 0 - Ningún error
	 * 31 - El contenedor, fichero o stream no coincide con su descripcion.
	 * 38 - Contraseña opcional de entrada incorrecta, se necesita una válida
	 * 56 - Error al a la hora de crear el certificado
	 */
		public int importPKCS12(byte[] pkcs12, String passIn, Vector pkOut, ByteArrayOutputStream certOut) {
			int error = 0;
			
			try {
				ByteArrayInputStream bis = new ByteArrayInputStream(pkcs12);
				PKCS12 p12 = new PKCS12(bis);
				p12.decrypt(passIn.toCharArray());
				CertificateBag[] certBag = p12.getCertificateBags();
				CertificateBag cert = certBag[0];
				X509Certificate x509cert = null;
				x509cert  = cert.getCertificate();
				KeyBag kB = p12.getKeyBag();
				pkOut.addElement(kB.getPrivateKey());
				certOut.write(x509cert.toByteArray());
				bis.close();
				certOut.close();
			} catch (IOException ioe) {
				error = 56;
			}
			catch (PKCSParsingException ppe) {
				error = 31;
			}
			catch (PKCSException pe) {
				error = 38;
			}
			return error;
		}
	
	/**
	 * Exportado de contenedores PKCS#12
	 * 
	 * @param certIn - Certificado que desea exportar
	 * @param pkeyin - Clave privada asociada al certificado que desea exportar
	 * @param pass12 - Contraseña para acceder al archivo PKCS#12 que va a generar
	 * @param pfx - Archivo PKCS#12 que contiene el certificado y su clave privada, cifrada por la contraseña pass12
	 * @return
	 * 0 - Ningún error
	 * 28 - Error en el certificado. Compruebe el certificado
	 * 31 - El contenedor, fichero o stream no coincide con su descripción.
	 * 38 - Contraseña opcional de entrada incorrecta, se necesita una válida
	 * 56 - Error al a la hora de crear el certificado
	 */
		private int exportPKCS12(byte[] certIn, PrivateKey pkeyin, String pass12, ByteArrayOutputStream pfx) {
			int error = 0;
			
			try {
				
				KeyBag keyBag = new KeyBag(pkeyin);
				CertificateBag[] certBags = new CertificateBag[1];
				X509Certificate x509cert = new X509Certificate(certIn);
				certBags[0] = new CertificateBag(x509cert);
				PKCS12 p12 = new PKCS12(keyBag, certBags);
				p12.encrypt(pass12.toCharArray());
				p12.writeTo(pfx);
			} catch (CertificateException ce) {
				error=28;
			}
			catch (IOException ioe) {
				error = 56;
			}
			catch (PKCSParsingException ppe) {
				error = 31;
			}
			catch (PKCSException pe) {
				error = 38;
			}
			return error;
		}
	
	/**
	 * Exportado de contenedores PKCS#12
	 * 
	 * @param issuerIn - ISSUER del certificado que desea exportar
	 * @param snIn - SerialNumber del certificado que desea exportar
	 * @param pass12 - Contraseña para acceder al archivo PKCS#12 que va a generar
	 * @param pfx - Archivo PKCS#12 que contiene el certificado y su clave privada, cifrada por la contraseña pass12
	 * @return
	 * 0 - Ningún error
	 * 19 - No existe ninguna clave privada asociada a ese certificado
	 * 28 - Error en el certificado. Compruebe el certificado
	 * 31 - El contenedor, fichero o stream no coincide con su descripción.
	 * 38 - Contraseña opcional de entrada incorrecta, se necesita una válida
	 * 56 - Error al a la hora de crear el certificado
	 */
		public int exportPKCS12(String issuerIn, String snIn, String pass12, ByteArrayOutputStream pfx) {
			int error = 0;
			try {
				PrivateKey pkeyin = getPrivateKeyFromKeyStore(issuerIn, snIn);
				
				if (pkeyin==null) {
					error = 19;
				} else {
					ByteArrayOutputStream cert = new ByteArrayOutputStream();
					int errorcert = getCertCS(issuerIn, snIn, cert);
					if (errorcert==0) {
					} else {
						error = errorcert;
						if (error != 0) return error;
					}
					
					X509Certificate x509cert = new X509Certificate(cert.toByteArray());
					
					KeyBag keyBag = new KeyBag(pkeyin);
					CertificateBag[] certBags = new CertificateBag[1];
					certBags[0] = new CertificateBag(x509cert);
					PKCS12 p12 = new PKCS12(keyBag, certBags);
					p12.encrypt(pass12.toCharArray());
					p12.writeTo(pfx);
					pfx.close();
					cert.close();
				}
			} catch (CertificateException ce) {
				error=28;
			}
			catch (IOException ioe) {
				error = 56;
			}
			catch (PKCSParsingException ppe) {
				error = 31;
			}
			catch (PKCSException pe) {
				error = 38;
			}
			return error;
		}
	
	
	/**
	 * Obtencion de certificados de LDAP
	 * 
	 * @param servidor - IP ó Nombre DNS dónde reside el servidor LDAP
	 * @param puerto - Puerto por el que escucha el servidor
	 * @param login - Usuario de conexión al servidor
	 * @param ldappass - Password
	 * @param rama - atributo sobre el cual se realiza la búsqueda (ejC,O,OU,...) en principio solo es válida la C
	 * @param nombreat - nombre del país (ej en España es ES)
	 * @param valorat - Base de la búsqueda
	 * @param certOut - Contenido obtenido del atributo cACertificate
	 * @return
	 * 0 - Ningún error
	 * 36 - No se pudo completar con éxito la operación LDAP. Consulte la documentación.
	 * 51 - El servidor no ha devuelto ningún resultado en la búsqueda
	 * 56 - No se puede escribir. Error al a la hora de crear el certificado
	 */
		public int extractCert_LDAP (String servidor, int puerto, String login, String ldappass, String rama, String nombreat, String valorat, ByteArrayOutputStream certOut) {
			int error=0;
			try {
				boolean encontrado = false;
				LDAPConnection ldap = new LDAPConnection();
				ldap.connect(servidor, puerto, login, ldappass);
				
				String ramanombre = rama+"="+nombreat;
				
			
				LDAPSearchResults res = ldap.search (valorat, LDAPConnection.SCOPE_SUB, ramanombre, null, false);
				
				while (res.hasMoreElements()){
					
					LDAPEntry findEntry = null;
					findEntry = res.next();		
					LDAPAttributeSet findAttrs = findEntry.getAttributeSet();
					Enumeration enumAttrs = findAttrs.getAttributes();
					LDAPAttribute anAttr = null;	
								
					while(enumAttrs.hasMoreElements()){	
				
						anAttr = (LDAPAttribute)enumAttrs.nextElement();
						String attrName = anAttr.getName();
						if(attrName.equalsIgnoreCase("cACertificate")){
							Enumeration enumVals = anAttr.getByteValues();
							while(enumVals.hasMoreElements()){
								encontrado = true;
								byte[] aVal = (byte[])enumVals.nextElement();
								certOut.write(aVal);
							}
						}
					}
				}
				certOut.close();
				ldap.disconnect();
				
				if (!encontrado) return error = 51;
			}		
			catch(LDAPException ldape){
				error=36;
			}	
			catch (IOException ioe) {
				error = 56;
			}
			return error;
		}
	
	
	/**
	 * Obtencion de CRLs de LDAP
	 * 
	 * @param servidor - IP ó Nombre DNS dónde reside el servidor LDAP
	 * @param puerto - Puerto por el que escucha el servidor
	 * @param login - Usuario de conexión al servidor
	 * @param ldappass - Password
	 * @param rama - atributo sobre el cual se realiza la búsqueda (ejC,O,OU,...) en principio solo es válida la C
	 * @param nombreat - nombre del país (ej en España es ES)
	 * @param valorat - Base de la búsqueda
	 * @param crlOut - Contenido obtenido del atributo certificateRevocationList
	 * @return
	 * 0 - Ningún error
	 * 36 - No se pudo completar con éxito la operación LDAP. Consulte la documentación.
	 * 51 - El servidor no ha devuelto ningún resultado en la búsqueda
	 * 56 - No se puede escribir. Error al a la hora de crear el certificado
	 */
		public int extractCrl_LDAP (String servidor, int puerto, String login, String ldappass, String rama, String nombreat, String valorat, ByteArrayOutputStream crlOut) {
			int error=0;
			try {
				boolean encontrado = false;
				LDAPConnection ldap = new LDAPConnection();
				ldap.connect(servidor, puerto, login, ldappass);
				
				String ramanombre = rama+"="+nombreat;
				
			
				LDAPSearchResults res = ldap.search (valorat, LDAPConnection.SCOPE_SUB, ramanombre, null, false);
				
				while (res.hasMoreElements()){
					
					LDAPEntry findEntry = null;
					findEntry = res.next();		
					LDAPAttributeSet findAttrs = findEntry.getAttributeSet();
					Enumeration enumAttrs = findAttrs.getAttributes();
					LDAPAttribute anAttr = null;	
								
					while(enumAttrs.hasMoreElements()){	
				
						anAttr = (LDAPAttribute)enumAttrs.nextElement();
						String attrName = anAttr.getName();
						if(attrName.equalsIgnoreCase("certificateRevocationList")){
							Enumeration enumVals = anAttr.getByteValues();
							while(enumVals.hasMoreElements()){
								encontrado = true;
								byte[] aVal = (byte[])enumVals.nextElement();
								crlOut.write(aVal);	
							}
						}
					}
				}
				crlOut.close();
				ldap.disconnect();
				
				if (!encontrado) return error = 51;
			}		
			catch(LDAPException ldape){
				error=36;
			}	
			catch (IOException ioe) {
				error = 56;
			}
			return error;
		}
	
	
	/**
	 * Obtencion de ARLs de LDAP
	 * 
	 * @param servidor - IP ó Nombre DNS dónde reside el servidor LDAP
	 * @param puerto - Puerto por el que escucha el servidor
	 * @param login - Usuario de conexión al servidor
	 * @param ldappass - Password
	 * @param rama - atributo sobre el cual se realiza la búsqueda (ejC,O,OU,...) en principio solo es válida la C
	 * @param nombreat - nombre del país (ej en España es ES)
	 * @param valorat - Base de la búsqueda
	 * @param crlOut - Contenido obtenido del atributo authorityRevocationList
	 * @return
	 * 0 - Ningún error
	 * 36 - No se pudo completar con éxito la operación LDAP. Consulte la documentación.
	 * 51 - El servidor no ha devuelto ningún resultado en la búsqueda
	 * 56 - No se puede escribir. Error al a la hora de crear el certificado
	 */
		public int extractArl_LDAP (String servidor, int puerto, String login, String ldappass, String rama, String nombreat, String valorat, ByteArrayOutputStream crlOut) {
			int error=0;
			try {
				boolean encontrado = false;
				LDAPConnection ldap = new LDAPConnection();
				ldap.connect(servidor, puerto, login, ldappass);
				
				String ramanombre = rama+"="+nombreat;
				
			
				LDAPSearchResults res = ldap.search (valorat, LDAPConnection.SCOPE_SUB, ramanombre, null, false);
				
				while (res.hasMoreElements()){
					
					LDAPEntry findEntry = null;
					findEntry = res.next();		
					LDAPAttributeSet findAttrs = findEntry.getAttributeSet();
					Enumeration enumAttrs = findAttrs.getAttributes();
					LDAPAttribute anAttr = null;
								
					while(enumAttrs.hasMoreElements()){	
				
						anAttr = (LDAPAttribute)enumAttrs.nextElement();
						String attrName = anAttr.getName();
						if(attrName.equalsIgnoreCase("authorityRevocationList")){
							Enumeration enumVals = anAttr.getByteValues();
							while(enumVals.hasMoreElements()){
								encontrado = true;
								byte[] aVal = (byte[])enumVals.nextElement();
								crlOut.write(aVal);	
							}
						}
					}
				}
				crlOut.close();
				ldap.disconnect();
				
				if (!encontrado) return error = 51;
			}		
			catch(LDAPException ldape){
				error=36;
			}	
			catch (IOException ioe) {
				error = 56;
			}
			return error;
		}
	
	
	/**
	 * Obtencion de certificados de usuario de LDAP
	 * 
	 * @param servidor - IP ó Nombre DNS dónde reside el servidor LDAP
	 * @param puerto - Puerto por el que escucha el servidor
	 * @param login - Usuario de conexión al servidor
	 * @param ldappass - Password
	 * @param rama - atributo sobre el cual se realiza la búsqueda (ejC,O,OU,...) en principio solo es válida la C
	 * @param nombreat - nombre del país (ej en España es ES)
	 * @param valorat - Base de la búsqueda
	 * @param certOut - Contenido obtenido del atributo userCertificate;binary
	 * @return
	 * 0 - Ningún error
	 * 36 - No se pudo completar con éxito la operación LDAP. Consulte la documentación.
	 * 51 - El servidor no ha devuelto ningún resultado en la búsqueda
	 * 56 - No se puede escribir. Error al a la hora de crear el certificado
	 */
		public int extractUserCertificate_LDAP (String servidor, int puerto, String login, String ldappass, String rama, String nombreat, String valorat, ByteArrayOutputStream certOut) {
			int error=0;
			try {
				boolean encontrado = false;
				LDAPConnection ldap = new LDAPConnection();
				ldap.connect(servidor, puerto, login, ldappass);
				
				String ramanombre = rama+"="+nombreat;
				
			
				LDAPSearchResults res = ldap.search (valorat, LDAPConnection.SCOPE_SUB, ramanombre, null, false);
				
				while (res.hasMoreElements()){
					
					LDAPEntry findEntry = null;
					findEntry = res.next();		
					LDAPAttributeSet findAttrs = findEntry.getAttributeSet();
					Enumeration enumAttrs = findAttrs.getAttributes();
					LDAPAttribute anAttr = null;
								
					while(enumAttrs.hasMoreElements()){	
				
						anAttr = (LDAPAttribute)enumAttrs.nextElement();
						String attrName = anAttr.getName();
						if(attrName.equalsIgnoreCase("userCertificate;binary")){
							Enumeration enumVals = anAttr.getByteValues();
							while(enumVals.hasMoreElements()){
								encontrado = true;
								byte[] aVal = (byte[])enumVals.nextElement();
								certOut.write(aVal);
							}
						}
					}
				}
				certOut.close();
				ldap.disconnect();
				
				if (!encontrado) return error = 51;
			}		

			catch(LDAPException ldape){
				error=36;
			}	
			catch (IOException ioe) {
				error = 56;
			}
			return error;
		}
	
	
	/**
	 * Recupera la PrivateKey de un Certificado de PKCS12
	 * 
	 * @param path - Directorio en el que se encuentra el certificado
	 * @param fichero - Nombre del fichero que contiene el certificado
	 * @param pass - Password del documento
	 * @return
	 * Clave Privada. Si da NULL => Hubo error
	 */
		public PrivateKey getPrivateKeyFromPKCS12File(String path, String fichero, String pass) {
			PrivateKey pKey = null;
			
			try {
				
				
				if (!path.endsWith(File.separator)) {
					path += File.separator;
				}
				
				File fcertificado = new File(path+fichero);

				FileInputStream ff = new FileInputStream(fcertificado);
				byte[] pkcs12 = new byte[(int)fcertificado.length()];
				ff.read(pkcs12);
				ff.close();
				
				
				ByteArrayInputStream bis = new ByteArrayInputStream(pkcs12);
				PKCS12 p12 = new PKCS12(bis);
				p12.decrypt(pass.toCharArray());
				
				CertificateBag[] certBag = p12.getCertificateBags();
				CertificateBag.getCertificates(certBag);
				KeyBag kB = p12.getKeyBag();
				
				pKey = kB.getPrivateKey();
				bis.close();
			} 
			catch (FileNotFoundException fnfe) {
				fnfe.printStackTrace();
			} 
			catch (IOException ioe) {
				ioe.printStackTrace();
			}
			catch (PKCSParsingException ppe) {
			}
			catch (PKCSException pe) {
			}
			
			return pKey;
		}
	
	
	/**
	 * Generación de PKCS#10 parcial. Genera un par de claves RSA según el tamaño indicado
	 * 
	 * @param DNIn - Nombre Unico parcial, con el formato: "C=,O=,OU=,ST=,L=,CN="
	 * @param longitud - Tamaño de la clave según las especificaciones indicadas
	 * @param pkcs10 - Certificado PKCS#10
	 * @return
	 * 0 - Ningún error
	 * 26 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 27 - No existe el algoritmo especificado
	 * 30 - Error al manejar las extensiones X509. La librería dará mas información del error
	 * 34 - Verificación errónea de la firma del certificado
	 * 35 - Clave no válida.
	 * 39 - Error de codificación del PKCS#10. La llibrería dará más información del error
	 * 42 - El certificado especificado no es válido
	 * 56 - Error al a la hora de crear el certificado
	 * 61 - DN incorrecto. Contiene el carácter ñ
	 * 62 - La longitud del país debe ser 2 caracteres
	 */		
		public int requestPKCS10(String DNIn, int longitud, ByteArrayOutputStream pkcs10) {
			int error = 0;
			Name subject = new Name();
			if (DNIn.indexOf("ñ")!=-1 || DNIn.indexOf("Ñ")!=-1) {
				return error = 61;
			}
			StringTokenizer st = new StringTokenizer(DNIn, ",");
			
			String c = "";
			String o = "";
			String ou = "";
			String cn = "";
			String email = "";
			String l = "";
			String prov = "";
			
			while (st.hasMoreElements()) {
				String campo = (String)st.nextElement();
				String etiqueta = campo.substring(0, campo.indexOf("=")).trim();
				
				if (etiqueta.equalsIgnoreCase("C") || etiqueta.equalsIgnoreCase("Country") ) {
					if (campo.substring(campo.indexOf("=")+1, campo.length()).length()>2) {
						return error = 62;
					} else {
						c = campo.substring(campo.indexOf("=")+1, campo.length());
					}
				}
				if (etiqueta.equalsIgnoreCase("O") || etiqueta.equalsIgnoreCase("Organization") ) {
					o = campo.substring(campo.indexOf("=")+1, campo.length());
				}
				if (etiqueta.equalsIgnoreCase("OU") || etiqueta.equalsIgnoreCase("Org-unit") ) {
					ou = campo.substring(campo.indexOf("=")+1, campo.length());
				}
				if (etiqueta.equalsIgnoreCase("CN") || etiqueta.equalsIgnoreCase("Common-name") ) {
					cn = campo.substring(campo.indexOf("=")+1, campo.length());
				}
				if (etiqueta.equalsIgnoreCase("EA") || etiqueta.equalsIgnoreCase("Email") ) {
					email = campo.substring(campo.indexOf("=")+1, campo.length());
				}
				if (etiqueta.equalsIgnoreCase("L") || etiqueta.equalsIgnoreCase("Locality") ) {
					l = campo.substring(campo.indexOf("=")+1, campo.length());
				}
				if (etiqueta.equalsIgnoreCase("ST") || etiqueta.equalsIgnoreCase("State") ) {
					prov = campo.substring(campo.indexOf("=")+1, campo.length());
				}
			
			}	
			

			if (!c.equals("")) {
				subject.addRDN(ObjectID.country, c);
			}
			if (!o.equals("")) {
				subject.addRDN(ObjectID.organization, o);
			}
			if (!ou.equals("")) { 
				subject.addRDN(ObjectID.organizationalUnit, ou);
			}
			if (!cn.equals("")) {
				subject.addRDN(ObjectID.commonName, cn);
			}
			if (!email.equals("")) {
				subject.addRDN(ObjectID.emailAddress, email);
			}
			if (!l.equals("")) {
				subject.addRDN(ObjectID.locality, l);
			}
			if (!prov.equals("")) {
				subject.addRDN(ObjectID.stateOrProvince, prov);
			}				
			
			
			try {
				AlgoritmosAsimetricos alg = new AlgoritmosAsimetricos();
				alg.setAlgorithm("RSAENCRYPTION");
				
				KeyPair kp = generateKeyPair(alg.getAlgorithm().getImplementationName(),longitud);
				CertificateRequest request = new CertificateRequest(kp.getPublic(), subject);
				Attribute[] attributes = new Attribute[1];
				
				
				KeyUsage keyUsage = new KeyUsage(11);
				ExtendedKeyUsage eku = new ExtendedKeyUsage();
				eku.addKeyPurposeID(ExtendedKeyUsage.clientAuth);
				eku.addKeyPurposeID(ExtendedKeyUsage.emailProtection);
				
				
				ExtensionRequest extensionRequest = new ExtensionRequest();
				NetscapeCertType netCert = new NetscapeCertType();
				netCert.setCertType(NetscapeCertType.S_MIME);
				extensionRequest.addExtension(keyUsage);
				extensionRequest.addExtension(eku);
				extensionRequest.addExtension(netCert);
				
				attributes[0] = new Attribute(extensionRequest);
				
				
				request.setAttributes(attributes);
				request.sign(AlgorithmID.sha1WithRSAEncryption, kp.getPrivate());
				
				request.writeTo(pkcs10);
				
				Miscelanea funciones = new Miscelanea();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				AlgoritmosHash hashAlg = new AlgoritmosHash();
				hashAlg.setAlgorithm("SHA");
				funciones.newHash(hashAlg.getAlgorithm(), kp.getPublic().getEncoded(), baos, true);
				
				X509Certificate[] chain = new X509Certificate[1];
				X509Certificate x509certp10 = new X509Certificate();
				
				GregorianCalendar date = new GregorianCalendar();
				x509certp10.setValidNotBefore(date.getTime());
				date.add(Calendar.YEAR, 1);
				x509certp10.setValidNotAfter(date.getTime());
				x509certp10.setPublicKey(kp.getPublic());
				
				double doble = Math.random();
				String tempserial = ""+doble;
				
				x509certp10.setSerialNumber(new BigInteger(tempserial.substring(tempserial.indexOf(".")+1, tempserial.length())));
				Name issuer = new Name();
				issuer.addRDN(ObjectID.caIssuers,"Petición de PKCS10");
				x509certp10.setIssuerDN(issuer);
				x509certp10.setSubjectDN(subject);
				
				x509certp10.sign(AlgorithmID.sha1WithRSAEncryption, kp.getPrivate());
				chain[0] = x509certp10;
				
				repositorio.setKeyEntry(baos.toString("ISO8859_1"), kp.getPrivate(), passContenedorSeguro.toCharArray(), chain);
				
				pkcs10.close();
				baos.close();
				recordKeyStore();
			}
			catch (NoSuchAlgorithmException nsae) {
				error = 27;
			}
			catch (InvalidKeyException ike) {
				error = 35;
			}
			catch (CertificateException ce) {
				error = 42;
			}
			catch (X509ExtensionException xee) {
				error = 30;
			}
			catch (CodingException ce) {
				error = 39;
			}
			catch (SignatureException se) {
				error = 34;
			}
			catch (KeyStoreException kse) {
				error = 26;
			}
			catch (IOException ioe) {
				error = 56;
			}
			return error;
		}
	
	
	/**
	 * Sustitución del certificado PKCS#10 por el certificado de usuario
	 * 
	 * @param pkcs10 - Certificado de usuario enviado por la CA
	 * @return
	 * 0 - Ningún error
	 * 21 - Certificado revocado
	 * 22 - No se pudo recuperar el certificado de CA con el AuthorityKeyIdentifier especificado
	 * 25 - El proveedor especificado no está disponible en ese sistema
	 * 26 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 27 - No existe el algoritmo especificado
	 * 30 - Error al manejar las extensiones X509. La librería dará mas información del error
	 * 32 - El certificado ha caducado.
	 * 33 - El certificado aún no es válido
	 * 34 - Verificación errónea de la firma del certificado
	 * 35 - Clave no válida.
	 * 37 - Error al manejar CRL
	 * 56 - Error al a la hora de crear el certificado	
	 */		
		public int insertPKCS10(X509Certificate pkcs10) {
			int error = 0;
			String aliasp10;
			try {
				Miscelanea funciones = new Miscelanea();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				AlgoritmosHash hashAlg = new AlgoritmosHash();
				hashAlg.setAlgorithm("SHA");
				funciones.newHash(hashAlg.getAlgorithm(), pkcs10.getPublicKey().getEncoded(), baos, true);
				
				PrivateKey pkey = getPrivateKey(baos.toString("ISO8859_1"));
				
				aliasp10 = pkcs10.getIssuerDN().toString()+pkcs10.getSerialNumber().toString();

				X509Certificate[] cadena = new X509Certificate[1];
				cadena[0] = pkcs10;
				
				
				pkcs10.checkValidity();
				error = isRevoked(pkcs10);
				if (error!=0) {
					return error;
				}

				repositorio.setKeyEntry(aliasp10, pkey, passContenedorSeguro.toCharArray(), cadena);
				repositorio.deleteEntry(baos.toString("ISO8859_1"));
				baos.close();
				recordKeyStore();
				
			} catch (CertificateExpiredException cee) {
				error = 32;
			}
			catch (CertificateNotYetValidException cnyve) {
				error = 33;
			}

			catch (KeyStoreException kse) {
				error = 26;
			}
			catch (IOException ioe) {
				error = 56;
			}
			return error;
		}
	
	
	/**
	 * Obtiene la cadena completa de certifiados de Certificadores hasta la raiz, por la que estan confiados.
	 * 
	 * @param cert - certificado buscado
	 * @param cadena - cadena de certificados obtenida
	 * @return
	 * 0 - Ningún error
	 * 26 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 28 - Error en el certificado. Compruebe el certificado
	 * 43 - Última CA de la cadena no es el CA raiz
	 * 56 - Error al a la hora de crear el certificado
	 */
		public int getCertificateChain(X509Certificate cert, Vector cadena) {
			int error = 0;
			Vector v = new Vector();
			boolean encontrado = false;
			ByteArrayOutputStream aki;
			ByteArrayOutputStream ski;
			
			try {
				Enumeration aliases = repositorio.aliases();
				X509Certificate certAux = null;
				
				
				v.addElement(new X509Certificate(cert.toByteArray()));
				
				
				while (aliases.hasMoreElements() && !encontrado) {
					String alias = (String)aliases.nextElement();
					certAux = (X509Certificate)repositorio.getCertificate(alias);
					if (certAux.getSubjectDN().equals(cert.getIssuerDN())) {
						aki = getAuthorityKeyIdentifier(cert);
						ski = getSubjectKeyIdentifier(certAux);
						if (aki!=null && ski!=null) {						
							if (aki.toString("ISO8859_1").equals(ski.toString("ISO8859_1"))) {
								
								v.addElement(new X509Certificate(certAux.toByteArray()));
								if (certAux.getSubjectDN().equals(certAux.getIssuerDN())) {
									encontrado = true;
								} else {
									aliases = repositorio.aliases();
									cert = certAux;
								}
							}
							aki.close();
						} else {
							
							v.addElement(new X509Certificate(certAux.toByteArray()));
							if (certAux.getSubjectDN().equals(certAux.getIssuerDN())) {
								encontrado = true;
							} else {
								aliases = repositorio.aliases();
								cert = certAux;
							}
						}						
						if (ski!=null) ski.close();
					}
				}
			}
			catch (KeyStoreException kse) {
				error = 26;
			}
			catch (IOException ioe) {
				error = 56;
			}
			catch (CertificateException ce) {
				error = 28;
			}
			
			if (encontrado) {
				for (int j=0; j<v.size(); j++) {
					cadena.addElement(v.elementAt(j));
					
				}
			} else {
				return error = 43;
			}
			
			return error;
		}
	

	/**
	 * Generar el nombre del fichero CRL y lo almacena en el directorio indicado
	 * 
	 * @param path- Directorio donde se colocarán las CRL's.
	 * @param crlbyte - Bytes de la CRL en bruto.
	 * @return
	 * 0 - Ningún error
	 * 25 - El proveedor especificado no está disponible en ese sistema
	 * 27 - No existe el algoritmo especificado
	 * 28 - Error en el certificado. Compruebe el certificado
	 * 29 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 30 - Error al manejar las extensiones X509. La librería dará mas información del error
	 * 34 - Verificación errónea de la firma del certificado
	 * 35 - Clave no válida.
	 * 49 - No se pudo obtener la cadena de certificados de la CRL
	 * 50 - No se encuentra la CA emisora de la CRL
	 * 37 - Error al manejar CRL
	 * 48 - No se encuentra lo necesario para verificar la CRL o al verificarla no es correcta
	 * 201 - Ya existía una CRL antigua con igual nombre; se sobrescribe
	 */
	
		public int writeCRL(byte[] crlbyte, String path, String pass) {
			int error=0;
			try {
				X509CRL x509crl = new X509CRL(crlbyte);
				
				if (!path.endsWith(File.separator)) {
					path += File.separator;
				}
				
				String issuer = x509crl.getIssuerDN().toString();
				AuthorityKeyIdentifier aki = null;
				
				aki = (AuthorityKeyIdentifier)x509crl.getExtension(AuthorityKeyIdentifier.oid);
				ByteArrayOutputStream cacert = new ByteArrayOutputStream();
				if (aki!=null) {			
					byte[] authority = aki.getKeyIdentifier();
					
					error = getCAFromKeyStore(issuer, authority, cacert);
				} else {
					error = getCAFromKeyStore(issuer, null, cacert);
				}
				
				if (error==0 && cacert.size() > 0) {	
					X509Certificate x509cert = new X509Certificate(cacert.toByteArray());
					x509crl.verify(x509cert.getPublicKey());
					

					Vector listacerts = new Vector();
					int errorcarga = getCertificateChain(x509crl, listacerts);
					X509Certificate[] cadenacrl = new X509Certificate[listacerts.size()];
					for (int i=0; i<listacerts.size(); i++) {
						cadenacrl[i] = (X509Certificate)listacerts.elementAt(i);	
					}
					if (errorcarga==0) {
						error = comprobar(cadenacrl);
						if ( error == 0) {
							ByteArrayOutputStream hash = new ByteArrayOutputStream();
							ByteArrayOutputStream nuevohash64 = new ByteArrayOutputStream();
							String nombrecrl = x509cert.getIssuerDN().toString()+x509cert.getSerialNumber().toString(); 
							Miscelanea funciones = new Miscelanea();
							
							AlgoritmosHash alg = new AlgoritmosHash();			   
							alg.setAlgorithm("sha");
							funciones.newHash(alg.getAlgorithm(), nombrecrl.getBytes("ISO8859_1"), hash, true);
							
							funciones.binBase64(hash.toByteArray(), nuevohash64);
							String hashnombre = nuevohash64.toString("ISO8859_1");
							hashnombre = hashnombre.replace('/', '_');
							
							String pathcompleto = path + hashnombre +".crl";
							
							File crl = new File(pathcompleto);

							//La CRL existente se sobrescribe, avisando con el código 201
							if (crl.exists()) error=201;
				
							hash.close();
							nuevohash64.close();
							
							
							
					   		ByteArrayInputStream bis = new ByteArrayInputStream(crlbyte);
					   		FileOutputStream fos = new FileOutputStream(crl);
							int leidos = 0;
							byte[] buffer = new byte[4096];
					   		while ((leidos = bis.read(buffer))!=-1) {
					   			fos.write(buffer,0,leidos);
					   			
					   		}
					   		fos.close();
					   		bis.close();
							
						} else {
							error = 48;
						}
							
						cacert.close();
					} else {
						error = 49;
					}
				} else {
					error = 50;
				}
			}
			catch (CRLException crle) {
				error = 37;
			}
			catch (NoSuchAlgorithmException nsae) {
				error = 27;
			}
			catch (InvalidKeyException ike) {
				error = 35;
			}
			catch (X509ExtensionInitException xeie) {
				error = 30;
			}
			catch (CertificateException ce) {
				error = 28;
			}
			catch (SignatureException se) {
				error = 34;
			}
			catch (IOException ioe) {
				error = 29;
			}
			catch (NoSuchProviderException nspe) {
				error = 25;
			}
			return error;
		}
	
	
	/**
	 * Obtiene los certificados de Autoridades de Certificación de una CRL dada
	 * 
	 * @param crl - CRL cuyos certificados son pedidos
	 * @param cadena - Vector que los certificados buscados
	 * @return
	 * 0 - Ningún error
	 * 26 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 28 - Error en el certificado. Compruebe el certificado
	 * 43 - Última CA de la cadena no es el CA raiz
	 * 56 - Error al a la hora de crear el certificado
	 */		
		public int getCertificateChain(X509CRL crl, Vector cadena) {
			int error = 0;
			Vector v = new Vector();
			boolean encontrado = false;
			boolean encontradoEmisor = false;
			ByteArrayOutputStream aki;
			ByteArrayOutputStream ski;
	
			try {
				Enumeration aliases = repositorio.aliases();
				X509Certificate certAux = new X509Certificate();

				while (aliases.hasMoreElements() && !encontradoEmisor) {
				certAux = (X509Certificate)repositorio.getCertificate((String)aliases.nextElement());
					if (certAux.getSubjectDN().equals(crl.getIssuerDN())) {
						aki = getAuthorityKeyIdentifierCRL(crl);
						ski = getSubjectKeyIdentifier(certAux);
						if (aki!=null && ski!=null) {
							if (aki.toString("ISO8859_1").equals(ski.toString("ISO8859_1"))) {
								v.addElement(certAux);
								encontradoEmisor = true;
							}
							aki.close();						
						} else {
							v.addElement(certAux);
							encontradoEmisor = true;
						}

						if (ski!=null) ski.close();
					}
				}
				X509Certificate cert = certAux;
				aliases = repositorio.aliases();

				while (aliases.hasMoreElements() && !encontrado && encontradoEmisor) {
					String alias = (String)aliases.nextElement();
					certAux = (X509Certificate)repositorio.getCertificate(alias);
					if (certAux.getSubjectDN().equals(cert.getIssuerDN())) {
						aki = getAuthorityKeyIdentifier(cert);
						ski = getSubjectKeyIdentifier(certAux);
						if (aki!=null && ski!=null) {						
							if (aki.toString("ISO8859_1").equals(ski.toString("ISO8859_1"))) {
								
								v.addElement(new X509Certificate(certAux.toByteArray()));
								if (certAux.getSubjectDN().equals(certAux.getIssuerDN())) {
									encontrado = true;
								} else {
									aliases = repositorio.aliases();
									cert = certAux;
								}
							}
							aki.close();
						} else {
							
							v.addElement(new X509Certificate(certAux.toByteArray()));
							if (certAux.getSubjectDN().equals(certAux.getIssuerDN())) {
								encontrado = true;
							} else {
								aliases = repositorio.aliases();
								cert = certAux;
							}
						}						
						if (ski!=null) ski.close();
					}
				}		
			}	
			catch (KeyStoreException kse) {
				error = 26;
			}	
			catch (IOException ioe) {
				error = 56;
			}
			catch (CertificateException ce) {
				error = 28;
			}
			
	
	
			if (encontrado){
				for(int j=0; j<v.size(); j++){
					cadena.addElement(v.elementAt(j));
				}
			}else {
				return error = 43;
			}
			
			return error;
		}

	
	/**
	 * Obtiene la CA Raiz de un certificado dado	
	 * 
	 * @param cert - Certificado cuya CA Raiz es pedida.
	 * @param certOut - Certificado de la CA Raiz buscada
	 * @return
	 * 0 - Ningún error
	 * 26 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 28 - Error en el certificado. Compruebe el certificado
	 * 45 - No hay datos. Ninguna CA Root instalada puede verificar este certificado
	 * 56 - Error al a la hora de crear el certificado
	 */		
		public int getRoot(X509Certificate cert, ByteArrayOutputStream certOut) {
			int error = 0;
			X509Certificate certificado = null; 

			boolean encontrado = false;
			String alias = "";
			ByteArrayOutputStream aki;
			ByteArrayOutputStream ski;
						
			try {
				Enumeration aliases = repositorio.aliases();

				while (aliases.hasMoreElements() && !encontrado) {
					alias = (String)aliases.nextElement();
					certificado = (X509Certificate)repositorio.getCertificate(alias);

					if (certificado.getSubjectDN().toString().equals(cert.getIssuerDN().toString())) {
						if (certificado.getSubjectDN().equals(certificado.getIssuerDN())) {
							aki = getAuthorityKeyIdentifier(cert);
							ski = getSubjectKeyIdentifier(certificado);
							if (ski!=null && aki!=null) {
								if (aki.toString("ISO8859_1").equals(ski.toString("ISO8859_1"))) {
									encontrado = true;
								}
								aki.close();
							} else{
								encontrado = true;
							}
							if (ski!=null) ski.close();
						}
					}
				}
				if (encontrado) {
					certOut.write(certificado.getEncoded());
					certOut.close();
				} else {
					return error = 45;
				}
			} catch (KeyStoreException kse) {
				error = 26;
			} catch (CertificateEncodingException cee) {
				error = 28;
			} catch (IOException ioe) {
				error = 56;
			}
			return error;
		}
	
	
	/**
	 * Busca el alias cuyo certificado y clave privada coinciden con los datos dados	
	 * 
	 * @param issuer - Issuer del certificado buscado
	 * @param serial - Número de serie del certificado buscado
	 * @param salida - contiene el alias buscado
	 * @return
	 * 0 - Ningún error
	 * 26 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 56 - Error al escribir el alias
	 */		
		public int getPKAlias(String issuer, String serial, ByteArrayOutputStream salida) {
			int error = 0;
			boolean encontrado = false;
			X509Certificate cert = null; 

			String alias = "";
			
			try {
				Enumeration aliases = repositorio.aliases();

				while (aliases.hasMoreElements() && !encontrado) {
					alias = (String)aliases.nextElement();
					cert = (X509Certificate)repositorio.getCertificate(alias);

					if (cert.getIssuerDN().toString().equals(issuer) && cert.getSerialNumber().toString().equals(serial)) {
						if (repositorio.isKeyEntry(alias)) {	
							encontrado = true;
						}
					}
				}
				if (encontrado) {
					salida.write(alias.getBytes("ISO8859_1"));
					salida.close();
				}
			} catch (KeyStoreException kse) {
				error = 26;
			} catch (IOException ioe) {
				error = 56;
			}
			return error;
		}
	
	
	
	/**
	 * Busca el alias de un certificado	
	 * 
	 * @param issuer - Issuer del certificado buscado
	 * @param serial - Número de serie del certificado buscado
	 * @param salida - contiene el alias buscado
	 * @return
	 * 0 - Ningún error
	 * 26 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 56 - Error al escribir el alias
	 */		
		public int getCertificateAlias(String issuer, String serial, ByteArrayOutputStream salida) {
			int error = 0;
			boolean encontrado = false;
			X509Certificate cert = null; 

			String alias = "";
			
			try {
				Enumeration aliases = repositorio.aliases();

				while (aliases.hasMoreElements() && !encontrado) {
					alias = (String)aliases.nextElement();
					cert = (X509Certificate)repositorio.getCertificate(alias);

					if (cert.getIssuerDN().toString().equals(issuer) && cert.getSerialNumber().toString().equals(serial)) {
						encontrado = true;
					}
				}
				if (encontrado) {
					salida.write(alias.getBytes("ISO8859_1"));
					salida.close();
				}
			} catch (KeyStoreException kse) {
				error = 26;
			} catch (IOException ioe) {
				error = 56;
			}
			return error;
		}
	
	
	/**
	 * Elimina el certificado de Autoridad de Sellado de Fecha y Hora del contenedor seguro
	 * 
	 * @return
	 * 0 - Ningún error
	 * 26 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 58 - El almacén de certificados no tiene una entrada TSACertificate
	 */		
		public int removeTSACertificate() {
			int error = 0;
			try {
				if (repositorio.containsAlias("TSACertificate")) {
					repositorio.deleteEntry("TSACertificate");
					recordKeyStore();
				} else {
					return error = 58;
				}
				
				
			} catch (KeyStoreException kse) {
				error = 26;
			}
			return error;
		}	
	
	
	/**
	 * Obtiene la URL a partir de los datos del certificado TSA
	 * 
	 * @param url - URL en bruto del Certificado TSA
	 * @return
	 * 0 - Ningún error
	 * 26 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 29 - Error al escribir la URL
	 * 30 - Error al manejar las extensiones X509. La librería dará mas información del error
	 * 53 - No está presente la o las extensiones
	 * 54 - No se ha encontrado el certificado de TSA
	 */		
			
		public int getURLTSA(ByteArrayOutputStream url) {
			int error = 0;
			try {
				X509Certificate x509tsa = (X509Certificate)repositorio.getCertificate("TSACertificate");
				if (x509tsa!=null) {
					SubjectInfoAccess SIA = (SubjectInfoAccess)x509tsa.getExtension(SubjectInfoAccess.oid);
			
					if (SIA==null) {
						return error = 53;
					}
			
					InfoAccess infoAccess = null;
					GeneralName gn = null;
					Enumeration accessDs;
					AccessDescription ad = null;
					infoAccess = SIA;
					accessDs = infoAccess.getAccessDescriptions();
					while (accessDs.hasMoreElements()) {
				    	ad =  (AccessDescription) accessDs.nextElement();
				    	gn = ad.getAccessLocation();
			
					}
					url.write(gn.getName().toString().getBytes("ISO8859_1"));
				} else {
					return error = 54;
				}
				
				
			} catch (KeyStoreException kse) {
				error = 26;
			} catch (X509ExtensionInitException xeie) {
				error = 30;
			} catch (IOException ioe) {
				error = 29;
			} 
			return error;
		}
		
	
	/**
	 * Inserta el certificado de Autoridad de Sellado de Fecha y Hora en el contenedor seguro
	 * 
	 * @param certificado - Certificado TSA
	 * @return
	 * 0 - Ningún error
	 * 6 - El certificado vincula la clave pública a información errónea. Compruebe el certificado
	 * 12 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 14 - Ya existe un certificado TSA en el contenedor
	 * 21 - Certificado revocado
	 * 22 - No se pudo recuperar el certificado de CA con el AuthorityKeyIdentifier especificado
	 * 25 - El proveedor especificado no está disponible en ese sistema
	 * 27 - No existe el algoritmo especificado
	 * 30 - Error al manejar las extensiones X509. La librería dará mas información del error
	 * 32 - El certificado ha caducado.
	 * 33 - El certificado aún no es válido
	 * 37 - Error al manejar CRL
	 * 53 - No está presente la o las extensiones
	 * 56 - Error al a la hora de crear el certificado
	 */
		public int insertTSACertificate(byte[] certificado) {
			int error = 0;
			try {
				X509Certificate cert = new X509Certificate(certificado);
				
				String alias = "TSACertificate";
			
				SubjectInfoAccess SIA = (SubjectInfoAccess)cert.getExtension(SubjectInfoAccess.oid);
				if (SIA==null) {
					error = 53;
					return error;
				}
				

				
				cert.checkValidity();
				int revocado = isRevoked(cert);
				if (revocado==0) {
				} else {
					error = revocado;
					return error;
				}
				boolean encontrado = false;
				Vector listaAlias = new Vector();
				error = getAliasKeyStore(listaAlias);
				for (int i=0; i<listaAlias.size(); i++) {
					if (alias.equals(listaAlias.elementAt(i))) {
						encontrado = true;
						break;
					}
				}
				
				if (!encontrado) {
					repositorio.setCertificateEntry(alias,cert); 
				} else {
					error = 14;
				}

				recordKeyStore();
				
			} catch (CertificateExpiredException cee) {
				error = 32;
			}
			catch (CertificateNotYetValidException cnyve) {
				error = 33;
			}
			catch (CertificateException ce) {
				error = 6;
			}
			catch (KeyStoreException kse) {
				error = 12;
			} catch (X509ExtensionInitException xeie) {
				error = 30;
			}
			return error;
		}
	
	
	/**
	 * Muestra los datos de un certificado.
	 * 
	 * @param certificado - Contiene el certificado
	 *                     
	 * @param issuer - Stream donde se escribe el issuer (Autoridad de Certificación).
	 * @param serial - Stream donde se escribe el número de serie.
	 * @param subject - Stream donde se escribe el subject (poseedor).
	 * @param keyUsage - Stream donde se escribe el keyUsage.
	 * @param validFromDate - Stream donde se escribe la fecha de inicio de validez.
	 * @param expirationDate - Stream donde se escribe la fecha de caducidad.
	 * 
	 * @return
	 * 0 - Ningún error
	 * 28 - Error en el certificado. Compruebe el certificado
	 * 29 - Error al escribir los datos del certificado
	 */
	
		public int mostrarCertificado(byte[] certificado, ByteArrayOutputStream issuer, ByteArrayOutputStream serial, ByteArrayOutputStream subject, ByteArrayOutputStream keyUsage, ByteArrayOutputStream validFromDate, ByteArrayOutputStream expirationDate) {
			int error = 0;

			try {
				X509Certificate cert = new X509Certificate(certificado);
				issuer.write(cert.getIssuerDN().toString().getBytes("ISO8859_1"));
				serial.write (cert.getSerialNumber().toString().getBytes("ISO8859_1"));
				subject.write(cert.getSubjectDN().toString().getBytes("ISO8859_1"));	
				validFromDate.write(cert.getNotBefore().toString().getBytes("ISO8859_1"));
				expirationDate.write(cert.getNotAfter().toString().getBytes("ISO8859_1"));
				AutenticacionFuerte af = new AutenticacionFuerte();
				error = af.extractKeyUsage(certificado, keyUsage);
	 			
			} catch (CertificateException ce) {
				error = 28;
			} catch (IOException ioe) {
				error = 29;
			}
			return error;
		}
	
	/**
	 * Muestra el Issuer, las fechas de actualización y las entradas revocadas de la CRL.
	 * 
	 * @param crl - Contiene toda la información de la CRL
	 * @param issuer - Stream donde se escribe el issuer de la CRL.
	 * @param certsRevoked - Vector donde se almacenan las entradas revocadas.
	 * @param nextUpdate - Stream donde se escribe la fecha de la próxima actualización.
	 * @param thisUpdate - Stream donde se escribe la fecha de emisión.
	 * 
	 * @return
	 * 0 - Ningún error
	 * 37 - Error al manejar CRL
	 */
	
		public int mostrarCrl(byte[] crl, ByteArrayOutputStream issuer, Vector certsRevoked, ByteArrayOutputStream nextUpdate, ByteArrayOutputStream thisUpdate) {
			int error = 0;
			try{
			X509CRL xCrl = new X509CRL(crl);	
			issuer.write(xCrl.getIssuerDN().toString().getBytes("ISO8859_1"));
			nextUpdate.write(xCrl.getNextUpdate().toString().getBytes("ISO8859_1"));
			thisUpdate.write(xCrl.getThisUpdate().toString().getBytes("ISO8859_1"));
			Enumeration enumeration = xCrl.listCertificates();
			while (enumeration.hasMoreElements()){
				certsRevoked.addElement(enumeration.nextElement());
			}
			}catch(IOException ioe) { 
				ioe.printStackTrace();
			} catch( CRLException crle) {
				crle.printStackTrace();
				error = 37;
			}
			
			
			return error;
		}
		
	/**
	 * Extrae el CRL seleccionado
	 * 
	 * @param issuer - Issuer del certificado de la CA de la CRL.
	 * @param sn - Serial Number del certificado de la CA de la CRL
	 * @param crlOut - Contiene toda la información de la CRL
	 * 
	 * @return
	 * 0 - Ningún error
	 * 57 - Error al acceder al fichero de CRLs. No tiene permisos o no existe
	 */
	
		public int extractCrl(String issuer, String sn, ByteArrayOutputStream crlOut) {
			int errorCRL=0;
			try {
			String nombrecrl = issuer+sn;
			ByteArrayOutputStream hash = new ByteArrayOutputStream();
			ByteArrayOutputStream nuevohash64 = new ByteArrayOutputStream();
			Miscelanea funciones = new Miscelanea();
			
			AlgoritmosHash alg = new AlgoritmosHash();
			alg.setAlgorithm("sha");
			funciones.newHash(alg.getAlgorithm(), nombrecrl.getBytes("ISO8859_1"), hash, true);
			
			funciones.binBase64(hash.toByteArray(), nuevohash64);
			String hashnombre = nuevohash64.toString("ISO8859_1");
			hashnombre = hashnombre.replace('/', '_');
			FileInputStream fCrl = new FileInputStream (pathContenedorSeguro + hashnombre +".crl");
			X509CRL crl = new X509CRL (fCrl);
			fCrl.close();
			crlOut.write(crl.toByteArray());
			nuevohash64.close();
			crlOut.close();
			hash.close();
			} catch(FileNotFoundException fnfe){
				errorCRL = 57;
			} catch(IOException ioe) {
				ioe.printStackTrace();
			} catch (CRLException crle) {
				crle.printStackTrace();
			}
			return errorCRL;
		}	
	
	/**
	 * Extrae el Issuer y SerialNumber de las CA´s del Contendedor Seguro
	 * 
	 * @param issuerOut - Contiene el Issuer de cada CA
	 * @param snOut - Contiene el SN de cada CA
	 * 
	 * @return
	 * 0 - Ningún error
	 * */
	
		public int listarCAs(Vector issuerOut, Vector snOut) {
			int error = 0; 		
			try {
				Enumeration aliases = repositorio.aliases();
				X509Certificate cert = null;
				while (aliases.hasMoreElements()) {
					cert = (X509Certificate)repositorio.getCertificate((String)aliases.nextElement());
					BasicConstraints bc = (BasicConstraints)cert.getExtension(BasicConstraints.oid);
					if (bc!=null) {
						if (bc.ca()) {
							//Es una CA
							issuerOut.addElement(cert.getIssuerDN().toString());
							snOut.addElement(cert.getSerialNumber().toString());
						}
					}
				}
			} catch (KeyStoreException kse) {
				kse.printStackTrace();
			} catch (X509ExtensionInitException xeie) {
				xeie.printStackTrace();
			}
			
			return error;
		}

	
	/**
	 * Este método guarda en un Vector el certificado dado y el certificado de su emisor
	 * encontrado en el Contenedor Seguro.
	 * 
	 * 
	 * @param cert - Es el certificado problema.
	 * @param cadena, Vector donde se almacenan los certificados si se han encontrado.
	 * 
	 * @return
	 * 0 - Ningún error
	 * 26 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 28 - El certificado está mal 
	 * 55 - No se ha encontrado el certificado emisor
	 * 56 - Error al a la hora de crear el certificado
	 * */
		public int getCertIssuer(X509Certificate cert, Vector cadena) {
			int error = 0;
			Vector v = new Vector();
			boolean encontrado = false;
			ByteArrayOutputStream aki;
			ByteArrayOutputStream ski;
	
			try {
				Enumeration aliases = repositorio.aliases();
				X509Certificate certAux = null;
				
				
				v.addElement(new X509Certificate(cert.toByteArray()));
				
				
				while (aliases.hasMoreElements() && !encontrado) {
					String alias = (String)aliases.nextElement();
					certAux = (X509Certificate)repositorio.getCertificate(alias);
					if (certAux.getSubjectDN().equals(cert.getIssuerDN())) {
						
						aki = getAuthorityKeyIdentifier(cert);
						ski = getSubjectKeyIdentifier(certAux);
						if (aki!=null && ski!=null) {						
							if (aki.toString("ISO8859_1").equals(ski.toString("ISO8859_1"))) {
								v.addElement(new X509Certificate(certAux.toByteArray()));
								encontrado = true;
							}
							aki.close();
						} else {
							v.addElement(new X509Certificate(certAux.toByteArray()));
							encontrado = true;
						}						
						if (ski!=null) ski.close();
					}
				}
			} catch (KeyStoreException kse) {
			error = 26;
			} catch (CertificateException ce) {
				error = 28;
			}
			catch (IOException ioe) {
					error = 56;
			}
	
			if (encontrado){
				for(int j=0; j<v.size(); j++){
					cadena.addElement(v.elementAt(j));
				}
			}else {
				return error = 55;
			}
			
					
			return error;
		}
	
	/**
	 * Obtiene el certificado almacenado en el Contendedor Seguro
	 * 
	 * @param alias - Busca del certificado por el alias
	 * @param certOut - guarda el certificado encontrado
	 * 
	 * @return
	 * 0 - Ningún error.
	 * 26 - Error al acceder al almacén de certificados. No tiene permisos o no existe
	 * 28 - El certificado es erroneo o no se ha podido leer correctamente.
	 * 56 - Error al a la hora de crear el certificado.
	 * */	
	
		private int getCertificate(String alias, ByteArrayOutputStream certOut) {
			int error = 0;
			X509Certificate x509cert = null;
			try {
				
				
				x509cert = (X509Certificate)repositorio.getCertificate(alias);
				if (x509cert!=null) {
					certOut.write(x509cert.getEncoded());
					
				}
				certOut.close();
				
			} catch (KeyStoreException kse) {
				kse.printStackTrace();
				error = 26;
			} catch (CertificateEncodingException cee) {
				error = 28;
			} catch (IOException ioe) {
				error = 56;
			}
			
			return error;
		}

	
	/**
	 * Recupera la clave privada (PrivateKey).
	 * 
	 * @param alias - Busca del certificado por el alias
	 * 
	 * @return 
	 * Private Key - Si da NULL hubo un error.
	 * */
	
		private PrivateKey getPrivateKey(String alias) {
			PrivateKey pKey = null;
			
			try {
				pKey = (PrivateKey)repositorio.getKey(alias, passContenedorSeguro.toCharArray());
			} catch (KeyStoreException kse) {
				
			} catch (NoSuchAlgorithmException nsae) {
				
			} catch (UnrecoverableKeyException uke) {
				
			}
			
			return pKey;
		}
	
	/**
	 * Este método genera un par de claves, pública y privada.
	 * 
	 * @param algorithm - Algoritmo para la generación de claves seguras (RSA).
	 * @param bits - Bits para generar las longitud de las claves (1024, 2048).
	 * 
	 * @return 
	 * KeyPair - Par de llaves pública y privada.
	 * */
	
		private KeyPair generateKeyPair(String algorithm, int bits) {
			KeyPairGenerator generator = null;
			try {
				generator = KeyPairGenerator.getInstance (algorithm, "IAIK");
				generator.initialize(bits);
		    } catch (NoSuchAlgorithmException nsae) {
		      	
		    } catch (NoSuchProviderException nspe) {
		      	
		    }
			generator.initialize(bits);
		    KeyPair kp = generator.generateKeyPair();
		     
		    return kp;
		}
	
	
	/**
	 * Este método obtiene el Alias de todos los certificados existentes en Contenedor Seguro. 
	 * 
	 * @param listaElementos - Tiene todos los Alias del Contenedor.
	 * 
	 * @return 
	 * 0 - Ningún error.
	 * 12 - Si el error proviene de KeyStore.
	 * 6 - Si el puntero del Contenedor Seguro apunta a NULL
	 * */
		private int getAliasKeyStore(Vector listaElementos) {
			int error  = 0;
			
			try {
				String elemento = "";
				
				
				Enumeration listaCont = repositorio.aliases();
				while (listaCont.hasMoreElements()) {
					elemento = (String)listaCont.nextElement();
					listaElementos.addElement(elemento);
				}
				
			} catch (KeyStoreException kse) {
				error = 12;
			} catch (NullPointerException npe) {
				error = 6;
			}
			return error;
		}
		
	/**
	 * Este método devuelve el AuthorityKeyIdentifier del Objeto Certificado.
	 * 
	 * @param cert - Certificado que incluye la extension.
	 * 
	 * @return 
	 * ByteArrayOutputStream 
	 * */
		private ByteArrayOutputStream getAuthorityKeyIdentifier(X509Certificate cert) {
			AuthorityKeyIdentifier aki = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			boolean encontrado = false;
			try {
				aki = (AuthorityKeyIdentifier)cert.getExtension(AuthorityKeyIdentifier.oid);
				if (aki!=null) {
					SubjectKeyIdentifier ski = new SubjectKeyIdentifier(aki.getKeyIdentifier());
					ByteArrayInputStream bais = new ByteArrayInputStream(ski.toString().getBytes("ISO8859_1"));
					StreamCopier sc = new StreamCopier(bais, baos);
					sc.copyStream();
					
					encontrado = true;
					bais.close();
				}
				baos.close();
			} catch (X509ExtensionInitException ei) {
				return null;		
			} catch (IOException ioe) {
				return null;
			}
			if (encontrado) {
				return baos;
			} else {
				return null;
			}
		}

	/**
	 * Este método devuelve el AuthorityKeyIdentifier del Objeto CRL.
	 * 
	 * @param crl - CRL que incluye la extension.
	 * 
	 * @return 
	 * ByteArrayOutputStream 
	 * */
		private ByteArrayOutputStream getAuthorityKeyIdentifierCRL(X509CRL crl) {
			AuthorityKeyIdentifier aki = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			boolean encontrado = false;
			try {
				aki = (AuthorityKeyIdentifier)crl.getExtension(AuthorityKeyIdentifier.oid);
				if (aki!=null) {
					SubjectKeyIdentifier ski = new SubjectKeyIdentifier(aki.getKeyIdentifier());
					ByteArrayInputStream bais = new ByteArrayInputStream(ski.toString().getBytes("ISO8859_1"));
					StreamCopier sc = new StreamCopier(bais, baos);
					sc.copyStream();
					
					encontrado = true;
					bais.close();
				}
				baos.close();
			} catch (X509ExtensionInitException ei) {
				return null;		
			} catch (IOException ioe) {
				return null;
			}
			if (encontrado) {
				return baos;
			} else {
				return null;
			}
		}	
	/**
	 * Este método devuelve el SubjectKeyIdentifier del Objeto Certificado.
	 * 
	 * @param cert - Certificado que incluye la extension SubjectKeyIdentifier
	 * 
	 * @return 
	 * ByteArrayOutputStream 
	 * */
		private ByteArrayOutputStream getSubjectKeyIdentifier(X509Certificate cert) {
				
			SubjectKeyIdentifier ski = null;
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			boolean encontrado = false;
			try {
				
				ski = (SubjectKeyIdentifier)cert.getExtension(SubjectKeyIdentifier.oid);
				if (ski!=null) {
					
					
					ByteArrayInputStream bais = new ByteArrayInputStream(ski.toString().getBytes("ISO8859_1"));
					StreamCopier sc = new StreamCopier(bais, baos);
					sc.copyStream();
					encontrado = true;
					bais.close();
				}
				baos.close();
			} catch (X509ExtensionInitException ei) {
				System.err.println(ei);
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}

			
			if (encontrado) {
				return baos;
			} else {
				return null;
			}
		}
	
	
		public boolean existKeyStore() {
			boolean existe = false;
			
			File ficheroks = new File (pathContenedorSeguro+"jce.keystore");
			
			if (!ficheroks.exists()) {
				existe=false;
			} else {
				existe = true;
			}
		return existe;
			
		}
}
