/*
 * Creates and checks PKCS#7 SignedData signatures with the IAIK library, taking each signer's
 * certificate, private key, certificate chain and root from a secure container reached through
 * GestionContenedorSeguro. Signing either adds a signer to an existing signature or builds a new
 * one, in detached or attached form. Verifying returns per-signer results through caller-supplied
 * vectors. Every public method reports its outcome as an int code, 0 meaning success, and turns
 * exceptions into codes. Helpers join and split a header and its data around a '#' byte, and pull
 * end-entity certificates out of a PKCS#7 certificate list.
 */
package com.belvadex.firmaelectronica;

import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.provider.IAIK;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Vector;

public class FirmaElectronica {

	/**
	 * Registers the IAIK provider in the JCA list at position 2 before any signing or verification
	 * runs, so each instance re-registers it when it is constructed.
	 */
	public FirmaElectronica() {
		IAIK iaik = new IAIK();
		Security.insertProviderAt(iaik, 2);
		IAIK.addAsProvider(false);
	}
	
	/**
	 * Adds a detached signature over data. If p7In holds an existing signature, the new signer and
	 * its chain are merged into it; otherwise a new detached structure is built. The encoding goes
	 * to p7. Returns 0, a container error code, 401 (certificate not enabled for signing), 407 (no
	 * private key), or an exception code.
	 */
	public int signDettached(String issuerIn, String snIn,
			AlgorithmID signAlgorithm, byte[] data, String pathCS,
			String password, byte[] p7In, ByteArrayOutputStream p7) {
		int error = 0;
		
		try {
			if (p7In != null) {
			
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				ByteArrayInputStream p7In2 = new ByteArrayInputStream(p7In);
				
				ContentInfoStream cis2 = new ContentInfoStream(p7In2);
				// All three digests are computed while the data streams through, so the existing
				// signers can be matched whichever of these algorithms they used.
				AlgorithmID[] aids = { AlgorithmID.sha1, AlgorithmID.md2, AlgorithmID.md5 };
				SignedDataStream sds = new SignedDataStream(bais, aids);
				
				InputStream data2 = sds.getInputStream();
				ByteArrayOutputStream os = new ByteArrayOutputStream();
				StreamCopier sc=new StreamCopier(data2, os);
				sc.copyStream();
				
				// The content must be read through first, as the copy above does, so the digests
				// are complete before the existing signature is decoded onto this stream.
				sds.decode(cis2.getContentInputStream());
				
				GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);

				Vector v = new Vector();
				X509Certificate[] certAux2 = sds.getCertificates();
				// the data was consumed while hashing; give the stream back to the SignedDataStream
				ByteArrayInputStream is3 = new ByteArrayInputStream(os.toByteArray());
				sds.setInputStream(is3);
				
				for (int i = 0; i < certAux2.length; i++) {
					v.addElement(certAux2[i]);
				}
				
				ByteArrayOutputStream auxiliar = new ByteArrayOutputStream();
				// Writes the signer's encoded certificate into auxiliar; any nonzero code from the
				// container is returned at once, without a signature being written.
				error = cs.getCertCS(issuerIn, snIn, auxiliar);
				if (error != 0) 
					return error;
					
				PrivateKey pk = cs.getPrivateKeyFromKeyStore(issuerIn, snIn);
					
				if (pk != null) {
					X509Certificate cert0 = new X509Certificate(auxiliar.toByteArray());
					// The key-usage check runs only after a private key was found, so a missing
					// key reports 407 even when the certificate would also fail with 401.
					if (!isDigitalSignature(cert0.toByteArray())) {
						error = 401;
					} else {
					    Vector vChain = new Vector();
						error = cs.getCertificateChain(cert0, vChain);
						if (error != 0) 
							return error;
							
						X509Certificate[] certAux = new X509Certificate[vChain.size()];
						vChain.copyInto(certAux);
						
						if (certAux != null) {
					
						    IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(cert0);
						    SignerInfo si = new SignerInfo(iasn, signAlgorithm, pk);
						    // The new SignerInfo is appended after those decoded from p7In, so
						    // earlier signers are kept.
						    sds.addSignerInfo(si);

						    // the last element of the chain (the root) is not included
						    for (int j=0; j<certAux.length-1 ;j++) {
								if (!v.contains(certAux[j]))
									v.addElement(certAux[j]);
							}
					
							// Final set is the existing certificates followed by the new chain
							// without its last element, with duplicates skipped by
							// Vector.contains.
							X509Certificate[] certsFinal = new X509Certificate[v.size()];
							v.copyInto(certsFinal);
							sds.setCertificates(certsFinal);
					
							// The restored content stream is read through again so the new
							// signer's digest is computed before encoding.
							ByteArrayOutputStream textoPlano = new ByteArrayOutputStream();
							InputStream is2 = sds.getInputStream();
							StreamCopier sc2 = new StreamCopier(is2, textoPlano);
							sc2.copyStream();
					
							// reset discards whatever the caller's buffer already held, so p7
							// contains only this encoding.
							p7.reset();
							ContentInfoStream cis = new ContentInfoStream(sds);
					
							cis.writeTo(p7);
							
							textoPlano.close();
							is2.close();
					
						} else {
							error = 404;
						}
					}
					auxiliar.close();
				} else {
					error = 407;
				}
				
				bais.close();
				p7In2.close();
				os.close();
				is3.close();
			} else {
				// With no existing signature, a fresh one is built; mode 2 is the value this class
				// uses for detached output.
				error = sign(issuerIn, snIn, signAlgorithm, data, pathCS, password, p7, 2);
			}
			
		} catch(NoSuchAlgorithmException nsae) {
			error = 403;
		}
		catch(IOException ioe) {
			error = 412;	
		}
		catch (CertificateException ce) {
			System.err.println(ce);
			error = 402;
		}
		catch(PKCSParsingException pe) {
			error = 411;
		}
		catch(PKCSException pkcse) {
			pkcse.printStackTrace();
			error = 411;
		}
		
