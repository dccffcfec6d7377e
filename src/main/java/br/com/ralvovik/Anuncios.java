/*
 * Ad handler in which every method does nothing, estado always returns "sem" and pronto always
 * returns false.
 */
package br.com.ralvovik;

/**
 * Esqueleto neutro do anúncio: estado "sem", nunca pronto, qualquer chamada é noop.
 */
final class Anuncios {
    Anuncios(MainActivity atividade) {}

    String estado() {
        return "sem";
    }

    void ver(String ref) {}

    void carregarAgora() {}

    boolean pronto() {
        return false;
    }

    void fechar() {}
}
