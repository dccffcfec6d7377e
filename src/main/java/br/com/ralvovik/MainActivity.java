package br.com.ralvovik;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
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

/**
 * Casca nativa do jogo: uma WebView em tela cheia que serve os arquivos do
 * jogo da atualização (OtaStore) ou, sem ela, do pacote de fábrica (assets).
 */
public final class MainActivity extends Activity {

    /** Endereço próprio do app: o que vem dele é servido daqui, não da rede. */
    static final String CASA = "https://appassets.androidplatform.net/";

    OtaStore ota;
    WebView web;
    private Anuncios anuncios;
    private Compras compras;

    @Override protected void onCreate(Bundle salvo) {
        super.onCreate(salvo);
        try {
            ota = new OtaStore(new File(getFilesDir(), "ota"), getAssets().open("manifest.txt"));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        anuncios = new Anuncios(this);
        compras = new Compras(this);
        web = new WebView(this);
        WebSettings ws = web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        web.setWebViewClient(new WebViewClient() {
            @Override public WebResourceResponse shouldInterceptRequest(WebView v,
                    WebResourceRequest r) {
                return servir(r.getUrl());
            }
        });
        setContentView(web);
        web.loadUrl(CASA + "index.html");
    }

    /** Arquivo do endereço próprio: o blob da atualização ou o de fábrica; null para os outros. */
    private WebResourceResponse servir(Uri u) {
        String url = u.toString();
        if (!url.startsWith(CASA)) return null;
        String caminho = u.getPath().substring(1);
        String tipo = URLConnection.guessContentTypeFromName(caminho);
        try {
            File f = ota.resolve(caminho);
            InputStream in = f != null ? new FileInputStream(f) : getAssets().open(caminho);
            return new WebResourceResponse(tipo, null, in);
        } catch (IOException e) {
            return new WebResourceResponse(tipo, null, 404, "Not Found", null, null);
        }
    }

    @Override protected void onDestroy() {
        anuncios.fechar();
        compras.fechar();
        super.onDestroy();
    }
}
