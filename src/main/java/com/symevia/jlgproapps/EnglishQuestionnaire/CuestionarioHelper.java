/*
 * Keeps a local SQLite store of three tables: a version marker, per-state details and
 * question/answer pairs. Callers pass a schema version; SQLiteOpenHelper runs onCreate on first
 * open and onUpgrade when that number rises. Insert and update methods open the writable database
 * on each call. The lookup methods return cursors the caller must close, or null when no row
 * matched.
 */
package com.symevia.jlgproapps.EnglishQuestionnaire;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CuestionarioHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "cuestionario.db";

    /**
     * Raising version above the one stored on the device triggers onUpgrade the next time a
     * database is opened.
     */
    public CuestionarioHelper(Context context, int version) {
        super(context, DB_NAME, null, version);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // Every _id autoincrements from 1, so the first inserted question is the row that
        // getPregunta(1) and getRespuesta(1) find.
        db.execSQL("CREATE TABLE Version (_id INTEGER PRIMARY KEY AUTOINCREMENT, version TEXT);");
        db.execSQL("CREATE TABLE Estados (_id INTEGER PRIMARY KEY AUTOINCREMENT, nombre TEXT, capital TEXT, governador TEXT, senadores TEXT, representantes TEXT);");
        db.execSQL("CREATE TABLE Cuestionario (_id INTEGER PRIMARY KEY AUTOINCREMENT, pregunta TEXT, respuesta TEXT);");

    }

    // FACILITA LA VERSION DE LA BASE DE DATOS SIN NECESIDAD DE CAMBIAR EL NOMBRE
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {

        db.execSQL("DROP TABLE IF EXISTS Version");
        db.execSQL("DROP TABLE IF EXISTS Estados");
        db.execSQL("DROP TABLE IF EXISTS Cuestionario");
        // Upgrading drops every stored row; the rebuilt tables start empty and callers must insert
        // their data again.
        onCreate(db);
    }

    // INSERCION DE DATOS
    public void insertVersion(String version) {
        ContentValues cv = new ContentValues();
        cv.put("version", version);
        getWritableDatabase().insert("Version", null, cv);
    }

    public void insertEstado(String nombre, String capital, String governador, String senadores, String representantes) {
        ContentValues cv = new ContentValues();
        cv.put("nombre", nombre);
        cv.put("capital", capital);
        cv.put("governador", governador);
        cv.put("senadores", senadores);
        cv.put("representantes", representantes);
        getWritableDatabase().insert("Estados", null, cv);

    }

    public void insertCuestionario(String pregunta, String respuesta) {
        ContentValues cv = new ContentValues();
        cv.put("pregunta", pregunta);
        cv.put("respuesta", respuesta);
        getWritableDatabase().insert("Cuestionario", null, cv);
    }

    public void updateCuestionario(String id, String respuesta) {

        ContentValues cv = new ContentValues();
        String[] args = new String[]{id};
        cv.put("respuesta", respuesta);
        // Only the respuesta column changes; an id that matches no row updates nothing.
        getWritableDatabase().update("Cuestionario", cv, "_id=?", args);

    }


    // CONTEO DE ELEMENTOS DE LA TABLA VERSION
    public int getTableCount() {
        int totalCount = 0;
        // COUNT(*) always returns exactly one row, so totalCount ends as that count, e.g. 1 after
        // a single insertVersion call.
        Cursor cur = getReadableDatabase().rawQuery("SELECT COUNT(*) as count FROM Version", null);
        if (cur != null) {
            cur.moveToFirst();
        }

        if (cur.moveToFirst()) {
            do {
                totalCount = cur.getInt(cur.getColumnIndex("count"));
            } while (cur.moveToNext());
        }
        cur.close();
        return totalCount;
    }

    // CONSULTAR VERSION
    public String getVersion() {
        Cursor result = getReadableDatabase().rawQuery("SELECT * FROM Version",
                null);
        // Expects at least one Version row; column 1 of the first row holds the version text,
        // since column 0 is _id.
        result.moveToFirst();
        String res=result.getString(1);
        result.close();
        return res;
    }

    // OBTENER TABLA ESTADOS
    public Cursor getEstados() {
        // The caller owns the returned cursor and must close it.
        return getReadableDatabase().rawQuery("SELECT * FROM Estados", null);
    }

    // OBTENER TABLA CUESTIONARIO COMPLETA
    public Cursor getCuestionario(){
        return getReadableDatabase().rawQuery("SELECT * FROM Cuestionario",null);
    }

    // OBTENER NUMERO
    public Cursor getNumero(int pn){
        SQLiteDatabase db = this.getReadableDatabase();
        // The id is sent as quoted text, but the column's integer affinity makes '3' still match
        // row 3.
        Cursor cu = db.rawQuery("SELECT _id FROM Cuestionario WHERE _id='" + pn + "';", null);

        // An empty result becomes null rather than an empty cursor, and a returned cursor is
        // already positioned on its row.
        if (!cu.moveToFirst()) { cu.close(); cu = null; }
        return cu;
    }

    // OBTENER PREGUNTA
    public Cursor getPregunta(int pn){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor cur = db.rawQuery("SELECT pregunta FROM Cuestionario WHERE _id='" + pn + "';", null);

        // As in getNumero, null means no question has this id.
        if (!cur.moveToFirst()) { cur.close(); cur = null; }
        return cur;
    }

    // OBTENER RESPUESTA
    public Cursor getRespuesta(int rn){
        SQLiteDatabase db = this.getReadableDatabase();
        Cursor curs = db.rawQuery("SELECT respuesta FROM Cuestionario WHERE _id='" + rn + "';", null);

        // As in getNumero, null means no row has this id.
        if (!curs.moveToFirst()) { curs.close(); curs = null; }
        return curs;
    }


}
