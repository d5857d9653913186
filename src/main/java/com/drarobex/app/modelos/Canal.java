/*
 * Data holder for one channel. All values are fixed by the constructor except fav, which setFav
 * can change later.
 */
package com.drarobex.app.modelos;

/**
 * A live channel of the channel lists, as the server sends it in "canales"; fav is set by the
 * app from its favourites.
 */
public class Canal {
    private int id;
    private String nombre;
    private String url;
    private String ua;
    private String imagen;
    private String tipo;
    private int genero;
    private String estado;
    /**
     * The only mutable field: the list code can flip it after building the object, without
     * rebuilding the channel.
     */
    private boolean fav;

    public Canal(int id, String nombre, String url, String ua, String imagen, String tipo, int genero, String estado, boolean fav) {
        this.id = id;
        this.nombre = nombre;
        this.url = url;
        this.ua = ua;
        this.imagen = imagen;
        this.tipo = tipo;
        this.genero = genero;
        this.estado = estado;
        this.fav = fav;
    }

    public int getId() {
        return id;
    }

    public String getNombre() {
        return nombre;
    }

    public String getImagen() {
        return imagen;
    }

    public int getGenero() {
        return genero;
    }

    public boolean getFav() {
        return fav;
    }

    public void setFav(boolean fav) {
        this.fav = fav;
    }
}
