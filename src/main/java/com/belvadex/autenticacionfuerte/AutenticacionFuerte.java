package com.belvadex.autenticacionfuerte;

import iaik.asn1.CodingException;
import iaik.asn1.GeneralizedTime;
import iaik.asn1.ObjectID;
import iaik.asn1.structures.AccessDescription;
import iaik.asn1.structures.Attribute;
import iaik.asn1.structures.AttributeValue;
import iaik.asn1.structures.DistributionPoint;
import iaik.asn1.structures.GeneralName;
import iaik.asn1.structures.GeneralNames;
import iaik.asn1.structures.PolicyInformation;
import iaik.asn1.structures.PolicyQualifierInfo;
import iaik.security.provider.IAIK;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.AuthorityInfoAccess;
import iaik.x509.extensions.AuthorityKeyIdentifier;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.CRLDistributionPoints;
import iaik.x509.extensions.CertificatePolicies;
import iaik.x509.extensions.ExtendedKeyUsage;
import iaik.x509.extensions.IssuerAltName;
import iaik.x509.extensions.KeyUsage;
import iaik.x509.extensions.SubjectAltName;
import iaik.x509.extensions.SubjectDirectoryAttributes;
import iaik.x509.extensions.SubjectInfoAccess;
import iaik.x509.extensions.SubjectKeyIdentifier;
import iaik.x509.extensions.netscape.NetscapeCertType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.Principal;
import java.security.Security;
import java.security.cert.CertificateException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

/**
* Libreria Autenticacion Fuerte.
*/
public class AutenticacionFuerte {
	
	/**Criticidad General de las extensiones*/
	boolean critical; 
	
	/**
	 * Registers the IAIK provider with the JCA before any certificate is parsed. Each instance
	 * repeats the registration.
	 */
	public AutenticacionFuerte() {
	    //Creación del Proveedor de Seguridad (IAIK)
	    IAIK iaik = new IAIK();
	    // Position 2 places IAIK right after the first installed provider. If a provider with the
	    // same name is already installed, Security.insertProviderAt leaves the list unchanged and
	    // returns -1.
	    Security.insertProviderAt(iaik, 2);
	    IAIK.addAsProvider(false);
	}
   
