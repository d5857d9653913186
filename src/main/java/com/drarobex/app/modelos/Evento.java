/*
 * Immutable record of one sports event. The constructor sets every field, and the getters only
 * return them. Names, dates and logo URLs are kept as raw strings, ready to show or load as they
 * came.
 */
package com.drarobex.app.modelos;

/**
 * A sports event of the events list: canales is the channel id that carries it, estado 0 means
 * not started, opciones is "id1,id2___name1,name2".
 */
public class Evento {
    private int id;
    private String torneo;
    private String jornada;
    private String local;
    private String logoLocal;
    private String visitante;
    private String logoVisitante;
    private String fondoEvento;
    /**
     * Kept as the raw text, which the row shows without parsing.
     */
    private String fecha;
    /**
     * A string even though it names a channel id, so readers must parse it.
     */
    private String canales;
    private String urlWeb;
    private int estado;
    /**
     * The ids and names are paired by position: "3,7___HD,SD" pairs 3 with HD and 7 with SD, so
     * both lists need the same count.
     */
    private String opciones;

    public Evento(int id, String torneo, String jornada, String local, String logoLocal, String visitante, String logoVisitante, String fondoEvento, String fecha, String canales, String urlWeb, int estado, String opciones) {
        this.id = id;
        this.torneo = torneo;
        this.jornada = jornada;
        this.local = local;
        this.logoLocal = logoLocal;
        this.visitante = visitante;
        this.logoVisitante = logoVisitante;
        this.fondoEvento = fondoEvento;
        this.fecha = fecha;
        this.canales = canales;
        this.urlWeb = urlWeb;
        this.estado = estado;
        this.opciones = opciones;
    }

    public int getId() {
        return id;
    }

    public String getTorneo() {
        return torneo;
    }

    public String getJornada() {
        return jornada;
    }

    public String getLocal() {
        return local;
    }

    public String getLogoLocal() {
        return logoLocal;
    }

    public String getVisitante() {
        return visitante;
    }

    public String getLogoVisitante() {
        return logoVisitante;
    }

    public String getFondoEvento() {
        return fondoEvento;
    }

    public String getFecha() {
        return fecha;
    }

    public String getCanales() {
        return canales;
    }

    public String getUrlWeb() {
        return urlWeb;
    }

    public int getEstado() {
        return estado;
    }

    public String getOpciones() {
        return opciones;
    }
}
