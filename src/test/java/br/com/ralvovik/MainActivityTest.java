/*
 * Checks that the activity serves its own address from the bundled assets and passes other hosts
 * through. It also checks that an active update list found under files/ota at launch takes
 * precedence. The helpers iniciar, servido, fabrica and sha are reused by the other test classes.
 */
package br.com.ralvovik;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    static MainActivity iniciar() {
        // setup runs create, start and resume. Each call makes a new activity over the same app
        // files dir, so tests can observe state that persists across launches.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** O que o WebViewClient da atividade responde para este endereço (null = passa). */
    static byte[] servido(MainActivity a, String url) throws Exception {
        // A minimal GET request; servir reads only getUrl.
        WebResourceRequest r = new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
        WebResourceResponse resp = shadowOf(a.web).getWebViewClient().shouldInterceptRequest(a.web, r);
        // null means the client declined, so WebView would fetch the URL itself.
        if (resp == null) return null;
        try (InputStream in = resp.getData()) {
            // A 404 from servir carries no stream, so it comes back as an empty array.
            return in == null ? new byte[0] : in.readAllBytes();
        }
    }

    static byte[] fabrica(String caminho) throws Exception {
        try (InputStream in = RuntimeEnvironment.getApplication().getAssets().open(caminho)) {
            return in.readAllBytes();
        }
    }

    static String sha(byte[] b) throws Exception {
        StringBuilder s = new StringBuilder();
        // Lowercase hex SHA-256, the form used for blob names and in list lines.
        for (byte x : MessageDigest.getInstance("SHA-256").digest(b)) s.append(String.format("%02x", x));
        return s.toString();
    }

    @Test public void carregaOIndexDeFabrica() throws Exception {
        MainActivity a = iniciar();
        assertEquals(MainActivity.CASA + "index.html", shadowOf(a.web).getLastLoadedUrl());
        assertArrayEquals(fabrica("index.html"), servido(a, MainActivity.CASA + "index.html"));
        assertNull(servido(a, "https://exemplo.invalid/index.html"));
    }

    @Test public void listaAtivaMaisNovaServeOBlob() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        byte[] novo = "<p>build 2</p>".getBytes(StandardCharsets.UTF_8);
        File dir = new File(ctx.getFilesDir(), "ota");
        new File(dir, "b").mkdirs();
        // The blob is stored under ota/b named by its hash, as the store expects.
        Files.write(new File(dir, "b/" + sha(novo)).toPath(), novo);
        // List lines are the build, the casca, then "hash size path" per file. Build 2 is above
        // the bundled build, which OtaTest shows is 1, so the list is kept and the blob served.
        Files.writeString(new File(dir, "ativo.txt").toPath(),
                "build 2\ncasca 1\n" + sha(novo) + " " + novo.length + " index.html\n");
        assertArrayEquals(novo, servido(iniciar(), MainActivity.CASA + "index.html"));
    }
}
