// Replaces the app's backend (GisRest) in tests: its Token and RefreshToken.
package br.evvotec.gisagri.server;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * JWTs (HS256, header.payload.signature in base64url) with the claims the app reads, nome and
 * cdUsuario, plus iat, exp (seconds) and tipo ("token" or "refresh"); and the access tokens of
 * Microsoft's sign-in (tipo "microsoft"), whose claim upn is the account's e-mail.
 */
class Tokens {

    static final String TOKEN = "token";
    static final String REFRESH = "refresh";
    static final String MICROSOFT = "microsoft";
    private static final long VALIDADE_TOKEN = 3600;
    private static final long VALIDADE_REFRESH = 24 * 3600;

    private final byte[] chave;

    Tokens(byte[] chave) {
        this.chave = chave;
    }

    String emitir(JsonObject usuario, String tipo) {
        JsonObject claims = new JsonObject();
        claims.add("nome", usuario.get("nome"));
        claims.add("cdUsuario", usuario.get("cdUsuario"));
        return assinado(claims, tipo);
    }

    /**
     * Unlike the access tokens of Microsoft's real sign-in, which Microsoft signs with RS256 under
     * its own published keys, these are HS256-signed with this server's key and carry only upn,
     * tipo, iat and exp. Only claims() with tipo "microsoft" on a token minted here will accept
     * them.
     */
    String emitirMicrosoft(String email) {
        JsonObject claims = new JsonObject();
        claims.addProperty("upn", email);
        return assinado(claims, MICROSOFT);
    }

    private String assinado(JsonObject claims, String tipo) {
        long agora = System.currentTimeMillis() / 1000;
        claims.addProperty("tipo", tipo);
        claims.addProperty("iat", agora);
        claims.addProperty("exp", agora + (REFRESH.equals(tipo) ? VALIDADE_REFRESH : VALIDADE_TOKEN));
        String corpo = base64("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
                + "." + base64(claims.toString().getBytes(StandardCharsets.UTF_8));
        return corpo + "." + assinar(corpo);
    }

    /**
     * The token's cdUsuario. Throws TOKEN_INVALID for a token this server did not sign for this
     * use, TOKEN_EXPIRED after its exp.
     */
    long validar(String token, String tipo) throws ServidorGisRest.ErroApi {
        return claims(token, tipo).get("cdUsuario").getAsLong();
    }

    /**
     * The claims of a token this server signed for this use (else TOKEN_INVALID), before its exp
     * (else TOKEN_EXPIRED).
     */
    JsonObject claims(String token, String tipo) throws ServidorGisRest.ErroApi {
        String[] partes = token.split("\\.");
        if (partes.length != 3 || !MessageDigest.isEqual(assinar(partes[0] + "." + partes[1]).getBytes(StandardCharsets.US_ASCII),
                partes[2].getBytes(StandardCharsets.US_ASCII)))
            throw new ServidorGisRest.ErroApi(ServidorGisRest.TOKEN_INVALID, "Token inválido");
        JsonObject claims = JsonParser.parseString(new String(Base64.getUrlDecoder().decode(partes[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        if (!tipo.equals(claims.get("tipo").getAsString()))
            throw new ServidorGisRest.ErroApi(ServidorGisRest.TOKEN_INVALID, "Token inválido para esta chamada");
        if (claims.get("exp").getAsLong() <= System.currentTimeMillis() / 1000)
            throw new ServidorGisRest.ErroApi(ServidorGisRest.TOKEN_EXPIRED, "Token expirado");
        return claims;
    }

    private String assinar(String corpo) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(chave, "HmacSHA256"));
            return base64(mac.doFinal(corpo.getBytes(StandardCharsets.US_ASCII)));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }
}
