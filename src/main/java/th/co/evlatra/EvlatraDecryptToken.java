package th.co.evlatra;

import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWSAlgorithm;
import com.nimbusds.jose.jwk.JWKSet;
import com.nimbusds.jose.jwk.source.ImmutableJWKSet;
import com.nimbusds.jose.jwk.source.JWKSource;
import com.nimbusds.jose.jwk.source.RemoteJWKSet;
import com.nimbusds.jose.proc.BadJOSEException;
import com.nimbusds.jose.proc.JWSKeySelector;
import com.nimbusds.jose.proc.JWSVerificationKeySelector;
import com.nimbusds.jose.proc.SecurityContext;
import com.nimbusds.jose.util.DefaultResourceRetriever;
import com.nimbusds.jwt.JWTClaimsSet;
import com.nimbusds.jwt.proc.ConfigurableJWTProcessor;
import com.nimbusds.jwt.proc.DefaultJWTProcessor;

import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;

/**
 * Verifies RS256-signed JWTs and returns their claims. Only the URL constructor sets keySelector,
 * so decodeToken and the two validatePermission methods need an instance built with it.
 * decryptToken fetches keys on every call.
 */
public class EvlatraDecryptToken {
	private JWSKeySelector<SecurityContext> keySelector = null;

	public EvlatraDecryptToken() {
	}

	public EvlatraDecryptToken(String serviceUrl) throws Exception {
		try {
			JWKSet jwkSet = JWKSet.load(new URL(serviceUrl));
			JWKSource<SecurityContext> keySource = new ImmutableJWKSet<SecurityContext>(jwkSet);
			// Tokens signed with any other algorithm are rejected by the processor with
			// BadJOSEException.
			JWSAlgorithm expectedJWSAlg = JWSAlgorithm.RS256;
			keySelector = new JWSVerificationKeySelector<SecurityContext>(expectedJWSAlg, keySource);
		} catch (Exception e) {
			e.printStackTrace();
			// The cause is printed but not chained, so callers see only this message.
			throw new Exception("Cannot create EvlatraJWT validator");
		}
	}

	public JSONObject decodeToken(String token) throws Exception {

		JSONObject jsonObject = null;

		try {
			String accessToken = token;

			// Create a JWT processor for the access tokens
			ConfigurableJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<SecurityContext>();

			// Set the RS256 key selector to the processor; this will leverage matched
			// public keys from the JWK set
			jwtProcessor.setJWSKeySelector(keySelector);

			SecurityContext ctx = null; // optional context parameter, not required here

			// Now we can process the token, if the JWT is invalid then a
			// java.text.ParseException is thrown
			// It will also throw a BadJOSEException if the JWT header, payload or signature
			// is invalid
			JWTClaimsSet claimsSet = jwtProcessor.process(accessToken, ctx);
			jsonObject = claimsSet.toJSONObject();
		} catch (JOSEException | ParseException | BadJOSEException e) {
			e.printStackTrace();
			throw new Exception(e);
		}
		return jsonObject;
	}
	
	public JSONObject validatePermission(String token, String system) throws Exception {

		JSONObject jsonObject = null;

		try {
			String accessToken = token;

			// Create a JWT processor for the access tokens
			ConfigurableJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<SecurityContext>();

			// Set the RS256 key selector to the processor; this will leverage matched
			// public keys from the JWK set
			jwtProcessor.setJWSKeySelector(keySelector);

			SecurityContext ctx = null; // optional context parameter, not required here

			// Now we can process the token, if the JWT is invalid then a
			// java.text.ParseException is thrown
			// It will also throw a BadJOSEException if the JWT header, payload or signature
			// is invalid
			JWTClaimsSet claimsSet = jwtProcessor.process(accessToken, ctx);
			// A missing "permissions" claim leaves allSystem null and size() throws
			// NullPointerException. A non-array claim throws ClassCastException. Neither is caught
			// by the catch below.
			JSONArray allSystem = (JSONArray)claimsSet.getClaim("permissions");
			
			for (int i = 0; i < allSystem.size(); i++) {
				String permittedSystem = (String)allSystem.get(i);
				if (system.equals(permittedSystem)) {
					jsonObject = claimsSet.toJSONObject();
					break;
				}
			}
		} catch (JOSEException | ParseException | BadJOSEException e) {
			e.printStackTrace();
			throw new Exception(e);
		}
		// Null means the signature checked out but system was not in the list, or the list was
		// empty.
		if (jsonObject == null) {
			return null;
		}
		String iat = jsonObject.getAsString("iat");
		String username = jsonObject.getAsString("SN");
		// Keeps iat from its sixth character on, e.g. SN "u1", iat "1712345678", system "abc"
		// gives "u1-45678-abc". An iat shorter than five characters throws
		// StringIndexOutOfBoundsException.
		String searchKey = username + "-" + iat.substring(5) + "-" + system;
		jsonObject.put("searchKey", searchKey);
		
		return jsonObject;
	}