		// Exception codes: 403 for a missing algorithm, 412 for I/O, 402 for certificate errors,
		// and 411 for PKCS parsing or signing errors.
		return error;
	}
	
	/**
	 * Adds a signer to data when it already is an attached PKCS#7 signature; otherwise the
	 * IOException handler falls back to a new attached signature over data. Return codes follow
	 * signDettached.
	 */
	public int signAttached(String issuerIn, String snIn,
			AlgorithmID signAlgorithm, byte[] data, String pathCS,
			String password, ByteArrayOutputStream p7) {
		int error = 0;
		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			
			ContentInfoStream cis2 = new ContentInfoStream(bais);
			// Parsing data as a ContentInfo is what separates the two cases: non-PKCS#7 input
			// fails here with an IOException.
			SignedDataStream sds = (SignedDataStream)cis2.getContent();
			
			// Content is buffered and then put back via setInputStream, so it can be read again
			// when the re-encoded structure is written.
			ByteArrayOutputStream contenido = new ByteArrayOutputStream();
			StreamCopier sc2 = new StreamCopier(sds.getInputStream(), contenido);
			sc2.copyStream();
	
			X509Certificate[] certAux = sds.getCertificates();
			
			ByteArrayInputStream is2 = new ByteArrayInputStream(contenido.toByteArray());
			sds.setInputStream(is2);
							
			Vector v = new Vector();
			for (int i=0; i<certAux.length; i++) {
				v.addElement(certAux[i]);
			}
			
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
			
			ByteArrayOutputStream auxiliar = new ByteArrayOutputStream();
			error = cs.getCertCS(issuerIn, snIn, auxiliar);
			
			if (error != 0) {
				return error;
			}
			
			PrivateKey pk = cs.getPrivateKeyFromKeyStore(issuerIn, snIn);
			if (pk != null) {
				X509Certificate cert0 = new X509Certificate(auxiliar.toByteArray());
				if (!isDigitalSignature(cert0.toByteArray())) {
					error = 401;
				} else {
					Vector vChain = new Vector();
					error = cs.getCertificateChain(cert0, vChain);
					if (error != 0) 
						return error;
					
					X509Certificate[] chain = new X509Certificate[vChain.size()];
					vChain.copyInto(chain);
					
					if (chain != null) {
					
						// Chain certificates other than the last are added only if not already
						// among the signature's certificates.
						for (int j=0; j<chain.length-1 ;j++) {
							if (!v.contains(chain[j]))
								v.addElement(chain[j]);
						}
					
						X509Certificate[] certsFinal = new X509Certificate[v.size()];
						v.copyInto(certsFinal);
						sds.setCertificates(certsFinal);
					
						IssuerAndSerialNumber isn = new IssuerAndSerialNumber(cert0);
						SignerInfo si = new SignerInfo(isn, signAlgorithm, pk);
						
						sds.addSignerInfo(si);
						// Unlike signDettached, the content is not read through again before
						// writeTo.
						p7.reset();
						ContentInfoStream cis = new ContentInfoStream(sds);
						cis.writeTo(p7);
						
					} else {
						error = 404;
					}
				}
			} else {
				error = 407;
			}
			
			bais.close();
			contenido.close();
			is2.close();
			auxiliar.close();
		} 
		catch (CertificateException ce) {
			System.err.println(ce);
			error = 402;
		}
		catch(PKCSParsingException pe) {
			error = 411;
		}
		catch(IOException ioe) {
			// not an existing signature: if the data is not a SignedData either, create a new signature
			try { 
				ByteArrayInputStream bais = new ByteArrayInputStream(data);
				new SignedDataStream(bais);
				bais.close();
			}
				catch(PKCSParsingException ppe) {
					ppe.printStackTrace();
					error = 411;
				}
				catch(IOException ioe2) {
					// Data that is neither a ContentInfo nor a SignedData is signed from scratch;
					// mode 1 is the value used for attached output.
					error = sign(issuerIn, snIn, signAlgorithm, data, pathCS, password, p7, 1);
				}
		}
		catch(NoSuchAlgorithmException nsae) {
			error = 403;
		}
		catch(PKCSException pkcse) {
			pkcse.printStackTrace();
			error = 411;
		}
		return error;
	}
	
	/**
	 * Builds a new SignedData over data for the container's signer, with mode passed straight to
	 * SignedDataStream (1 from signAttached, 2 from signDettached). The chain minus its last
	 * element is embedded, and the result is written to p7 without resetting it first.
	 */
	private int sign(String issuerIn, String snIn,
			AlgorithmID signAlgorithm, byte[] data, String pathCS,
			String password, ByteArrayOutputStream p7, int mode) {
		
		int error = 0;
		
		try {
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);

			ByteArrayInputStream is = new ByteArrayInputStream(data);
		
			SignedDataStream sds = new SignedDataStream(is, mode);
							
			ByteArrayOutputStream aux = new ByteArrayOutputStream();
			
			error = cs.getCertCS(issuerIn, snIn, aux);
			
			if (error != 0) 
				return error;
			
			PrivateKey pk = cs.getPrivateKeyFromKeyStore(issuerIn, snIn);
			
			if (pk != null) {
				X509Certificate cert0 = new X509Certificate(aux.toByteArray());
			    Vector vChain = new Vector();
			    
				error = cs.getCertificateChain(cert0, vChain);
				if (error != 0)		
					return error;

			    X509Certificate[] certAux = new X509Certificate[vChain.size()];
				vChain.copyInto(certAux);
				
				if (certAux != null) {
					// Assumes the container returns at least one certificate with the root last;
					// for a chain [signer, CA, root], cadenaSinRaiz is [signer, CA].
					X509Certificate[] cadenaSinRaiz = new X509Certificate[certAux.length-1];
					for (int i=0; i<cadenaSinRaiz.length; i++) {
						cadenaSinRaiz[i] = certAux[i];
					}
										
					// Here the key-usage check comes after the chain lookup, so a chain error code
					// takes precedence over 401.
					if (!isDigitalSignature(cert0.toByteArray())) {
						error = 401;
					} else {
						sds.setCertificates(cadenaSinRaiz);
					    IssuerAndSerialNumber iasn = new IssuerAndSerialNumber(cert0);
					    SignerInfo si = new SignerInfo(iasn, signAlgorithm, pk);
						    
					    sds.addSignerInfo(si);
					    // In mode 2 the content is read through before writing, so the digests
					    // exist when the SignerInfo is encoded.
					    if (mode == 2) {
							InputStream is2 = sds.getInputStream();
							ByteArrayOutputStream textoPlano = new ByteArrayOutputStream();
							StreamCopier sc3 = new StreamCopier(is2, textoPlano);
							sc3.copyStream();
							is2.close();
							textoPlano.close();
					    }
					    
					    ContentInfoStream cis = new ContentInfoStream(sds);
					    cis.writeTo(p7);
					}
				} else {
					error = 404;
				}
				
				aux.close();
			} else {
				error = 407;
			}
			
			is.close();
		} catch(NoSuchAlgorithmException nsae) {
			error = 403;
		} catch (IOException ioe) {
			System.err.println(ioe);	
			error = 412;
		} catch (CertificateException ce) {
			System.err.println(ce);
			error = 402;
		} catch(PKCSException pkcse) {
			pkcse.printStackTrace();
			error = 411;
		}
		return error;
	}
	
	/**
	 * Verifies each signer of a detached signature p7 over data. certOut receives the signer
	 * certificates and certErrores an Integer code per signer. Returns 0 when every signer passes,
	 * 420 if any fails, 409 on I/O, or 411 on parse errors.
	 */
	public int verifySignDettached(byte[] p7, byte[] data, String pathCS, String password,
			Vector certOut, Vector certErrores) {
		int error = 0;
		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(data);
			
			ByteArrayInputStream p7Signed = new ByteArrayInputStream(p7);
			ContentInfoStream cis = new ContentInfoStream(p7Signed);
			AlgorithmID[] aids = { AlgorithmID.sha1, AlgorithmID.md2, AlgorithmID.md5 };
			
			SignedDataStream sds = new SignedDataStream(bais, aids);
			
			ByteArrayOutputStream datosFirmados = new ByteArrayOutputStream();
			StreamCopier sc2 = new StreamCopier(sds.getInputStream(), datosFirmados);
			sc2.copyStream();
	
			// Decoding follows the full read of data, as in signDettached, so verify(i) can
			// compare against complete digests.
			sds.decode(cis.getContentInputStream());
			
			SignerInfo[] signerInfos = sds.getSignerInfos();
			
			X509Certificate cert = null;
			
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
			
			X509Certificate[] certP7 = sds.getCertificates();
			
			int errorC = 0;
			
			// error is only ever raised to 420 inside the loop, so a single failing signer makes
			// the whole result 420 while the loop still checks the rest.
			for (int i = 0; i < signerInfos.length; i++) {
				try {
					// verify returns the signer's certificate from the structure, or throws
					// SignatureException when the signature does not match.
					cert = sds.verify(i);

					if (!isDigitalSignature(cert.toByteArray())) {
						errorC = 401;
						error = 420;
					} else {
						// Chain built only from the certificates embedded in p7; a length of 1
						// means no issuer was found there.
						X509Certificate[] certSigner = getCertificateChain(certP7, cert);
						BasicConstraints BC = (BasicConstraints)cert.getExtension(BasicConstraints.oid);
						
						// no chain in the PKCS#7: build it from the secure container
						if (certSigner.length==1 && BC==null) {
							Vector vChain = new Vector();
							
							errorC = cs.getCertificateChain(cert, vChain);
							if (errorC != 0) 
								error = 420;
							else {
								X509Certificate[] chain = new X509Certificate[vChain.size()];
								vChain.copyInto(chain);
								
								if (chain != null) {
									errorC = cs.comprobar(chain);
								    if (errorC != 0) {
										error = 420;
								    }
								} else {
									errorC = 404;
									error = 420;
								}
							}
						} else {
							// Embedded chain present (or the signer carries BasicConstraints): the
							// container supplies the root for the last certificate, and comprobar
							// checks the chain with it appended.
							X509Certificate[] certSignerPlusRaiz = new X509Certificate[certSigner.length + 1];
							for (int j = 0; j < certSigner.length; j++) {
								certSignerPlusRaiz[j] = certSigner[j];
							}
							ByteArrayOutputStream baosRoot = new ByteArrayOutputStream();
							// A nonzero getRoot code is kept as this signer's code and marks the
							// whole result 420.
							errorC = cs.getRoot(certSigner[certSigner.length-1], baosRoot);
							if(errorC == 0){
								X509Certificate certRaiz = new X509Certificate(baosRoot.toByteArray());
								if (certRaiz != null) {
									certSignerPlusRaiz[certSignerPlusRaiz.length - 1] =  certRaiz;
									errorC = cs.comprobar(certSignerPlusRaiz);
									if (errorC != 0) error = 420;
								}
								else {
									errorC = 405;
									error = 420;
								}
							}
							else {
								error = 420;
							}
							baosRoot.close();
						}
			    	}
					certOut.addElement(cert);
				} catch (SignatureException se) {
					// For a bad signature the certificate is looked up by issuer and serial number
					// among the embedded ones; certOut receives null if none matches.
					IssuerAndSerialNumber ias = signerInfos[i].getIssuerAndSerialNumber();
					Principal issuer = ias.getIssuer();
					BigInteger sn = ias.getSerialNumber();
						
					X509Certificate certFallido = getCertificate(issuer, sn, certP7);
						
					certOut.addElement(certFallido);
					
					error = 420;
					errorC = 402;
				} catch (X509ExtensionInitException eie) {
					eie.printStackTrace();
					errorC = 402;
					error = 420;
				}
				catch (CertificateException ce) {
					System.err.println(ce);
					errorC = 402;
					error = 420;
				}				
			
			// One code per signer is added in loop order: 0, 401, a container code, 404, 405 or
			// 402.
			certErrores.addElement(new Integer(errorC));
			
			}
			
			bais.close();
			p7Signed.close();
			datosFirmados.close();
		} catch(IOException ioe) {
			// I/O errors in verification map to 409, unlike the 412 used when signing.
			error = 409;
		}
		catch(PKCSParsingException ppe){
			error = 411;
		}
		return error;
	}
	
	/**
	 * Attached counterpart of verifySignDettached: the signed content is copied into datosFirmados
	 * for the caller, and signers are checked with the same chain and root rules and codes.
	 */
	public int verifySignAttached(byte[] p7, String pathCS, String password,
			ByteArrayOutputStream datosFirmados, Vector certOut, Vector certErrores) {
		int error = 0 ;
		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(p7);
			
			ContentInfoStream cis = new ContentInfoStream(bais);
			SignedDataStream sds = (SignedDataStream)cis.getContent();
			
			// The content is read in full before the signer infos are read, which the streaming
			// verify relies on.
			StreamCopier sc2 = new StreamCopier(sds.getInputStream(), datosFirmados);
			sc2.copyStream();
	
			SignerInfo[] signerInfos = sds.getSignerInfos();
			
			X509Certificate cert = null;
			
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, password);
			
			X509Certificate[] certP7 = sds.getCertificates();
			
			int errorC = 0;
			
			for (int i = 0; i < signerInfos.length; i++) {
				try {
					cert = sds.verify(i);

					if (!isDigitalSignature(cert.toByteArray())) {
						error = 420;
						errorC = 401;
					} else {
						X509Certificate[] certSigner = getCertificateChain(certP7, cert);
				    	BasicConstraints BC = (BasicConstraints)cert.getExtension(BasicConstraints.oid);
							
				    	// Same rule as the detached case: a lone signer without BasicConstraints
				    	// gets its whole chain from the container.
				    	if (certSigner.length==1 && BC==null) {
				    		Vector vChain = new Vector();
			    			errorC = cs.getCertificateChain(cert, vChain);
							if (errorC != 0) 	
								error = 420;
							else {
			    			    X509Certificate[] chain = new X509Certificate[vChain.size()];
			    				vChain.copyInto(chain);
								if (chain != null) {
									errorC = cs.comprobar(chain);
								    if (errorC != 0)
								    	error = 420;
								} else {
									error = 420;
									errorC = 404;
								}
							}
						} else {
							ByteArrayOutputStream baosRoot = new ByteArrayOutputStream();
							errorC = cs.getRoot(certSigner[certSigner.length-1], baosRoot);
							if(errorC == 0){
								X509Certificate certRaiz = new X509Certificate(baosRoot.toByteArray());
								if (certRaiz != null){
									X509Certificate[] certSignerPlusRaiz = new X509Certificate[certSigner.length + 1];
									for (int j = 0; j < certSigner.length; j++)
										certSignerPlusRaiz[j] = certSigner[j];
									certSignerPlusRaiz[certSignerPlusRaiz.length - 1] = certRaiz;
									errorC = cs.comprobar(certSignerPlusRaiz);
									if (errorC != 0) error = 420;
								}
								else{
									errorC = 405;
									error = 420;
								}
							}
							else {
								error = 420;
							}
							baosRoot.close();
						}
					}
					certOut.addElement(cert);
			    } catch (SignatureException se) {
			    	se.printStackTrace();
					IssuerAndSerialNumber ias = signerInfos[i].getIssuerAndSerialNumber();
					Principal issuer = ias.getIssuer();
					BigInteger sn = ias.getSerialNumber();
					
					X509Certificate certFallido = getCertificate(issuer, sn, certP7);
					
					certOut.addElement(certFallido);
					
					error = 420;
					errorC = 402;
			    } catch (X509ExtensionInitException eie) {
			    	eie.printStackTrace();
			    	error = 420;
			    	errorC = 402;
			    } catch (CertificateException ce) {
			    	ce.printStackTrace();
			    	error = 420;
			    	errorC = 402;
			    }
				// Added after each signer's try block, including failures caught inside it.
				certErrores.addElement(new Integer(errorC));
			}
			bais.close();	
		} catch(PKCSParsingException ppe) {
			error = 411;
		} catch(IOException ioe) {
			error = 409;
		}
		
		return error;
	}
	
	/**
	 * Adds to certificados every certificate in the PKCS#7 certificate list p7 that has no
	 * BasicConstraints or is not marked CA. Returns 409 on I/O and 411 on parse errors; on an
	 * extension error it stops adding and still returns 0.
	 */
	public int extractCertsPKCS7(byte[] p7, Vector certificados) {
		int error = 0;
		
		try {
			ByteArrayInputStream bais = new ByteArrayInputStream(p7);
		    bais.close();
			PKCS7CertList p7List = new PKCS7CertList(bais);
		    X509Certificate[] certList = p7List.getCertificateList();
		    
		    BasicConstraints bc = null;
			
		    // only end-entity certificates are returned
		    for (int i = 0; i < certList.length; i++) {
				bc = (BasicConstraints) certList[i].getExtension(BasicConstraints.oid);
				// A certificate with BasicConstraints but ca() false is kept as an end entity.
				if (bc == null || !bc.ca()) {
					certificados.addElement(certList[i]);
				}
			}
		} catch (X509ExtensionInitException xeie) {
			xeie.printStackTrace();
		} catch (IOException ioe) {
			error = 409;
		} catch (PKCSParsingException pkcspe) {
			error = 411;
		}
		
		return error;
	}
	
	/**
	 * Splits headDataIn at its first '#': bytes before it go to headOut and all later bytes,
	 * including further '#', go to dataOut. For example "ab#c#d" gives header "ab" and data "c#d";
	 * with no '#' everything lands in headOut. Always returns 0.
	 */
	public int extractHead(byte[] headDataIn, ByteArrayOutputStream dataOut, ByteArrayOutputStream headOut) {
		int error = 0;
		
		try {
			boolean encontrado = false;
		
			// header and data are separated by '#'
			for (int i = 0; i < headDataIn.length; i++) {
			
				char letra = (char)headDataIn[i];		
				
				if (letra == '#' && !encontrado) {
					encontrado = true;
				} else if (encontrado) {
					dataOut.write(headDataIn[i]);
				} else {
					headOut.write(headDataIn[i]);
				}			
			}
			dataOut.close();
			headOut.close();
		} catch(IOException ioe) {
			ioe.printStackTrace();
		}
		return error;
	}
	
	/**
	 * Writes headIn, a '#' and dataIn to headDataOut, the inverse of extractHead as long as headIn
	 * contains no '#'. Always returns 0.
	 */
	public int appendHead(byte[] dataIn, byte[] headIn, ByteArrayOutputStream headDataOut) {
		int error = 0;
		
		try {
			
			ByteArrayOutputStream salidaDatos = new ByteArrayOutputStream();
			ByteArrayOutputStream salidaCabecera = new ByteArrayOutputStream();
			
			salidaDatos.write(dataIn);
			salidaCabecera.write(headIn);
			
			salidaDatos.close();
			salidaCabecera.close();
			
			// ISO-8859-1 maps each byte to one char and back, so binary bytes survive the string
			// concatenation unchanged.
			String todo = salidaCabecera.toString("ISO8859_1") + "#" + salidaDatos.toString("ISO8859_1");
			headDataOut.write(todo.getBytes("ISO8859_1"));
						
		}catch (IOException ioe) {
			ioe.printStackTrace();
		}
		
		return error;
	}
	
	/**
	 * Returns true only when the certificate parses and bit 0 (digitalSignature) of its KeyUsage
	 * is set; a parse failure yields false.
	 */
	private boolean isDigitalSignature(byte[] certificado) {
		
		boolean digitalSignature = false;
	    try {
	    	X509Certificate cert = new X509Certificate(certificado);
	    	boolean[] keyUsage = cert.getKeyUsage();
	    	// a certificate without a KeyUsage extension is not enabled for signing
	    	digitalSignature = keyUsage != null && keyUsage[0];
	    } catch (CertificateException ce) {
	    	System.err.println(ce);
	    } 
	    return digitalSignature;
	}
	
	private X509Certificate[] getCertificateChain(X509Certificate[] cadenaIn, X509Certificate cert) {
		Vector v = new Vector();
		v.addElement(cert);
		try {
			int i = 0;
			while (i < cadenaIn.length) {
				// Each candidate is re-parsed from its encoding before the DN comparison and
				// before it is stored.
				X509Certificate certificado = new X509Certificate(cadenaIn[i].toByteArray());
				if (cert.getIssuerDN().equals(certificado.getSubjectDN())) {
					// a certificate already in the chain closes a cycle (cross-certified CAs): the search ends
					if (v.contains(certificado))
						break;
					v.addElement(new X509Certificate(certificado.toByteArray()));
					// self-signed root: it is left out of the chain
					if (certificado.getSubjectDN().equals(certificado.getIssuerDN())){
						v.removeElementAt(v.size()-1);
						break;
					}
					// restart the search for the issuer of the certificate just found
					i = 0;
					cert = new X509Certificate(certificado.toByteArray());
				} else {
					i++;
				}
			}
		} catch (CertificateException ce) {
			System.err.println(ce);
		}
		
		X509Certificate[] cadenaSalida = new X509Certificate[v.size()];
		for (int z = 0; z < v.size(); z++){
			cadenaSalida[z] = (X509Certificate)v.elementAt(z);
		}
		
		return cadenaSalida;
	}
	
	/**
	 * Linear search of certP7 for the certificate matching both issuer DN and serial number;
	 * returns null when there is none.
	 */
	private X509Certificate getCertificate(Principal issuer, BigInteger sn, X509Certificate[] certP7) {
	
		boolean encontrado = false;
		X509Certificate salida = null;
		
		// The loop condition stops right after a match, so salida still holds the matching
		// certificate.
		for (int i = 0; i < certP7.length && !encontrado; i++) {
			salida = certP7[i]; 
			if (salida.getIssuerDN().equals(issuer) && salida.getSerialNumber().equals(sn)) {
				encontrado = true;
			}
		}
		
		if (encontrado) {
			return salida;
		} else {
			return null;
		}
	}
		
	/**
	 * Writes entrada to salida as ISO-8859-1 with each '\r' and the one character after it
	 * removed; for example "a\r\nb" becomes "ab".
	 */
	private void saltarReturns(String entrada, ByteArrayOutputStream salida) {
		
		String temporal = "";
		
		int indice = 0;
		int i = 0;
		// drops every "\r\n" pair
		for (i = 0; i < entrada.length(); i++) {
			if (entrada.charAt(i) == '\r') {
				temporal += entrada.substring(indice, i);
				indice = i + 2;
			}
		}
		
		temporal += entrada.substring(indice, i);
		
		try {
			salida.write(temporal.getBytes("ISO8859_1"));
		} catch (IOException ioe) {
			ioe.printStackTrace();
		}
	}
	
}
