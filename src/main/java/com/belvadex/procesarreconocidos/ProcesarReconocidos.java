package com.belvadex.procesarreconocidos;

import com.belvadex.accesoocsp.AccesoOCSP;
import com.belvadex.constanteserrores.ConstantesErrores;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import iaik.pkcs.PKCS7CertList;
import iaik.pkcs.PKCSParsingException;
import iaik.security.provider.IAIK;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.BasicConstraints;
import iaik.x509.extensions.qualified.QCStatements;
import iaik.x509.extensions.qualified.structures.QCStatement;
import iaik.x509.extensions.qualified.structures.etsi.QcEuCompliance;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.util.Vector;

/**
 *  Clase que encapsula la funcionalidad de validaci&oacute;n de Certificados y
 *  Firmas Electr&oacute;nicas.
 */
public class ProcesarReconocidos
{

  public ProcesarReconocidos ()
  {
    IAIK iaik = new IAIK ();
    Security.insertProviderAt (iaik, 2);
    IAIK.addAsProvider (false);
  }

  /**
   *  Verifica que un certificado es Reconocido. Devuelve un OK en caso de que
   *  el certificado tenga la extensi&oacute;n QCStatements; la presencia de
   *  QcEuCompliance se escribe en euComplianceOut.
   *
   *@param  certIn          Certificado en formato DER
   *@param  euComplianceOut Salida booleana con la conformidad EU del
   *      certificado si error = OK, en otro caso false
   *@return                 El error lanzado a nivel interno
   */
  public int verifyQualifiedCertDER (byte[] certIn, ByteArrayOutputStream euComplianceOut)
  {
    int error = ConstantesErrores.OK;

    QCStatements qcs = null;
    boolean euCompliance = false;
    try {
      X509Certificate cert = new X509Certificate (certIn);
      qcs = (QCStatements) cert.getExtension (QCStatements.oid);
      if (qcs != null) {
        // Buscamos la declaraci&oacute;n QcEuCompliance
        QCStatement[] qcss = qcs.getQCStatements ();
        boolean encontrado = false;
        for (int i = 0; i < qcss.length && !encontrado; i++) {
          if (qcss[i].getStatementID ().equals (QcEuCompliance.statementID)) {
            euCompliance = true;
            encontrado = true;
          }
        }
      }
      else
        error = ConstantesErrores.NO_EUCOMPLIANCE;
    } catch (CertificateException ce) {
      error = ConstantesErrores.CERT_IN_INCORRECT;
    } catch (X509ExtensionInitException xeie) {
      error = ConstantesErrores.NO_EUCOMPLIANCE;
      // No hay extensi&oacute;n
    }
    try {
      Boolean aux = new Boolean (euCompliance);
      euComplianceOut.write (aux.toString ().getBytes ("ISO8859_1"));
    } catch (IOException ioe) {
      ioe.printStackTrace ();
    }

    return error;
  }

