package stub.credentials;

import android.content.Context;
import android.content.pm.ServiceInfo;
import android.os.Bundle;
import android.os.CancellationSignal;
import androidx.credentials.ClearCredentialStateRequest;
import androidx.credentials.CreateCredentialRequest;
import androidx.credentials.CreateCredentialResponse;
import androidx.credentials.CredentialManagerCallback;
import androidx.credentials.CredentialOption;
import androidx.credentials.CredentialProvider;
import androidx.credentials.GetCredentialRequest;
import androidx.credentials.GetCredentialResponse;
import androidx.credentials.exceptions.ClearCredentialException;
import androidx.credentials.exceptions.CreateCredentialException;
import androidx.credentials.exceptions.CreateCredentialUnsupportedException;
import androidx.credentials.exceptions.GetCredentialException;
import androidx.credentials.exceptions.GetCredentialUnknownException;
import androidx.credentials.exceptions.NoCredentialException;
import com.google.android.libraries.identity.googleid.GetSignInWithGoogleOption;
import com.google.android.libraries.identity.googleid.GoogleIdTokenCredential;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;
import org.json.JSONObject;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowServiceManager;

/**
 * Stand-in for the Google sign-in service behind Android's Credential Manager, which Robolectric
 * lacks. It is the phone's credential provider: for a "Sign in with Google" request it hands over
 * a Google ID token for the Google account set with {@link #install}, made by stubs/server
 * (POST /stub/google-token, for the request's nonce), which is the token form stubs/server
 * accepts. Nothing is signed in for real. Tests call install(context, subject) before the app asks.
 */
public final class GoogleSignInStandIn implements CredentialProvider {
    private static volatile String subject;

    public GoogleSignInStandIn(Context context) {}

    /** Registers the stand-in as the phone's credential provider, signed in as Google account [subject]. */
    public static void install(Context context, String subject) {
        GoogleSignInStandIn.subject = subject;
        ServiceInfo s = new ServiceInfo();
        s.name = GoogleSignInStandIn.class.getName();
        s.packageName = context.getPackageName();
        s.applicationInfo = context.getApplicationInfo();
        s.metaData = new Bundle();
        s.metaData.putString("androidx.credentials.CREDENTIAL_PROVIDER_KEY", GoogleSignInStandIn.class.getName());
        Shadows.shadowOf(context.getPackageManager()).addOrUpdateService(s);
        // A phone without the platform's credential service: Credential Manager turns to the provider its app names.
        ShadowServiceManager.setServiceAvailability("credential", false);
    }

    @Override
    public boolean isAvailableOnDevice() { return true; }

    @Override
    public void onGetCredential(Context context, GetCredentialRequest request, CancellationSignal cancel, Executor executor,
                                CredentialManagerCallback<GetCredentialResponse, GetCredentialException> callback) {
        GetSignInWithGoogleOption google = null;
        for (CredentialOption o : request.getCredentialOptions()) if (o instanceof GetSignInWithGoogleOption) google = (GetSignInWithGoogleOption) o;
        String sub = subject, nonce = google == null ? null : google.getNonce();
        if (sub == null || nonce == null) { executor.execute(() -> callback.onError(new NoCredentialException())); return; }
        new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("sub", sub).put("nonce", nonce).put("name", "Stand-in account");
                HttpURLConnection c = (HttpURLConnection) new URL("https://backend.notebook-sync.example/stub/google-token").openConnection();
                c.setRequestMethod("POST");
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream out = c.getOutputStream()) { out.write(body.toString().getBytes(StandardCharsets.UTF_8)); }
                String token = new JSONObject(new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8)).getString("idToken");
                GoogleIdTokenCredential credential = new GoogleIdTokenCredential.Builder().setId(sub + "@stand-in.example")
                    .setIdToken(token).setDisplayName("Stand-in account").build();
                executor.execute(() -> callback.onResult(new GetCredentialResponse(credential)));
            } catch (Exception e) {
                executor.execute(() -> callback.onError(new GetCredentialUnknownException(e.toString())));
            }
        }).start();
    }

    @Override
    public void onCreateCredential(Context context, CreateCredentialRequest request, CancellationSignal cancel, Executor executor,
                                   CredentialManagerCallback<CreateCredentialResponse, CreateCredentialException> callback) {
        executor.execute(() -> callback.onError(new CreateCredentialUnsupportedException("stand-in")));
    }

    @Override
    public void onClearCredential(ClearCredentialStateRequest request, CancellationSignal cancel, Executor executor,
                                  CredentialManagerCallback<Void, ClearCredentialException> callback) {
        executor.execute(() -> callback.onResult(null));
    }
}
