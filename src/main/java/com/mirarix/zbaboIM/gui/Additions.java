/*
 * Shared GUI helpers: one turns a TextView into an underlined privacy-policy link that opens the
 * policy page in a browser. The other shows the connection-error dialog that the link falls back
 * to when no network is available.
 */
package com.mirarix.zbaboIM.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.mirarix.zbaboIM.R;

import network.HTTPUtilities;

public final class Additions {

    public static void getPrivacyLink(final Context ctx, TextView view) {
        // Html.fromHtml turns the <u> tag into an underline span, so only the second string is
        // underlined, after the prefix.
        String privacy_string = String.format("%s <u>%s</u>", ctx.getString(R.string.read_policy_prefix), ctx.getString(R.string.read_policy));
        Spanned styledText = Html.fromHtml(privacy_string);
        view.setText(styledText);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is checked each time the text is tapped, not when the listener is
                // attached, and a failed check returns before the browser is launched.
                if (!HTTPUtilities.isNetworkAvailable(ctx)) {
                    networkProblemAlert(ctx);
                    return;
                }
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.messenger-app.example/mobile_privacy.html"));
                ctx.startActivity(browserIntent);
            }
        });
    }

    public static void networkProblemAlert(Context ctx) {
        // The dialog is not cancelable, so back presses and outside taps do not close it; only the
        // neutral OK button dismisses it.
        new AlertDialog.Builder(ctx)
                .setTitle(R.string.err_connect_title)
                .setMessage(R.string.err_connect)
                .setNeutralButton(R.string.ok_btn, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .show();
    }


}
