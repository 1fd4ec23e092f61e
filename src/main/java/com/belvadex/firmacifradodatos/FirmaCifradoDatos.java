/*
 * Builds and opens PKCS#7 SignedAndEnvelopedData using keys and certificates from a secure
 * container, and reports results as int codes with 0 for success. encrypAndSignData signs dataIn
 * with the container's private key for a given issuer and serial, encrypts it for the certificate
 * in certIn and writes the encoding to p7. verifyEncrypAndSign decrypts with the container key
 * that matches the first recipient and copies the content to dataOut. It then verifies every
 * signer, checks each signer's chain through the container and appends the signer certificates to
 * certOut. Key usage bits gate both directions: digitalSignature for signers and keyEncipherment
 * for the recipient.
 */
package com.belvadex.firmacifradodatos;

import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import iaik.asn1.structures.AlgorithmID;
import iaik.pkcs.PKCSException;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.IssuerAndSerialNumber;
import iaik.pkcs.pkcs7.RecipientInfo;
import iaik.pkcs.pkcs7.SignedAndEnvelopedDataStream;
import iaik.pkcs.pkcs7.SignerInfo;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.util.Vector;

public class FirmaCifradoDatos{

	public FirmaCifradoDatos()
	{
		IAIK iaik = new IAIK();
		Security.insertProviderAt(iaik,2);
		
		IAIK.addAsProvider(false);		
	}
	
	/**
	 * Returns 606 when certIn lacks keyEncipherment and 344 when the container has no private key
	 * for issuerIn and serialIn. Returns 613 when the signer certificate lacks digitalSignature
	 * and 611 when its chain cannot be built, and passes through a non-zero getCertCS code.
	 * Missing algorithms, bad certificates and I/O failures give 601, 602 and 607. Nothing is
	 * written to p7 unless every check passes.
	 */
	public int encrypAndSignData(String issuerIn, String serialIn,AlgorithmID aFirma, AlgorithmID aDatos,byte[] certIn, byte[] dataIn, String path, String pass, ByteArrayOutputStream p7)
	{			
		int error=0;
		
		try {					
			ByteArrayInputStream is = new ByteArrayInputStream(dataIn);				
			SignedAndEnvelopedDataStream signedandenvelopeddata = new SignedAndEnvelopedDataStream(is,aDatos);
			// Content is processed in blocks of 2048 bytes, and writeTo below reuses this size
			// through getBlockSize.
			signedandenvelopeddata.setBlockSize(2048);
			
			X509Certificate cert = new X509Certificate(certIn);
			
			if(!canEncrypt(cert)){
				error=606;
				return error;
			}
			
			GestionContenedorSeguro contenedor = GestionContenedorSeguro.getInstance(path,pass);
			PrivateKey pKeyIn = contenedor.getPrivateKeyFromKeyStore(issuerIn,serialIn);
			
			if (pKeyIn!=null){	
		
				ByteArrayOutputStream aux= new ByteArrayOutputStream();
				
				// The signer certificate is looked up by the same issuer and serial as the private
				// key above.
				error=contenedor.getCertCS(issuerIn, serialIn, aux);
				
				if(error==0){	
					X509Certificate certF=new X509Certificate(aux.toByteArray());
					
					if(!canSign(certF)){
						error=613;
						return error;
					}	
					
					Vector chain = new Vector();					
					
					error = contenedor.getCertificateChain(certF, chain);
					
					if(error==0){					
						X509Certificate cadenaCert[] = new X509Certificate [chain.size()];					
						chain.copyInto(cadenaCert);	
					
						// Se incluye la cadena sin el último certificado
						X509Certificate[] cadenaSinRaiz = new X509Certificate[cadenaCert.length-1];
						
						// With a chain of 3 certificates, cadenaSinRaiz holds elements 0 and 1, so
						// 2 certificates are embedded.
						for(int z=0;z<cadenaSinRaiz.length;z++){
							cadenaSinRaiz[z]=cadenaCert[z];
						}
						
						signedandenvelopeddata.setCertificates(cadenaSinRaiz);
						
						IssuerAndSerialNumber issuer = new IssuerAndSerialNumber(certF);
						// The signer is identified in the message by the issuer and serial number
						// of certF, and aFirma is passed as the SignerInfo algorithm.
						SignerInfo signerinfo = new SignerInfo (issuer,aFirma,pKeyIn); 	
						signedandenvelopeddata.addSignerInfo(signerinfo);  	
		
						// The content-encryption key is wrapped with RSA under the recipient's
						// public key from certIn.
						RecipientInfo recipient = new RecipientInfo(cert,AlgorithmID.rsaEncryption);
						signedandenvelopeddata.addRecipientInfo(recipient);  	
						
						signedandenvelopeddata.writeTo(p7,signedandenvelopeddata.getBlockSize());					
					}
					else{
						error=611;
					}
				}
				aux.close();
			}
			else{
				error=344;
			}			
			is.close();
			p7.close();
		}
		catch (NoSuchAlgorithmException nsae)
		{
			error=601;
		}
		catch (CertificateException ce)
		{
			error=602;			
		}
		catch(IOException ioe)
		{
			error = 607;			
		}
		
		return error;
	}
	
	
	
