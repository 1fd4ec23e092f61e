/*
 * Checks X.509 certificates against a secure container reached through GestionContenedorSeguro,
 * returning 0 or a numeric error code instead of throwing. verifyCertDER parses one DER
 * certificate, asks the container to build its chain and has the container check that chain.
 * verifyCertPKCS7 does the same for the first certificate of a PKCS#7 certificate list. Before
 * that, it adds to the container the listed certificates the container does not hold, so the chain
 * can be built, and in finally it removes those additions again. Both public methods depend on the
 * IAIK provider registered by the constructor.
 */
package com.belvadex.comprobarcertificados;

import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.PKCSParsingException;
import iaik.security.provider.IAIK;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.SubjectKeyIdentifier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.Vector;

public class ComprobarCertificados{
		
	/**
	 * Inserts an IAIK provider at position 2 of the JCA provider list, then calls
	 * IAIK.addAsProvider(false); every new instance repeats both steps.
	 */
	public ComprobarCertificados()
	{
		IAIK iaik = new IAIK();
		Security.insertProviderAt(iaik,2);
		
		IAIK.addAsProvider(false);
		
	}
	
	/**
	 * Returns 108 when the bytes cannot be parsed as a certificate; otherwise returns the code the
	 * container's check gives for the chain.
	 */
	public int verifyCertDER(byte[] certificado, String pathCS, String password)
	{
		int error = 0;
		
		try {
			X509Certificate cert = new X509Certificate(certificado);
			
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS,password);
			
			// The container fills this with the chain of cert, which is then copied into an array
			// of exactly its size for comprobar.
			Vector vChain = new Vector();
			
			error = cs.getCertificateChain(cert,vChain);
			
			X509Certificate[] certChain = new X509Certificate[vChain.size()];
			
			vChain.copyInto(certChain);
				
			if(certChain != null)
				error = cs.comprobar(certChain);
			else
				error = 106;
		}
		catch(CertificateException ce)
		{
			error = 108;
		}
		
