/*
 * Runs the game in a full-screen WebView. Requests to the app's own address are answered locally:
 * from the update store when it holds the file, otherwise from the bundled assets. onCreate builds
 * the store from the bundled manifest and reads this app's version code. It then sets up ads,
 * purchases and the launch notification id, and loads index.html through the intercepting client.
 * The page calls native code through the Casca bridge object, and native code answers only through
 * daCasca, which runs a page function on the UI thread. An update downloads on its own thread and
 * reports progress through step; applying it swaps the served files and reloads the page.
 */
package br.com.ralvovik;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;

import org.json.JSONObject;

/**
 * Casca nativa do jogo: uma WebView em tela cheia que serve os arquivos do
 * jogo da atualização (OtaStore) ou, sem ela, do pacote de fábrica (assets).
 */
public final class MainActivity extends Activity implements OtaStore.Progress {

    /** Endereço próprio do app: o que vem dele é servido daqui, não da rede. */
    static final String CASA = "https://appassets.androidplatform.net/";

    /**
     * The request interceptor, the bridge and the update thread all share this store. It is set in
     * onCreate before the WebView exists, so servir never sees it null.
     */
    OtaStore ota;
    WebView web;
    private Anuncios anuncios;
    private Compras compras;
    /**
     * onCreate and onNewIntent write this on the UI thread, while bridge methods read it on
     * WebView's bridge thread; volatile makes the latest write visible there.
     */
    private volatile int aviso;   // id do aviso que abriu o app; -1 sem aviso
    /**
     * Passed to ota.update. OtaTest shows that a manifest needing a newer shell gets the result
     * "casca" and nothing is downloaded.
     */
    private int casca;            // versionCode deste app, a "casca" do manifesto

