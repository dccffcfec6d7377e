/*
 * Stores downloaded content updates as SHA-256-named blobs described by manifests. The constructor
 * reads the factory manifest from the bundle stream and the saved active list. It drops the saved
 * list if it is not newer or not complete, and deletes unreferenced blobs. update fetches a newer
 * manifest, downloads and verifies its missing blobs, saves the list and holds it as pending.
 * activatePending promotes it, after which resolve returns blobs for paths whose hash differs from
 * the factory one. resolve and build read the volatile active without locking; update and
 * activatePending are synchronized.
 */
package br.com.ralvovik;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Loja dos arquivos baixados da atualização.
 * Uma versão do jogo é um MANIFESTO: caminho, hash SHA-256 e tamanho de cada
 * item. Cada item diferente do de fábrica vira um blob b/<sha256>, guardado
 * uma vez só e conferido pelo hash. Sem lista ativa, tudo vem do pacote de
 * fábrica.
 */
final class OtaStore {

    interface Progress {
        /**
         * Called with (0, total) before downloading, then per chunk with received bytes capped at
         * total, and with (total, total) at the end.
         */
        void step(long bytesRecebidos, long totalBytes);
    }

    private final File dir;      // pasta base
    private final File blobs;    // dir/b
    private final File list;     // dir/ativo.txt (manifesto ativo)
    private final Manifest bundled;
    private volatile Manifest active;   // null = sem manifesto ativo, vale o de fábrica
    /**
     * Only touched in synchronized methods. The saved list already holds it, so a restart makes it
     * active through the constructor even without activatePending.
     */
    private Manifest pending;    // baixado e conferido, esperando a ativação

    OtaStore(File dir, InputStream bundle) throws IOException {
        this.dir = dir;
        blobs = new File(dir, "b");
        list = new File(dir, "ativo.txt");
        if (!blobs.isDirectory() && !blobs.mkdirs())
            throw new IOException("sem pasta para a atualização");
        Manifest deFabrica = new Manifest();
        // A null bundle leaves an empty factory manifest with build 0, so every listed path counts
        // as coming from a blob.
        if (bundle != null)
            try (Reader in = new InputStreamReader(bundle, StandardCharsets.UTF_8)) {
                deFabrica = parse(in);
            }
        bundled = deFabrica;
        Manifest m = null;
        if (list.isFile())
            try (Reader in = new InputStreamReader(new FileInputStream(list),
                    StandardCharsets.UTF_8)) {
                m = parse(in);
            } catch (IOException | RuntimeException ignora) {}
        // For example, factory build 12 and saved build 12 means the download is discarded along
        // with all blobs.
        if (m != null && m.build <= bundled.build) {   // manifesto não é mais novo que o de fábrica
            m = null;
            clearAll();
        }
        if (m != null && !complete(m)) {               // faltam blobs
            m = null;
            clearAll();
        }
        active = m;
        Set<String> manter = new HashSet<>();
        if (m != null) manter.addAll(m.hash.values());
        // Blobs not referenced by the active manifest are deleted, including leftover .tmp files
        // whose names never match a hash.
        File[] restos = blobs.listFiles();
        if (restos != null)
            for (File arq : restos)
                if (!manter.contains(arq.getName())) arq.delete();
    }

    /**
     * build and casca stay 0 when their lines are absent; hash keeps file order, which write
     * reproduces.
     */
    static final class Manifest {
        int build, casca;
        final LinkedHashMap<String, String> hash = new LinkedHashMap<>(); // caminho -> sha256
        final HashMap<String, Long> size = new HashMap<>();               // caminho -> bytes
    }

