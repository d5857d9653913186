/*
 * Read-only movie entry with id, nombre, genero and imagen. No constructor or setter assigns them,
 * so they are filled field by field.
 */
package com.drarobex.app.modelos;

/**
 * An entry of the movie list; the detail comes from its own request.
 */
public class Pelicula {
    private int id;
    private String nombre;
    private int genero;
    private String imagen;

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public int getGenero() {
        return genero;
    }

    public String getImagen() {
        return imagen;
    }
}
