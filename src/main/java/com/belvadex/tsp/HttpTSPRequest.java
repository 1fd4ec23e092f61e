/*
 * Sends an RFC 3161 time-stamp request over HTTP, parses the reply and checks it, reporting the
 * outcome as an integer code where 0 means success. Both post methods follow the same path: POST
 * the DER request, parse the TimeStampResp, map the PKI status and failure info to codes, verify
 * the token's signature, require the timeStamping extended key usage, then check that the token's
 * imprint and nonce match the request. postRequest also builds and checks the TSA certificate
 * chain through GestionContenedorSeguro before decoding TSTInfo; postRequest_NoVerify skips that
 * step. Results are kept in instance fields read through the getters, so one instance should not
 * be shared by concurrent calls.
 */
package com.belvadex.tsp;

import com.belvadex.gestioncontenedorseguro.GestionContenedorSeguro;

import iaik.asn1.ASN1;
import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.ObjectID;
import iaik.cms.ContentInfo;
import iaik.pkcs.PKCSParsingException;
import iaik.pkcs.pkcs7.SignedDataStream;
import iaik.tsa.asn1.TSTInfo;
import iaik.tsa.asn1.TimeStampReq;
import iaik.tsa.asn1.TimeStampResp;
import iaik.utils.ASN1InputStream;
import iaik.utils.StreamCopier;
import iaik.x509.X509Certificate;
import iaik.x509.X509ExtensionInitException;
import iaik.x509.extensions.ExtendedKeyUsage;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.SignatureException;
import java.util.Arrays;
import java.util.Vector;

/**
 * the time-stamping happens here.
 *
 */
public class HttpTSPRequest {

    /* the Url for the time stamping request */
    URL url;
    /* the HTTP response message returned by the tsp server */
    String responseMessage;
    /* the response received from the tsp server */
    TimeStampResp tspResponse;
    /* the TSTInfo */
    TSTInfo tstinfo;
    /* the serial number */
    BigInteger serialnumber;
    /* the time the message was time-stamped */
    String gentime;

    /**
     * The URL is only stored here; each post call opens a fresh connection from it.
     */
    public HttpTSPRequest(URL url) {
        this.url = url;
    }

    /**
     * Reason phrase of the last HTTP response; reset to null at the start of each post, so it
     * stays null when the connection fails before a status line is read.
     */
    public String getResponseMessage() {
        return responseMessage;
    }

    /**
     * Reset to null at the start of each post and set as soon as the reply parses, so it is
     * available even when the call returns a non-zero code.
     */
    public TimeStampResp getTSPResponse() {
        return tspResponse;
    }

    /**
     * Assigned after the signature and key-usage checks pass but before the imprint and nonce
     * comparison, so it also holds the decoded token when the call returns 1122.
     */
    public TSTInfo getTSTInfo() {
        return tstinfo;
    }

    /**
     * Assigned only on a 0 return; after any failure it keeps whatever an earlier successful call
     * left, or null.
     */
    public BigInteger getSerialNumber() {
        return serialnumber;
    }

    /**
     * Like the serial number, written only when the whole check sequence ends with 0.
     */
    public String getGenTime() {
        return gentime;
    }