   /**
	* Extracción de PKIStatement (KeyUsage)
	* @param certificado byte [] con el certificado X509 v3 a parsear.
	* @param keyUsage ByteArrayOutputStream donde colocar el resultado de esta regla de PKIStamement.
	* @return Número de error. 
	*/
     public int extractKeyUsage(byte[] certificado, ByteArrayOutputStream keyUsage){
	     // Result codes: 0 when the extension is written, 301 when it is absent, and 302 when the
	     // bytes do not decode. IOException and X509ExtensionInitException are only printed, and 0
	     // is still returned.
	     int error=0;
	     try {
		     //Creación del Objeto certificado
		     X509Certificate cert = new X509Certificate(certificado);
		     //Obtención de la Key Usage
		     KeyUsage ku = (KeyUsage) cert.getExtension(KeyUsage.oid);
		     if(ku!=null){
			     // Stored in the field that parseCert later writes to its criticidad
			     // stream.
			     critical = ku.isCritical();
				//Creación de la salida 
				ByteArrayInputStream bais= new ByteArrayInputStream(ku.toString().getBytes("ISO8859_1"));
				StreamCopier sc = new StreamCopier(bais,keyUsage);
				sc.copyStream();
				bais.close();      
		     }else{ error=301;} //no encontrado en certificado 
	     }catch (CertificateException ce){error=302;} //decoding error del certificado
	     catch (IOException ioe){System.err.println(ioe);}
	     catch (X509ExtensionInitException ei){System.err.println(ei);}
         return error;
	}//extractKeyUsage
        
	
	/**
	* Extracción de PKIStatement (ExtendedKeyUsage)
	* @param certificado byte [] con el certificado X509 v3 a parsear.
	* @param extendedKeyUsage ByteArrayOutputStream donde colocar el resultado de esta regla de PKIStamement.
	* @return Número de error.
	*/
	public int extractExtendedKeyUsage(byte[] certificado, ByteArrayOutputStream extendedKeyUsage){
		int error=0;
	    try{
			//Creación del Objeto certificado
			X509Certificate cert = new X509Certificate(certificado);
			String result="";
			//Obtención de la Extended Key Usage
			ExtendedKeyUsage eku = (ExtendedKeyUsage) cert.getExtension(ExtendedKeyUsage.oid);
			if (eku!=null){
				critical = eku.isCritical();
				ObjectID[] purposes = eku.getKeyPurposeIDs();
				// Builds a comma-separated list of purpose names, then strips the trailing comma.
				// Example: purposes A and B give "A,B," and then "A,B".
				for (int i = 0; i < purposes.length; i++){
					result = result + purposes[i].getName()+",";
				}
				result = result.substring(0,result.length()-1);
				//Creación de la salida 
				ByteArrayInputStream bais= new ByteArrayInputStream(result.getBytes("ISO8859_1"));
				StreamCopier sc = new StreamCopier(bais,extendedKeyUsage); 
				sc.copyStream();
				bais.close();
			}else{ error=301;}//no encontrado en certificado 
	    }	catch (CertificateException ce){error=302;} //decoding error del certificado
	    catch (IOException ioe){}
      	catch (X509ExtensionInitException ei){}
		return error;
	}//extractExtendedKeyUsage
	
	
	/**
	* Extracción de PKIStatement (CertificatePolicies)
	* @param certificado byte [] con el certificado X509 v3 a parsear.
	* @param politicaOID ByteArrayOutputStream donde colocar el resultado de esta regla de PKIStamement.
	* @param userNotice ByteArrayOutputStream donde colocar el resultado de esta regla de PKIStamement.
	* @return Número de error.
	*/
	public int extractPolicy(byte[] certificado,ByteArrayOutputStream politicaOID, ByteArrayOutputStream userNotice){
		int error=0;
	    try{
			//Creación del Objeto certificado
			X509Certificate cert = new X509Certificate(certificado);
			String result="";
			String resultOID="";
			//Obtención de la certificatePolicies
			CertificatePolicies cp = (CertificatePolicies) cert.getExtension(CertificatePolicies.oid);
			if (cp!=null){
				critical = cp.isCritical();
				// Only the first PolicyInformation entry is used. Any further policies are
				// ignored.
				PolicyInformation[] pi = cp.getPolicyInformation();
				if(pi!=null){ 
					ObjectID oid = pi[0].getPolicyIdentifier();
					resultOID = oid.getName();
					
					PolicyQualifierInfo[] pq=pi[0].getPolicyQualifiers();
					if(pq!=null){
						// Takes the explicit text of the first user notice qualifier and stops
						// there. With none, result stays empty.
						for(int i=0; i<pq.length; i++){
							if (pq[i].getPolicyQualifier().equals(ObjectID.id_pkix_unotice)){
								
								result = pq[i].getExplicitTest().getValue().toString();
								break;//super bucle for
							}
						}
					}
				}
				//Creación de las salidas 
				ByteArrayInputStream bais= new ByteArrayInputStream(result.getBytes("ISO8859_1"));
				// Both outputs are written even when empty, so a policy without a notice leaves
				// userNotice unchanged in length.
				StreamCopier sc = new StreamCopier(bais,userNotice); 
				sc.copyStream();
				
				ByteArrayInputStream bais2 = new ByteArrayInputStream(resultOID.getBytes("ISO8859_1"));
				StreamCopier sc2= new StreamCopier(bais2,politicaOID);
				sc2.copyStream();
				bais.close();
				bais2.close();
			}else{ error=301;}//no encontrado en certificado 
	    }catch (CertificateException ce){error=302;} //decoding error del certificado
	    catch (IOException ioe){System.err.println(ioe);}
      	catch (X509ExtensionInitException ei){System.err.println(ei);}
	    return error;
	}//extractPolicy
	