  /**
   *  Verifica el certificado que se pasa como entrada contra OCSP y comprueba
   *  su cadena de certificaci&oacute;n.
   *
   *@param  certIn           Certificado en formato DER
   *@param  pathCS           Contenedor seguro
   *@param  passCS           Contrase&ntilde;a del Contenedor seguro
   *@param  responseOCSPOut  Estado del certificado si error = OK
   *@param  responseValueOut Valor de la respuesta OCSP
   *@return                  El error lanzado a nivel interno
   */
  public int verifyCertDER_OCSP (byte[] certIn, String pathCS, String passCS, ByteArrayOutputStream responseOCSPOut, ByteArrayOutputStream responseValueOut)
  {
    int error = ConstantesErrores.OK;

    try {
      X509Certificate cert = new X509Certificate (certIn);
      GestionContenedorSeguro cs =
          GestionContenedorSeguro.getInstance (pathCS, passCS);

      AccesoOCSP ao = new AccesoOCSP ();

      ByteArrayOutputStream responseDateOut = new ByteArrayOutputStream ();
      error =
          ao.requestOCSP (cert.toByteArray (), pathCS, passCS, responseOCSPOut, responseDateOut, responseValueOut);
      if (error != ConstantesErrores.OK)
        // Se ha producido un error
            return error;

      Vector vChain = new Vector ();
      error = cs.getCertificateChain (cert, vChain);
      if (error != ConstantesErrores.OK)
        // Ha habido un fallo al tratar de generar la cadena de certificaci&oacute;n.
        return error;

      X509Certificate[] chain = new X509Certificate[vChain.size ()];
      vChain.copyInto (chain);
      X509Certificate[] chainSinUser =
          new X509Certificate[vChain.size () - 1];
      for (int i = 1; i < vChain.size (); i++)
        chainSinUser[i - 1] = (X509Certificate) vChain.elementAt (i);

      error = comprobar (chain);
      if (error != ConstantesErrores.OK)
        return error;
      error = cs.comprobar (chainSinUser);
      if (error != ConstantesErrores.OK)
        return error;

      responseDateOut.close ();
    } catch (CertificateException ce) {
      error = ConstantesErrores.CERT_IN_INCORRECT;
    } catch (IOException ioe) {
      ioe.printStackTrace ();
    }
    return error;
  }

  /**
   *  Verifica que un certificado es Reconocido. Devuelve un OK en caso de que
   *  el primer certificado del PKCS7 tenga la extensi&oacute;n QCStatements;
   *  la presencia de QcEuCompliance se escribe en euComplianceOut.
   *
   *@param  P7In            Certificado en formato PKCS7
   *@param  euComplianceOut Conformidad EU del certificado con el PKCS7
   *      si error = OK, en otro caso false
   *@return                 El error lanzado a nivel interno
   */
  public int verifyQualifiedCertPKCS7 (byte[] P7In, ByteArrayOutputStream euComplianceOut)
  {
    int error = ConstantesErrores.OK;
    boolean euCompliance = false;
    try {
      ByteArrayInputStream bais = new ByteArrayInputStream (P7In);
      PKCS7CertList plist = new PKCS7CertList (bais);
      X509Certificate[] certs = plist.getCertificateList ();
      if (certs.length == 0)
        throw new PKCSParsingException ("PKCS7 sin certificados");

      QCStatements qcs = null;
      qcs = (QCStatements) certs[0].getExtension (QCStatements.oid);
      if (qcs != null) {
        // Buscamos la declaraci&oacute;n QcEuCompliance
        QCStatement[] qcss = qcs.getQCStatements ();
        boolean encontrado = false;
        for (int i = 0; i < qcss.length && !encontrado; i++) {
          if (qcss[i].getStatementID ().equals (QcEuCompliance.statementID)) {
            euCompliance = true;
            encontrado = true;
          }
        }
      }
      else
        error = ConstantesErrores.NO_EUCOMPLIANCE;

      bais.close ();
    } catch (X509ExtensionInitException xeie) {
      error = ConstantesErrores.NO_EUCOMPLIANCE;
      // No hay extensi&oacute;n
    } catch (IOException ioe) {
      ioe.printStackTrace ();
    } catch (PKCSParsingException pkcspe) {
      error = ConstantesErrores.CERT_IN_INCORRECT;
    }
    try {
      Boolean aux = new Boolean (euCompliance);
      euComplianceOut.write (aux.toString ().getBytes ("ISO8859_1"));
    } catch (IOException ioe) {
      ioe.printStackTrace ();
    }

    return error;
  }