    /**
     * send the timestamp request, check the response (1122 when the token is not for the request) and the TSA certificate chain
     *
     * @param tspRequest
     * @param pathCS
     * @param passCS
     * @param errorSalida receives the code derived from the PKI status
     * @return error code, 0 on success
     */
    public int postRequest(TimeStampReq tspRequest, String pathCS, String passCS, ByteArrayOutputStream errorSalida) {
        // dataOutput is not read after the write; the finally block closes only inputStream and
        // outputStream.
        DataOutputStream dataOutput = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        responseMessage = null;
        tspResponse = null;
        HttpURLConnection connection = null;
        int error = 0;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            connection.setRequestProperty("Accept", "application/timestamp-reply");
            // Enabling output makes HttpURLConnection send the body, which turns the request into
            // a POST.
            connection.setDoOutput(true);
            outputStream = connection.getOutputStream();
            dataOutput = new DataOutputStream(new BufferedOutputStream(outputStream));
            dataOutput.write(tspRequest.getEncoded());
            // The BufferedOutputStream holds the encoded request until flushed, so the flush must
            // come before the response is requested or the server may not receive the full body.
            dataOutput.flush();
            // Reading the status code is what completes the exchange; the message is captured so
            // callers can see it even if getInputStream then throws.
            connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            // For an HTTP error status getInputStream throws an IOException, which ends in the
            // 1104 catch below.
            inputStream = connection.getInputStream();
            connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            // The match is exact apart from case, so a Content-Type that carries extra parameters
            // is treated as not a time-stamp reply and yields 1107.
            if (connection.getContentType().equalsIgnoreCase("application/timestamp-reply")) {
                ASN1 respuestaasn1 = new ASN1(new ASN1InputStream(new BufferedInputStream(inputStream)));
                // A reply that is not valid DER or not a TimeStampResp throws during parsing and
                // is reported through the catch blocks.
                tspResponse = new TimeStampResp(respuestaasn1.toASN1Object());
                int error2 = 0;
                int estadoPKI = 0;
                estadoPKI = tspResponse.getPKIStatusInfo().getPKIStatus().getStatus();
                // The PKI status (0 granted, 1 grantedWithMods, 2 rejection, 3 waiting, 4
                // revocationWarning, 5 revocationNotification) becomes 0 or 1108 to 1112; any
                // other value leaves error2 at 0. Example: status 2 gives 1109.
                switch (estadoPKI) {
                    case 0:
                        error2 = 0;
                        break;
                    case 1:
                        error2 = 1108;
                        break;
                    case 2:
                        error2 = 1109;
                        break;
                    case 3:
                        error2 = 1110;
                        break;
                    case 4:
                        error2 = 1111;
                        break;
                    case 5:
                        error2 = 1112;
                        break;
                }
                // The status code is written as decimal text, e.g. the bytes of "1109", before any
                // failure-info check, so the caller receives it on every path where the reply
                // parsed. Closing a ByteArrayOutputStream has no effect on its contents.
                errorSalida.write((new Integer(error2)).toString().getBytes("ISO8859_1"));
                errorSalida.close();
                int caso;

                // When failure info is present, each value matched below returns its own code at
                // once, before the token is looked at.
                if (tspResponse.getPKIStatusInfo().getPKIFailureInfo() != null) {
                    caso = tspResponse.getPKIStatusInfo().getPKIFailureInfo().getFailureInfo();
                    switch (caso) {
                        case 0:
                            /* bad algrithm */
                            error = 1113;
                            return error;
                        case 2:
                            /* bad request */
                            error = 1114;
                            return error;
                        case 5:
                            /* badDataFormat */
                            error = 1115;
                            return error;
                        case 14:
                            /* timeNotAvailable*/
                            error = 1116;
                            return error;
                        case 15:
                            /* unacceptedPolicy */
                            error = 1117;
                            return error;
                        case 16:
                            /* unacceptedExtension */
                            error = 1118;
                            return error;
                        case 17:
                            /* addInfoNotAvailable */
                            error = 1119;
                            return error;
                        case 25:
                            /* systemFailure */
                            error = 1120;
                            return error;
                        // Failure-info values not listed fall through, and processing continues
                        // with the token check.
                        default:
                            break;
                    }
                }
                // Example: status 2 with no token returns 1109; status 0 with no token returns
                // 1105, because a granted reply must carry a token.
                if (tspResponse.getTimeStampToken() == null) {
                    /* sin sello: el codigo del estado, o respuesta incorrecta si dice concedido */
                    error = (error2 != 0) ? error2 : 1105;
                    return error;
                }
                // The token's ContentInfo content is read as ASN.1 and re-encoded to bytes so
                // SignedDataStream can parse it from a plain stream.
                ASN1 timestampasn1 = new ASN1(new ASN1InputStream(((ContentInfo) tspResponse.getTimeStampToken()).getContentInputStream()));
                ByteArrayInputStream bais = new ByteArrayInputStream(timestampasn1.toByteArray());
                SignedDataStream p7 = new SignedDataStream(bais);
                ByteArrayOutputStream contenidoFirmado = new ByteArrayOutputStream();
                // The signed content must be read to the end before verify, because
                // SignedDataStream computes the digest as the content streams past; the copy also
                // keeps the TSTInfo bytes for decoding later.
                InputStream is = p7.getInputStream();
                StreamCopier scp = new StreamCopier(is, contenidoFirmado);
                scp.copyStream();
                // Verifies the first signer's signature and returns that signer's certificate; a
                // bad signature throws SignatureException, which maps to 1105.
                X509Certificate tsacert = p7.verify(0);
                /* comprobar si su uso de clave es de Timestamping Autority */

                boolean isTimeStamping = false;
                // A certificate without the extended key usage extension, or one whose purposes do
                // not include timeStamping, leaves the flag false and ends with 1121.
                ExtendedKeyUsage extkeyusage = (ExtendedKeyUsage) tsacert.getExtension(ExtendedKeyUsage.oid);
                if (extkeyusage != null) {
                    ObjectID[] keyPurposeIDs = extkeyusage.getKeyPurposeIDs();
                    for (int i = 0; i < keyPurposeIDs.length; i++) {
                        if (keyPurposeIDs[i].equals(ExtendedKeyUsage.timeStamping)) {
                            isTimeStamping = true;
                            break;
                        }
                    }
                }
                if (!isTimeStamping) {
                    error = 1121;
                    return error;
                }
                // Wraps the signed content copied earlier; it is only decoded after the chain
                // checks succeed.
                ByteArrayInputStream contenido = new ByteArrayInputStream(contenidoFirmado.toByteArray());
                // The secure container is opened with the caller's path and password; its codes
                // are passed through unchanged.
                GestionContenedorSeguro cs = GestionContenedorSeguro.getInstance(pathCS, passCS);
                Vector vChainTSA = new Vector();
                // The chain for the TSA certificate is collected into the Vector; any non-zero
                // code ends the call before the chain is checked.
                error = cs.getCertificateChain(tsacert, vChainTSA);
                if (error != 0) {
                    return error;
                }
                // The Vector's order is kept in the array given to comprobar.
                X509Certificate[] chainTSA = new X509Certificate[vChainTSA.size()];
                vChainTSA.copyInto(chainTSA);
                // A non-zero result from the chain check is returned as is, and TSTInfo is not
                // decoded.
                error = cs.comprobar(chainTSA);
                if (error != 0) {
                    return error;
                }
                // The signed content is the DER TSTInfo; decoding failures throw CodingException
                // and map to 1105.
                ASN1InputStream tstinfostream = new ASN1InputStream(contenido);
                ASN1Object tstinfoasn1 = DerCoder.decode(tstinfostream);
                tstinfo = new TSTInfo(tstinfoasn1);
                /* el sello debe responder a la peticion: mismo hash y, si se envio, mismo nonce */
                if (!Arrays.equals(tstinfo.getMessageImprint().getHashedMessage(), tspRequest.getMessageImprint().getHashedMessage())
                        || (tspRequest.getNonce() != null && !tspRequest.getNonce().equals(tstinfo.getNonce()))) {
                    // Arrays.equals compares the hash bytes by content. The nonce is compared only
                    // if the request had one: a request nonce of 42 against a token with no nonce
                    // fails equals and gives 1122.
                    error = 1122;
                    return error;
                }
                // Reached only when every check has passed, so error is still 0 here.
                serialnumber = tstinfo.getSerialNumber();
                gentime = tstinfo.getGenTime();
                return error;
            } else {
                // Any other content type means the body is not parsed at all.
                error = 1107;
                return error;
            }
        } catch (UnknownHostException uhe) {
            // UnknownHostException is a subclass of IOException, so it has to be caught before the
            // IOException handler to keep its own code.
            error = 1101;
            return error;
        } catch (CodingException ce) {
            // Parsing and signature failures all collapse to 1105, the same code as a granted
            // reply without a token.
            error = 1105;
            return error;
        } catch (PKCSParsingException pe) {
            pe.printStackTrace();
            error = 1105;
            return error;
        } catch (SignatureException se) {
            se.printStackTrace();
            error = 1105;
            return error;
        } catch (X509ExtensionInitException xe) {
            xe.printStackTrace();
            // A certificate extension that cannot be read is reported like a missing timeStamping
            // purpose.
            error = 1121;
            return error;
        } catch (IOException ioe) {
            // Covers connection, write and read failures not caught above, including HTTP error
            // statuses.
            error = 1104;
            return error;
        } finally {
            // Close errors are ignored so that they cannot replace the code already being
            // returned.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ie) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException io) {
                }
            }
        }
    }

    /**
     * send the timestamp request and check the response (1122 when the token is not for the request) without validating the TSA certificate chain
     *
     * @param tspRequest
     * @param pathCS
     * @param passCS
     * @param errorSalida receives the code derived from the PKI status
     * @return error code, 0 on success
     */
    public int postRequest_NoVerify(TimeStampReq tspRequest, String pathCS, String passCS, ByteArrayOutputStream errorSalida) {
        // Performs the same steps and returns the same codes as postRequest, except that the TSA
        // certificate chain is not built or checked; the signature and key-usage checks still
        // apply.
        DataOutputStream dataOutput = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        responseMessage = null;
        tspResponse = null;
        HttpURLConnection connection = null;
        int error = 0;

        try {
            connection = (HttpURLConnection) url.openConnection();
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            connection.setRequestProperty("Accept", "application/timestamp-reply");
            connection.setDoOutput(true);
            outputStream = connection.getOutputStream();
            dataOutput = new DataOutputStream(new BufferedOutputStream(outputStream));
            dataOutput.write(tspRequest.getEncoded());
            // The flush pushes the buffered request body to the connection before the status is
            // read.
            dataOutput.flush();
            connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            inputStream = connection.getInputStream();
            connection.getResponseCode();
            responseMessage = connection.getResponseMessage();
            // Only an exact, case-insensitive match of the content type is parsed; anything else
            // returns 1107.
            if (connection.getContentType().equalsIgnoreCase("application/timestamp-reply")) {
                ASN1 respuestaasn1 = new ASN1(new ASN1InputStream(new BufferedInputStream(inputStream)));
                tspResponse = new TimeStampResp(respuestaasn1.toASN1Object());
                int error2 = 0;
                int estadoPKI = 0;
                estadoPKI = tspResponse.getPKIStatusInfo().getPKIStatus().getStatus();
                // The PKI status maps to the same codes as in postRequest; unlisted values leave
                // error2 at 0.
                switch (estadoPKI) {
                    case 0:
                        error2 = 0;
                        break;
                    case 1:
                        error2 = 1108;
                        break;
                    case 2:
                        error2 = 1109;
                        break;
                    case 3:
                        error2 = 1110;
                        break;
                    case 4:
                        error2 = 1111;
                        break;
                    case 5:
                        error2 = 1112;
                        break;
                }
                // The status code text reaches the caller even when a later check fails.
                errorSalida.write((new Integer(error2)).toString().getBytes("ISO8859_1"));
                errorSalida.close();
                int caso;

                // Failure-info values listed here return at once; others continue to the token
                // check.
                if (tspResponse.getPKIStatusInfo().getPKIFailureInfo() != null) {
                    caso = tspResponse.getPKIStatusInfo().getPKIFailureInfo().getFailureInfo();
                    switch (caso) {
                        case 0:
                            /* bad algrithm */
                            error = 1113;
                            return error;
                        case 2:
                            /* bad request */
                            error = 1114;
                            return error;
                        case 5:
                            /* badDataFormat */
                            error = 1115;
                            return error;
                        case 14:
                            /* timeNotAvailable*/
                            error = 1116;
                            return error;
                        case 15:
                            /* unacceptedPolicy */
                            error = 1117;
                            return error;
                        case 16:
                            /* unacceptedExtension */
                            error = 1118;
                            return error;
                        case 17:
                            /* addInfoNotAvailable */
                            error = 1119;
                            return error;
                        case 25:
                            /* systemFailure */
                            error = 1120;
                            return error;
                        default:
                            break;
                    }
                }
                // With no token, a non-granted status returns its own code, while a granted status
                // returns 1105.
                if (tspResponse.getTimeStampToken() == null) {
                    /* sin sello: el codigo del estado, o respuesta incorrecta si dice concedido */
                    error = (error2 != 0) ? error2 : 1105;
                    return error;
                }
                ASN1 timestampasn1 = new ASN1(new ASN1InputStream(((ContentInfo) tspResponse.getTimeStampToken()).getContentInputStream()));
                ByteArrayInputStream bais = new ByteArrayInputStream(timestampasn1.toByteArray());
                SignedDataStream p7 = new SignedDataStream(bais);
                ByteArrayOutputStream contenidoFirmado = new ByteArrayOutputStream();
                // The content is fully copied before verify so the digest used in verification
                // covers it.
                InputStream is = p7.getInputStream();
                StreamCopier scp = new StreamCopier(is, contenidoFirmado);
                scp.copyStream();
                X509Certificate tsacert = p7.verify(0);
                /* comprobar si su uso de clave es de Timestamping Autority */

                boolean isTimeStamping = false;
                // The signer certificate must list timeStamping among its extended key usages,
                // otherwise the result is 1121.
                ExtendedKeyUsage extkeyusage = (ExtendedKeyUsage) tsacert.getExtension(ExtendedKeyUsage.oid);
                if (extkeyusage != null) {
                    ObjectID[] keyPurposeIDs = extkeyusage.getKeyPurposeIDs();
                    for (int i = 0; i < keyPurposeIDs.length; i++) {
                        if (keyPurposeIDs[i].equals(ExtendedKeyUsage.timeStamping)) {
                            isTimeStamping = true;
                            break;
                        }
                    }
                }
                if (!isTimeStamping) {
                    error = 1121;
                    return error;
                }
                // The copied TSTInfo bytes are decoded straight away, because no container is
                // opened and no chain check is run.
                ByteArrayInputStream contenido = new ByteArrayInputStream(contenidoFirmado.toByteArray());
                ASN1InputStream tstinfostream = new ASN1InputStream(contenido);
                ASN1Object tstinfoasn1 = DerCoder.decode(tstinfostream);
                tstinfo = new TSTInfo(tstinfoasn1);
                /* el sello debe responder a la peticion: mismo hash y, si se envio, mismo nonce */
                if (!Arrays.equals(tstinfo.getMessageImprint().getHashedMessage(), tspRequest.getMessageImprint().getHashedMessage())
                        || (tspRequest.getNonce() != null && !tspRequest.getNonce().equals(tstinfo.getNonce()))) {
                    // Reached when the token's hash differs from the request's, or when the
                    // request's nonce is missing from the token or differs from it.
                    error = 1122;
                    return error;
                }
                serialnumber = tstinfo.getSerialNumber();
                gentime = tstinfo.getGenTime();
                return error;
            } else {
                error = 1107;
                return error;
            }
        } catch (UnknownHostException uhe) {
            // Caught before IOException so an unresolvable host keeps the distinct code 1101.
            error = 1101;
            return error;
        } catch (CodingException ce) {
            error = 1105;
            return error;
        } catch (PKCSParsingException pe) {
            pe.printStackTrace();
            error = 1105;
            return error;
        } catch (SignatureException se) {
            se.printStackTrace();
            error = 1105;
            return error;
        } catch (X509ExtensionInitException xe) {
            xe.printStackTrace();
            error = 1121;
            return error;
        } catch (IOException ioe) {
            error = 1104;
            return error;
        } finally {
            // Streams are closed whichever return path was taken, and close errors are swallowed.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException ie) {
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException io) {
                }
            }
        }
    }
}
