/*
 * Runs four EvlatraDecryptToken calls on one token given on the command line and prints each
 * result, or the refusal message, in turn.
 */
import th.co.evlatra.EvlatraDecryptToken;

// Usage: Example JWK-SET-URL TOKEN SYSTEM
public class Example {
	interface Call {
		Object run() throws Exception;
	}

	public static void main(String[] args) throws Exception {
		String url = args[0], token = args[1], system = args[2];
		EvlatraDecryptToken decrypter = new EvlatraDecryptToken(url);
		print("decodeToken", () -> decrypter.decodeToken(token));
		print("validatePermission", () -> decrypter.validatePermission(token, system));
		print("validatePermissionInternal", () -> decrypter.validatePermissionInternal(token, system));
		// Here the JWK set URL goes with the call, on an instance built without one.
		print("decryptTokenToString", () -> new EvlatraDecryptToken().decryptTokenToString(token, url));
	}

	static void print(String name, Call call) {
		try {
			System.out.println(name + ": " + call.run());
		} catch (Exception e) {
			System.out.println(name + " refused: " + e.getMessage());
		}
	}
}