  /**
   *  Verifica el certificado de usuario de un PKCS7 contra OCSP y comprueba
   *  su cadena de certificaci&oacute;n. Los certificados intermedios que no
   *  est&aacute;n en el contenedor seguro se insertan temporalmente.
   *
   *@param  P7In             Certificado en formato PKCS7
   *@param  pathCS           Contenedor seguro
   *@param  passCS           Contrase&ntilde;a del Contenedor seguro
   *@param  responseOCSPOut  Estado del certificado si error = OK
   *@param  responseValueOut Valor de la respuesta OCSP
   *@return                  El error lanzado a nivel interno
   */
  public int verifyCertPKCS7_OCSP (byte[] P7In, String pathCS, String passCS, ByteArrayOutputStream responseOCSPOut, ByteArrayOutputStream responseValueOut)
  {
    int error = ConstantesErrores.OK;
    GestionContenedorSeguro cs = null;
    Vector issuerBorrar = new Vector ();
    Vector snBorrar = new Vector ();

    try {
      ByteArrayInputStream bais = new ByteArrayInputStream (P7In);
      PKCS7CertList plist = new PKCS7CertList (bais);
      X509Certificate[] certs = plist.getCertificateList ();
      if (certs.length == 0)
        throw new PKCSParsingException ("PKCS7 sin certificados");
      cs =
          GestionContenedorSeguro.getInstance (pathCS, passCS);
      String alias;
      // Vamos a ir recorriendo la lista de certificados desde el ra&iacute;z hasta el
      // certificado de usuario. Tenemos que almacenar los certificados intermedios
      // en la base de datos temporal. Una vez que hayamos acabado la comprobaci&oacute;n
      // los borraremos
      for (int i = certs.length - 1; i >= 0; i--) {
        ByteArrayOutputStream aliasBaos = new ByteArrayOutputStream ();
        error =
            cs.getCertificateAlias (certs[i].getIssuerDN ().toString (), certs[i].getSerialNumber ().toString (), aliasBaos);
        alias = aliasBaos.toString ("ISO8859_1");
        if (alias.length () == 0) {
          // El certificado puede no estar en la base de datos, tenemos que ver si es
          // raiz o no. Comprobamos en la extensi&oacute;n BasicConstraints
          BasicConstraints bc = (BasicConstraints) certs[i].getExtension (BasicConstraints.oid);
          // Solo se insertan las CA que no son autofirmadas
          if ((bc == null) || (!bc.ca ()) || (certs[i].getIssuerDN ().equals (certs[i].getSubjectDN ())));
          else {
            error = cs.insertRootCertificate ((certs[i].toByteArray ()));
            if (error == ConstantesErrores.OK) {
              issuerBorrar.addElement (certs[i].getIssuerDN ().toString ());
              snBorrar.addElement (certs[i].getSerialNumber ().toString ());
            }
          }
        }
        // Cerramos el stream
        aliasBaos.close ();
      }

      Vector vChain = new Vector ();
      error = cs.getCertificateChain (certs[0], vChain);
      if (error == ConstantesErrores.OK) {
        X509Certificate[] chain = new X509Certificate[vChain.size ()];
        vChain.copyInto (chain);
        X509Certificate[] chainSinUser =
            new X509Certificate[vChain.size () - 1];
        for (int k = 1; k < vChain.size (); k++)
          chainSinUser[k - 1] = (X509Certificate) vChain.elementAt (k);

        AccesoOCSP ao = new AccesoOCSP ();

        ByteArrayOutputStream responseDateOut = new ByteArrayOutputStream ();
        error =
            ao.requestOCSP (certs[0].toByteArray (), pathCS, passCS, responseOCSPOut, responseDateOut, responseValueOut);
        if (error == ConstantesErrores.OK) {
          error = comprobar (chain);
          if (error == ConstantesErrores.OK)
            error = cs.comprobar (chainSinUser);
        }

        responseDateOut.close ();
      }
      bais.close ();
    } catch (IOException ioe) {
      ioe.printStackTrace ();
    } catch (X509ExtensionInitException xeie) {
      xeie.printStackTrace ();
      error = ConstantesErrores.CERT_IN_INCORRECT;
    } catch (PKCSParsingException ppe) {
      ppe.printStackTrace ();
      error = ConstantesErrores.CERT_IN_INCORRECT;
    } finally {
      // Los certificados insertados temporalmente se borran tambi&eacute;n si la comprobaci&oacute;n falla
      for (int j = 0; j < issuerBorrar.size (); j++)
        cs.removeCertCS ((String) issuerBorrar.elementAt (j), (String) snBorrar.elementAt (j));
    }
    return error;
  }