    @Override protected void onCreate(Bundle salvo) {
        super.onCreate(salvo);
        try {
            // The store is rooted at files/ota. OtaTest shows its constructor discards an active
            // list that is stale or lists a missing blob.
            ota = new OtaStore(new File(getFilesDir(), "ota"), getAssets().open("manifest.txt"));
            casca = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (IOException | PackageManager.NameNotFoundException e) {
            // Without a store, servir would dereference null on the first request, so the activity
            // fails here instead.
            throw new IllegalStateException(e);
        }
        anuncios = new Anuncios(this);
        compras = new Compras(this);
        // The value is -1 for a normal launch; a notification's intent carries its id.
        aviso = getIntent().getIntExtra("aviso", -1);
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Every request, including subresources, passes through servir; returning null lets
        // WebView fetch it itself.
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v,
                    WebResourceRequest r) {
                return servir(r.getUrl());
            }
        });
        // The bridge is added before loadUrl so the first page load already sees window.Casca.
        web.addJavascriptInterface(new Casca(), "Casca");
        setContentView(web);
        web.loadUrl(CASA + "index.html");
        // The permission is requested only when not yet granted. AvisosTest shows alarms still get
        // scheduled without it, but they post nothing until it is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && !Avisos.permitido(this))
            requestPermissions(new String[] {"android.permission.POST_NOTIFICATIONS"}, 1);
    }

    /** Toque num aviso com o app aberto: a página fica sabendo qual. */
    @Override protected void onNewIntent(Intent i) {
        super.onNewIntent(i);
        // setIntent makes later getIntent calls see the tapped notification rather than the launch
        // intent.
        setIntent(i);
        aviso = i.getIntExtra("aviso", -1);
        // Only a real id is pushed to the page; an intent without the extra just resets aviso to
        // -1.
        if (aviso >= 0) daCasca("aviso", String.valueOf(aviso));
    }

    /** Chama daCasca(evento, dado) na página, na thread da interface; dado já em JSON. */
    void daCasca(String evento, String dado) {
        // evento is quoted as a JS string, but dado is pasted raw, so callers must pass valid
        // JSON. For example, step(10, 30) produces daCasca("progresso",[10,30]).
        String js = "daCasca(" + JSONObject.quote(evento) + "," + dado + ")";
        // Callers include the update thread and bridge methods, but evaluateJavascript must run on
        // the UI thread.
        runOnUiThread(() -> web.evaluateJavascript(js, null));
    }

    /** Arquivo do endereço próprio: o blob da atualização ou o de fábrica; null para os outros. */
    private WebResourceResponse servir(Uri u) {
        // Other hosts get null and load normally, as MainActivityTest checks.
        if (!u.toString().startsWith(CASA)) return null;
        // The leading slash is dropped, so a request for CASA plus "index.html" looks up
        // "index.html", the key used by both the store and the assets.
        String caminho = u.getPath().substring(1);
        // The content type comes from the extension, e.g. text/html for index.html, or null if the
        // extension is unknown.
        String tipo = URLConnection.guessContentTypeFromName(caminho);
        try {
            // A file from the active update, or null when the active update lacks this path, which
            // falls back to assets.
            File f = ota.resolve(caminho);
            InputStream in = f != null ? new FileInputStream(f) : getAssets().open(caminho);
            return new WebResourceResponse(tipo, null, in);
        } catch (IOException e) {
            // A missing file becomes a 404 with no body instead of null, so an own-address path
            // never goes to the network.
            return new WebResourceResponse(tipo, null, 404, "Not Found", null, null);
        }
    }

    /** Andamento da atualização para a página: [bytes, total]. */
    @Override public void step(long bytesRecebidos, long totalBytes) {
        // Both values are numbers, so the array is valid JSON as daCasca requires.
        daCasca("progresso", "[" + bytesRecebidos + "," + totalBytes + "]");
    }

    /** O que a página alcança como window.Casca. */
    final class Casca {
        @JavascriptInterface public void avisos(String json) {
            Avisos.agendar(MainActivity.this, json);
        }
        @JavascriptInterface public void limparAvisos(boolean tambemMostradas) {
            Avisos.limpar(MainActivity.this, tambemMostradas);
        }
        @JavascriptInterface public boolean avisosPermitidos() {
            return Avisos.permitido(MainActivity.this);
        }
        /**
         * Returns the latest notification id, or -1 when there is none.
         */
        @JavascriptInterface public int aviso() { return aviso; }

        @JavascriptInterface public String anuncio() { return anuncios.estado(); }
        @JavascriptInterface public boolean anuncioPronto() { return anuncios.pronto(); }
        @JavascriptInterface public void carregarAnuncio() { anuncios.carregarAgora(); }
        @JavascriptInterface public void verAnuncio(String ref) { anuncios.ver(ref); }

        @JavascriptInterface public void precos(String idsJson) { compras.precos(idsJson); }
        @JavascriptInterface public void comprar(String id, String oferta) { compras.comprar(id, oferta); }
        @JavascriptInterface public void consumir(String token) { compras.consumir(token); }
        @JavascriptInterface public void pendentes() { compras.pendentes(); }

        @JavascriptInterface public boolean play() { return Flavor.PLAY; }

        /** Baixa a versão nova de cdn fora da thread da interface; o resultado vai em "atualizacao". */
        @JavascriptInterface public void atualizar(String cdn) {
            // Downloading on a plain thread lets the bridge call return at once; the result
            // arrives later as an event.
            new Thread(() -> {
                String r;
                try {
                    r = ota.update(cdn, casca, MainActivity.this);
                } catch (Exception e) {
                    // A failure becomes its message, so the page gets one "atualizacao" event in
                    // every case. The tests see "ok", "igual", "casca" or a message starting
                    // "arquivo veio diferente".
                    r = e.getMessage();
                }
                daCasca("atualizacao", JSONObject.quote(r));
            }).start();
        }

        /** A versão baixada passa a ser servida, e a página recarrega. */
        @JavascriptInterface public void aplicar() {
            // The store switches first, so the reload already fetches the new files.
            ota.activatePending();
            runOnUiThread(web::reload);
        }

        /**
         * Returns the build number of the files now served: 1 for the bundled files in the tests,
         * 2 after applying build 2.
         */
        @JavascriptInterface public int build() { return ota.build(); }
    }

    @Override protected void onDestroy() {
        // Releases the ads and purchase clients before the activity is torn down.
        anuncios.fechar();
        compras.fechar();
        super.onDestroy();
    }
}
