/*
 * Read-only source entry. It has no constructor or setters, so Gson fills label and file from
 * JSON.
 */
package com.drarobex.app.modelos;

/**
 * One source of a video page: its quality label and its file URL.
 */
public class DatosJson {
    private String label;
    private String file;

    public String getLabel() {
        return label;
    }

    public String getFile() {
        return file;
    }
}
