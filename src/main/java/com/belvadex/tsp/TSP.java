package com.belvadex.tsp;

import com.belvadex.AlgoritmosHash;
import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;
import com.belvadex.miscelanea.Miscelanea;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.cms.CMSException;
import iaik.cms.ContentInfo;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.security.provider.IAIK;
import iaik.tsa.asn1.TSTInfo;
import iaik.tsa.asn1.TimeStampReq;
import iaik.tsa.asn1.TimeStampResp;
import iaik.tsa.request.TimeStampClientManager;
import iaik.utils.ASN1InputStream;
import iaik.utils.StreamCopier;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.NoRouteToHostException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.Security;
import java.security.SignatureException;

/**
 *  Clase que encapsula la funcionalidad de acceso a una TSA. Una vez creada
 *  la petici&oacute;n se env&iacute;a v&iacute;a http a la TSA y se espera
 *  una respuesta.
 */
public class TSP
{
  public TSP ()
  {
    IAIK iaik = new IAIK ();
    Security.insertProviderAt (iaik, 2);
    IAIK.addAsProvider (false);
  }

  /**
   *  Funci&oacute;n de solicitud de sellado temporal. Obtiene del contenedor
   *  seguro la direcci&oacute;n de la TSA, genera un TimeStampReq con los datos
   *  a sellar mediante TimeStampClientManager, lo env&iacute;a a la TSA y
   *  escribe en las salidas la respuesta, el n&uacute;mero de serie y la fecha
   *  del sellado.
   *
   *@param  dataIn                   Datos necesarios para el sellado temporal
   *@param  responseTST              Sello de Tiempo recibido como respuesta de
   *      la TSA
   *@param  stampingDataOut          Fecha de creaci&oacute;n del sellado
   *@param  snTSTOut                 Numero de serie de la TST
   *@param  path                     Path del Contenedor seguro
   *@param  pass                     Password del CS
   *@return                          El error lanzado a nivel interno; 0 si
   *      no hay error
   */
  public int requestTSP (byte[] dataIn, ByteArrayOutputStream responseTST, ByteArrayOutputStream stampingDataOut, ByteArrayOutputStream snTSTOut, String path, String pass)
  {
    int error = 0;
    try {
      GestionContenedorSeguro cs =
          GestionContenedorSeguro.getInstance (path, pass);

      ByteArrayOutputStream uri = new ByteArrayOutputStream ();
      int errortsa = cs.getURLTSA (uri);
      if (errortsa != 0) {
        error = errortsa;
        return (errortsa);
      }

      URL url = new URL (uri.toString ("ISO8859_1"));

      uri.close ();

      TimeStampClientManager tscm = new TimeStampClientManager ();
      TimeStampReq time_stamp_req = tscm.generateTimeStampReq (dataIn);

      time_stamp_req.setCertReq (true);

      HttpTSPRequest con = new HttpTSPRequest (url);
      ByteArrayOutputStream errorsalida = new ByteArrayOutputStream ();
      error = con.postRequest (time_stamp_req, path, pass, errorsalida);
      if (error != 0)
        return error;

      Integer errorint = new Integer (errorsalida.toString ("ISO8859_1"));
      if (errorint.intValue () != 0) {
        error = errorint.intValue ();
        return (error);
      }

      /*--------------------------------------------- comienza el parseo */
      TimeStampResp response = con.getTSPResponse ();
      responseTST.write (response.getEncoded ());
      responseTST.close ();

      snTSTOut.write ((con.getSerialNumber ().toString ()).getBytes ("ISO8859_1"));
      snTSTOut.close ();

      stampingDataOut.write ((con.getGenTime ()).getBytes ("ISO8859_1"));
      stampingDataOut.close ();

    } catch (UnknownHostException uhe) {
      error = 1101;
    } catch (NoRouteToHostException nrthe) {
      error = 1101;
    } catch (MalformedURLException mue) {
      error = 1102;
    } catch (CMSException cmse) {
      error = 1103;
    } catch (IOException ioe) {
      error = 1104;
    }
    return (error);
  }