    /** "SHA256 tamanho caminho" por linha; build/casca são metadados opcionais. */
    static Manifest parse(Reader in) throws IOException {
        Manifest m = new Manifest();
        BufferedReader r = new BufferedReader(in);
        // A non-numeric build, casca or size throws NumberFormatException, not IOException.
        for (String s; (s = r.readLine()) != null; ) {
            s = s.trim();
            if (s.isEmpty() || s.startsWith("#")) continue;
            if (s.startsWith("build ")) {
                m.build = Integer.parseInt(s.substring(6).trim());
                continue;
            }
            if (s.startsWith("casca ")) {
                m.casca = Integer.parseInt(s.substring(6).trim());
                continue;
            }
            // The split limit of 3 lets the path keep spaces: "<64 chars> 2048 img/a b.png" gives
            // size 2048 and path "img/a b.png".
            String[] campos = s.split(" ", 3);
            // Only the hash length is checked here; content is checked against it after download.
            if (campos.length < 3 || campos[0].length() != 64)
                throw new IOException("linha estranha na lista: " + s);
            String caminho = campos[2];
            // Rejects absolute paths, backslashes and any "..", including names like "a..b".
            if (caminho.startsWith("/") || caminho.contains("..") || caminho.contains("\\"))
                throw new IOException("caminho inválido: " + caminho);
            // The hash is lowercased to match hex() output; a repeated path keeps the last line.
            m.hash.put(caminho, campos[0].toLowerCase());
            m.size.put(caminho, Long.parseLong(campos[1]));
        }
        return m;
    }

    /**
     * Writes the same format parse reads, metadata first, so a saved list parses back to the same
     * manifest.
     */
    private static void write(Manifest m, File dest) throws IOException {
        try (Writer w = new OutputStreamWriter(new FileOutputStream(dest), StandardCharsets.UTF_8)) {
            w.write("build " + m.build + "\ncasca " + m.casca + "\n");
            for (Map.Entry<String, String> e : m.hash.entrySet())
                w.write(e.getValue() + " " + m.size.get(e.getKey()) + " " + e.getKey() + "\n");
        }
    }

    /** O arquivo deste caminho deve vir da atualização (blob diferente do da fábrica). */
    private boolean fromBlob(Manifest m, String path) {
        // A path comes from a blob only when its hash differs from the factory one; a path absent
        // from the factory manifest always does.
        String h = m.hash.get(path);
        return h != null && !h.equals(bundled.hash.get(path));
    }

    private boolean complete(Manifest m) {
        // Only checks that each needed blob exists; content was verified when it was downloaded.
        for (String path : m.hash.keySet())
            if (fromBlob(m, path) && !new File(blobs, m.hash.get(path)).isFile()) return false;
        return true;
    }

    /** Blob da versão ativa para este caminho; null = o arquivo de fábrica vale. */
    File resolve(String path) {
        // The volatile field is read once so the checks and the lookup use the same manifest; null
        // also results when the blob file is gone.
        Manifest m = active;
        if (m == null || !fromBlob(m, path)) return null;
        File f = new File(blobs, m.hash.get(path));
        return f.isFile() ? f : null;
    }

    /** Build do conteúdo servido (ativo ou de fábrica). */
    int build() {
        // Without an active manifest, this is the factory build.
        return (active != null ? active : bundled).build;
    }

