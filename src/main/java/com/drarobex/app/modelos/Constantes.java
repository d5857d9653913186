/*
 * Static holder for session values shared by the whole process. Values set through the setters are
 * null until assigned. GET_PUB and MODAL start with non-null defaults and are public, so callers
 * write them directly.
 */
package com.drarobex.app.modelos;

/**
 * Session values of the running process: set by ActividadBienvenida from the token response and
 * read by every screen that talks to the server or loads ads.
 */
public class Constantes {

    /**
     * Null until the session is set up, and lost if the process is restarted.
     */
    private static String uid;
    private static String tk;
    /**
     * The ad ids are null until their setters run, so readers must not assume a value before then.
     */
    private static String PUBID;
    private static String PUB01;
    private static String PUB02;
    private static String PUB03;
    private static String PUB04;
    private static String PUB05;
    /**
     * "true" when the server asks for ads; compared with .equals, so it never holds null.
     */
    public static String GET_PUB = "false";
    /**
     * The notice as "flag___title___message".
     */
    public static String MODAL = "";

    public static String getUid() {
        return uid;
    }

    public static void setUid(String uid) {
        Constantes.uid = uid;
    }

    public static String getTk() {
        return tk;
    }

    public static void setTk(String tk) {
        Constantes.tk = tk;
    }

    public static String getPUBID() {
        return PUBID;
    }

    public static void setPUBID(String id) {
        PUBID = id;
    }

    public static String getPUB01() {
        return PUB01;
    }

    public static void setPUB01(String id) {
        PUB01 = id;
    }

    public static String getPUB02() {
        return PUB02;
    }

    public static void setPUB02(String id) {
        PUB02 = id;
    }

    public static String getPUB03() {
        return PUB03;
    }

    public static void setPUB03(String id) {
        PUB03 = id;
    }

    public static String getPUB04() {
        return PUB04;
    }

    public static void setPUB04(String id) {
        PUB04 = id;
    }

    public static String getPUB05() {
        return PUB05;
    }

    public static void setPUB05(String id) {
        PUB05 = id;
    }

    public static String getModal() {
        return MODAL;
    }
}
