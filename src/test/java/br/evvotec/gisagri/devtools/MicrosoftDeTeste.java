/*
 * Answers MSAL's single-account calls inside the test process.
 * createSingleAccountPublicClientApplication hands the listener a dynamic proxy that handles
 * signIn and signOut by method name. signIn answers with a proxied IAuthenticationResult built
 * from the email and token last given to entrarComo.
 */
package br.evvotec.gisagri.devtools;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.ISingleAccountPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stands in for Microsoft's sign-in service at MSAL's edge (a shadow, for tests that name it in
 * their Config): MSAL's single-account application is this stand-in, whose signIn answers, as
 * after the user signed in on Microsoft's page, with the account and access token that the test
 * gave {@link #entrarComo}, and whose signOut is done at once. MSAL itself stays in the build.
 */
@Implements(value = PublicClientApplication.class, isInAndroidSdk = false)
public class MicrosoftDeTeste {
    /**
     * Static, so one entrarComo serves every later sign-in until the next call; both values stay
     * null if it is never called.
     */
    private static String email;
    private static String tokenDeAcesso;

    /** The Microsoft account that signs in next, and the access token that the service gives it. */
    public static void entrarComo(String emailDaConta, String token) {
        email = emailDaConta;
        tokenDeAcesso = token;
    }

    @Implementation
    protected static void createSingleAccountPublicClientApplication(Context context, int configFileResourceId,
            IPublicClientApplication.ISingleAccountApplicationCreatedListener listener) {
        listener.onCreated(objeto(ISingleAccountPublicClientApplication.class, (p, m, a) -> {
            switch (m.getName()) {
                case "signIn":
                    // Reads email and token when signIn runs, not when the application was
                    // created.
                    IAuthenticationResult resultado = resultado(email, tokenDeAcesso);
                    // The callback is signIn's fourth argument; posting it to the main looper
                    // delivers onSuccess after signIn returns, once the looper runs.
                    new Handler(Looper.getMainLooper()).post(() -> ((AuthenticationCallback) a[3]).onSuccess(resultado));
                    return null;
                case "signOut":
                    ((ISingleAccountPublicClientApplication.SignOutCallback) a[0]).onSignOut();
                    return null;
                default:
                    // Any other MSAL call fails loudly, so a test that reaches it shows it.
                    throw new UnsupportedOperationException(m.getName() + " is not played");
            }
        }));
    }

    private static IAuthenticationResult resultado(String email, String token) {
        // The account answers only getUsername; every other method gives null.
        IAccount conta = objeto(IAccount.class, (p, m, a) -> m.getName().equals("getUsername") ? email : null);
        return objeto(IAuthenticationResult.class, (p, m, a) -> {
            switch (m.getName()) {
                case "getAccessToken":
                    return token;
                case "getAccount":
                    return conta;
                default:
                    return null;
            }
        });
    }

    private static <T> T objeto(Class<T> tipo, InvocationHandler respostas) {
        // The proxy uses the interface's class loader so the app's MSAL types accept it.
        return tipo.cast(Proxy.newProxyInstance(tipo.getClassLoader(), new Class<?>[]{tipo}, respostas));
    }
}
