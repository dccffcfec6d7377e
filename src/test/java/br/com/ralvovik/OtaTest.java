/*
 * End-to-end tests of the update path. A loopback HTTP server serves a folder laid out like the
 * CDN: manifest.txt plus blobs under b/ named by SHA-256. The test calls atualizar while pumping
 * the main looper to collect each daCasca call. Cases cover downloading then applying with a
 * reload, skipping when the manifest needs a newer shell, and rejecting a blob whose bytes do not
 * match its name. They also cover discarding stale or incomplete active lists at startup and parse
 * rejecting bad hashes or paths.
 */
package br.com.ralvovik;

import static br.com.ralvovik.AvisosTest.casca;
import static br.com.ralvovik.MainActivityTest.fabrica;
import static br.com.ralvovik.MainActivityTest.iniciar;
import static br.com.ralvovik.MainActivityTest.servido;
import static br.com.ralvovik.MainActivityTest.sha;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class OtaTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private File pasta;
    private HttpServer servidor;
    private String cdn;
    private final String index = MainActivity.CASA + "index.html";
    private final byte[] novoIndex = "<p>build 2</p>".getBytes(StandardCharsets.UTF_8);
    private final byte[] novoJs = "var colheita = 2;".getBytes(StandardCharsets.UTF_8);

    /** Servidor estático da pasta do teste, no endereço de loopback. */
    @Before public void servir() throws IOException {
        pasta = tmp.newFolder("cdn");
        // Port 0 lets the system choose a free port, which is read back to build cdn.
        servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        servidor.createContext("/", t -> {
            File f = new File(pasta, t.getRequestURI().getPath());
            // Missing paths answer 404 with length -1, meaning no body.
            byte[] b = f.isFile() ? Files.readAllBytes(f.toPath()) : new byte[0];
            t.sendResponseHeaders(f.isFile() ? 200 : 404, f.isFile() ? b.length : -1);
            try (OutputStream out = t.getResponseBody()) { out.write(b); }
        });
        servidor.start();
        cdn = "http://" + InetAddress.getLoopbackAddress().getHostAddress() + ":"
                + servidor.getAddress().getPort() + "/";
    }

    @After public void parar() {
        servidor.stop(0);
    }

    /** Publica o build 2: index.html mudou e novo.js entrou; blob guardado com estes bytes. */
    private void publicar(int casca, byte[] blobDoIndex) throws Exception {
        new File(pasta, "b").mkdirs();
        Files.write(new File(pasta, "b/" + sha(novoIndex)).toPath(), blobDoIndex);
        Files.write(new File(pasta, "b/" + sha(novoJs)).toPath(), novoJs);
        Files.writeString(new File(pasta, "manifest.txt").toPath(), "build 2\ncasca " + casca + "\n"
                + sha(novoIndex) + " " + novoIndex.length + " index.html\n"
                + sha(novoJs) + " " + novoJs.length + " novo.js\n");
    }

    /** O que a página recebe de atualizar(cdn), até o resultado. */
    private List<String> atualizar(MainActivity a) throws Exception {
        // This returns at once; the download thread posts its events to the main looper.
        casca(a).atualizar(cdn);
        ShadowLooper ui = shadowOf(Looper.getMainLooper());
        List<String> pagina = new ArrayList<>();
        // Robolectric runs posted main-looper tasks only when the test does. The loop runs them
        // one at a time for up to 10 s, recording the last JS after each and sleeping while the
        // download thread has posted nothing.
        for (long fim = System.currentTimeMillis() + 10000; System.currentTimeMillis() < fim; ) {
            if (ui.isIdle()) { Thread.sleep(5); continue; }
            ui.runOneTask();
            pagina.add(shadowOf(a.web).getLastEvaluatedJavascript());
            // Stops at the result event; every entry before it is a progress event.
            if (pagina.get(pagina.size() - 1).startsWith("daCasca(\"atualizacao\"")) return pagina;
        }
        fail("sem resultado: " + pagina);
        return null;
    }

    private String[] blobs() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "ota/b").list();
    }

    @Test public void atualizaEAplica() throws Exception {
        publicar(1, novoIndex);
        MainActivity a = iniciar();
        List<String> pagina = atualizar(a);
        // total is 14 + 17 = 31 bytes, so the last progress event is [31,31].
        long total = novoIndex.length + novoJs.length;
        assertEquals("daCasca(\"progresso\",[" + total + "," + total + "])", pagina.get(pagina.size() - 2));
        assertEquals("daCasca(\"atualizacao\",\"ok\")", pagina.get(pagina.size() - 1));
        // The build is downloaded but not applied, so the bundled index is still served.
        assertArrayEquals(fabrica("index.html"), servido(a, index));

        casca(a).aplicar();
        shadowOf(Looper.getMainLooper()).idle();
        // aplicar posts exactly one reload.
        assertEquals(1, shadowOf(a.web).getReloadInvocations());
        assertArrayEquals(novoIndex, servido(a, index));
        assertArrayEquals(novoJs, servido(a, MainActivity.CASA + "novo.js"));

        // A fresh activity reads the active list left by aplicar.
        MainActivity b = iniciar();
        assertArrayEquals(novoIndex, servido(b, index));
        assertEquals(2, casca(b).build());
        // Asking for the same build again gives "igual" as the first event, with no progress
        // before it.
        assertEquals("daCasca(\"atualizacao\",\"igual\")", atualizar(b).get(0));
    }

    @Test public void cascaMaisNovaNaoBaixaNada() throws Exception {
        publicar(2, novoIndex);
        // A manifest needing casca 2 yields the single event "casca", and no blob is saved.
        assertEquals(List.of("daCasca(\"atualizacao\",\"casca\")"), atualizar(iniciar()));
        assertEquals(0, blobs().length);
    }

    @Test public void blobQueNaoBateComONomeNaoFica() throws Exception {
        // The blob's bytes do not match the hash in its name. The result starts "arquivo veio
        // diferente", no blob remains, and the bundled index is served both now and after a
        // relaunch.
        publicar(1, "<p>adulterado</p>".getBytes(StandardCharsets.UTF_8));
        MainActivity a = iniciar();
        List<String> pagina = atualizar(a);
        assertTrue(pagina.get(pagina.size() - 1).startsWith("daCasca(\"atualizacao\",\"arquivo veio diferente"));
        assertEquals(0, blobs().length);
        assertArrayEquals(fabrica("index.html"), servido(a, index));
        assertArrayEquals(fabrica("index.html"), servido(iniciar(), index));
    }

    @Test public void partidaDescartaListaVelhaOuIncompleta() throws Exception {
        // "build 1" equals the bundled build, so that list is stale. The "build 2" list names
        // novo.js without its blob, so it is incomplete. In both cases the store drops the list,
        // deletes every blob including the unlisted "sobra", removes ativo.txt and reports build
        // 1.
        for (String build : new String[] {"build 1", "build 2"}) {
            File dir = tmp.newFolder();
            new File(dir, "b").mkdirs();
            Files.write(new File(dir, "b/" + sha(novoIndex)).toPath(), novoIndex);
            Files.write(new File(dir, "b/sobra").toPath(), novoJs);
            Files.writeString(new File(dir, "ativo.txt").toPath(), build + "\n"
                    + sha(novoIndex) + " " + novoIndex.length + " index.html\n"
                    + (build.equals("build 2") ? sha(novoJs) + " 1 novo.js\n" : ""));   // sem blob
            // The store is built directly over a fresh folder and the bundled manifest, with no
            // activity.
            OtaStore ota = new OtaStore(dir, new ByteArrayInputStream(fabrica("manifest.txt")));
            assertNull(ota.resolve("index.html"));
            assertEquals(1, ota.build());
            assertEquals(0, new File(dir, "b").list().length);
            assertTrue(!new File(dir, "ativo.txt").exists());
        }
    }

    @Test public void parseRecusaLinhaOuCaminhoEstranho() throws Exception {
        String h = sha(novoIndex);
        // Each line must throw: a hash that is not a full digest, an absolute path, and a relative
        // path that climbs out with "..".
        for (String linha : new String[] {"abc 1 index.html", h + " 1 /etc/passwd", h + " 1 js/../../x"})
            try {
                OtaStore.parse(new StringReader(linha + "\n"));
                fail(linha);
            } catch (IOException esperado) {}
    }
}
