package com.belvadex.accesoocsp;

import com.belvadex.AlgoritmosHash;
import com.belvadex.autenticacionfuerte.AutenticacionFuerte;
import com.belvadex.constanteserrores.ConstantesErrores;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;
import com.belvadex.miscelanea.Miscelanea;

import iaik.asn1.CodingException;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AlgorithmID;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.Name;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.ContentInfoStream;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.security.provider.IAIK;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionException;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.ocsp.BasicOCSPResponse;
import iaik.x509.ocsp.CertID;
import iaik.x509.ocsp.OCSPException;
import iaik.x509.ocsp.OCSPRequest;
import iaik.x509.ocsp.OCSPResponse;
import iaik.x509.ocsp.ReqCert;
import iaik.x509.ocsp.Request;
import iaik.x509.ocsp.SingleResponse;
import iaik.x509.ocsp.UnknownResponseException;
import iaik.x509.ocsp.net.HttpOCSPRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.Vector;

public class AccesoOCSP
{
	
	public AccesoOCSP()
	{
		// setting the IAIK as Java security provider
	    IAIK provider = new IAIK();

	    // inserting IAIK as provider at position 2.
	    Security.insertProviderAt(provider, 2);

	    // registering the IAIK providers.
	    IAIK.addAsProvider(false);

	}	