    /**
     * Baixa tudo que um manifesto novo pede.
     * Devolve: "ok" manifesto conferido e pronto para ativar · "igual" nada a fazer ·
     * "casca" o app precisa ser atualizado antes.
     */
    synchronized String update(String baseCdn, int cascaDeste, Progress p) throws IOException {
        Manifest novo;
        try (Reader in = new InputStreamReader(open(baseCdn + "manifest.txt"),
                StandardCharsets.UTF_8)) {
            novo = parse(in);
        }
        // The shell version is checked first. With casca 3 from the server and cascaDeste 2,
        // nothing is downloaded.
        if (novo.casca > cascaDeste) return "casca";
        // build atual: o em espera, senão o servido
        int atual = pending != null ? pending.build : build();
        if (novo.build <= atual) return "igual";
        if (novo.hash.isEmpty()) throw new IOException("lista vazia");
        List<String> baixar = new ArrayList<>();
        Set<String> vistos = new HashSet<>();
        long total = 0, feito = 0;
        for (String path : novo.hash.keySet()) {
            if (!fromBlob(novo, path)) continue;
            String h = novo.hash.get(path);
            // Paths sharing content are downloaded once and counted once in total; blobs already
            // on disk, such as the active ones, are skipped.
            if (vistos.add(h) && !new File(blobs, h).isFile()) {
                baixar.add(h);
                total += novo.size.get(path);
            }
        }
        if (p != null) p.step(0, total);
        byte[] buf = new byte[32768];
        for (String h : baixar) {
            // The .tmp suffix keeps partial files from ever carrying a blob name, and cleanups
            // delete them.
            File tmp = new File(blobs, h + ".tmp");
            MessageDigest md = sha256();
            try (InputStream in = open(baseCdn + "b/" + h);
                 OutputStream out = new FileOutputStream(tmp)) {
                for (int n; (n = in.read(buf)) > 0; ) {
                    md.update(buf, 0, n);
                    out.write(buf, 0, n);
                    feito += n;
                    // Capped because the server may send more bytes than the declared sizes.
                    if (p != null) p.step(Math.min(feito, total), total);
                }
            } catch (IOException e) {
                tmp.delete();   // blob incompleto não fica
                throw e;
            }
            if (!hex(md.digest()).equals(h)) {   // hash é o nome: o conteúdo TEM que bater
                tmp.delete();
                throw new IOException("arquivo veio diferente: " + h);
            }
            // Only verified content gets the final name, so a file named by a hash always holds
            // that content.
            if (!tmp.renameTo(new File(blobs, h))) {
                tmp.delete();
                throw new IOException("não deu para guardar " + h);
            }
        }
        if (!complete(novo)) throw new IOException("faltou arquivo");
        // The list is written to a side file and then renamed. If the rename fails while a list
        // exists, the old list is deleted and the rename retried.
        File trocando = new File(dir, "ativo.tmp");
        write(novo, trocando);
        if (!trocando.renameTo(list)) {
            if (list.exists() && !list.delete()) {
                trocando.delete();
                throw new IOException("não deu para trocar a lista");
            }
            if (!trocando.renameTo(list))
                throw new IOException("não deu para gravar a lista");
        }
        // The list on disk already names this manifest, so a later restart loads it as active.
        pending = novo;   // conferido e na lista; vira ativo em activatePending()
        // mantém os blobs do ativo e do novo, apaga o resto
        Set<String> manter = new HashSet<>(novo.hash.values());
        if (active != null) manter.addAll(active.hash.values());
        File[] restos = blobs.listFiles();
        if (restos != null)
            for (File arq : restos)
                if (!manter.contains(arq.getName())) arq.delete();
        if (p != null) p.step(total, total);
        return "ok";
    }

    /** Manifesto conferido em espera vira ativo. */
    synchronized void activatePending() {
        // Does nothing without pending; since active is volatile, resolve sees the new manifest
        // immediately.
        if (pending != null) {
            active = pending;
            pending = null;
        }
    }

    private void clearAll() {
        // Removes the list and every blob, leaving factory content.
        list.delete();
        File[] restos = blobs.listFiles();
        if (restos != null)
            for (File arq : restos) arq.delete();
    }

    private static InputStream open(String url) throws IOException {
        // Every status but 200 throws; on success the caller must close the returned stream.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setConnectTimeout(10000);
        c.setReadTimeout(20000);
        c.setUseCaches(false);
        c.setRequestProperty("Cache-Control", "no-cache");   // sem cache
        int code = c.getResponseCode();
        if (code != 200) {
            c.disconnect();
            throw new IOException("servidor respondeu " + code + " para " + url);
        }
        return c.getInputStream();
    }

    private static MessageDigest sha256() throws IOException {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            // Wrapped so update only has to handle IOException.
            throw new IOException(e);
        }
    }

    private static String hex(byte[] hash) {
        StringBuilder b = new StringBuilder(hash.length * 2);
        for (byte x : hash)
            b.append(String.format("%02x", x & 0xFF));
        return b.toString();
    }
}
