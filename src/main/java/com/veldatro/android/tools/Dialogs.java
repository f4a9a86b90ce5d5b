/*
 * Builds and shows simple alert dialogs. Each message is a `String.format` pattern filled from the
 * trailing arguments, so a literal percent sign must be written as %%. `info`, `error` and `text`
 * show one OK button and cannot be cancelled, so only that button closes them. `ask` shows yes and
 * no buttons with fixed German labels.
 */
package com.veldatro.android.tools;

import android.app.AlertDialog;
import android.app.AlertDialog.Builder;
import android.content.Context;
import android.content.DialogInterface.OnClickListener;

public class Dialogs {

    public static void info(Context ctx, String message, OnClickListener okListener, Object... args) {
        Builder dlgBuilder = new Builder(ctx);
        // A null listener still lets OK dismiss the dialog; it simply runs no callback.
        dlgBuilder.setMessage(String.format(message, args));
        dlgBuilder.setTitle("Info");
        dlgBuilder.setPositiveButton("OK", okListener);
        dlgBuilder.setCancelable(false);
        AlertDialog dialog = dlgBuilder.create();
        dialog.show();
    }

    public static void error(Context ctx, String message, OnClickListener okListener, Object... args) {
        Builder dlgBuilder = new Builder(ctx);
        dlgBuilder.setMessage(String.format(message, args));
        // Identical to `info` except for the fixed German title meaning "error".
        dlgBuilder.setTitle("Fehler");
        dlgBuilder.setPositiveButton("OK", okListener);
        dlgBuilder.setCancelable(false);
        AlertDialog dialog = dlgBuilder.create();

        dialog.show();
    }

    public static void text(Context ctx, String text, OnClickListener okListener, Object... args) {
        Builder dlgBuilder = new Builder(ctx);
        // Same as `info` but without a title bar text.
        dlgBuilder.setMessage(String.format(text, args));
        dlgBuilder.setPositiveButton("OK", okListener);
        dlgBuilder.setCancelable(false);
        AlertDialog dialog = dlgBuilder.create();

        dialog.show();
    }

    public static void ask(Context ctx, String message, OnClickListener yesListener, OnClickListener noListener, Object... args) {
        Builder dlgBuilder = new Builder(ctx);
        dlgBuilder.setMessage(String.format(message, args));
        dlgBuilder.setPositiveButton("Ja", yesListener);
        dlgBuilder.setNegativeButton("Nein", noListener);
        // Back or a touch outside dismisses this dialog without calling either listener, so
        // callers must treat that as neither yes nor no.
        dlgBuilder.setCancelable(true);
        AlertDialog dlg = dlgBuilder.create();
        dlg.setCanceledOnTouchOutside(true);

        dlg.show();
    }

}
