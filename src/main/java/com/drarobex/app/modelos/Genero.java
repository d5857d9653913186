/*
 * Read-only id and name of a genre. No constructor or setter assigns them.
 */
package com.drarobex.app.modelos;

/**
 * A genre, one tab of a section.
 */
public class Genero {
    private int id;
    private String nombre;

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }
}