  /**
   *  Funci&oacute;n de solicitud de sellado temporal. Igual que requestTSP,
   *  pero env&iacute;a la petici&oacute;n mediante postRequest_NoVerify.
   *
   *@param  dataIn                   Datos necesarios para el sellado temporal
   *@param  responseTST              Sello de Tiempo recibido como respuesta de
   *      la TSA
   *@param  stampingDataOut          Fecha de creaci&oacute;n del sellado
   *@param  snTSTOut                 Numero de serie de la TST
   *@param  path                     Path del Contenedor seguro
   *@param  pass                     Password del CS
   *@return                          El error lanzado a nivel interno; 0 si
   *      no hay error
   */
  public int requestTSP_NoVerify (byte[] dataIn, ByteArrayOutputStream responseTST, ByteArrayOutputStream stampingDataOut, ByteArrayOutputStream snTSTOut, String path, String pass)
  {
    int error = 0;
    try {
      GestionContenedorSeguro cs =
          GestionContenedorSeguro.getInstance (path, pass);

      ByteArrayOutputStream uri = new ByteArrayOutputStream ();
      int errortsa = cs.getURLTSA (uri);
      if (errortsa != 0) {
        error = errortsa;
        return (errortsa);
      }

      URL url = new URL (uri.toString ("ISO8859_1"));

      uri.close ();

      TimeStampClientManager tscm = new TimeStampClientManager ();
      TimeStampReq time_stamp_req = tscm.generateTimeStampReq (dataIn);
      time_stamp_req.setCertReq (true);

      HttpTSPRequest con = new HttpTSPRequest (url);
      ByteArrayOutputStream errorsalida = new ByteArrayOutputStream ();
      error = con.postRequest_NoVerify (time_stamp_req, path, pass, errorsalida);
      if (error != 0)
        return error;

      Integer errorint = new Integer (errorsalida.toString ("ISO8859_1"));
      if (errorint.intValue () != 0) {
        error = errorint.intValue ();
        return (error);
      }

      /*--------------------------------------------- comienza el parseo */
      TimeStampResp response = con.getTSPResponse ();

      responseTST.write (response.getEncoded ());
      responseTST.close ();

      snTSTOut.write ((con.getSerialNumber ().toString ()).getBytes ("ISO8859_1"));
      snTSTOut.close ();

      stampingDataOut.write ((con.getGenTime ()).getBytes ("ISO8859_1"));
      stampingDataOut.close ();

    } catch (UnknownHostException uhe) {
      error = 1101;
    } catch (NoRouteToHostException nrthe) {
      error = 1101;
    } catch (MalformedURLException mue) {
      error = 1102;
    } catch (CMSException cmse) {
      error = 1103;
    } catch (IOException ioe) {
      error = 1104;
    }
    return (error);
  }

  /**
   *  Funci&oacute;n de parseo de la respuesta de la TSA. Extrae el
   *  TimeStampToken de la respuesta, obtiene su contenido firmado, verifica la
   *  firma con el certificado de la TSA que trae el sello y lo
   *  decodifica como TSTInfo, del que se sacan el hash, su algoritmo, la fecha
   *  del sellado y el n&uacute;mero de serie.
   *
   *@param  responseTST     Respuesta de la TSA codificada
   *@param  dataHashOut     Hash del documento si error = 0
   *@param  hashAlgorithmOut algoritmo del hash si error = 0
   *@param  stampingDateOut Fecha de creaci&oacute;n del sellado si error = 0
   *@param  snTSTOut        Numero de serie de la TST si error = 0
   *@return                 El error lanzado a nivel interno; 0 si no hay
   *      error
   */

