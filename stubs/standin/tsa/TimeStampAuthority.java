// Stand-in time-stamp authority (RFC 3161 over HTTP) for tests: no TSA server is packaged for this machine, so the tests start this one, backed by Bouncy Castle.
package standin.tsa;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.PrivateKey;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.cmp.PKIFailureInfo;
import org.bouncycastle.asn1.cmp.PKIStatus;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.SignerInfoGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

public class TimeStampAuthority {
	// policy of the issued tokens (OID arc 2.999 is reserved for examples)
	private static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("2.999.1.1");

	private final PrivateKey key;
	private final X509Certificate cert;
	private final AtomicLong serial = new AtomicLong();
	private TimeStampTokenGenerator tokens;
	private HttpServer server;

	public TimeStampAuthority(PrivateKey key, X509Certificate cert) {
		this.key = key;
		this.cert = cert;
	}

	// binds a free loopback port and returns it
	public int start() throws IOException {
		try {
			String algorithm = "SHA256with" + ("EC".equals(key.getAlgorithm()) ? "ECDSA" : key.getAlgorithm());
			SignerInfoGenerator signer = new JcaSimpleSignerInfoGeneratorBuilder().build(algorithm, key, cert);
			DigestCalculator sha1 = new JcaDigestCalculatorProviderBuilder().build().get(
					new org.bouncycastle.asn1.x509.AlgorithmIdentifier(org.bouncycastle.asn1.oiw.OIWObjectIdentifiers.idSHA1));
			tokens = new TimeStampTokenGenerator(signer, sha1, POLICY);
			tokens.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
		} catch (OperatorCreationException | CertificateEncodingException | TSPException e) {
			throw new IOException("cannot set up the time-stamp authority: " + e.getMessage(), e);
		}
		// Port 0 asks the system for a free port, and binding to loopback keeps the server
		// unreachable from other hosts.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", this::handle);
		server.start();
		return server.getAddress().getPort();
	}

	public void stop() {
		if (server != null)
			server.stop(0);
		server = null;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String type = exchange.getRequestHeaders().getFirst("Content-Type");
			if (!"POST".equals(exchange.getRequestMethod()) || type == null
					|| !type.trim().toLowerCase().startsWith("application/timestamp-query")) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}
			byte[] body;
			try (InputStream in = exchange.getRequestBody()) {
				body = in.readAllBytes();
			}
			byte[] reply = answer(body);
			exchange.getResponseHeaders().set("Content-Type", "application/timestamp-reply");
			exchange.sendResponseHeaders(200, reply.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(reply);
			}
		} finally {
			exchange.close();
		}
	}

	private synchronized byte[] answer(byte[] body) throws IOException {
		// a fresh generator per request: Bouncy Castle's keeps failure bits between calls
		TimeStampResponseGenerator responder = new TimeStampResponseGenerator(tokens, Collections.singleton(TSPAlgorithms.SHA1));
		TimeStampResponse response;
		try {
			TimeStampRequest request;
			try {
				request = new TimeStampRequest(body);
			} catch (IOException | RuntimeException e) {
				response = responder.generateFailResponse(PKIStatus.REJECTION, PKIFailureInfo.badDataFormat, "request does not parse");
				return response.getEncoded();
			}
			// Only SHA-1 message imprints are accepted, so generate answers any other hash with a
			// rejection instead of a token. Every request that parses takes the next serial,
			// counting up from 1.
			response = responder.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date());
		} catch (TSPException e) {
			throw new IOException("cannot build the time-stamp response: " + e.getMessage(), e);
		}
		return response.getEncoded();
	}
}