	public JSONObject validatePermissionInternal(String token, String system) throws Exception {

		JSONObject jsonObject = null;

		try {
			String accessToken = token;

			// Create a JWT processor for the access tokens
			ConfigurableJWTProcessor<SecurityContext> jwtProcessor = new DefaultJWTProcessor<SecurityContext>();

			// Set the RS256 key selector to the processor; this will leverage matched
			// public keys from the JWK set
			jwtProcessor.setJWSKeySelector(keySelector);

			SecurityContext ctx = null; // optional context parameter, not required here

			// Now we can process the token, if the JWT is invalid then a
			// java.text.ParseException is thrown
			// It will also throw a BadJOSEException if the JWT header, payload or signature
			// is invalid
			JWTClaimsSet claimsSet = jwtProcessor.process(accessToken, ctx);
			String permittedSystem = (String)claimsSet.getClaim("jwtpermission");
			
			// A missing "jwtpermission" claim never equals system, so the result is null.
			if (system.equals(permittedSystem)) {
				jsonObject = claimsSet.toJSONObject();
			}
		} catch (JOSEException | ParseException | BadJOSEException e) {
			e.printStackTrace();
			throw new Exception(e);
		}
		return jsonObject;
	}
	
	public JSONObject decryptToken(String token, String serviceUrl) throws Exception {

		JSONObject jsonObject = null;

		try {
			String accessToken = token;

			// Set up a JWT processor to parse the tokens and then check their signature
			// and validity time window (bounded by the "iat", "nbf" and "exp" claims)
			ConfigurableJWTProcessor jwtProcessor = new DefaultJWTProcessor();

			// Point to JWK endpoint URL
			// The RSA signature public key JWK set will be cached and
			// retrieved from the URL upon first token parsing and whenever a new
			// RSA key ID ("kid") is encountered
			JWKSource keySource = new RemoteJWKSet(new URL(serviceUrl),
					new DefaultResourceRetriever(12000, 12000));

			// A new key source is built on each call, so its cache ends when the call returns. The
			// retriever waits at most 12000 ms to connect and 12000 ms to read.
			JWSAlgorithm expectedJWSAlg = JWSAlgorithm.RS256;
			JWSKeySelector keySelector = new JWSVerificationKeySelector(expectedJWSAlg, keySource);
			jwtProcessor.setJWSKeySelector(keySelector);

			// The RemoteJWKSet object caches the retrieved keys to speed up subsequent
			// look-ups and can also handle key rollover

			SecurityContext ctx = null; // optional context parameter, not required here

			// Now we can process the token, if the JWT is invalid then a
			// java.text.ParseException is thrown
			// It will also throws a BadJOSEException if the JWT header, payload or signature
			// is invalid
			JWTClaimsSet claimsSet = jwtProcessor.process(accessToken, ctx);
			jsonObject = claimsSet.toJSONObject();
		} catch (JOSEException | ParseException | BadJOSEException | MalformedURLException e) {
			e.printStackTrace();
			throw new Exception(e);
		} 
		// jsonObject is never null here, because every failure above throws.
		System.out.println("SUB: " + jsonObject.get("sub"));

		return jsonObject;
	}

	public String decryptTokenToString(String token, String serviceUrl) throws Exception {

		String result = null;
		JSONObject jsonObject = decryptToken(token, serviceUrl);
		// decryptToken either returns claims or throws, so the result is never null.
		result = jsonObject.toString();

		return result;
	}
	
}