	/**
	 * Returns 604 when the container has no key for the first recipient and 605 when there are no
	 * signers or a signature fails. Returns 613 when a signer certificate lacks digitalSignature,
	 * 609 and 610 for PKCS parsing and processing errors and 608 for an unusable key. Returns 601
	 * and 607 as in encrypAndSignData; a failing chain build or check returns its own code.
	 * dataOut may already hold decrypted content when a signer check fails.
	 */
	public int verifyEncrypAndSign(byte[]p7,String pathIn,String passIn, ByteArrayOutputStream dataOut, ByteArrayOutputStream certOut)
	{
		int error = 0;
		
		try {
			ByteArrayInputStream is = new ByteArrayInputStream(p7);
			SignedAndEnvelopedDataStream signedandenvelopeddata = new SignedAndEnvelopedDataStream(is);
			
			int recipientInfoIndex=0;
			RecipientInfo[] recipients = signedandenvelopeddata.getRecipientInfos();
			
			// Only the first recipient is tried, and recipientInfoIndex 0 selects that same entry
			// in setupCipher.
			IssuerAndSerialNumber iasn = recipients[0].getIssuerAndSerialNumber();
			
			String issuer = iasn.getIssuer().toString();
			String sn = iasn.getSerialNumber().toString();
			PrivateKey pk = null;
			
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathIn, passIn);
			
			pk = cs.getPrivateKeyFromKeyStore(issuer,sn);
			
			if (pk!=null){	
												
				signedandenvelopeddata.setupCipher(pk, recipientInfoIndex);
			
				byte[] buf = new byte[1024];
				
				// The whole decrypted content is drained before verify, because these IAIK stream
				// classes compute the content digest while the stream is read.
				InputStream contenidoDescifrado = signedandenvelopeddata.getInputStream();
				int r =0;
				while( (r = contenidoDescifrado.read(buf)) > 0 )
					dataOut.write(buf, 0, r);
				contenidoDescifrado.close();
				
				SignerInfo[] signer_infos = signedandenvelopeddata.getSignerInfos();
				// With no signers the loop below does not run, so 605 is the returned code.
				if (signer_infos.length == 0)
					error = 605;
				
				for(int i=0;i<signer_infos.length;i++)
				{		
					X509Certificate cert = signedandenvelopeddata.verify(i);
				
					if(!canSign(cert)){
						error=613;
						return error;
					}
					Vector salida=new Vector();
					
					// The first chain-building or chain-check failure ends the method with its
					// code, so certOut then holds only the signers checked before it, as DER
					// encodings written back to back.
					error=cs.getCertificateChain(cert,salida);
					if(error==0){					
						X509Certificate[] cadena = new X509Certificate [salida.size()];
						salida.copyInto(cadena);	
					
						error=cs.comprobar(cadena);
						if(error!=0){
							return error;
						}
						certOut.write(cert.toByteArray());
					}
					else{
						return error;
					}
				}

			}
			else{
				error=604;
			}
			
			dataOut.close();
			certOut.close();
			is.close();			
		}	
		catch(SignatureException se)
		{
			se.printStackTrace();
			error = 605;
			return error;
		}
		catch(PKCSParsingException pkcspe)
		{
			error=609;
			return error;
		}
		catch(PKCSException pkcse)
		{
			error=610;
			return error;
		}
		catch (NoSuchAlgorithmException nsae)
		{
			error=601;
			return error;
		}
		catch (InvalidKeyException ike){
			error=608;
			return error;
		}
		catch(IOException ioe)
		{
			error = 607;
			return error;
		}
			
		return error;
	}
	
	
	/**
	 * keyUsage[0] is the digitalSignature bit; a certificate without the KeyUsage extension yields
	 * null and is refused.
	 */
	private boolean canSign(X509Certificate cert){
		boolean can=false;
		boolean[] keyUsage = cert.getKeyUsage();
		if (keyUsage != null && keyUsage[0]){
			can=true;
		}
		return can;
	}
	
	/**
	 * keyUsage[2] is the keyEncipherment bit; without a KeyUsage extension the certificate is
	 * refused.
	 */
	private boolean canEncrypt(X509Certificate cert){
		boolean can=false;
		boolean[] keyUsage = cert.getKeyUsage();
		// keyEncipherment: la clave del destinatario solo transporta la clave de cifrado del contenido
		if (keyUsage != null && keyUsage[2]){
			can=true;
		}
		return can;
	}
}
