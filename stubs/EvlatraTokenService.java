/*
 * Stand-in for the Evlatra sign-in service, for the tests and the README's example.
 * It holds one RSA-2048 key, serves its public JWK set at GET /jwks, and answers
 * POST /token (a JSON object of claims) with those claims as a compact RS256 JWT.
 */
package stubs;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.JWSHeader;
import com.nimbusds.jose.crypto.RSASSASigner;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.RSAKey;
import com.nimbusds.jose.jwk.gen.RSAKeyGenerator;
import com.nimbusds.jose.util.IOUtils;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.SignedJWT;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.util.Date;
import java.util.UUID;

public class EvlatraTokenService {
	private final RSAKey key;
	private final HttpServer server;

	public EvlatraTokenService(int port) throws Exception {
		key = new RSAKeyGenerator(2048).keyID(UUID.randomUUID().toString()).generate();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/jwks", exchange -> reply(exchange, 200, new JWKSet(key.toPublicJWK()).toString()));
		server.createContext("/token", exchange -> {
			try {
				String body = IOUtils.readInputStreamToString(exchange.getRequestBody(), StandardCharsets.UTF_8);
				reply(exchange, 200, issue(JWTClaimsSet.parse(body)));
			} catch (ParseException | JOSEException e) {
				reply(exchange, 400, e.getMessage());
			}
		});
		server.start();
	}

	public String jwksUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/jwks";
	}

	// Signs the claims with this service's key; iat (now) and exp (now + 1 hour) are added where missing
	public String issue(JWTClaimsSet claims) throws JOSEException {
		Date now = new Date();
		JWTClaimsSet.Builder builder = new JWTClaimsSet.Builder(claims);
		if (claims.getIssueTime() == null) {
			builder.issueTime(now);
		}
		if (claims.getExpirationTime() == null) {
			builder.expirationTime(new Date(now.getTime() + 3600 * 1000L));
		}
		SignedJWT jwt = new SignedJWT(new JWSHeader.Builder(JWSAlgorithm.RS256).keyID(key.getKeyID()).build(),
				builder.build());
		jwt.sign(new RSASSASigner(key));
		return jwt.serialize();
	}

	private static void reply(HttpExchange exchange, int status, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
		exchange.sendResponseHeaders(status, bytes.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(bytes);
		}
	}

	public static void main(String[] args) throws Exception {
		EvlatraTokenService service = new EvlatraTokenService(Integer.parseInt(args[0]));
		System.out.println("Evlatra sign-in stand-in: JWK set at " + service.jwksUrl());
	}
}