  /**
   *  Verifica si un certificado tiene la extensi&oacute;n QcEuCompliance. No
   *  comprueba validez, fechas, etc.
   *
   *@param  certIn          Certificado en formato DER
   *@param  euComplianceOut Salida booleana con la conformidad EU del
   *      certificado
   *@return                 El error lanzado a nivel interno
   */
  public int extractQCStatements (byte[] certIn, ByteArrayOutputStream euComplianceOut)
  {
    int error = ConstantesErrores.OK;

    QCStatements qcs = null;
    boolean euCompliance = false;
    try {
      X509Certificate cert = new X509Certificate (certIn);
      qcs = (QCStatements) cert.getExtension (QCStatements.oid);

      if (qcs != null) {
        // Buscamos la declaraci&oacute;n QcEuCompliance
        QCStatement[] qcss = qcs.getQCStatements ();
        boolean encontrado = false;
        for (int i = 0; i < qcss.length && !encontrado; i++) {
          if (qcss[i].getStatementID ().equals (QcEuCompliance.statementID)) {
            euCompliance = true;
            encontrado = true;
          }
        }
      }
      else
        error = ConstantesErrores.NO_EUCOMPLIANCE;
    } catch (CertificateException ce) {
      error = ConstantesErrores.CERT_IN_INCORRECT;
    } catch (X509ExtensionInitException xeie) {
      error = ConstantesErrores.NO_EUCOMPLIANCE;
    }
    try {
      Boolean aux = new Boolean (euCompliance);
      euComplianceOut.write (aux.toString ().getBytes ("ISO8859_1"));
    } catch (IOException ioe) {
      ioe.printStackTrace ();
    }
    return error;
  }

  /**
   *@param  certificado  objeto X509 que contiene el certificado.
   *@return              nonRepudiation, booleano que indica si el
   *      certificado tiene la declaraci&oacute;n QcEuCompliance.
   */
  private boolean isNonRepudiation (X509Certificate certificado)
  {
    boolean nonRepudiation = false;
    int error = ConstantesErrores.OK;
    ByteArrayOutputStream euCompliance = new ByteArrayOutputStream ();
    error = extractQCStatements (certificado.toByteArray (), euCompliance);
    if (error == ConstantesErrores.OK) {
      try {
        Boolean b = new Boolean (euCompliance.toString ("ISO8859_1"));
        nonRepudiation = b.booleanValue ();
      } catch (Exception e) {
        e.printStackTrace ();
      }
    }
    return nonRepudiation;
  }

  /**
   *  Esta funcion comprueba validez temporal y la respectiva firma del
   *  certificado obtenido del destinatario.
   *
   *@param  certChain  cadena de certificados, empezando por el de usuario.
   *@return            c&oacute;digo de error; 0 si es correcto.
   */
  private int comprobar (X509Certificate[] certChain)
  {
    // Comprobamos que el certificado no haya expirado.
    int error = 0;

    for (int i = 0; i < 1; i++) {
      try {
        certChain[i].checkValidity ();
      } catch (CertificateExpiredException cee) {
        error = 32;
      } catch (CertificateNotYetValidException cnyve) {
        error = 33;
      }
      // Comprobamos la firma del certificado obtenido del destinatario

      try {
        if (i < certChain.length - 1) {
          certChain[i].verify (certChain[i + 1].getPublicKey ());

        }
        else {
          certChain[i].verify ();
        }
      } catch (CertificateException ce) {
        error = 28;
        return error;
      } catch (NoSuchAlgorithmException nsae) {
        error = 27;
        return error;
      } catch (InvalidKeyException ike) {
        error = 35;
        return error;
      } catch (NoSuchProviderException nspe) {
        error = 25;
        return error;
      } catch (SignatureException se) {
        error = 34;
        return error;
      }
    }

    return (error);
  }
}
