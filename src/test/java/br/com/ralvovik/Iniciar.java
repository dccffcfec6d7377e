/*
 * Launches the activity and prints the URL it loaded plus the bytes served for it, as a manual
 * check; it asserts nothing.
 */
package br.com.ralvovik;

import static org.robolectric.Shadows.shadowOf;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Partida do app no Robolectric (o aparelho aqui): mostra o endereço carregado e a página servida. */
@RunWith(RobolectricTestRunner.class)
public class Iniciar {
    @Test public void iniciar() throws Exception {
        MainActivity a = MainActivityTest.iniciar();
        String url = shadowOf(a.web).getLastLoadedUrl();
        System.out.println("carregou " + url);
        System.out.println(new String(MainActivityTest.servido(a, url), StandardCharsets.UTF_8));
    }
}