	/**
	 * @param certIn   X509Certificate con informacion sobre el certificado a verificar.
	 * @param pathCS   Ruta donde se encuentra el contenedor seguro que se utilizara.
	 * @param passCS   Contraseña del contenedor seguro que se utilizara.
	 * @param responseOCSPOut ByteArrayOutputStream donde se guarda el byte[] que contiene el OCSPResponse.
	 * @param responseDateOut ByteArrayOutputStream donde se guarda la fecha de generacion de la respuesta.
	 * @param responseValueOut ByteArrayOutputStream donde guarda el estado del certificado.
	 * Solicita al servicio OCSP el estado del certificado indicado.
	 */
	public int requestOCSP (byte[] certIn,String pathCS, String passCS, ByteArrayOutputStream responseOCSPOut, ByteArrayOutputStream responseDateOut,
			ByteArrayOutputStream responseValueOut)
	{
		int error = ConstantesErrores.OK;
		try
		{
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
		
			// Get the certificate we want an OCSP status for.
			X509Certificate cert = new X509Certificate(certIn);
			Vector vChain = new Vector();
		
			error = cs.getCertIssuer(cert, vChain);
			if (error!=ConstantesErrores.OK)
				return error;
			X509Certificate caCert = (X509Certificate) vChain.elementAt(1);
		    // create CertID structure
		    AlgoritmosHash ah = new AlgoritmosHash();
			ah.setAlgorithm("sha");
			CertID certID = new CertID(ah.getAlgorithm(), caCert, cert);
		    ReqCert reqCert = new ReqCert(0, certID);
		    Request request = new Request(reqCert);
		
		    // build a simple OCSP request 
		    OCSPRequest ocspRequest = new OCSPRequest();
		    ocspRequest.setRequestList(new Request[] { request });
		    AutenticacionFuerte af = new AutenticacionFuerte();
		    ByteArrayOutputStream servidorOCSP = new ByteArrayOutputStream();
			ByteArrayOutputStream crit = new ByteArrayOutputStream();
		    error = af.parseCert(certIn,"1.3.6.1.5.5.7.1.1",servidorOCSP,crit);
			if (error!=ConstantesErrores.OK)
				return error;
			
		    // create OCSP Request
		    HttpOCSPRequest httpOCSPRequest = new HttpOCSPRequest(new URL(servidorOCSP.toString("ISO8859_1")));
		    httpOCSPRequest.postRequest(ocspRequest);
		
			// acquire OCSP response
		    OCSPResponse ocspResponse = httpOCSPRequest.getOCSPResponse();
		    BasicOCSPResponse basicResponse =  (BasicOCSPResponse) ocspResponse.getResponse();
		    SingleResponse singleResponse = basicResponse.getSingleResponse(reqCert);
		    if (singleResponse == null)
		    	return ConstantesErrores.RESPONSE_INCORRECTA;
		
		    ocspResponse.writeTo(responseOCSPOut);
		    
		    StreamCopier scDate= new StreamCopier(new ByteArrayInputStream(basicResponse.getProducedAt().toString().getBytes("ISO8859_1")), responseDateOut);			
			scDate.copyStream();
			StreamCopier scStatus= new StreamCopier(new ByteArrayInputStream(singleResponse.getCertStatus().getCertStatusName().getBytes("ISO8859_1")), responseValueOut);			
			scStatus.copyStream();
		
		    X509Certificate[] tempTodoCerts = basicResponse.getCertificates();
		    if (tempTodoCerts == null || tempTodoCerts.length == 0)
		    	return ConstantesErrores.RESPONSE_INCORRECTA;
		    X509Certificate[] todoCerts = new X509Certificate[Math.min(tempTodoCerts.length, 2)];
		    todoCerts[0]=tempTodoCerts[0];
		    if (todoCerts.length > 1)
		    	todoCerts[1]=tempTodoCerts[1];
		
		    X509Certificate ocspCert = todoCerts[0];		    
		
		    basicResponse.verify(todoCerts[0].getPublicKey());
		
		    // check, if it has id-ad-ocspSigning extension (the CA of the certificate needs none).
		    ExtendedKeyUsage eku = (ExtendedKeyUsage) ocspCert.getExtension(ExtendedKeyUsage.oid);
		    boolean ocspSigning = ocspCert.equals(caCert);
		    if (eku != null) {
		      ObjectID[] purposes = eku.getKeyPurposeIDs();
		      for (int i = 0; i < purposes.length; i++) {
		        if (purposes[i].equals(ExtendedKeyUsage.ocspSigning)) {
		          ocspSigning = true;
		          break;
		        }
		      }
		    }
		    if (!ocspSigning)
		    {
		    	error = ConstantesErrores.NO_OCSPSIGNING;
		    	return error;
		    }
		
		    // get the OCSP certificate chain from the KeyStore;
		    // if it is not there, build it from the response certificates
		    Vector vChainOcsp = new Vector();
		    error = cs.getCertificateChain(ocspCert, vChainOcsp);
		    if (error!=ConstantesErrores.OK) 
		    {
		    	vChainOcsp.addElement(ocspCert);
		    	//lo sacamos del certificado de la respuesta.
		    	X509Certificate[] certsResponse = basicResponse.getCertificates();
		    	if (certsResponse.length>1)
		    	{
			    	// copy other response trust anchors to Vector
			    	for (int j = 1; j<certsResponse.length;j++) 
			    		vChainOcsp.addElement(certsResponse[j]);
		    	}
		    	//Añadimos el raiz tambien.
		    	ByteArrayOutputStream ocspRaiz = new ByteArrayOutputStream();
		    	error = cs.getRoot((X509Certificate)vChainOcsp.elementAt(vChainOcsp.size()-1), ocspRaiz);
		    	if (error!=ConstantesErrores.OK)
		    	{
		    		error = ConstantesErrores.NO_OCSPCHAIN;
		    		return error;
		    	}
		    	vChainOcsp.addElement(new X509Certificate(ocspRaiz.toByteArray()));
		    }
		    //Hay que comprobar si la cadena de responseCheck es correcta.
		    X509Certificate[] chainOcsp = new X509Certificate[vChainOcsp.size()];
		    vChainOcsp.copyInto(chainOcsp);
		    error = cs.comprobar(chainOcsp);
		    if (error!=ConstantesErrores.OK)
		    {
		    	if (error == 22)
		    		error = ConstantesErrores.NO_OCSP_CA_EN_KS;
		    	if (error == 34)
		    		error = ConstantesErrores.FIRMA_CADENA_INC;
		    	return error;
		    }
		    // the responder must be the CA of the certificate or a responder that CA certified
		    if (!chainOcsp[0].equals(caCert) && !(chainOcsp.length > 1 && chainOcsp[1].equals(caCert)))
		    	return ConstantesErrores.NO_OCSPSIGNING;
		}
		catch (ConnectException coex) {
			error = ConstantesErrores.CONN_REFUSED;
			return error;
		}
		catch (NoRouteToHostException nrthe) {
			error = ConstantesErrores.CONN_REFUSED;
		}
		catch (CertificateException ce) {
			error = ConstantesErrores.CERT_ENTRADA_ERR;
		}
		catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
			error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
		} 
		catch (X509ExtensionException ee) {
			ee.printStackTrace();
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch (MalformedURLException mue) {
			error = ConstantesErrores.URL_INCORRECTA;
		}
	    catch (IOException ioe) {
			ioe.printStackTrace();
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		} 
	    catch (UnknownResponseException ure) {
			ure.printStackTrace();
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
	    catch (OCSPException oe) {
	    	error = ConstantesErrores.RESPONSE_INCORRECTA;
	    }
	    catch (InvalidKeyException ike) {
	    	ike.printStackTrace();
	    	error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
	    }
	    catch (SignatureException se) {
	    	error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
	    }
		return error;
	}
	
	/**
	 * @param certIn   X509Certificate con informacion sobre el certificado a verificar.
	 * @param pathCS   Ruta donde se encuentra el contenedor seguro que se utilizara.
	 * @param passCS   Contraseña del contenedor seguro que se utilizara.
	 * @param responseOCSPOut ByteArrayOutputStream donde se guarda el byte[] que contiene el OCSPResponse.
	 * @param responseDateOut ByteArrayOutputStream donde se guarda la fecha de generacion de la respuesta.
	 * @param responseValueOut ByteArrayOutputStream donde guarda el estado del certificado.
	 * Solicita al servicio OCSP el estado del certificado indicado con la firma de requestor basada en un certificado de firma digital.
	 */
	public int signedRequestOCSP (byte[] certIn,String requestorIssuerIn, String requestorSnIn, String pathCS, String passCS, 
			ByteArrayOutputStream responseOCSPOut, ByteArrayOutputStream responseDateOut,
			ByteArrayOutputStream responseValueOut)
	{
		int error = ConstantesErrores.OK;
		try
		{
			// Get the certificate we want an OCSP status for.
			X509Certificate cert = new X509Certificate(certIn);
				
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
			Vector vChain = new Vector();
			error = cs.getCertIssuer(cert, vChain);
			if (error!=ConstantesErrores.OK)
				return error;
		
			X509Certificate caCert = (X509Certificate) vChain.elementAt(1);
			
			PrivateKey requestorPK = cs.getPrivateKeyFromKeyStore(requestorIssuerIn, requestorSnIn);
			
			if (requestorPK==null)
				return ConstantesErrores.PK_NOENC;
			
			ByteArrayOutputStream requestorCertAux = new ByteArrayOutputStream();
			error = cs.getCertCS(requestorIssuerIn, requestorSnIn, requestorCertAux);
			if (error!=ConstantesErrores.OK)
				return error;
			
			X509Certificate requestorCert = new X509Certificate(requestorCertAux.toByteArray());
			//tiene que tener digital.
			if (!isDigitalSignature(requestorCert.toByteArray()))
			{
				error = ConstantesErrores.NO_FIRMADIGITAL;
				return error;
			}
			Vector requestorVchain = new Vector();
			error = cs.getCertificateChain(requestorCert,requestorVchain);
			//tiene que estar en el almacen.
			if (error!=ConstantesErrores.OK)
			{
				error = ConstantesErrores.NO_REQCHAIN;
				return error;
			}
			X509Certificate[] requestorChain  = new X509Certificate[requestorVchain.size()];
		    requestorVchain.copyInto(requestorChain);
		    //quitar la raiz que se envia
		    X509Certificate[] chainSinRoot = new X509Certificate[requestorChain.length-1];
		    for (int i=0; i<chainSinRoot.length;i++)
		    	chainSinRoot[i]=requestorChain[i];
			
		    // create CertID structure
		    AlgoritmosHash ah = new AlgoritmosHash();
			ah.setAlgorithm("sha");
			CertID certId = new CertID(ah.getAlgorithm(), caCert, cert);
		    ReqCert reqCert = new ReqCert(0, certId);
		    Request request = new Request(reqCert);
			
		    // build a simple OCSP request
		    OCSPRequest ocspRequest = new OCSPRequest();
		    ocspRequest.setRequestList(new Request[] { request });
		    
		    // set a requestor name
		    ocspRequest.setRequestorName(new GeneralName(GeneralName.directoryName, requestorChain[0].getSubjectDN()));
		
		    // set CertPath of requestor's certificate to OCSP Request
		    ocspRequest.setCertificates(chainSinRoot);
		
		    // sign the request
		    ocspRequest.sign(AlgorithmID.sha1WithRSAEncryption, requestorPK);
		
		    AutenticacionFuerte af = new AutenticacionFuerte();
		    ByteArrayOutputStream servidorOCSP = new ByteArrayOutputStream();
			ByteArrayOutputStream crit = new ByteArrayOutputStream();
		    error = af.parseCert(certIn,"1.3.6.1.5.5.7.1.1",servidorOCSP,crit);
			if (error!=ConstantesErrores.OK)
				return error;
			
		    // create OCSP request
		    HttpOCSPRequest httpOCSPRequest = new HttpOCSPRequest(new URL(servidorOCSP.toString("ISO8859_1")));
		    httpOCSPRequest.postRequest(ocspRequest);
		
			// acquire OCSP response
		    OCSPResponse ocspResponse = httpOCSPRequest.getOCSPResponse();
		    BasicOCSPResponse basicResponse =  (BasicOCSPResponse) ocspResponse.getResponse();
		    SingleResponse singleResponse = basicResponse.getSingleResponse(reqCert);
		    if (singleResponse == null)
		    	return ConstantesErrores.RESPONSE_INCORRECTA;
		
		    ocspResponse.writeTo(responseOCSPOut);
		    
		    StreamCopier scDate= new StreamCopier(new ByteArrayInputStream(basicResponse.getProducedAt().toString().getBytes("ISO8859_1")), responseDateOut);			
			scDate.copyStream();
			StreamCopier scStatus= new StreamCopier(new ByteArrayInputStream(singleResponse.getCertStatus().getCertStatusName().getBytes("ISO8859_1")), responseValueOut);			
			scStatus.copyStream();
		
		    X509Certificate[] tempTodoCerts = basicResponse.getCertificates();
		    if (tempTodoCerts == null || tempTodoCerts.length == 0)
		    	return ConstantesErrores.RESPONSE_INCORRECTA;
		    X509Certificate[] todoCerts = new X509Certificate[Math.min(tempTodoCerts.length, 2)];
		    todoCerts[0]=tempTodoCerts[0];
		    if (todoCerts.length > 1)
		    	todoCerts[1]=tempTodoCerts[1];
		
		    X509Certificate ocspCert = todoCerts[0];
		
		    basicResponse.verify(todoCerts[0].getPublicKey());
		
		    // check, if it has id-ad-ocspSigning extension (the CA of the certificate needs none).
		    ExtendedKeyUsage eku = (ExtendedKeyUsage) ocspCert.getExtension(ExtendedKeyUsage.oid);
		    boolean ocspSigning = ocspCert.equals(caCert);
		    if (eku != null) {
		      ObjectID[] purposes = eku.getKeyPurposeIDs();
		      for (int i = 0; i < purposes.length; i++) {
		        if (purposes[i].equals(ExtendedKeyUsage.ocspSigning)) {
		          ocspSigning = true;
		          break;
		        }
		      }
		    }
		    if (!ocspSigning)
		    {
		    	error = ConstantesErrores.NO_OCSPSIGNING;
		    	return error;
		    }
		
		    // get the OCSP certificate chain from the KeyStore;
		    // if it is not there, build it from the response certificates
		    Vector vChainOcsp = new Vector();
		    error = cs.getCertificateChain(ocspCert, vChainOcsp);
		    if (error!=ConstantesErrores.OK) 
		    {
		    	vChainOcsp.addElement(ocspCert);
		    	//lo sacamos del certificado de la respuesta.
		    	X509Certificate[] certsResponse = todoCerts;
		    	if (certsResponse.length>1)
		    	{
			    	// copy other response trust anchors to Vector
			    	for (int j = 1; j<certsResponse.length;j++) 
			    		vChainOcsp.addElement(certsResponse[j]);
		    	}
		    	//Añadimos el raiz tambien.
		    	ByteArrayOutputStream ocspRaiz = new ByteArrayOutputStream();
		    	error = cs.getRoot((X509Certificate)vChainOcsp.elementAt(vChainOcsp.size()-1), ocspRaiz);
		    	if (error!=ConstantesErrores.OK)
		    	{
		    		error = ConstantesErrores.NO_OCSPCHAIN;
		    		return error;
		    	}
		    	vChainOcsp.addElement(new X509Certificate(ocspRaiz.toByteArray()));
		    }
		    //Hay que comprobar si la cadena de responseCheck es correcta.
		    X509Certificate[] chainOcsp = new X509Certificate[vChainOcsp.size()];
		    vChainOcsp.copyInto(chainOcsp);
		    error = cs.comprobar(chainOcsp);
		    if (error!=ConstantesErrores.OK)
		    {
		    	if (error == 22)
		    		error = ConstantesErrores.NO_OCSP_CA_EN_KS;
		    	if (error == 34)
		    		error = ConstantesErrores.FIRMA_CADENA_INC;
		    	return error;
		    }
		    // the responder must be the CA of the certificate or a responder that CA certified
		    if (!chainOcsp[0].equals(caCert) && !(chainOcsp.length > 1 && chainOcsp[1].equals(caCert)))
		    	return ConstantesErrores.NO_OCSPSIGNING;
		    // All Checks were passed.
		}
		catch (ConnectException coex) {
			error = ConstantesErrores.CONN_REFUSED;
			return error;
		}
		catch (NoRouteToHostException nrthe) {
			error = ConstantesErrores.CONN_REFUSED;
		}
		catch (CertificateException ce) {
			ce.printStackTrace();
			error = ConstantesErrores.CERT_ENTRADA_ERR;
		}
		catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
			error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
		} 
		catch (OCSPException oe) {
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch (InvalidKeyException ike) {
	    	ike.printStackTrace();
	    	error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
		}
		catch (X509ExtensionException ee) {
			ee.printStackTrace();
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch (MalformedURLException mue) {
			error = ConstantesErrores.URL_INCORRECTA;
		}
	    catch (IOException ioe) {
			ioe.printStackTrace();
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
	    catch (SignatureException se) {
	    	error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
	    }
		return error;
	}

	/**
	 * Pre: responseIn contiene un OCSPResponse codificado en ASN.1.<p>
	 * @param responseIn byte[] que contiene el OCSPResponse.
	 * @param hashAlgorithmOut ByteArrayOutputStream que guarda el identificador del algoritmo con el que se ha calculado el HashDNIssuer y HashKIssuer.
	 * @param dnHashCAOut ByteArrayOutputStream para guardar el hash de la CA generado con el dn.
	 * @param pkHashCAOut ByteArrayOutputStream para guardar el hash de la CA generado con la pbk.
	 * @param snCertOut ByteArrayOutputStream para guardar el serial number del certificado preguntado al OCSP.
	 * @param responseDateOut ByteArrayOutputStream donde se guarda la fecha de generacion de la respuesta.
	 * @param responseValueOut ByteArrayOutputStream donde se guarda el valor del certificado en la respuesta.
	 * Obtiene el algoritmo usado en la respuesta, los valores del hash del certificado de la ca, el serial number 
	 * del certificado solicitado, la fecha de generacion de la respuesta y el estado del certificado.
	 */
	public int parseResponseOCSP (byte[] responseIn,ByteArrayOutputStream hashAlgorithmOut,ByteArrayOutputStream dnHashCAOut, 
			ByteArrayOutputStream pkHashCAOut,ByteArrayOutputStream snCertOut, 
			ByteArrayOutputStream responseDateOut, ByteArrayOutputStream responseValueOut)
	{
		int error = ConstantesErrores.OK;
		try
		{
			OCSPResponse ocspResponse=new OCSPResponse (responseIn);
		    BasicOCSPResponse basicResponse =  (BasicOCSPResponse) ocspResponse.getResponse();
		    SingleResponse singleResponse[]= basicResponse.getSingleResponses();
		    SingleResponse singleResponse2 = singleResponse[0];
		    ReqCert reqCert = singleResponse2.getReqCert();
		    CertID certID = (CertID) reqCert.getReqCert();
		    AlgorithmID hash=certID.getHashAlgorithm();
		    Date fecha = basicResponse.getProducedAt();
		    SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss'Z'");
		    df.setTimeZone(TimeZone.getTimeZone("UTC"));
		    String time = df.format(fecha);
		    responseDateOut.write(time.getBytes("ISO8859_1"));
		    responseValueOut.write(singleResponse2.getCertStatus().getCertStatusName().getBytes("ISO8859_1"));
		    dnHashCAOut.write(certID.getIssuerNameHash());
		    pkHashCAOut.write(certID.getIssuerKeyHash());	
		    hashAlgorithmOut.write(hash.toString().getBytes("ISO8859_1"));
		    snCertOut.write(certID.getSerialNumber().toByteArray());
		    BigInteger snb = new BigInteger(snCertOut.toByteArray());
		    //Nos aseguramos que no mete nada mas en el ByteArrayOutputStream.
		    snCertOut.reset();
		    snCertOut.write(snb.toString().getBytes("ISO8859_1"));
		}
		catch (IOException ioe) {
			ioe.printStackTrace();
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch (CodingException ac) {
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch (UnknownResponseException ure) {
			ure.printStackTrace();
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		return error;
	}
	
	/**
	 * @param certIn   X509Certificate con informacion sobre el certificado a verificar.
	 * @param pathCS   Ruta donde se encuentra el contenedor seguro que se utilizara para la comprobacion de la cadena.
	 * @param passCS   Contraseña del contenedor seguro que se utilizara.
	 * @param responseOCSPOut ByteArrayOutputStream donde se guarda el byte[] que contiene el OCSPResponse.
	 * @param responseDateOut ByteArrayOutputStream donde se guarda la fecha de generacion de la respuesta.
	 * @param responseValueOut ByteArrayOutputStream donde guarda el estado del certificado.
	 * Solicita al servicio OCSP el estado del certificado indicado. No comprueba la cadena
	 * del certificado del OCSP.
	 */
	public int requestOCSP_NoVerify (byte[] certIn,String pathCS, String passCS, ByteArrayOutputStream responseOCSPOut, ByteArrayOutputStream responseDateOut,
			ByteArrayOutputStream responseValueOut)
	{
		int error = ConstantesErrores.OK;
		try
		{
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
		
			// Get the certificate we want an OCSP status for.
			X509Certificate cert = new X509Certificate(certIn);
			Vector vChain = new Vector();
		
			error = cs.getCertIssuer(cert, vChain);
			if (error!=ConstantesErrores.OK)
				return error;
			X509Certificate caCert = (X509Certificate) vChain.elementAt(1);
		    // create CertID structure
		    AlgoritmosHash ah = new AlgoritmosHash();
			ah.setAlgorithm("sha");
			CertID certID = new CertID(ah.getAlgorithm(), caCert, cert);
		    ReqCert reqCert = new ReqCert(0, certID);
		    Request request = new Request(reqCert);
		
		    // build a simple OCSP request 
		    OCSPRequest ocspRequest = new OCSPRequest();
		    ocspRequest.setRequestList(new Request[] { request });
		    AutenticacionFuerte af = new AutenticacionFuerte();
		    ByteArrayOutputStream servidorOCSP = new ByteArrayOutputStream();
			ByteArrayOutputStream crit = new ByteArrayOutputStream();
		    error = af.parseCert(certIn,"1.3.6.1.5.5.7.1.1",servidorOCSP,crit);
			if (error!=ConstantesErrores.OK)
				return error;
			
		    // create OCSP Request
		    HttpOCSPRequest httpOCSPRequest = new HttpOCSPRequest(new URL(servidorOCSP.toString("ISO8859_1")));
		    httpOCSPRequest.postRequest(ocspRequest);
		
			// acquire OCSP response
		    OCSPResponse ocspResponse = httpOCSPRequest.getOCSPResponse();
		    BasicOCSPResponse basicResponse =  (BasicOCSPResponse) ocspResponse.getResponse();
		    SingleResponse singleResponse = basicResponse.getSingleResponse(reqCert);
		    if (singleResponse == null)
		    	return ConstantesErrores.RESPONSE_INCORRECTA;
		
		    ocspResponse.writeTo(responseOCSPOut);
		    
		    StreamCopier scDate= new StreamCopier(new ByteArrayInputStream(basicResponse.getProducedAt().toString().getBytes("ISO8859_1")), responseDateOut);			
			scDate.copyStream();
			StreamCopier scStatus= new StreamCopier(new ByteArrayInputStream(singleResponse.getCertStatus().getCertStatusName().getBytes("ISO8859_1")), responseValueOut);			
			scStatus.copyStream();
		
		    X509Certificate[] tempTodoCerts = basicResponse.getCertificates();
		    if (tempTodoCerts == null || tempTodoCerts.length == 0)
		    	return ConstantesErrores.RESPONSE_INCORRECTA;
		    X509Certificate[] todoCerts = new X509Certificate[Math.min(tempTodoCerts.length, 2)];
		    todoCerts[0]=tempTodoCerts[0];
		    if (todoCerts.length > 1)
		    	todoCerts[1]=tempTodoCerts[1];
		
		    basicResponse.verify(todoCerts[0].getPublicKey());

		}
		catch (ConnectException coex) {
			error = ConstantesErrores.CONN_REFUSED;
			return error;
		}
		catch (NoRouteToHostException nrthe) {
			error = ConstantesErrores.CONN_REFUSED;
		}
		catch (CertificateException ce) {
			ce.printStackTrace();
			error = ConstantesErrores.CERT_ENTRADA_ERR;
		}
		catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
			error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
		} 
		catch (MalformedURLException mue) {
			error = ConstantesErrores.URL_INCORRECTA;
		}
	    catch (IOException ioe) {
			ioe.printStackTrace();
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		} 
	    catch (OCSPException oe) {
	    	error = ConstantesErrores.RESPONSE_INCORRECTA;
	    }
	    catch (InvalidKeyException ike) {
	    	ike.printStackTrace();
	    	error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
	    }
	    catch (SignatureException se) {
	    	error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
	    }
		return error;
	}
	
	/**
	 * @param certIn   X509Certificate con informacion sobre el certificado a verificar.
	 * @param pathCS   Ruta donde se encuentra el contenedor seguro que se utilizara para la comprobacion de la cadena.
	 * @param passCS   Contraseña del contenedor seguro que se utilizara.
	 * @param responseOCSPOut ByteArrayOutputStream donde se guarda el byte[] que contiene el OCSPResponse.
	 * @param responseDateOut ByteArrayOutputStream donde se guarda la fecha de generacion de la respuesta.
	 * @param responseValueOut ByteArrayOutputStream donde guarda el estado del certificado.
	 * Solicita al servicio OCSP el estado del certificado indicado con la firma de requestor. No comprueba
	 * la cadena del certificado del OCSP.
	 */
	public int signedRequestOCSP_NoVerify (byte[] certIn,String requestorIssuerIn, String requestorSnIn, String pathCS, String passCS, ByteArrayOutputStream responseOCSPOut, 
			ByteArrayOutputStream responseDateOut,
			ByteArrayOutputStream responseValueOut)
	{
		int error = ConstantesErrores.OK;
		try
		{
			// Get the certificate we want an OCSP status for.
			X509Certificate cert = new X509Certificate(certIn);
				
			GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
			Vector vChain = new Vector();
			error = cs.getCertIssuer(cert, vChain);
			if (error!=ConstantesErrores.OK)
				return error;
		
			X509Certificate caCert = (X509Certificate) vChain.elementAt(1);
			
			PrivateKey requestorPK = cs.getPrivateKeyFromKeyStore(requestorIssuerIn, requestorSnIn);
			
			if (requestorPK==null)
				return ConstantesErrores.PK_NOENC;
			
			ByteArrayOutputStream requestorCertAux = new ByteArrayOutputStream();
			error = cs.getCertCS(requestorIssuerIn, requestorSnIn, requestorCertAux);
			if (error!=ConstantesErrores.OK)
				return error;
			
			X509Certificate requestorCert = new X509Certificate(requestorCertAux.toByteArray());
			//tiene que tener digital.
			if (!isDigitalSignature(requestorCert.toByteArray()))
			{
				error = ConstantesErrores.NO_FIRMADIGITAL;
				return error;
			}
			Vector requestorVchain = new Vector();
			error = cs.getCertificateChain(requestorCert,requestorVchain);
			//tiene que estar en el almacen.
			if (error!=ConstantesErrores.OK)
			{
				error = ConstantesErrores.NO_REQCHAIN;
				return error;
			}
			X509Certificate[] requestorChain  = new X509Certificate[requestorVchain.size()];
		    requestorVchain.copyInto(requestorChain);
		    //quitar la raiz que se envia
		    X509Certificate[] chainSinRoot = new X509Certificate[requestorChain.length-1];
		    for (int i=0; i<chainSinRoot.length;i++)
		    	chainSinRoot[i]=requestorChain[i];
			
		    // create CertID structure
		    AlgoritmosHash ah = new AlgoritmosHash();
			ah.setAlgorithm("sha");
			CertID certId = new CertID(ah.getAlgorithm(), caCert, cert);
		    ReqCert reqCert = new ReqCert(0, certId);
		    Request request = new Request(reqCert);
			
		    // build a simple OCSP request
		    OCSPRequest ocspRequest = new OCSPRequest();
		    ocspRequest.setRequestList(new Request[] { request });
		    
		    // set a requestor name
		    ocspRequest.setRequestorName(new GeneralName(GeneralName.directoryName, requestorChain[0].getSubjectDN()));
		
		    // set CertPath of requestor's certificate to OCSP Request
		    ocspRequest.setCertificates(chainSinRoot);
		
		    // sign the request
		    ocspRequest.sign(AlgorithmID.sha1WithRSAEncryption, requestorPK);
		
		    AutenticacionFuerte af = new AutenticacionFuerte();
		    ByteArrayOutputStream servidorOCSP = new ByteArrayOutputStream();
			ByteArrayOutputStream crit = new ByteArrayOutputStream();
		    error = af.parseCert(certIn,"1.3.6.1.5.5.7.1.1",servidorOCSP,crit);
			if (error!=ConstantesErrores.OK)
				return error;
			
		    // create OCSP request
		    HttpOCSPRequest httpOCSPRequest = new HttpOCSPRequest(new URL(servidorOCSP.toString("ISO8859_1")));
		    httpOCSPRequest.postRequest(ocspRequest);
		
			// acquire OCSP response
		    OCSPResponse ocspResponse = httpOCSPRequest.getOCSPResponse();
		    BasicOCSPResponse basicResponse =  (BasicOCSPResponse) ocspResponse.getResponse();
		    SingleResponse singleResponse = basicResponse.getSingleResponse(reqCert);
		    if (singleResponse == null)
		    	return ConstantesErrores.RESPONSE_INCORRECTA;
		
		    ocspResponse.writeTo(responseOCSPOut);
		    
		    StreamCopier scDate= new StreamCopier(new ByteArrayInputStream(basicResponse.getProducedAt().toString().getBytes("ISO8859_1")), responseDateOut);			
			scDate.copyStream();
			StreamCopier scStatus= new StreamCopier(new ByteArrayInputStream(singleResponse.getCertStatus().getCertStatusName().getBytes("ISO8859_1")), responseValueOut);			
			scStatus.copyStream();
		
		    X509Certificate[] tempTodoCerts = basicResponse.getCertificates();
		    if (tempTodoCerts == null || tempTodoCerts.length == 0)
		    	return ConstantesErrores.RESPONSE_INCORRECTA;
		    X509Certificate[] todoCerts = new X509Certificate[Math.min(tempTodoCerts.length, 2)];
		    todoCerts[0]=tempTodoCerts[0];
		    if (todoCerts.length > 1)
		    	todoCerts[1]=tempTodoCerts[1];
		
		    basicResponse.verify(todoCerts[0].getPublicKey());

		}
		catch (ConnectException coex) {
			error = ConstantesErrores.CONN_REFUSED;
			return error;
		}
		catch (NoRouteToHostException nrthe) {
			error = ConstantesErrores.CONN_REFUSED;
		}
		catch (CertificateException ce) {
			ce.printStackTrace();
			error = ConstantesErrores.CERT_ENTRADA_ERR;
		}
		catch (NoSuchAlgorithmException nsae) {
			nsae.printStackTrace();
			error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
		} 
		catch (OCSPException oe) {
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
		catch (InvalidKeyException ike) {
	    	ike.printStackTrace();
	    	error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
		}
		catch (MalformedURLException mue) {
			error = ConstantesErrores.URL_INCORRECTA;
		}
	    catch (IOException ioe) {
			ioe.printStackTrace();
			error = ConstantesErrores.RESPONSE_INCORRECTA;
		}
	    catch (SignatureException se) {
	    	error = ConstantesErrores.ERR_VERIFYING_OCSP_SIGN;
	    }
		return error;
	}
	
	/**
	 * Pre: pkcs7 es un byte[] que contiene los certificados en formato pkcs7.<p>
	 * Post.: vecCertificados, vecDates y vecErrores contienen, por cada respuesta, el certificado asociado,
	 * la fecha de la respuesta y su codigo de estado.
	 * @param vecOcspresponses
	 * @param pkcs7
	 * @param vecCertificados
	 * @param vecDates
	 * @param vecErrores
	 * @return 0 => Todos validos.<br>
	 * 			1019 => Algun certificado sin estado GOOD o error de lectura<br>
	 * 			1020 => Certificados con problemas a la hora de extraer <br>
	 * 			1021 => El numero de certificados no coincide con el de respuestas.<br>
	 * 			En vecErrores: 1018 => respuesta sin certificado, 1022 => REVOKED, 1023 => UNKNOWN, 0 => GOOD.<br>
	 * Verifica que cada certificado tiene su respuesta asociada correspondiente.
	 */
	public int checkOCSPResponse(Vector vecOcspresponses, byte[] pkcs7, Vector vecCertificados, Vector vecDates, Vector vecErrores)
	{
		int error = ConstantesErrores.OK;
		Miscelanea funciones = new Miscelanea();
		try
		{
			ByteArrayInputStream baisP7 = new ByteArrayInputStream(pkcs7);
			ContentInfoStream cis = new ContentInfoStream(baisP7);
	        SignedDataStream p7entrada = (SignedDataStream) cis.getContent();
			ByteArrayOutputStream contenidoFirmado = new ByteArrayOutputStream();
			InputStream is2 = p7entrada.getInputStream();
			if (is2 != null) 
			{
				StreamCopier scp = new StreamCopier(is2, contenidoFirmado);			
				scp.copyStream();
			}
			X509Certificate[] cadenacert = p7entrada.getCertificates();
			p7entrada.getSignerInfos();
			
			//vamos a ver si un certificado aparece en la respuesta mas de una vez.
			//por esto es posible que haya mas respuestas que certificados
			Vector vectorCertificados = new Vector();
			for (int k=0;k<cadenacert.length;k++)
			{
				X509Certificate certPrueba = cadenacert[k];
				
				BasicConstraints bc = (BasicConstraints) certPrueba.getExtension(BasicConstraints.oid);
				//Quitamos los AC
				if ((bc == null) || (bc.ca()== false))
				{
					vectorCertificados.addElement(certPrueba);
				}
			}
			//ahora contar las repuestas que hay por certificados
			for (int i=0;i<vecOcspresponses.size();i++)
			{
				ByteArrayOutputStream dateSalida = new ByteArrayOutputStream();
				byte[] ocspresponse= (byte[]) vecOcspresponses.elementAt(i);
				ByteArrayOutputStream hashAlg= new ByteArrayOutputStream();
				ByteArrayOutputStream hashCA= new ByteArrayOutputStream();
				ByteArrayOutputStream pbkHash= new ByteArrayOutputStream();
				ByteArrayOutputStream snCert= new ByteArrayOutputStream();
				ByteArrayOutputStream dateOut= new ByteArrayOutputStream();
				ByteArrayOutputStream valueOut= new ByteArrayOutputStream();
				error = parseResponseOCSP(ocspresponse, hashAlg, hashCA, pbkHash,snCert,dateOut,valueOut);
				if (error!=ConstantesErrores.OK)
					return error;
				dateSalida.write(dateOut.toByteArray());
				ByteArrayOutputStream hashCAB64= new ByteArrayOutputStream();
				error = funciones.binBase64(hashCA.toByteArray(), hashCAB64);
				if (error!=ConstantesErrores.OK)
					return error;
				//Se busca el certificado para asociar la respuesta con todos los cerificados donde solo aparece 1 vez.
				boolean encontrado = false;
				for (int j=0;j<vectorCertificados.size();j++)
				{
					X509Certificate cert = (X509Certificate)vectorCertificados.elementAt(j);
					AlgoritmosHash algm = new AlgoritmosHash();
					algm.setAlgorithm("SHA");
					Name issuerName = (Name) cert.getIssuerDN();
					byte[] encodedIssuerName = issuerName.getEncoded();
					ByteArrayOutputStream salidaHash = new ByteArrayOutputStream();
					error = funciones.newHash(algm.getAlgorithm(),encodedIssuerName,salidaHash);
					if (error!=ConstantesErrores.OK)
						return error;
					//si coincide Issuername con el OCSP_CERTID.issuerNameHash y el serial number
					if ((salidaHash.toString("ISO8859_1").equals(hashCAB64.toString("ISO8859_1"))) &&
							cert.getSerialNumber().toString().equals(snCert.toString("ISO8859_1")))
					{
						encontrado=true;
						if (valueOut.toString("ISO8859_1").equalsIgnoreCase("REVOKED"))
							vecErrores.addElement("1022");
						if (valueOut.toString("ISO8859_1").equalsIgnoreCase("UNKNOWN"))
							vecErrores.addElement("1023");
						if (valueOut.toString("ISO8859_1").equalsIgnoreCase("GOOD"))
							vecErrores.addElement("0");
						
						
						vecDates.addElement(dateSalida);
						vecCertificados.addElement(cert);
					}	
				}
				if (encontrado==false)
				{
					vecErrores.addElement("1018");
					vecDates.addElement(dateSalida);
					vecCertificados.addElement("-1");
				}				
			}
			//los vectores deben tener las mismas componentes,
			if (vectorCertificados.size()!=vecOcspresponses.size())
				error=1021;
			//se comprueban los errores.
			for (int h=0;h<vecErrores.size();h++)
			{
				//solo tengo que encontrar uno que no sea 0
				if (!vecErrores.elementAt(h).toString().equals("0"))
				{
					error = 1019;
					return error;
				}
			}
		}
		catch (X509ExtensionInitException xe)
		{
			error=1020;
			return error;
		}
		catch (PKCSParsingException pkcspe)
		{
			error=1020;
			return error;
		}
		catch (IOException coe)
		{
			error=1019;
			return error;
		}
		return error;
	}
	
	
	/**
	 * @param certificado = byte[] del certificado que se quiere comprobar.<br>
	 * @return True si el certificado esta habilitado para firma digital.<br>
	 * False en caso contrario.<br>
	 * Verifica si un certificado esta habilitado para firma digital.
	 */
	private boolean isDigitalSignature(byte[] certificado)
	{
		boolean digitalSignature = false;
		try
		{
			X509Certificate cert = new X509Certificate(certificado);
			boolean[] b=cert.getKeyUsage();
			// sin extension KeyUsage no se considera habilitado
			digitalSignature= b != null && b[0];
		}
		catch(CertificateException ce)
		{
			System.err.println(ce);
		}
		return digitalSignature;
	}

}
