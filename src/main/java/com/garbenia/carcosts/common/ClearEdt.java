/*
 * Attaches a clear icon to an EditText and empties the field when the icon is tapped. Two
 * preferences control it: clearBtnMode (never, always, editing, notEmpty or unlessEditing, default
 * editing) and clearBtnPos (left or right, default right). Each overload looks up the field, draws
 * the starting icon, then installs a touch listener, a text watcher and a focus listener. All
 * three capture the same final mode, side, icon and field, and each recomputes whether the icon
 * shows. The overloads differ only in where the view is found and which context loads the icon.
 */
package com.garbenia.carcosts.common;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

/**
 * Einen Button in ein EditText einfügen.
 */
public class ClearEdt {
    /**
     * Einen Button in ein EditText einfügen.
     * @param activity Activity
     * @param eID Resource ID
     */
    public static void add(Activity activity, int eID)
    {
        // The preferences are read once per call and captured by the listeners. A later change to
        // them affects only fields set up by a new call to add.
        SharedPreferences pref = MyApp.getPrefs();
        final String viewMode = pref.getString("clearBtnMode", "editing");
        final String viewSide = pref.getString("clearBtnPos", "right");
        final EditText et = (EditText) activity.findViewById(eID);

        // One drawable instance is shared by the three listeners of this field.
        final Drawable icon = activity.getResources().getDrawable(android.R.drawable.presence_offline);
        // setCompoundDrawables draws with the drawable's current bounds, so the bounds must be set
        // first or the icon has no size.
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

        // At setup the icon shows only in always and unlessEditing modes; an unrecognised mode
        // leaves it hidden.
        Drawable defaultCompound = null;
        if(viewMode.equals("never"))
            defaultCompound = null;
        else if(viewMode.equals("always"))
            defaultCompound = icon;
        else if(viewMode.equals("editing")) // beim Editieren
            defaultCompound = null;
        else if(viewMode.equals("notEmpty")) // wenn nicht leer
            defaultCompound = null;
        else if(viewMode.equals("unlessEditing")) // ab Erfassen bis Editieren beendet
            defaultCompound = icon;

        // Slots are left, top, right, bottom. A side value other than "left" or "right" makes both
        // ternaries null, so no icon is ever shown.
        et.setCompoundDrawables(viewSide.equals("left") ? defaultCompound : null, null, viewSide.equals("right") ? defaultCompound : null, null);
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Index 0 is the left slot and 2 the right one. When no icon is shown, a touch
                // never clears the field.
                if(et.getCompoundDrawables()[viewSide.equals("left") ? 0 : 2] == null)
                    return false;
                // Only the finger release counts as a tap, so a press or drag over the icon does
                // nothing.
                if(event.getAction() != MotionEvent.ACTION_UP)
                    return false;
                // The hit zone is the icon width measured from the padded edge. For example, width
                // 400, right padding 10 and a 32-pixel icon make any release at x above 358 count.
                if((viewSide.equals("left") && event.getX() < et.getPaddingLeft() + icon.getIntrinsicWidth()) ||
                        (viewSide.equals("right") && event.getX() > et.getWidth() - et.getPaddingRight() - icon.getIntrinsicWidth())) {
                    Drawable drawable = null;
                    if (viewMode.equals("never"))
                        drawable = null;
                    else if (viewMode.equals("always"))
                        drawable = icon;
                    else if (viewMode.equals("editing")) // beim Editieren
                        drawable = null;
                    else if (viewMode.equals("notEmpty")) // wenn nicht leer
                        drawable = null;
                    else if (viewMode.equals("unlessEditing")) // ab Erfassen bis Editieren beendet
                        drawable = icon;
                    // setText fires onTextChanged, which already picks the icon for an empty
                    // field. The drawable set on the next line matches that pick in every listed
                    // mode.
                    et.setText("");
                    et.setCompoundDrawables(viewSide.equals("left") ? drawable : null, null, viewSide.equals("right") ? drawable : null, null);
                }
                // Returning false lets the EditText still handle the touch itself, such as placing
                // the cursor and taking focus.
                return false;
            }
        });
        // Runs on every edit. In editing mode the icon shows only when the text is non-empty and
        // the field has focus. In notEmpty mode it shows whenever there is text, and in
        // unlessEditing mode only while the field is empty.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Drawable re = null;
                if(viewMode.equals("never"))
                    re = null;
                else if(viewMode.equals("always"))
                    re = icon;
                else if(viewMode.equals("editing")) // beim Editieren
                    re = et.getText().toString().equals("") ? null : (et.hasFocus() ? icon : null);
                else if(viewMode.equals("notEmpty")) // wenn nicht leer
                    re = et.getText().toString().equals("") ? null : icon;
                else if(viewMode.equals("unlessEditing")) // ab Erfassen bis Editieren beendet
                    re = et.getText().toString().equals("") ? icon : null;
                et.setCompoundDrawables(viewSide.equals("left") ? re : null, null, viewSide.equals("right") ? re : null, null);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // Losing focus hides the icon in editing mode. Gaining focus shows it there if text
        // exists; focus needs no check in that branch because it has just been gained. Both
        // branches treat the other modes as the text watcher does.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    Drawable re = null;
                    if (viewMode.equals("never"))
                        re = null;
                    else if (viewMode.equals("always"))
                        re = icon;
                    else if (viewMode.equals("editing")) // beim Editieren
                        re = null;
                    else if (viewMode.equals("notEmpty")) // wenn nicht leer
                        re = et.getText().toString().equals("") ? null : icon;
                    else if (viewMode.equals("unlessEditing")) // ab Erfassen bis Editieren beendet
                        re = et.getText().toString().equals("") ? icon : null;
                    et.setCompoundDrawables(viewSide.equals("left") ? re : null, null, viewSide.equals("right") ? re : null, null);
                } else {
                    Drawable re = null;
                    if (viewMode.equals("never"))
                        re = null;
                    else if (viewMode.equals("always"))
                        re = icon;
                    else if (viewMode.equals("editing")) // beim Editieren
                        re = et.getText().toString().equals("") ? null : icon;
                    else if (viewMode.equals("notEmpty")) // wenn nicht leer
                        re = et.getText().toString().equals("") ? null : icon;
                    else if (viewMode.equals("unlessEditing")) // ab Erfassen bis Editieren beendet
                        re = et.getText().toString().equals("") ? icon : null;
                    et.setCompoundDrawables(viewSide.equals("left") ? re : null, null, viewSide.equals("right") ? re : null, null);
                }
            }
        });
    }
    /**
     * Einen Button in ein EditText einfügen.
     * @param convertView View
     * @param eID Resource ID
     */
    public static void add(View convertView, int eID)
    {
        // Same logic as the Activity overload, for fields inside an inflated view such as a list
        // row.
        SharedPreferences pref = MyApp.getPrefs();
        final String viewMode = pref.getString("clearBtnMode", "editing");
        final String viewSide = pref.getString("clearBtnPos", "right");
        // The field is looked up in the given view rather than in an activity's layout.
        final EditText et = (EditText) convertView.findViewById(eID);

        // With no activity at hand, the icon is loaded through the application context's
        // resources.
        final Drawable icon = MyApp.getAppCtx().getResources().getDrawable(android.R.drawable.presence_offline);
        icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());

        Drawable defaultCompound = null;
        if(viewMode.equals("never"))
            defaultCompound = null;
        else if(viewMode.equals("always"))
            defaultCompound = icon;
        else if(viewMode.equals("editing")) // beim Editieren
            defaultCompound = null;
        else if(viewMode.equals("notEmpty")) // wenn nicht leer
            defaultCompound = null;
        else if(viewMode.equals("unlessEditing")) // ab Erfassen bis Editieren beendet
            defaultCompound = icon;

        et.setCompoundDrawables(viewSide.equals("left") ? defaultCompound : null, null, viewSide.equals("right") ? defaultCompound : null, null);
        et.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Skip the touch when the icon slot for the configured side is empty.
                if(et.getCompoundDrawables()[viewSide.equals("left") ? 0 : 2] == null)
                    return false;
                if(event.getAction() != MotionEvent.ACTION_UP)
                    return false;
                // Same hit zone as above: icon width measured from the padded left or right edge.
                if((viewSide.equals("left") && event.getX() < et.getPaddingLeft() + icon.getIntrinsicWidth()) ||
                        (viewSide.equals("right") && event.getX() > et.getWidth() - et.getPaddingRight() - icon.getIntrinsicWidth())) {
                    Drawable drawable = null;
                    if (viewMode.equals("never"))
                        drawable = null;
                    else if (viewMode.equals("always"))
                        drawable = icon;
                    else if (viewMode.equals("editing")) // beim Editieren
                        drawable = null;
                    else if (viewMode.equals("notEmpty")) // wenn nicht leer
                        drawable = null;
                    else if (viewMode.equals("unlessEditing")) // ab Erfassen bis Editieren beendet
                        drawable = icon;
                    // Clearing fires onTextChanged, and the drawable set next matches its
                    // empty-text result.
                    et.setText("");
                    et.setCompoundDrawables(viewSide.equals("left") ? drawable : null, null, viewSide.equals("right") ? drawable : null, null);
                }
                return false;
            }
        });
        // Same visibility rules per mode as the Activity overload's text watcher.
        et.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                Drawable re = null;
                if(viewMode.equals("never"))
                    re = null;
                else if(viewMode.equals("always"))
                    re = icon;
                else if(viewMode.equals("editing")) // beim Editieren
                    re = et.getText().toString().equals("") ? null : (et.hasFocus() ? icon : null);
                else if(viewMode.equals("notEmpty")) // wenn nicht leer
                    re = et.getText().toString().equals("") ? null : icon;
                else if(viewMode.equals("unlessEditing")) // ab Erfassen bis Editieren beendet
                    re = et.getText().toString().equals("") ? icon : null;
                et.setCompoundDrawables(viewSide.equals("left") ? re : null, null, viewSide.equals("right") ? re : null, null);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override
            public void afterTextChanged(Editable s) {}
        });
        // On focus loss editing mode hides the icon; on focus gain it shows the icon when text
        // exists.
        et.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(!hasFocus) {
                    Drawable re = null;
                    if (viewMode.equals("never"))
                        re = null;
                    else if (viewMode.equals("always"))
                        re = icon;
                    else if (viewMode.equals("editing")) // beim Editieren
                        re = null;
                    else if (viewMode.equals("notEmpty")) // wenn nicht leer
                        re = et.getText().toString().equals("") ? null : icon;
                    else if (viewMode.equals("unlessEditing")) // ab Erfassen bis Editieren beendet
                        re = et.getText().toString().equals("") ? icon : null;
                    et.setCompoundDrawables(viewSide.equals("left") ? re : null, null, viewSide.equals("right") ? re : null, null);
                } else {
                    Drawable re = null;
                    if (viewMode.equals("never"))
                        re = null;
                    else if (viewMode.equals("always"))
                        re = icon;
                    else if (viewMode.equals("editing")) // beim Editieren
                        re = et.getText().toString().equals("") ? null : icon;
                    else if (viewMode.equals("notEmpty")) // wenn nicht leer
                        re = et.getText().toString().equals("") ? null : icon;
                    else if (viewMode.equals("unlessEditing")) // ab Erfassen bis Editieren beendet
                        re = et.getText().toString().equals("") ? icon : null;
                    et.setCompoundDrawables(viewSide.equals("left") ? re : null, null, viewSide.equals("right") ? re : null, null);
                }
            }
        });
    }
}
