package com.garbenia.carcosts.common;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.garbenia.carcosts.R;
import com.garbenia.carcosts.db.Datenbank;

import java.util.HashMap;
import java.util.Map;

/**
 * Bietet Umrechnung zwischen verschiedenen Währungen an.<br>
 * Die Kurse sind im Verhältnis zu EUR gespeichert; EUR selbst hat den Kurs 1.
 */
public class Converter {
    private Context mContext;

    public Converter(Context context) {
        this.mContext=context;
    }

    /**
     * @param fromCurrency Ausgangswährung
     * @param ToCurrency Zielwährung
     * @param data Wert
     * @return Umgerechneter Wert
     */
    public double convert(String fromCurrency, String ToCurrency, double data) {
        Datenbank MyDB=new Datenbank(mContext);
        SQLiteDatabase mDb=MyDB.getReadableDatabase();
        double baseData=1.0;
        double newData=1.0;

        // Vom Eingangswährung auf EUR umrechnen...
        if(!fromCurrency.equals("EUR")) {
            Cursor rateCur = mDb.rawQuery("select rate from rates where currency=?", new String[]{fromCurrency});
            if(rateCur.moveToFirst()) {
                baseData = rateCur.getDouble(0);
            }
            rateCur.close();
        }
        // Euros auf Zielwährung umrechnen...
        if(!ToCurrency.equals("EUR")) {
            Cursor ratecur2 = mDb.rawQuery("select rate from rates where currency=?", new String[]{ToCurrency});
            if(ratecur2.moveToFirst()) {
                newData = ratecur2.getDouble(0);
            }
            ratecur2.close();
        }
        mDb.close();
        MyDB.close();
        // Auf Euros umrechnen, dann mit dem Kurs der Zielwährung multiplizieren
        return data/baseData*newData;
    }

    /**
     * This is convert() for an amount of 1. USD at 1.1 to CHF at 0.95 gives about 0.8636.
     */
    public double getConvRate(String fromCurrency, String ToCurrency) {
        Datenbank MyDB=new Datenbank(mContext);
        SQLiteDatabase mDb=MyDB.getReadableDatabase();
        double baseData=1.0;
        double newData=1.0;

        // Vom Eingangswährung auf EUR umrechnen...
        if(!fromCurrency.equals("EUR")) {
            Cursor rateCur = mDb.rawQuery("select rate from rates where currency=?", new String[]{fromCurrency});
            if(rateCur.moveToFirst()) {
                baseData = rateCur.getDouble(0);
            }
            rateCur.close();
        }
        // Euros auf Zielwährung umrechnen...
        if(!ToCurrency.equals("EUR")) {
            Cursor ratecur2 = mDb.rawQuery("select rate from rates where currency=?", new String[]{ToCurrency});
            if(ratecur2.moveToFirst()) {
                newData = ratecur2.getDouble(0);
            }
            ratecur2.close();
        }
        mDb.close();
        MyDB.close();
        // Auf Euros umrechnen, dann mit dem Kurs der Zielwährung multiplizieren
        return 1.0 / baseData * newData;
    }

    /**
     * Liefert alle verfügbaren Währungen.
     * @return Array als String des Währungsnamen
     */
    public String[] getCurrencies() {
        Datenbank MyDB=new Datenbank(mContext);
        SQLiteDatabase mDb=MyDB.getReadableDatabase();

        // Anzeigenamen der Währungen aus dem Array laden
        Map<String,String> cur2 = new HashMap<String,String>();
        String[] currencyArray = MyApp.getAppCtx().getResources().getStringArray(R.array.prefs_cur_anzeige);
        for(int i=0; i<currencyArray.length; i++) {
            cur2.put(currencyArray[i].substring(0,3), currencyArray[i]);
        }

        // Only rates rows with plh0 null are listed. The result has one entry per row, in code
        // order. A code with no display name is returned as the bare code.
        Cursor cur = mDb.rawQuery("select currency from rates where plh0 is null order by currency",null);
        String[] result = new String[cur.getCount()];
        int i=0;
        while(cur.moveToNext()) {
            String currency = cur.getString(0);
            if(cur2.containsKey(currency)) {
                result[i] = cur2.get(cur.getString(0));
            } else
                result[i] = currency;
            i++;
        }
        cur.close();
        mDb.close();
        MyDB.close();
        return result;
    }

    /** Prüft, ob die Basiswährung aus den Einstellungen vom Umrechner unterstützt wird.
     *
     * @return boolean ob unterstützt oder nicht
     */
    public boolean isBaseCurrencySupported() {
        String basisCur = MyApp.getPrefs().getString("waehrung", "EUR");
        String[] allowedCur = mContext.getResources().getStringArray(R.array.converter_currencies);
        for(int i=0; i<allowedCur.length; i++)
            if(allowedCur[i].equals(basisCur))
                return true;
        return false;
    }
}