  public int parseTSP (byte[] responseTST, ByteArrayOutputStream dataHashOut, ByteArrayOutputStream hashAlgorithmOut, ByteArrayOutputStream stampingDateOut, ByteArrayOutputStream snTSTOut)
  {
    int error = 0;
    try {
      // Decodificamos la TimeStampResp recibida
      ByteArrayInputStream baistemp = new ByteArrayInputStream (responseTST);
      ASN1 respuestaasn1 = new ASN1 (new ASN1InputStream (baistemp));
      TimeStampResp response = new TimeStampResp (respuestaasn1.toASN1Object ());

      /*-----------------------------------comienza el parseo */
      ASN1 timestampasn1 =
          new ASN1 (new ASN1InputStream ((
              (ContentInfo) response.getTimeStampToken ()
              ).getContentInputStream ()));
      ByteArrayInputStream bais =
          new ByteArrayInputStream (timestampasn1.toByteArray ());
      SignedDataStream signedData = new SignedDataStream (bais);

      ByteArrayOutputStream contenidoFirmado = new ByteArrayOutputStream ();
      InputStream signedInput = signedData.getInputStream ();
      StreamCopier copier = new StreamCopier (signedInput, contenidoFirmado);
      copier.copyStream ();
      ByteArrayInputStream contenido =
          new ByteArrayInputStream (contenidoFirmado.toByteArray ());
      signedData.getCertificates ();
      signedData.verify (0);

      ASN1InputStream tstinfostream =
          new ASN1InputStream (contenido);
      ASN1Object tstinfoasn1 = DerCoder.decode (tstinfostream);
      TSTInfo tstinfo = new TSTInfo (tstinfoasn1);
      //recuperamos el contenido del PKCS7 generado por la TSA
      // y ese lo parseamos y lo mandamos a la salida
      dataHashOut.write (tstinfo.getMessageImprint ().getHashedMessage ());
      dataHashOut.close ();
      hashAlgorithmOut.write (tstinfo.getMessageImprint ().getHashAlgorithm ().getName ().getBytes ("ISO8859_1"));
      hashAlgorithmOut.close ();
      BigInteger serialnumber = tstinfo.getSerialNumber ();

      stampingDateOut.write (tstinfo.getGenTime ().getBytes ("ISO8859_1"));
      stampingDateOut.close ();
      snTSTOut.write (serialnumber.toString ().getBytes ("ISO8859_1"));
      snTSTOut.close ();

    } catch (CodingException ce) {
      error = 1105;
    } catch (PKCSParsingException pkcspe) {
      error = 1106;
    } catch (SignatureException se) {
      error = 1105;
    } catch (IOException ioe) {
      error = 1104;
    }
    return (error);
  }

  /**
   *  Funci&oacute;n de comprobaci&oacute;n del sellado de la TSA. Parsea la
   *  respuesta de la TSA (verificando su firma) para obtener el hash sellado y su algoritmo, calcula
   *  el hash del PKCS7 con ese algoritmo y comprueba que ambos coinciden.
   *
   *@param  tspresponse      Sello de la TSA
   *@param  pkcs7            PKCS7 del documento
   *@param  dateOut          Fecha del sellado
   *@return                  El error lanzado a nivel interno; 0 si el hash
   *      coincide
   */
  public int checkTSPResponse (byte[] tspresponse, byte[] pkcs7, ByteArrayOutputStream dateOut)
  {
    int error = 0;
    ByteArrayOutputStream dataHash = new ByteArrayOutputStream ();
    ByteArrayOutputStream algHash = new ByteArrayOutputStream ();
    ByteArrayOutputStream dateSalida = new ByteArrayOutputStream ();
    ByteArrayOutputStream snOut = new ByteArrayOutputStream ();

    error = parseTSP (tspresponse, dataHash, algHash, dateSalida, snOut);
    if (error != 0) {
      return error;
    }

    AlgoritmosHash alg = new AlgoritmosHash ();

    alg.setAlgorithm (algHash.toString ().trim ());

    Miscelanea funciones = new Miscelanea ();

    ByteArrayOutputStream hashSalida = new ByteArrayOutputStream ();
    error = funciones.newHash (alg.getAlgorithm (), pkcs7, hashSalida);
    if (error != 0) {
      return error;
    }

    ByteArrayOutputStream dataHashB64 = new ByteArrayOutputStream ();
    error = funciones.binBase64 (dataHash.toByteArray (), dataHashB64);
    if (error != 0) {
      return error;
    }

    try {
      dateOut.write (dateSalida.toByteArray ());
      hashSalida.close ();
      dataHash.close ();
      algHash.close ();
      dateSalida.close ();
      snOut.close ();

      if (!(hashSalida.toString ("ISO8859_1")).equals (dataHashB64.toString ("ISO8859_1"))) {
        error = 1122;
      }

    } catch (IOException ioe) {
      ioe.printStackTrace ();
    }
    return (error);
  }
}