		return error;
	}
	
	/**
	 * Returns 107 when the PKCS#7 structure cannot be parsed, 108 when a certificate extension
	 * cannot be decoded and 109 on I/O failure. A non-zero code from chain building is returned at
	 * once; otherwise the code from comprobar is returned.
	 */
	public int verifyCertPKCS7(byte[] contentInfo, String pathCS, String password)
	{
		int error = 0;
		GestionContenedorSeguro cs = null;
		// issuerBorrar and snBorrar are parallel lists, and entry j of each identifies one
		// certificate this call inserted. They stay empty until an insertion returns 0, so the
		// cleanup in finally does nothing when parsing fails.
		Vector issuerBorrar = new Vector();
		Vector snBorrar = new Vector();
		
		try {
			ByteArrayInputStream bais;
			bais = new ByteArrayInputStream(contentInfo);
		
			PKCS7CertList plist = new PKCS7CertList(bais);
		
			X509Certificate[] certs = plist.getCertificateList();
			
			cs = GestionContenedorSeguro.getInstance(pathCS,password);
			
			cs.openKeyStore();
			
			String alias = null;
		
			Vector issuers = new Vector();
			Vector serials = new Vector();
			
			cs.enumCertsCS(issuers,serials);
			
			// Walks the list from last to first, so for a list [leaf, intermediate, root] the root
			// is handled first and the leaf last; certs[0] is the certificate whose chain is built
			// afterwards.
			for(int i = certs.length-1; i >= 0 ; i--)
			{
				ByteArrayOutputStream aliasBaos = new ByteArrayOutputStream();
				
				error = cs.getCertificateAlias(certs[i].getIssuerDN().toString(),
													 certs[i].getSerialNumber().toString(),aliasBaos);
				
				// Only certificates for which the container returns an empty alias for this issuer
				// and serial are inserted.
				alias = aliasBaos.toString("ISO8859_1");			
			
				if(alias.length() == 0)
				{
				// A certificate whose BasicConstraints say it is not a CA goes in through
				// insertCertificate. One without the extension, or marked as a CA, goes in through
				// insertRootCertificate, but only when its issuer differs from its subject, so
				// self-signed certificates in the list are never added.
				BasicConstraints bc = (BasicConstraints) certs[i].getExtension(BasicConstraints.oid);
				if(bc != null && !bc.ca()){
					error= cs.insertCertificate(certs[i].toByteArray());
					
					if(error == 0)
					{
						issuerBorrar.addElement(certs[i].getIssuerDN().toString());
						snBorrar.addElement(certs[i].getSerialNumber().toString());
					}
				}
				else
				{
					if(!certs[i].getIssuerDN().equals(certs[i].getSubjectDN())){
						error = cs.insertRootCertificate(certs[i].toByteArray());
					
						if(error == 0)
						{
							issuerBorrar.addElement(certs[i].getIssuerDN().toString());
							snBorrar.addElement(certs[i].getSerialNumber().toString());
						}
					}
				}
			}
			}
			Vector vChain = new Vector();
			
			// The chain is built only after the insertions above, so it can run through
			// certificates that came only from the PKCS#7 list.
			error = cs.getCertificateChain(certs[0],vChain);
			
			if(error != 0)
				return error;
			
			X509Certificate[] certChain = new X509Certificate[vChain.size()];
			
			vChain.copyInto(certChain);
			
			issuers = new Vector();
			serials = new Vector();
			
			cs.enumCertsCS(issuers,serials);			
			
			if(certChain != null)
				error = cs.comprobar(certChain);
			else
				error = 106;
			
			bais.close();
		} 
		catch (IOException ioe)
		{
			error = 109;
		}
		catch (PKCSParsingException pe)
		{
			error = 107;
		}
		catch (X509ExtensionInitException ei)
		{
			ei.printStackTrace();
			error = 108;
		}
		finally
		{
			// Se eliminan del contenedor los certificados insertados temporalmente, tambien si la comprobacion falla
			for(int j = 0; j < issuerBorrar.size(); j++)
				cs.removeCertCS((String) issuerBorrar.elementAt(j),(String) snBorrar.elementAt(j));
		}
			
		return error;
	}
	
	/**
	 * Returns the authority key identifier as the toString text of a SubjectKeyIdentifier built
	 * from its key bytes, encoded as ISO8859_1. Returns null when the extension is absent or
	 * cannot be read.
	 */
	private ByteArrayOutputStream getAuthorityKeyIdentifier(X509Certificate cert)
	{
		AuthorityKeyIdentifier aki = null;
		SubjectKeyIdentifier ski;
		
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
				
		boolean encontrado = false;
		
		try {
			aki = (AuthorityKeyIdentifier) cert.getExtension(AuthorityKeyIdentifier.oid);
		
			if(aki!=null){
				ski = new SubjectKeyIdentifier(aki.getKeyIdentifier());
				ByteArrayInputStream bais = new ByteArrayInputStream(ski.toString().getBytes("ISO8859_1"));
				StreamCopier sc = new StreamCopier(bais, baos);
				sc.copyStream();	
				encontrado = true;
		}
		}
		catch (X509ExtensionInitException ei)
		{
			System.err.println(ei);
		}
		catch (IOException ioe){
			ioe.printStackTrace();
		}
		if (encontrado)
			return baos;		
		return null;	
	}
	
	/**
	 * Returns the certificate's own subject key identifier as its toString text in ISO8859_1
	 * bytes, or null when the extension is absent or cannot be read.
	 */
	private ByteArrayOutputStream getSubjectKeyIdentifier(X509Certificate cert)
	{
		SubjectKeyIdentifier ski = null;

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		
		
		boolean encontrado = false;
		
		try {
			ski = (SubjectKeyIdentifier) cert.getExtension(SubjectKeyIdentifier.oid);
		
			if(ski!=null){
				ByteArrayInputStream bais = new ByteArrayInputStream(ski.toString().getBytes("ISO8859_1"));
				StreamCopier sc = new StreamCopier(bais, baos);
				sc.copyStream();	
				encontrado = true;
			}
		}
		catch (X509ExtensionInitException ei)
		{
			System.err.println(ei);
		}
		catch (IOException ioe){
			ioe.printStackTrace();
		}		
		if (encontrado){
			return baos;
		}
		return null;
	}	
}
