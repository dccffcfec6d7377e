/*
 * Shop handler whose constructor and methods all do nothing.
 */
package br.com.ralvovik;

/**
 * Esqueleto neutro da loja: qualquer chamada é noop.
 */
final class Compras {
    Compras(MainActivity atividade) {}
    void precos(String idsJson) {}
    void comprar(String id, String oferta) {}
    void consumir(String token) {}
    void pendentes() {}
    void fechar() {}
}
