/*
 * Tests EvlatraDecryptToken against a local token service started once for the class: its JWK set
 * URL feeds the shared decrypter, and one signed token with subject, SN, a permissions list and a
 * jwtpermission is reused by most tests. Each test asserts what one call returns for an allowed
 * and a refused case.
 */
package th.co.evlatra;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import com.nimbusds.jwt.JWTClaimsSet;

import java.util.Arrays;
import java.util.Date;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.junit.BeforeClass;
import org.junit.Test;

import stubs.EvlatraTokenService;

public class EvlatraDecryptTokenTest {
	private static EvlatraTokenService service;
	private static EvlatraDecryptToken decrypter;
	private static String token;

	@BeforeClass
	public static void start() throws Exception {
		// Port 0 lets the system pick a free port; jwksUrl reads the port actually bound.
		service = new EvlatraTokenService(0);
		decrypter = new EvlatraDecryptToken(service.jwksUrl());
		token = service.issue(new JWTClaimsSet.Builder().subject("u1").claim("SN", "somchai")
				.claim("permissions", Arrays.asList("HR", "FIN")).claim("jwtpermission", "HR").build());
	}

	@Test
	public void decodeTokenReturnsSignedClaims() throws Exception {
		JSONObject claims = decrypter.decodeToken(token);
		assertEquals("u1", claims.get("sub"));
		assertEquals("somchai", claims.get("SN"));
	}

	@Test
	public void validatePermissionChecksPermissionsAndAddsSearchKey() throws Exception {
		JSONObject claims = decrypter.validatePermission(token, "FIN");
		// The expected key is SN, the part of iat from index 5 on, and the system, joined by
		// dashes; an iat of 1234567890 gives somchai-67890-FIN.
		assertEquals("somchai-" + claims.getAsString("iat").substring(5) + "-FIN", claims.get("searchKey"));
		// OPS is absent from permissions, so null is expected rather than an exception.
		assertNull(decrypter.validatePermission(token, "OPS"));
	}

	@Test
	public void validatePermissionInternalChecksJwtpermission() throws Exception {
		assertEquals("u1", decrypter.validatePermissionInternal(token, "HR").get("sub"));
		assertNull(decrypter.validatePermissionInternal(token, "FIN"));
	}

	@Test
	public void decryptTokenToStringFetchesKeysFromUrl() throws Exception {
		String claims = new EvlatraDecryptToken().decryptTokenToString(token, service.jwksUrl());
		assertEquals("somchai", ((JSONObject) JSONValue.parse(claims)).get("SN"));
	}

	@Test
	public void refusesForeignKeyAndExpiredToken() throws Exception {
		// A second service makes its own RSA key, so this token's signature matches no key in the
		// decrypter's JWK set.
		String foreign = new EvlatraTokenService(0).issue(new JWTClaimsSet.Builder().subject("u1").build());
		String expired = service.issue(new JWTClaimsSet.Builder().subject("u1")
				.expirationTime(new Date(System.currentTimeMillis() - 3600 * 1000L)).build());
		for (String refused : Arrays.asList(foreign, expired)) {
			try {
				decrypter.decodeToken(refused);
				fail("token accepted");
			} catch (Exception expected) {
			}
		}
	}

	@Test
	public void constructorFailsWithoutJwkSet() {
		try {
			new EvlatraDecryptToken(service.jwksUrl().replace("/jwks", "/none"));
			fail("no JWK set, yet a validator was made");
		} catch (Exception e) {
			assertEquals("Cannot create EvlatraJWT validator", e.getMessage());
		}
	}
}