	/**
	* Extracción Subject del certificado
	* @param certificado byte [] con el certificado X509 v3 a parsear.
	* @param subject ByteArrayOutputStream donde colocar el resultado de esta regla de PKIStamement.
	* @return Número de error. 302 decoding error del certificado
	*/
	public int extractSubject(byte[] certificado, ByteArrayOutputStream subject){
		int error=0;
	    try{
			//Creación del Objeto certificado
			X509Certificate cert = new X509Certificate(certificado);
			//extracción del Subject
			Principal p = cert.getSubjectDN();
			//Creación de la salida 
			ByteArrayInputStream bais = new ByteArrayInputStream(p.getName().getBytes("ISO8859_1"));
			StreamCopier sc = new StreamCopier(bais,subject);
			sc.copyStream(); 
			bais.close();
			
		}catch (CertificateException ce){error=302;} //decoding error del certificado
		catch (IOException ioe){System.err.println(ioe);}
		return error;
	}//extractSubject
	
	/**
	* Extracción de un atributo específico de la extensión Subject.
	* @param certificado byte [] con el certificado X509 v3 a parsear.
	* @param nombreA String con el nombre del atributo de la extension Subject a extraer.
	* @param valorA ByteArrayOutputStream donde almacenar el valor extraido.
	* @return Número de error.  302 decoding error del certificado
	*							303 not found in certificate 
	*/
	public int parseSubject(byte[] certificado, String nombreA ,ByteArrayOutputStream valorA){
		int error=0;
		try{
			
			//ByteArrayOutputStream para extraer el subject previamente.
			ByteArrayOutputStream subjectC = new ByteArrayOutputStream();
			//extracción del Subject
			error = extractSubject(certificado, subjectC );
			// Splits the DN on ',' and each piece on '='. The attribute name must match the token
			// text exactly, including case and any spaces the DN string carries. Example:
			// "CN=A,O=B" with nombreA "O" gives "B". Only the first match is returned, and a value
			// containing ',' or '=' comes back cut at that character.
			StringTokenizer st = new StringTokenizer(subjectC.toString("ISO8859_1"),",");
			boolean encontrado = false;
			//Extracción de los atributos
			//Creación de la salida separada en lineas
			String resultado="";
			while(st.hasMoreTokens() && !encontrado ){
				StringTokenizer st2 = new StringTokenizer(st.nextToken(),"=");
				if(st2.nextToken().equals(nombreA)){ 
					resultado = st2.nextToken(); 
					encontrado = true; 
				}
			}
			if(!encontrado){ if(error == 0) error = 303;}// not found in certificate
			else{
				try{
					ByteArrayInputStream bais = new ByteArrayInputStream(resultado.getBytes("ISO8859_1"));
					StreamCopier sc = new StreamCopier(bais,valorA);
					sc.copyStream(); 
					bais.close();
				}catch (IOException ioe){System.err.println(ioe);}
			}
			subjectC.close();
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
		return error;
	}//parseSubject
	
	
	
	/**
	* Extracción SubjectAltName (SubjectAltName)
	* @param certificado byte [] con el certificado X509 v3 a parsear.
	* @param subjectAlt ByteArrayOutputStream donde colocar el resultado de esta regla de PKIStatement.
	* @return Número de error.
	*	301 not found in certificate
	*	302 decoding error del certificado
	*/
	public int extractSubjectAltName(byte[] certificado,ByteArrayOutputStream subjectAlt){
		int error = 0;
		X509Certificate cert = null;
		SubjectAltName san = null;
		try {
			//Creación del certificado
			cert = new X509Certificate(certificado);
			
			//Creación de SubjectAltName
			san = (SubjectAltName)cert.getExtension(SubjectAltName.oid);
			if (san != null) {
				critical = san.isCritical();
				//Recuperación de los generalNames 
				String resultado = "";
				// Joins every general name with ',' and strips the last comma. Example: names x
				// and y give "x,y".
				GeneralNames gn = san.getGeneralNames();
				Enumeration enu = gn.getNames();
				GeneralName gn1;
				while (enu.hasMoreElements()){
					gn1 = (GeneralName)enu.nextElement();
					resultado += gn1.getName()+",";
				}
				resultado = resultado.substring(0,resultado.length()-1);
				//Creación de la salida 
				ByteArrayInputStream bais= new ByteArrayInputStream(resultado.getBytes("ISO8859_1"));
				StreamCopier sc = new StreamCopier(bais,subjectAlt);
				sc.copyStream();
				bais.close();
				
			}else{ error = 301;}//not found in certificate
			
		}catch (CertificateException ce){error = 302;}//decoding error del certificado
		catch (X509ExtensionInitException ei){System.err.println(ei);}
		catch (IOException ce){System.err.println(ce);}
		return error;
	}//extractSubjectAltName

    
    /**
	* Extracción Issuer+SerialNumber del certificado
	* @param certificado byte [] con el certificado X509 v3 a parsear.
	* @param issuer ByteArrayOutputStream donde colocar el Issuer del certificado.
	* @param serial ByteArrayOutputStream donde colocar el numero de serie del certificado.
	* @return Número de error. 302 decoding error del certificado
	*/	
	public int extractIssuerSerialNumber(byte[] certificado, ByteArrayOutputStream issuer,ByteArrayOutputStream serial){
		int error=0;
	    try{
			//Creación del Objeto certificado
			X509Certificate cert = new X509Certificate(certificado);
			//extracción del Issuer
			String p = cert.getIssuerDN().getName();//string
			//extracción del serial Number
			String sn = cert.getSerialNumber().toString();//BigSerialNumber
			//Creación de la salida 
			ByteArrayInputStream bais1 = new ByteArrayInputStream(p.getBytes("ISO8859_1"));//Issuer
			// The serial is the decimal text of the BigInteger. Example: serial 0x1F is written as
			// "31".
			ByteArrayInputStream bais2 = new ByteArrayInputStream(sn.getBytes("ISO8859_1"));//serial
			StreamCopier sc1 = new StreamCopier(bais1,issuer); 
			StreamCopier sc2 = new StreamCopier(bais2,serial); 
			// Issuer and serial go to separate streams in that order. If the first copy throws,
			// serial is left unwritten.
			sc1.copyStream();
			sc2.copyStream();
			bais1.close();
			bais2.close();
			
		}catch (CertificateException ce){error=302;} //decoding error del certificado
		catch (IOException ioe){System.err.println(ioe);}
		return error;
	}//extractIssuerSerialNumber
	
	

	
	/**
	* Extracción de v3.0 extensions (X509 v3) 
	* @param certificado byte [] con el certificado X509 v3 a parsear.
	* @param oid String con el nombre de la extensión, o su OID.
	* @param valor ByteArrayOutputStream donde colocar el valor de la extensión obtenida.
	* @param criticidad ByteArrayOutputStream donde colocar la criticidad de la extensión obtenida.
	* @return Número de error.	301 not found in certificate
	*							302 decoding error del certificado
	*/
   public int parseCert(byte[] certificado, String oid, ByteArrayOutputStream valor, ByteArrayOutputStream criticidad){
		// Receives the user notice text from extractPolicy and is then dropped, so for
		// certificatePolicies valor only ever holds the policy OID name.
		ByteArrayOutputStream baos = new ByteArrayOutputStream(); 
		ObjectID   ext = new ObjectID(oid); 
		int resultado=0;
		critical = false;
		
		// An OID matching none of the branches leaves resultado at 0 and valor untouched, yet
		// criticidad is still written below.
		if (ext.equals(ExtendedKeyUsage.oid))	resultado = extractExtendedKeyUsage(certificado,valor);
		//certificatePolicies 
		else if (ext.equals(CertificatePolicies.oid))	resultado = extractPolicy(certificado,valor,baos);
		//SubjectAltName 
		else if (ext.equals(SubjectAltName.oid))	resultado = extractSubjectAltName(certificado,valor);
		//keyUsage
		else if (ext.equals(KeyUsage.oid))	resultado = extractKeyUsage(certificado, valor);
		// AuthorityKeyIdentifier
		else if (ext.equals(AuthorityKeyIdentifier.oid))	resultado = getAuthorityKeyIdentifier(certificado, valor);
		// SubjectKeyIdentifier
		else if (ext.equals(SubjectKeyIdentifier.oid))  resultado = getSubjectKeyIdentifier(certificado,valor);	
		// basicConstraints
		else if (ext.equals(BasicConstraints.oid))	resultado = getBasicConstraints(certificado, valor);
		// issuerAltName
		else if (ext.equals(IssuerAltName.oid))	resultado = getIssuerAltName(certificado, valor);
		// CRLDistributionPoints
		else if (ext.equals(CRLDistributionPoints.oid))	resultado = getCrlDP(certificado, valor);
		// NetscapeCertType
		else if (ext.equals(NetscapeCertType.oid))	resultado = getNetscapeCertType(certificado, valor);
		// AutorittInfoAccess
		else if (ext.equals(AuthorityInfoAccess.oid))	resultado = getAuthorityInfoAccess(certificado, valor);
		//subjectDirectoryAttributes
		else if (ext.equals(SubjectDirectoryAttributes.oid)) resultado = getSubjectDirectoryAttributes(certificado,valor);
		// SubjectInfoAccess
		else if (ext.equals(SubjectInfoAccess.oid))	resultado = getSubjectInfoAccess(certificado, valor);
		
		
		try{
			// Writes "true" or "false" as the extractor left the field. Extractors assign it only
			// when their extension is present, so a 301 or 302 result reports "false".
			Boolean b = new Boolean(critical);
			//Creación de la salida 
			ByteArrayInputStream bais= new ByteArrayInputStream (b.toString().getBytes("ISO8859_1"));
			StreamCopier sc2 = new StreamCopier(bais,criticidad); 
			sc2.copyStream();
			bais.close();
		}catch (IOException ioe){System.err.println(ioe);}
		return resultado;
	}//parseCert
	
	
	
	// ******************************************************************************************
	// Funciones de obtención de extensiones 
	// ******************************************************************************************
	
	private int getCrlDP(byte [] certificado, ByteArrayOutputStream baos) {
		int error = 0;
        try{
        	X509Certificate cert = new X509Certificate(certificado);
        	//extensión CRLDistributionPoints
        	CRLDistributionPoints dp = (CRLDistributionPoints)cert.getExtension(CRLDistributionPoints.oid);
        	String uri = null;
        	if (dp != null ){
        		critical = dp.isCritical();
				Enumeration e = dp.getDistributionPoints();
	        	DistributionPoint dp1 = null;
	        	// Only the first distribution point is read (i < 1).
	        	for (int i = 0; e.hasMoreElements() && i < 1; i++){
	                dp1 = (DistributionPoint)e.nextElement();
	                String uriC = dp1.getDistributionPointName().toString();
					// Keeps the second space-separated token of the point name's text. The first
					// token is discarded.
					StringTokenizer st = new StringTokenizer(uriC," ");
					st.nextToken();
					uri = st.nextToken();
				}
				
        	}else{error = 301;} //not found in certificate 
        	// Assigning null to baos only rebinds the parameter; the caller's stream is left as it
        	// was. Note that error stays 0 if the extension exists but yields no URI.
        	if(uri!=null){
				StreamCopier sc = new StreamCopier(new ByteArrayInputStream(uri.getBytes("ISO8859_1")),baos);
				sc.copyStream();
			}else baos=null;
        	
        }catch (CertificateException ce){error=302;} //decoding error del certificado
		catch (IOException ioe){ioe.printStackTrace();}
		catch (X509ExtensionInitException pe){System.err.println(pe);}
		return error;
	}// getCrlDP
	
	private int getAuthorityKeyIdentifier(byte[] certi, ByteArrayOutputStream baos ) {
		AuthorityKeyIdentifier aki = null;
		int error = 0;
		try{
			X509Certificate cert = new X509Certificate(certi);
			aki = (AuthorityKeyIdentifier)cert.getExtension(AuthorityKeyIdentifier.oid);
			if(aki != null){
				critical = aki.isCritical();
				// The identifier bytes are wrapped in a SubjectKeyIdentifier so that its toString
				// formats them.
				SubjectKeyIdentifier ski = new SubjectKeyIdentifier(aki.getKeyIdentifier());
				StreamCopier sc = new StreamCopier(new ByteArrayInputStream(ski.toString().getBytes("ISO8859_1")),baos);
				sc.copyStream();
			}else{ error = 301; }//not found in certificate
		}catch (X509ExtensionInitException ei){System.err.println(ei);}	
		catch(IOException ioe){ioe.printStackTrace();}
		catch (CertificateException ce){error=302;} //decoding error del certificado
		return error;
	}// getAuthorityKeyIdentifier
	
	
	private int getSubjectKeyIdentifier(byte[] certi , ByteArrayOutputStream baos) {
		SubjectKeyIdentifier ski = null;
		int error = 0;
		try{
			X509Certificate cert = new X509Certificate(certi);
			ski = (SubjectKeyIdentifier)cert.getExtension(SubjectKeyIdentifier.oid);
			if(ski!=null){
				StreamCopier sc = new StreamCopier(new ByteArrayInputStream(ski.toString().getBytes("ISO8859_1")),baos);
				sc.copyStream();
				// Criticality is set only after the copy succeeds. An IOException here leaves the
				// previous value.
				critical = ski.isCritical();
			}else{ error=301;} //not found in certificate
		}catch (X509ExtensionInitException ei){System.err.println(ei);}
		catch (IOException ioe){ioe.printStackTrace();}
		catch (CertificateException ce){error=302;} //decoding error del certificado
		
		return error;
	}// getSubjectKeyIdentifier
	
	
	private int getBasicConstraints(byte[] certi, ByteArrayOutputStream baos) {
		BasicConstraints bc = null;
		int error=0;
		try{
			X509Certificate cert = new X509Certificate(certi);
			bc = (BasicConstraints)cert.getExtension(BasicConstraints.oid);
			if(bc != null){
				critical = bc.isCritical();
				// Writes only the cA flag as "true" or "false". The path length constraint is not
				// reported.
				Boolean b = new Boolean(bc.ca());
				StreamCopier sc = new StreamCopier(new ByteArrayInputStream(b.toString().getBytes("ISO8859_1")),baos );
				sc.copyStream(); 
				
			}else{error=301;}//not found in certificate 
			
		}catch (CertificateException ce){error=302;} //decoding error del certificado
		catch (X509ExtensionInitException ei){System.err.println(ei);}
		catch (IOException ioe){ioe.printStackTrace();}
		
		return error;
	} //getBasicConstraints
	
	
	private int getIssuerAltName(byte[] certi, ByteArrayOutputStream baos) {
		IssuerAltName ian = null;
		int error=0;
		try{
			X509Certificate cert = new X509Certificate(certi);
			ian = (IssuerAltName)cert.getExtension(IssuerAltName.oid);
			if( ian != null){
				StreamCopier sc = new StreamCopier(new ByteArrayInputStream(ian.toString().getBytes("ISO8859_1")), baos);
				sc.copyStream(); 
				// Criticality is updated after the copy, unlike most of the other extractors.
				critical = ian.isCritical();
			}else{error=301;}//not found in certificate
		}catch (CertificateException ce){error=302;} //decoding error del certificado
		catch (X509ExtensionInitException ei){System.err.println(ei);}
		catch (IOException ioe){ioe.printStackTrace();}
		
		return error;
	} // getIssuerAltName
	
	private int  getNetscapeCertType(byte[] certi, ByteArrayOutputStream baos) {
		int error=0;
		NetscapeCertType nct=null;
		try{
			X509Certificate cert = new X509Certificate(certi);
			nct = (NetscapeCertType)cert.getExtension(NetscapeCertType.oid);
			if( nct != null){
				critical = nct.isCritical();
				// Splits the extension text on ':' and takes the second piece without its first
				// character. Example: "X: abc" gives "abc". Text after any further ':' is dropped.
				StringTokenizer st = new StringTokenizer(nct.toString(),":");
				Vector v = new Vector();
				while(st.hasMoreTokens())
					v.addElement(st.nextToken());
				String def = (String)v.elementAt(1);
				String salida = def.substring(1,def.length());
				StreamCopier sc = new StreamCopier(new ByteArrayInputStream(salida.getBytes("ISO8859_1")), baos);
				sc.copyStream(); 
				
			}else{error=301;}//not found in certificate
			
		}catch (CertificateException ce){error=302;} //decoding error del certificado
		catch (X509ExtensionInitException ei){System.err.println(ei);}
		catch (IOException ioe){ioe.printStackTrace();}
		
		return error;
	}// getNetscapeCertType
	
	
	private int getAuthorityInfoAccess(byte[] certi, ByteArrayOutputStream baos){
		AuthorityInfoAccess aia = null;
		int error = 0;
		try{
			X509Certificate cert = new X509Certificate(certi);
			aia = (AuthorityInfoAccess)cert.getExtension(AuthorityInfoAccess.oid);
			if( aia != null ){
				critical = aia.isCritical();
				Enumeration enu = aia.getAccessDescriptions();
				AccessDescription ad;
				String loc = null;
				// Each description overwrites loc, so only the last access location is written.
				// With two entries, only the second appears.
				while (enu.hasMoreElements()){
					ad = (AccessDescription)enu.nextElement();
					loc = ad.getAccessLocation().getName().toString();
				}
				StreamCopier sc = new StreamCopier(new ByteArrayInputStream(loc.getBytes("ISO8859_1")),baos);
				sc.copyStream(); 
			}else{ error = 301; }//not found in certificate
		}
		catch (CertificateException ce){error=302;} //decoding error del certificado
		catch (X509ExtensionInitException ei){System.err.println(ei);}
		catch (IOException ioe){ioe.printStackTrace();}
		return error;
	}// getAuthorityInfoAccess
	
	
	
	private int getSubjectDirectoryAttributes(byte[] certi, ByteArrayOutputStream dateOfBirth){
		int error=0;
		SubjectDirectoryAttributes sda = null;
		try{
			X509Certificate cert = new X509Certificate(certi);
			sda = (SubjectDirectoryAttributes)cert.getExtension(SubjectDirectoryAttributes.oid);
			if( sda != null){
				critical = sda.isCritical();
				Attribute[] atribs = sda.getAttributes();
				GeneralizedTime gt = null;
				if (atribs!=null){
					AttributeValue atribV = null;
					// Every attribute is scanned, and a later dateOfBirth replaces an earlier one.
					for(int i=0 ; i < atribs.length ; i++ ){
						atribV = atribs[i].getAttributeValue();
						if(atribV.getAttributeType().equals(ObjectID.dateOfBirth)){
							gt = new GeneralizedTime(atribV.toASN1Object().getValue().toString());
						}
					}
				}
				// An extension that is present but has no dateOfBirth attribute also returns 301.
				if(gt != null){
					// Writes straight to the caller's stream, without an intermediate input
					// stream.
					dateOfBirth.write(gt.getValue().toString().getBytes("ISO8859_1"));
				}else{ error=301;}
			}else{ error=301; }
		}
		catch (CertificateException ce){error=302;} //decoding error del certificado
		catch (X509ExtensionInitException ei){System.err.println(ei);}
		catch (IOException ioe){ioe.printStackTrace();}
		catch(CodingException coe){coe.printStackTrace();}
		
		return error;
	}// getSubjectDirectoryAttributes
	
	private int getSubjectInfoAccess (byte[] certIn, ByteArrayOutputStream sia) {
		int error = 0;
		SubjectInfoAccess subjectInfoAccess = null;
		
		try {
			X509Certificate cert = new X509Certificate(certIn);
			subjectInfoAccess = (SubjectInfoAccess)cert.getExtension(SubjectInfoAccess.oid);
			GeneralName gn = null;
			if(subjectInfoAccess != null){
				critical = subjectInfoAccess.isCritical();
				Enumeration accessDs = subjectInfoAccess.getAccessDescriptions();
				AccessDescription ad = null;
				// Each description overwrites gn, so only the last access location is written.
				while(accessDs.hasMoreElements()){
					ad = (AccessDescription) accessDs.nextElement();
					gn = ad.getAccessLocation();
				}
				sia.write(gn.getName().toString().getBytes("ISO8859_1"));
			}else{ error=301;}
		}
		catch (CertificateException ce){
			error=302; //decoding error del certificado
			ce.printStackTrace();
		}
		catch(IOException ioe){ioe.printStackTrace();}
		catch(X509ExtensionInitException xeie){ xeie.printStackTrace(); }
		
		return error;
	}//getSubjectInfoAccess

	
	
}//AutenticacionFuerte
