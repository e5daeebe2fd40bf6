/*
 * Shows a dialog that publishes a file on the local HTTP server under a freshly generated alias,
 * and displays the resulting URL as text and as a QR code along with the given checksum. The
 * constructor registers the alias with the server singleton as its last step. The copy button puts
 * the URL on the clipboard. The close button, which a cancel also triggers, dismisses the dialog
 * and removes the alias only when the unpublish box is checked.
 */
package com.cyvirix.qfs.dialog;

import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cyvirix.qfs.R;
import com.cyvirix.qfs.server.HttpServer;
import com.cyvirix.qfs.utils.Utils;

import java.io.File;

public class ShareDialog
        extends Dialog
        implements View.OnClickListener {

    private String alias;

    private String url;

    public ShareDialog(Context context, File f, String md5) {

        super(context);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.share_dialog);

        alias = Utils.generateAlias();

        // The port uses the same preference key and default as ConfigHolder.load, so the URL
        // points at the configured port; the alias gets a leading slash here and in the addAlias
        // and removeAlias calls, so both see the same key.
        url = "http://" + Utils.getIPAddress() +
                ":" + pref.getString("server_port_number", "10101") + "/" + alias;

        ImageView qr = findViewById(R.id.qr);

        // A failed QR generation is swallowed, which leaves the image empty while the URL text is
        // still shown.
        try {

            qr.setImageBitmap(Utils.generateQRCode(url));
        }
        catch (Exception e) {
        }

        TextView tv = findViewById(R.id.url);

        tv.setText(url);

        tv = findViewById(R.id.checksum);

        tv.setText(md5);

        Button b = findViewById(R.id.copy);

        b.setTag("copy");
        b.setOnClickListener(this);

        b = findViewById(R.id.close);

        b.setTag("close");
        b.setOnClickListener(this);

        // The back key and an outside tap cancel the dialog; they unpublish like the close button.
        setOnCancelListener(d -> onClick(findViewById(R.id.close)));

        HttpServer.getInstance().addAlias("/" + alias, f);
    }

    @Override
    public void onClick(View v) {

        if ("copy".equals(v.getTag())) {

            ClipboardManager cm = (ClipboardManager) getContext().
                    getSystemService(Context.CLIPBOARD_SERVICE);

            ClipData cd = ClipData.newPlainText("url", url);

            cm.setPrimaryClip(cd);

            Toast.makeText(getContext(),
                    "URL copied to clipboard", Toast.LENGTH_SHORT).
                    show();
        }

        if ("close".equals(v.getTag())) {

            CheckBox cb = findViewById(R.id.unpublish);

            if (cb.isChecked()) {

                HttpServer.getInstance().removeAlias("/" + alias);
            }

            dismiss();
        }
    }
}
